/*
 * Runs an in-app store for six credit packs: it loads their prices, takes a payment, consumes the
 * purchase and adds the pack's credits to the user's balance. When a payment callback is
 * registered, prices and payments come from it synchronously. Otherwise an IabHelper is set up
 * asynchronously, the inventory is queried, and any owned purchases are consumed. A purchase
 * started from a button then returns through onActivityResult to mPurchaseFinishedListener. Both
 * paths end in mConsumeFinishedListener, which credits the balance, redraws the UI and hides the
 * wait dialog, while both analytics reporters record each step under one store session id.
 */
package com.teltevik.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.teltevik.Teltevik;
import com.teltevik.Log;
import com.teltevik.R;
import com.teltevik.Utils;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.AnalyticsReporter.StoreEventAction;
import com.teltevik.analytics.GoogleAnalyticsReporter;
import com.teltevik.analytics.NonThrowingRunnable;
import com.teltevik.billing.utils.IabHelper;
import com.teltevik.billing.utils.IabResult;
import com.teltevik.billing.utils.Inventory;
import com.teltevik.billing.utils.Purchase;
import com.teltevik.billing.utils.SkuDetails;
import com.teltevik.data.TeltevikConfiguration.Verbosity;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikStoreManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity keeps a progress dialog up while an async billing step is pending, and every
 * callback restores the UI in its catch block, so a thrown error leaves the store usable instead
 * of stuck behind the dialog.
 */
public class TeltevikCreditsStoreActivity extends Activity {
	// Debug tag
	static final String TAG = "TeltevikInAppPurchaseActivity";

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	// The helper object
	IabHelper mHelper;

	// Category for reporting events to google analytics
	public static final String CREDITS_PURCHASE_CATEGORY = "Store";

	/**
	 * Set true in onResume and false in onStop; being static, it reflects whichever store instance
	 * last went through those callbacks.
	 */
	public static boolean sIsRunning = false;

	/**
	 * Holds one SKU's price in three forms: the display string shown on its button, the amount in
	 * regular currency units, and the currency code. Each setter replaces an empty input with
	 * "N/A" and logs an error naming the SKU.
	 */
	public static class Price {
		//TODO: this NOT_AVAILABLE is not good. should be NO_PRICE or NOT_READY or something. Or make it static string NOT_AVAILABLE but not static class object Price.NOT_AVAILABLE
		protected static final Price NOT_AVAILABLE = new Price("N/A", "N/A", "N/A", "N/A");

		public String readablePrice;
		/**
		 * A decimal string converted from micros by setPriceAmount, or "N/A" when the input was
		 * empty, the sentinel, or not a number.
		 */
		public String priceAmount;
		public String priceCurrency;
		public String sku; //For logs

		/**
		 * The sku is assigned before the setters run because each setter's error log includes it.
		 */
		public Price(String readablePrice, String priceMicros, String priceCurrency, String sku) {
			this.sku = sku;
			setReadablePrice(readablePrice);
			setPriceAmount(priceMicros);
			setPriceCurrency(priceCurrency);
		}

		private void setReadablePrice(String readablePrice) {
			if (TextUtils.isEmpty(readablePrice)) {
				Log.e(true, TAG, "Readable price empty for SKU: " + sku);
				readablePrice = "N/A";
			}

			this.readablePrice = readablePrice;
		}

		/**
		 * Divides the micros value by one million to get regular units. For example, "1990000"
		 * parses to 1990000.0, divides to 1.99 and is stored as "1.99"; "2500000" gives "2.5",
		 * because Double.toString drops trailing zeros.
		 */
		private void setPriceAmount(String priceMicros) {
			if (TextUtils.isEmpty(priceMicros)) {
				Log.e(true, TAG, "Price amount empty for SKU: " + sku);
				this.priceAmount = "N/A";
				return;
			}

			try {
				// The NOT_AVAILABLE instance is built with "N/A" as its micros value, so the value
				// passes through unchanged here rather than failing parseDouble and logging a
				// spurious conversion error.
				if ("N/A".equals(priceMicros)) {
					this.priceAmount = priceMicros;
					return;
				}

				double priceMicrosDouble = Double.parseDouble(priceMicros);
				double priceRegularUnits = priceMicrosDouble / 1000000.;
				this.priceAmount = Double.toString(priceRegularUnits);
			} catch (Exception ex) {
				Log.e(true, TAG, "Error converting price micros: " + priceMicros + ". for SKU: " + sku, ex);
				this.priceAmount = "N/A";
			}

		}

		/**
		 * Unlike the other two setters this one is public, but it applies the same empty-to-"N/A"
		 * rule.
		 */
		public void setPriceCurrency(String priceCurrency) {
			if (TextUtils.isEmpty(priceCurrency)) {
				Log.e(true, TAG, "Price currency empty for SKU: " + sku);
				priceCurrency = "N/A";
			}

			this.priceCurrency = priceCurrency;
		}

		/**
		 * This string is also sent as the event label of the "Credits Purchased" analytics event.
		 */
		@Override
		public String toString() {
			return "Readable price: " + readablePrice + ". PriceAmount: " + priceAmount + " PriceCurrency: " + priceCurrency;
		}
	}

	// Represents the credits prices
	private Price mCreditsPrice100 = Price.NOT_AVAILABLE;
	/**
	 * All six fields start as the shared NOT_AVAILABLE instance, so updateUi can read
	 * readablePrice and show "N/A" before any prices arrive; getCreditsSkuToPrice returns whatever
	 * these fields hold at the time of the call.
	 */
	private Price mCreditsPrice250 = Price.NOT_AVAILABLE;
	private Price mCreditsPrice500 = Price.NOT_AVAILABLE;
	private Price mCreditsPrice1000 = Price.NOT_AVAILABLE;
	private Price mCreditsPrice2000 = Price.NOT_AVAILABLE;
	private Price mCreditsPrice3000 = Price.NOT_AVAILABLE;

	/**
	 * Written on every buy click before the purchase starts, and read by mPurchaseFinishedListener
	 * when the returned purchase is null, as on a cancel, so that its logs and the cancel event
	 * still name the SKU. Being static, it outlives any one activity instance within the process.
	 */
	private static String sLastPurchaseFlowSku = null;

	/**
	 * Holds the same text the Price setters use as their placeholder.
	 */
	protected static final String NOT_AVAILABLE = "N/A";

	/** Stores indication whether this activity was triggered by a click on a locked icon */
	private boolean mStartedFollowingIconUnlock;

	/** If present, stores the locked product id the user tried to buy */
	private String mIconTryingToUnlock;

	/**
	 * Intent extra keys read in onCreate. A missing boolean reads as false and a missing string as
	 * null, per Bundle's defaults.
	 */
	public static final String KEY_GENERATE_BY_TRYIMG_TO_UNLOCK_ICON = "com.teltevik.GENERATED_BY_TRYING_TO_UNLOCK_ICON";
	public static final String KEY_ICON_TRYING_TO_UNLOCK = "com.teltevik.ICON_TRYING_TO_UNLOCK";
	public static final String KEY_SOURCE_SCREEN = "com.teltevik.SOURCE_SCREEN";

	/** If present, stores the source in the app this store was opened from */
	private String mSource;

	/** Stores the id of the store session */
	private String mStoreSessionId;

	/**
	 * Extra holding the store session id, which is passed to every reportStoreEvent call so that
	 * all events from one visit can be grouped.
	 */
	public static final String KEY_ID = "com.teltevik.ID";

	/** Progress dialog shown while waiting for the store */
	private ProgressDialog mProgressDialog;

	/**
	 * The order of steps is: read the intent extras, report openedStore, wire the seven buttons,
	 * draw once with placeholder prices, then load prices either from the payment callback or
	 * through the asynchronous billing helper.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			// Before API 11, clearing FLAG_NOT_TOUCH_MODAL makes the window modal, so touches
			// outside it are not passed to windows behind it. On API 11 and later,
			// setFinishOnTouchOutside(false) below keeps an outside tap from closing the store.
			if (!Utils.isAndroidVersionAtLeast(11)) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
			}

			setContentView(R.layout.teltevik_credits_store_activity);

			if (Utils.isAndroidVersionAtLeast(11)) {
				setFinishOnTouchOutside(false);
			}

			// A missing flag is only logged. When extras exist but lack the key, getBoolean below
			// yields false, so the session is treated as not started from a locked icon.
			if (getIntent() == null || getIntent().getExtras() == null || !getIntent().getExtras().containsKey(KEY_GENERATE_BY_TRYIMG_TO_UNLOCK_ICON)) {
				Log.e(true, TAG, "TeltevikCreditsStoreActivity started without indication if it was a result of trying to unlock an icon or not..");
			}

			mStartedFollowingIconUnlock = getIntent().getExtras().getBoolean(KEY_GENERATE_BY_TRYIMG_TO_UNLOCK_ICON);
			mIconTryingToUnlock = getIntent().getExtras().getString(KEY_ICON_TRYING_TO_UNLOCK);
			mSource = getIntent().getExtras().getString(KEY_SOURCE_SCREEN);
			mStoreSessionId = getIntent().getExtras().getString(KEY_ID);

			Log.i(TAG, "Creating TeltevikCreditsStoreActivity " + (mStartedFollowingIconUnlock ? "" : "not ") + "following trying to unlock an icon");

			// The balance is passed as both the before and the after value because opening the
			// store changes nothing; the trailing 0 is the credit amount involved.
			int initialCreditsLeft = TeltevikStoreManager.getUserCreditsLeft();

			AnalyticsReporter.reportStoreEvent(StoreEventAction.openedStore, mStoreSessionId, initialCreditsLeft, initialCreditsLeft, 0, mStartedFollowingIconUnlock, mIconTryingToUnlock, mSource, null, null, getPaymentMethodName());

			((ImageButton) findViewById(R.id.teltevik_credits_store_close_store_button)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					onCloseButtonClicked(view);
				}
			});

			((Button) findViewById(R.id.teltevik_credits_store_100_coins_button)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Each pack button passes its configured SKU and pack size. The size here only
					// feeds logs and analytics; the credits actually granted come from the
					// SKU-to-amount mapping in mConsumeFinishedListener.
					onBuyCreditsButtonClicked(view, TeltevikPrivateConfig.getInstance().creditsSku100, 100);
				}
			});

			((Button) findViewById(R.id.teltevik_credits_store_250_coins_button)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					onBuyCreditsButtonClicked(view, TeltevikPrivateConfig.getInstance().creditsSku250, 250);
				}
			});

			((Button) findViewById(R.id.teltevik_credits_store_500_coins_button)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					onBuyCreditsButtonClicked(view, TeltevikPrivateConfig.getInstance().creditsSku500, 500);
				}
			});

			((Button) findViewById(R.id.teltevik_credits_store_1000_coins_button)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					onBuyCreditsButtonClicked(view, TeltevikPrivateConfig.getInstance().creditsSku1000, 1000);
				}
			});

			((Button) findViewById(R.id.teltevik_credits_store_2000_coins_button)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					onBuyCreditsButtonClicked(view, TeltevikPrivateConfig.getInstance().creditsSku2000, 2000);
				}
			});

			((Button) findViewById(R.id.teltevik_credits_store_3000_coins_button)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					onBuyCreditsButtonClicked(view, TeltevikPrivateConfig.getInstance().creditsSku3000, 3000);
				}
			});

			// The first draw shows the current balance and "N/A" on every button, since all price
			// fields still hold the sentinel.
			updateUi(false, false);

			ITeltevikPaymentCallback paymentCallback = Teltevik.getPaymentCallback();

			// Without a callback, the store uses Google Play billing. The wait dialog shown here
			// stays up until setup fails or the inventory listener finishes.
			if (paymentCallback == null) {
				// Creating an IAB helper
				setWaitScreen(true);
				setupIabHelper();
			} else {
				// In the callback path, prices are read synchronously and no helper is created, so
				// mHelper stays null for the activity's lifetime and no inventory query or wait
				// dialog takes place.
				TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
				mCreditsPrice100 = paymentCallback.getPriceForSKU(config.creditsSku100);
				mCreditsPrice250 = paymentCallback.getPriceForSKU(config.creditsSku250);
				mCreditsPrice500 = paymentCallback.getPriceForSKU(config.creditsSku500);
				mCreditsPrice1000 = paymentCallback.getPriceForSKU(config.creditsSku1000);
				mCreditsPrice2000 = paymentCallback.getPriceForSKU(config.creditsSku2000);
				mCreditsPrice3000 = paymentCallback.getPriceForSKU(config.creditsSku3000);

				updateUi(false, false);
			}
		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught an Exception in onCreate of Credit Store Activity", ex);
			setWaitScreen(false);
			updateUi(false, false);
		}
	}

	/**
	 * Returns the label appended to analytics event names: the callback's own method name when one
	 * is registered, otherwise "Google IAP".
	 */
	private String getPaymentMethodName() {
		ITeltevikPaymentCallback cb = Teltevik.getPaymentCallback();
		if (cb != null) return cb.GetPaymentMethodName();
		return "Google IAP";
	}

	/**
	 * Creates the helper with the public key from the private config and starts its asynchronous
	 * setup. Success chains into startQueryInventory, whose listener then owns the wait dialog; a
	 * null or failed result instead shows an alert, redraws the UI and hides the dialog right
	 * away.
	 */
	private void setupIabHelper() {
		// Create the helper, passing it our context and the public key to verify signatures with
		String base64EncodedPublicKey = TeltevikPrivateConfig.getInstance().appPublicKeyForCreditsStore;

		Log.d(TAG, "Creating IAB helper.");
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener will be called once setup completes.
		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				try {
					Log.d(TAG, "Setup finished.");

					if (result == null) {
						complain("Problem setting up the store.\n\nPlease try again later.", "Problem setting in app billing. Null result");
						updateUi(false, false);
						setWaitScreen(false);
						return;
					}

					// Both failure branches log the same details and differ only in the message
					// shown to the user.
					if (!result.isSuccess()) {
						// 3: billing unavailable
						if (result.getResponse() == 3) {
							complain("In-App Purchase is not setup on your device. \n\nPlease install the latest Google Play version.", "Problem setting up in-app billing: " + result + " Code: "
									+ result.getResponse() + " . Message: " + result.getMessage());
						} else {
							complain("Problem setting up In-App Purchase: " + result + "\n\nPlease try again later.", "Problem setting up in-app billing: " + result + " Code: " + result.getResponse()
									+ " . Message: " + result.getMessage());
						}

						updateUi(false, false);
						setWaitScreen(false);
						return;
					}

					// IAB is fully set up. Now, let's get an inventory of stuff we own.
					Log.d(TAG, "Setup successful. Querying inventory.");
					// Passing false makes a no-connection failure on this first query show an
					// alert; the automatic retries pass true and stay silent.
					startQueryInventory(false);
				} catch (Throwable ex) {
					Log.e(true, TAG, "Caught an Exception on IabSetupFinished", ex);
					setWaitScreen(false);
					updateUi(false, false);
				}
			}
		});
	}

	/**
	 * Blocks any touch that is not on the buttons
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Outside touches are reported as handled, so they have no effect; if anything throws, the
		// event is also treated as handled instead of reaching the default handling.
		try {
			if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
				return true;
			}
			return super.onTouchEvent(event);
		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught an Exception in onTouchEvent", ex);
			return true;
		}
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Handles one of three outcomes: a hard failure, which alerts once with no retry; a code-6
		// failure, which retries every 2 s; or success, which stores the prices and consumes any
		// owned packs. Every path except a started consumption reaches setWaitScreen(false) at the
		// end.
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory, boolean noNeedToComplainIfThereIsNoConnection) {
			try {
				Log.d(TAG, "Query inventory finished.");

				// Is it a failure? (6: could not connect)
				if (result.isFailure() && result.getResponse() != 6) {
					// The store stays open with "N/A" prices, and nothing in this branch queries
					// again.
					complain("Failed to get prices from Google Play: " + result, "Failed to query inventory: " + result + " Code: " + result.getResponse() + " . Message: " + result.getMessage());
					updateUi(false, false);
				} else if (result.isFailure() && result.getResponse() == 6) {
					// Only the first query is called with false, so the user sees this alert at
					// most once per retry chain, however many attempts fail afterwards.
					if (!noNeedToComplainIfThereIsNoConnection) {
						complain("Failed to get prices from Google Play\n\nPlease make sure there is an internet connection and try again", null);
					}
					Log.w(false, TAG, "Failed to query inventory: " + result + " Code: " + result.getResponse() + " . Message: " + result.getMessage() + ". Trying again in 2 seconds");

					// The retry chain continues for as long as each attempt fails with code 6. It
					// ends when a query succeeds, fails with another code, or the guard below sees
					// the activity finishing or the helper disposed.
					Handler handler = new Handler();
					handler.postDelayed(new NonThrowingRunnable(TAG, "while starting to query inventory after previous failure", "") {
						@Override
						public void innerRun() {
							try {
								// onDestroy sets mHelper to null, so a retry already posted when
								// the store closes stops here instead of querying a disposed
								// helper.
								if (isFinishing() || mHelper == null) return;

								startQueryInventory(true);
							} catch (IllegalStateException ex) {
								Log.w(false, TAG, "Cannot start the async operation since there is another one taking place, so start again in 2 secs");
								onQueryInventoryFinished(result, inventory, true);
							}
						}
					}, 2000);

					// The UI is redrawn with the current, still placeholder, prices; the wait
					// dialog is then hidden below even though a retry is pending, so the user can
					// close the store meanwhile.
					updateUi(false, false);
				} else {

					// Update the UI
					// TODO: in case of any item is nor readable, don't allow the purchase of any item!
					TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
					// SKUs missing from the inventory keep the sentinel price, so their buttons
					// show "N/A".
					mCreditsPrice100 = getSkuPrice(inventory, config.creditsSku100);
					mCreditsPrice250 = getSkuPrice(inventory, config.creditsSku250);
					mCreditsPrice500 = getSkuPrice(inventory, config.creditsSku500);
					mCreditsPrice1000 = getSkuPrice(inventory, config.creditsSku1000);
					mCreditsPrice2000 = getSkuPrice(inventory, config.creditsSku2000);
					mCreditsPrice3000 = getSkuPrice(inventory, config.creditsSku3000);

					// The non-short-circuit |= makes every one of the six SKUs get checked, so all
					// owned packs are consumed in one pass, not just the first one found.
					boolean startedConsumptionFlow = false;

					// Do we have any purchases that we have not consumed? consume them!
					startedConsumptionFlow |= startConsumptionFlowIfNecessary(inventory, config.creditsSku100, 100);
					startedConsumptionFlow |= startConsumptionFlowIfNecessary(inventory, config.creditsSku250, 250);
					startedConsumptionFlow |= startConsumptionFlowIfNecessary(inventory, config.creditsSku500, 500);
					startedConsumptionFlow |= startConsumptionFlowIfNecessary(inventory, config.creditsSku1000, 1000);
					startedConsumptionFlow |= startConsumptionFlowIfNecessary(inventory, config.creditsSku2000, 2000);
					startedConsumptionFlow |= startConsumptionFlowIfNecessary(inventory, config.creditsSku3000, 3000);

					// Returning here skips the price animation and the setWaitScreen(false) below;
					// mConsumeFinishedListener hides the dialog and redraws when a consumption
					// completes.
					if (startedConsumptionFlow) {
						Log.i(TAG, "Started consumption flow(s), so waiting for them to finish before allowing the UI to respond");
						return;
					}

					// Prices fade in from the configured lockedIconAlpha to fully opaque once they
					// are known.
					updateUi(false, true);

					Log.d(TAG, "Query inventory was successful.");
				}

				setWaitScreen(false);
				Log.d(TAG, "Initial inventory query finished; enabling main UI.");
			} catch (Throwable ex) {
				Log.e(true, TAG, "Caught an Exception in onQueryInventoryFinished", ex);
				setWaitScreen(false);
				updateUi(false, false);
			}
		}

		// Builds a Price from the inventory's details for one SKU; the micros string is converted
		// to regular units by the Price constructor.
		private Price getSkuPrice(Inventory inventory, String sku) {
			SkuDetails details = inventory.getSkuDetails(sku);
			if (details == null) {
				Log.e(true, TAG, "Received null for details of SKU: " + sku);
				return Price.NOT_AVAILABLE;
			}
			return new Price(details.getPrice(), details.getPriceMicros(), details.getPriceCurrency(), sku);
		}

		/**
		 * Checking whether we own the sku, and consume it in that case, since we never consume anything (it's just credits)
		 * 
		 * @param inventory
		 * @param sku
		 * @param amount
		 *           the amount that is received when consuming the sku (not validated)
		 * @return has started consumption flow
		 */
		private boolean startConsumptionFlowIfNecessary(Inventory inventory, String sku, int amount) {
			// Consumes a pack that the inventory shows as still owned, so credits paid for earlier
			// but never added are granted now. Reports the start first, then starts consumeAsync,
			// whose result arrives in mConsumeFinishedListener.
			Purchase creditsPurchase = inventory.getPurchase(sku);
			if (creditsPurchase != null && verifyDeveloperPayload(creditsPurchase)) {
				Log.d(TAG, "We have credits. Consuming them.");

				GoogleAnalyticsReporter.reportEvent(Verbosity.Info, CREDITS_PURCHASE_CATEGORY, "Start Consumption Flow From Inventory Query-" + getPaymentMethodName(), sku, amount);
				// The balance has not changed yet, so it is reported as both before and after.
				int initialCreditsLeft = TeltevikStoreManager.getUserCreditsLeft();
				AnalyticsReporter.reportStoreEvent(StoreEventAction.startConsumptionFlowFromInventoryQuery, mStoreSessionId, initialCreditsLeft, initialCreditsLeft, amount, mStartedFollowingIconUnlock,
						mIconTryingToUnlock, mSource, sku, null, getPaymentMethodName());
				mHelper.consumeAsync(inventory.getPurchase(sku), mConsumeFinishedListener);
				return true; // returning here because we want to wait for the end of the async consumption flow
			}

			return false;
		}
	};

	/**
	 * Reporting the attempt to buy credits and launching IAB helper
	 * 
	 * @param button
	 * @param sku
	 * @param amount
	 *           for reporting purposes
	 */
	private void onBuyCreditsButtonClicked(View button, String sku, int amount) {
		// Reports the attempt, shows the wait dialog and records the SKU, then pays through the
		// callback or launches the Play purchase flow. The callback path finishes synchronously
		// inside payWithCallback; the Play path resumes in onActivityResult.
		try {
			Log.d(TAG, "Buy credits button clicked. SKU: " + sku + ". amount: " + amount);
			GoogleAnalyticsReporter.reportEvent(Verbosity.Info, CREDITS_PURCHASE_CATEGORY, "Start Purchase Credits-" + getPaymentMethodName(), sku, amount);
			int initialCreditsLeft = TeltevikStoreManager.getUserCreditsLeft();
			AnalyticsReporter.reportStoreEvent(StoreEventAction.startPurchseCredits, mStoreSessionId, initialCreditsLeft, initialCreditsLeft, amount, mStartedFollowingIconUnlock, mIconTryingToUnlock,
					mSource, sku, null, getPaymentMethodName());
			setWaitScreen(true);

			// launch the purchase flow for credits
			Log.d(TAG, "Launching purchase flow for credits.");

			String payload = "";
			try {
				// Must be set before either path starts, because the purchase listener falls back
				// to this value when it receives no purchase.
				sLastPurchaseFlowSku = sku;

				ITeltevikPaymentCallback paymentCallback = Teltevik.getPaymentCallback();
				if (paymentCallback != null) {
					payWithCallback(sku, paymentCallback);
				} else {
					mHelper.launchPurchaseFlow(this, sku, RC_REQUEST, mPurchaseFinishedListener, payload);
				}
			} catch (IllegalStateException ex) {
				complain("In App Purchase is not setup on your device. \n\nPlease install the latest Google Play version.",
						null);
				setWaitScreen(false);
				updateUi(false, false);
			}
		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught an Exception in onBuyCreditsButton. SKU: " + sku + " . Amount: " + amount, ex);
			setWaitScreen(false);
			updateUi(false, false);
		}
	}

	/**
	 * Maps the callback's synchronous status onto mConsumeFinishedListener with a Purchase built
	 * from the SKU and a made-up IabResult, so the callback path reuses the same code that adds
	 * credits, alerts and hides the wait dialog.
	 */
	private void payWithCallback(String sku, ITeltevikPaymentCallback paymentCallback) {
		PaymentStatus status = paymentCallback.pay(sku);
		switch (status) {
		case Error:
			Log.e(true, TAG, "Error paying for: " + sku);
			// An error result makes the consume listener show its failure alert instead of adding
			// credits.
			mConsumeFinishedListener.onConsumeFinished(new Purchase(sku), new IabResult(IabHelper.BILLING_RESPONSE_RESULT_ERROR, "Error."));
			break;
		case OK:
			TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
			// Credits are granted only for one of the six configured SKUs, matched
			// case-insensitively.
			if (sku.equalsIgnoreCase(config.creditsSku100) || sku.equalsIgnoreCase(config.creditsSku250) || sku.equalsIgnoreCase(config.creditsSku500) || sku.equalsIgnoreCase(config.creditsSku1000)
					|| sku.equalsIgnoreCase(config.creditsSku2000) || sku.equalsIgnoreCase(config.creditsSku3000)) {
				Log.d(TAG, "Purchase is credits. Starting credits consumption.");
				// bought credits

				// Get price and amount for reporting
				Price priceInDollars = getCreditsSkuToPrice(sku);
				int creditsPurchased = getCreditsSkuToAmount(sku);
				// Read before the consume listener adds the pack, so the purchase events carry the
				// pre-purchase balance as both before and after.
				int creditsLeftOnPurchase = TeltevikStoreManager.getUserCreditsLeft();
				GoogleAnalyticsReporter.reportEvent(Verbosity.Billing, CREDITS_PURCHASE_CATEGORY, "Credits Purchased-" + getPaymentMethodName(), priceInDollars.toString(), creditsPurchased);
				AnalyticsReporter.reportStoreEvent(StoreEventAction.creditsPurchased, mStoreSessionId, creditsLeftOnPurchase, creditsLeftOnPurchase, creditsPurchased, mStartedFollowingIconUnlock,
						mIconTryingToUnlock, mSource, sku, priceInDollars, getPaymentMethodName());
				GoogleAnalyticsReporter.reportEvent(Verbosity.Info, CREDITS_PURCHASE_CATEGORY, "Start Consumption Flow After Purchase-" + getPaymentMethodName(), sku, creditsPurchased);
				AnalyticsReporter.reportStoreEvent(StoreEventAction.startConsumptionFlowAfterPurchase, mStoreSessionId, creditsLeftOnPurchase, creditsLeftOnPurchase, creditsPurchased,
						mStartedFollowingIconUnlock, mIconTryingToUnlock, mSource, sku, priceInDollars, getPaymentMethodName());
				// The OK result leads the consume listener to add the pack's amount, for example
				// 500 for the 500 SKU, and to animate the new balance.
				mConsumeFinishedListener.onConsumeFinished(new Purchase(sku), new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."));
			}
			break;
		case Rejected:
			Log.e(true, TAG, "Payment rejected for: " + sku);
			// This result is not a success, so the consume listener alerts and grants nothing.
			mConsumeFinishedListener.onConsumeFinished(new Purchase(sku), new IabResult(3, "Rejected."));
			break;
		}

	}

	/**
	 * Passes the result to the helper first. When the helper reports it handled the result, the
	 * purchase outcome is delivered to mPurchaseFinishedListener; otherwise the activity's default
	 * handling runs.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

			// Pass on the activity result to the helper for handling
			if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
				// not handled, so handle it ourselves (here's where you'd
				// perform any handling of activity results not related to in-app
				// billing...
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				Log.d(TAG, "onActivityResult handled by IABUtil.");
			}
		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught an Exception in onActivityResult", ex);
			setWaitScreen(false);
			updateUi(false, false);
		}
	}

	/** Verifies the developer payload of a purchase. */
	private boolean verifyDeveloperPayload(Purchase p) {
		/*
		 * TODO: verify that the developer payload of the purchase is correct. It will be the same one that you sent when initiating the purchase.
		 * 
		 * WARNING: Locally generating a random string when starting a purchase and verifying it here might seem like a good approach, but this will fail in the case where the user purchases an item on one device and then uses your app on a different device, because on the other device you will not have access to the random string you originally generated.
		 * 
		 * So a good developer payload has these characteristics:
		 * 
		 * 1. If two different users purchase an item, the payload is different between them, so that one user's purchase can't be replayed to another user.
		 * 
		 * 2. The payload must be such that you can verify it even when the app wasn't the one who initiated the purchase flow (so that items purchased by the user on one device work on other devices owned by the user).
		 * 
		 * Using your own server to store and verify developer payloads across app installations is recommended.
		 */

		return true;
	}

	@Override
	protected void onStop() {
		// Clearing the flag in onStop and setting it in onResume means it is true only while the
		// store is in the resumed or paused state.
		super.onStop();
		sIsRunning = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		sIsRunning = true;
	}

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Checks run in order: a null result, a failure (a user cancel or anything else), the
		// payload check, and then a missing purchase. Each check that fails restores the UI and
		// returns. A known SKU then starts consumption, leaving the wait dialog up until
		// mConsumeFinishedListener runs.
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			try {
				Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

				// When there is no purchase, as on a cancel, the SKU recorded at click time is
				// used for logs and reporting.
				String purchaseSku = (purchase == null ? sLastPurchaseFlowSku : purchase.getSku());
				if (result == null) {
					complain("Failed to purchase credits.\n\nPlease try again later.", "Error purchasing credits. Result is null. SKU was: " + purchaseSku);
					setWaitScreen(false);
					updateUi(false, false);
					return;
				}

				if (result.isFailure()) {
					int responseCode = result.getResponse();
					// A cancel shows no alert and is reported as userCancelled with the SKU's
					// current price and pack size.
					if (responseCode == IabHelper.IABHELPER_USER_CANCELLED) {
						Log.w(false, TAG, "Credits purchase completed with Failure due to user cancelling. SKU was: " + purchaseSku + ". result code: " + result.getResponse() + " . Result message: "
								+ result.getMessage());
						// user cancelled, so no need to complain

						Price priceInDollars = getCreditsSkuToPrice(purchaseSku);
						int amount = getCreditsSkuToAmount(purchaseSku);
						int initialCreditsLeft = TeltevikStoreManager.getUserCreditsLeft();
						AnalyticsReporter.reportStoreEvent(StoreEventAction.userCancelled, mStoreSessionId, initialCreditsLeft, initialCreditsLeft, amount, mStartedFollowingIconUnlock,
								mIconTryingToUnlock, mSource, purchaseSku, priceInDollars, getPaymentMethodName());
					} else {
						Log.e(true, TAG, "Credits purchase completed with Failure. SKU was: " + purchaseSku + ". result code: " + result.getResponse() + " . Result message: " + result.getMessage());
						complain("Failed to purchase credits. Reason is: " + result.getMessage() + "\n\nPlease try again later.", null);
					}
					setWaitScreen(false);
					updateUi(false, false);
					return;
				} else if (!verifyDeveloperPayload(purchase)) {
					complain("Error purchasing credits. Authenticity verification failed.\n\nPlease try again later.",
							"Credits purchase completed with Failure to verify developer payload. SKU was: " + purchaseSku + ". result code: " + result.getResponse() + " . Result message: "
									+ result.getMessage() + ". Payload was: " + purchase == null ? "null" : purchase.getDeveloperPayload());
					setWaitScreen(false);
					updateUi(false, false);
					return;
				} else if (purchase == null) {
					complain("Error purchasing credits. Reason is: " + result.getMessage() + "\n\nPlease try again later.",
							"Purchase is null although credits purchase did not completed with Failure. SKU was: " + purchaseSku + ". result code: " + result.getResponse() + " . Result message: "
									+ result.getMessage());
					setWaitScreen(false);
					updateUi(false, false);
					return;
				}

				Log.d(TAG, "Purchase successful.");

				TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
				// Matches case-insensitively against the six configured SKUs; the same test
				// decides the amount and the price used for reporting.
				if (purchaseSku.equalsIgnoreCase(config.creditsSku100) || purchaseSku.equalsIgnoreCase(config.creditsSku250) || purchaseSku.equalsIgnoreCase(config.creditsSku500)
						|| purchaseSku.equalsIgnoreCase(config.creditsSku1000) || purchaseSku.equalsIgnoreCase(config.creditsSku2000) || purchaseSku.equalsIgnoreCase(config.creditsSku3000)) {
					Log.d(TAG, "Purchase is credits. Starting credits consumption.");
					// bought X credits

					// Get price and amount for reporting
					Price priceInDollars = getCreditsSkuToPrice(purchaseSku);
					int creditsPurchased = getCreditsSkuToAmount(purchaseSku);
					GoogleAnalyticsReporter.reportEvent(Verbosity.Billing, CREDITS_PURCHASE_CATEGORY, "Credits Purchased-" + getPaymentMethodName(), priceInDollars.toString(), creditsPurchased);
					// The balance is read before consumption adds the pack, so it is reported
					// unchanged as both before and after.
					int initialCreditsLeft = TeltevikStoreManager.getUserCreditsLeft();
					AnalyticsReporter.reportStoreEvent(StoreEventAction.creditsPurchased, mStoreSessionId, initialCreditsLeft, initialCreditsLeft, creditsPurchased, mStartedFollowingIconUnlock,
							mIconTryingToUnlock, mSource, purchaseSku, priceInDollars, getPaymentMethodName());
					GoogleAnalyticsReporter.reportEvent(Verbosity.Info, CREDITS_PURCHASE_CATEGORY, "Start Consumption Flow After Purchase-" + getPaymentMethodName(), purchaseSku, creditsPurchased);
					AnalyticsReporter.reportStoreEvent(StoreEventAction.startConsumptionFlowAfterPurchase, mStoreSessionId, initialCreditsLeft, initialCreditsLeft, creditsPurchased,
							mStartedFollowingIconUnlock, mIconTryingToUnlock, mSource, purchaseSku, priceInDollars, getPaymentMethodName());

					// Consumption finishes asynchronously in mConsumeFinishedListener, which adds
					// the credits and hides the wait dialog.
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				} else {
					// Nothing is consumed or credited for an SKU outside the six.
					Log.e(true, TAG, "Finished purchase of an unknown SKU: " + purchaseSku);
					setWaitScreen(false);
					updateUi(false, false);
				}
			} catch (Throwable ex) {
				Log.e(true, TAG, "Caught an Exception in onIabPurchaseFinished", ex);
				setWaitScreen(false);
				updateUi(false, false);
			}
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// Receives consumption results from both the helper and payWithCallback. A success maps
		// the SKU to its pack size and credits it; a failure alerts. Both outcomes then animate
		// the balance and hide the wait dialog. For example, a consumed 250 pack with a balance of
		// 40 leaves 290.
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			try {
				Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

				// We know this is credits consumption
				if (result.isSuccess()) {
					TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
					String sku = purchase.getSku();
					if (sku.equalsIgnoreCase(config.creditsSku100)) {
						onFinishConsumingCredits(100);
					} else if (sku.equalsIgnoreCase(config.creditsSku250)) {
						onFinishConsumingCredits(250);
					} else if (sku.equalsIgnoreCase(config.creditsSku500)) {
						onFinishConsumingCredits(500);
					} else if (sku.equalsIgnoreCase(config.creditsSku1000)) {
						onFinishConsumingCredits(1000);
					} else if (sku.equalsIgnoreCase(config.creditsSku2000)) {
						onFinishConsumingCredits(2000);
					} else if (sku.equalsIgnoreCase(config.creditsSku3000)) {
						onFinishConsumingCredits(3000);
					} else {
						// An unrecognised SKU adds nothing, but the balance animation and dialog
						// removal below still run.
						Log.e(true, TAG, "Finished consumption of an unknown SKU: " + sku);
					}
				} else {
					complain("Could not complete the purchase successfully.\n\nPlease close and reopen the store to try again\n\n" + result, "Error while consuming SKU: " + purchase.getSku()
							+ ". Result code: " + result.getResponse() + " . Result message: " + result.getMessage());
				}

				// animateCredits is true even after a failure; the balance text is refreshed
				// either way, showing the unchanged number.
				updateUi(true, false);
				setWaitScreen(false);
				Log.d(TAG, "End consumption flow.");
			} catch (Throwable ex) {
				Log.e(true, TAG, "Caught an Exception in onConsumeFinished", ex);
				setWaitScreen(false);
				updateUi(false, false);
			}
		}

		// Reads the balance before adding so the finishedConsumptionFlow event carries both
		// values. For example, 40 before with 250 added is reported as 40 and 290.
		private void onFinishConsumingCredits(int amount) {
			int initialCredits = TeltevikStoreManager.getUserCreditsLeft();
			TeltevikStoreManager.addUserCreditsAvailable(amount);
			GoogleAnalyticsReporter.reportEvent(Verbosity.Info, CREDITS_PURCHASE_CATEGORY, "Finish Consumption Flow-" + getPaymentMethodName(), "Credits before raise: "
					+ Integer.toString(initialCredits), amount);
			AnalyticsReporter.reportStoreEvent(StoreEventAction.finishedConsumptionFlow, mStoreSessionId, initialCredits, initialCredits + amount, amount, mStartedFollowingIconUnlock,
					mIconTryingToUnlock, mSource, null, null, getPaymentMethodName());
			Log.i(TAG, "Finished consumption flow of " + amount + " credits");

			try {
				// The sound is optional: a null player or an exception is only logged, and the
				// credits have already been added above.
				MediaPlayer mp = MediaPlayer.create(TeltevikCreditsStoreActivity.this, R.raw.teltevik_bought_credits_sound);

				if (mp != null) {
					mp.start();
					// Releases the player once the sound ends, so each purchase's player is freed
					// after playing.
					mp.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							try {
								mp.release();
							} catch (Throwable ex) {
								Log.e(true, TAG, "Caught Exception while completing playing a sound");
							}
						}
					});
				} else {
					Log.e(true, TAG, "Failed to create media player for the bought credits sound");
				}
			} catch (Throwable ex) {
				Log.e(true, TAG, "Caught exception while creating media player for the bought credits sound");
			}
		}
	};

	private void onCloseButtonClicked(View view) {
		try {
			// finish leads to onDestroy, which disposes the helper.
			finish();
		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught Exception while closing Credit Store Activity", ex);
		}
	}

	@Override
	public void onDestroy() {
		// Disposing and nulling the helper also stops any pending inventory retry, whose guard
		// checks mHelper for null.
		super.onDestroy();
		try {
			Log.d(TAG, "Destroying helper.");
			if (mHelper != null) {
				mHelper.dispose();
			}
			mHelper = null;
		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught an Exception in onDestroy", ex);
		}
	}

	// updates UI to reflect model
	private void updateUi(boolean animateCredits, boolean animatePrices) {
		// With animateCredits, the balance text fades and is updated only when the fade-out ends,
		// after 600 ms; without it, the text is set immediately. The six button labels are always
		// set from the current price fields.
		if (animateCredits) {
			// First animation, for the credits balance
			AnimationSet set = new AnimationSet(false);

			// The set is built with false, so each child keeps its own interpolator: the fade-in
			// accelerates and the fade-out decelerates, both starting at offset 0.
			AlphaAnimation fadeInAnimation = new AlphaAnimation(0, 1f);
			fadeInAnimation.setDuration(600);
			fadeInAnimation.setStartOffset(0);
			fadeInAnimation.setInterpolator(new AccelerateInterpolator());

			AlphaAnimation fadeOutAnimation = new AlphaAnimation(1f, 0f);
			fadeOutAnimation.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					try {
						TextView creditsBalanceTextView = (TextView) findViewById(R.id.teltevik_credits_store_credits_balance);
						// Read at animation end rather than when the animation starts, so the text
						// shows the balance after any credits were added.
						creditsBalanceTextView.setText(Integer.toString(TeltevikStoreManager.getUserCreditsLeft()));
					} catch (Throwable ex) {
						Log.e(true, TAG, "Caught an Exception in onAnimationEnd", ex);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});

			fadeOutAnimation.setDuration(600);
			fadeOutAnimation.setStartOffset(0);
			fadeOutAnimation.setInterpolator(new DecelerateInterpolator());
			set.addAnimation(fadeOutAnimation);
			set.addAnimation(fadeInAnimation);
			set.setRepeatCount(0);

			TextView creditsBalanceTextView = (TextView) findViewById(R.id.teltevik_credits_store_credits_balance);
			creditsBalanceTextView.startAnimation(set);
		} else {
			TextView creditsBalanceTextView = (TextView) findViewById(R.id.teltevik_credits_store_credits_balance);
			creditsBalanceTextView.setText(Integer.toString(TeltevikStoreManager.getUserCreditsLeft()));
		}

		((Button) findViewById(R.id.teltevik_credits_store_100_coins_button)).setText(mCreditsPrice100.readablePrice);
		((Button) findViewById(R.id.teltevik_credits_store_250_coins_button)).setText(mCreditsPrice250.readablePrice);
		((Button) findViewById(R.id.teltevik_credits_store_500_coins_button)).setText(mCreditsPrice500.readablePrice);
		((Button) findViewById(R.id.teltevik_credits_store_1000_coins_button)).setText(mCreditsPrice1000.readablePrice);
		((Button) findViewById(R.id.teltevik_credits_store_2000_coins_button)).setText(mCreditsPrice2000.readablePrice);
		((Button) findViewById(R.id.teltevik_credits_store_3000_coins_button)).setText(mCreditsPrice3000.readablePrice);

		// Offers animation
		if (animatePrices) {
			// A single animation instance is started on all six buttons; its start alpha comes
			// from the config's lockedIconAlpha.
			AlphaAnimation fadeInAnimation = new AlphaAnimation(TeltevikPrivateConfig.getInstance().lockedIconAlpha, 1f);
			fadeInAnimation.setDuration(1200);
			fadeInAnimation.setStartOffset(0);
			fadeInAnimation.setInterpolator(new AccelerateInterpolator());

			((Button) findViewById(R.id.teltevik_credits_store_100_coins_button)).startAnimation(fadeInAnimation);
			((Button) findViewById(R.id.teltevik_credits_store_250_coins_button)).startAnimation(fadeInAnimation);
			((Button) findViewById(R.id.teltevik_credits_store_500_coins_button)).startAnimation(fadeInAnimation);
			((Button) findViewById(R.id.teltevik_credits_store_1000_coins_button)).startAnimation(fadeInAnimation);
			((Button) findViewById(R.id.teltevik_credits_store_2000_coins_button)).startAnimation(fadeInAnimation);
			((Button) findViewById(R.id.teltevik_credits_store_3000_coins_button)).startAnimation(fadeInAnimation);
		}
	}

	// Enables or disables the "please wait" screen.
	void setWaitScreen(boolean set) {
		// The dialog is created once, on first use, and reused. Showing it repeatedly is
		// idempotent, and hiding it does nothing when it is not shown, so callbacks can call this
		// freely on every path.
		if (mProgressDialog == null) {

			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setTitle("Connecting to Google Play");
			mProgressDialog.setMessage("Please wait..");
			mProgressDialog.setCanceledOnTouchOutside(false);

			mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					try {
						// Back closes the whole store, not just the dialog.
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							finish();
							mProgressDialog.dismiss();
						}
					} catch (Throwable ex) {
						Log.e(true, TAG, "Caught an Exception in onBack of the wait dialog", ex);
					}
					return true; // prevent any further processing of this key event
				}
			});
		}

		if (set) {
			Log.i(TAG, "Setting wait screen");
			mProgressDialog.show();
		} else {
			if (mProgressDialog.isShowing()) {
				Log.i(TAG, "Removing wait screen");
				mProgressDialog.dismiss();
			}
		}
	}

	/**
	 * A null messageForLogs skips the error log, but the user alert is always shown.
	 */
	void complain(String message, String messageForLogs) {
		if (messageForLogs != null) {
			Log.e(true, TAG, messageForLogs);
		}
		alert(message);
	}

	/**
	 * The "OK" button has no listener, so it only closes the dialog.
	 */
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setTitle("Error");
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

	/**
	 * Maps an SKU to its pack size by case-insensitive match, for example the configured 1000 SKU
	 * maps to 1000. Unknown SKUs are logged and return 0, so reporting shows zero credits for
	 * them.
	 */
	private int getCreditsSkuToAmount(String sku) {
		TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
		if (sku.equalsIgnoreCase(config.creditsSku100)) {
			return 100;
		}
		if (sku.equalsIgnoreCase(config.creditsSku250)) {
			return 250;
		}
		if (sku.equalsIgnoreCase(config.creditsSku500)) {
			return 500;
		}
		if (sku.equalsIgnoreCase(config.creditsSku1000)) {
			return 1000;
		}
		if (sku.equalsIgnoreCase(config.creditsSku2000)) {
			return 2000;
		}
		if (sku.equalsIgnoreCase(config.creditsSku3000)) {
			return 3000;
		}
		Log.e(true, TAG, "Unknown SKU: " + sku);

		return 0;
	}

	/**
	 * Returns the live price field for the SKU, which is still the sentinel if prices were never
	 * loaded; unknown SKUs also get the sentinel.
	 */
	private Price getCreditsSkuToPrice(String sku) {
		TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
		if (sku.equalsIgnoreCase(config.creditsSku100)) {
			return mCreditsPrice100;
		}
		if (sku.equalsIgnoreCase(config.creditsSku250)) {
			return mCreditsPrice250;
		}
		if (sku.equalsIgnoreCase(config.creditsSku500)) {
			return mCreditsPrice500;
		}
		if (sku.equalsIgnoreCase(config.creditsSku1000)) {
			return mCreditsPrice1000;
		}
		if (sku.equalsIgnoreCase(config.creditsSku2000)) {
			return mCreditsPrice2000;
		}
		if (sku.equalsIgnoreCase(config.creditsSku3000)) {
			return mCreditsPrice3000;
		}
		Log.e(true, TAG, "Unknown SKU: " + sku);

		return Price.NOT_AVAILABLE;
	}

	/**
	 * Queries all six configured SKUs in one async call, and passes the flag through unchanged to
	 * mGotInventoryListener, where it decides whether a no-connection failure alerts.
	 */
	private void startQueryInventory(boolean noNeedToComplainIfThereIsNoConnection) {
		List<String> allSkus = new ArrayList<String>();
		TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
		allSkus.add(config.creditsSku100);
		allSkus.add(config.creditsSku250);
		allSkus.add(config.creditsSku500);
		allSkus.add(config.creditsSku1000);
		allSkus.add(config.creditsSku2000);
		allSkus.add(config.creditsSku3000);

		Log.i(TAG, "Starting to query inventory");
		mHelper.queryInventoryAsync(true, allSkus, mGotInventoryListener, noNeedToComplainIfThereIsNoConnection);
	}
}
