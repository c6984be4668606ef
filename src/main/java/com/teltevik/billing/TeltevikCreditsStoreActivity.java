/*
 * Runs the in-app credits store screen, where the user buys one of six fixed credit packs (100 to
 * 3000) through an IabHelper bound to Google Play billing. onCreate wires the buttons, shows a
 * wait dialog and starts helper setup; the setup callback queries the inventory, which fills the
 * six price labels and consumes any purchase still owned. A button click launches the purchase
 * flow, whose result comes back through onActivityResult into mPurchaseFinishedListener, which
 * starts consumption; mConsumeFinishedListener then adds the credits, plays a sound and refreshes
 * the balance. Every stage reports analytics tagged with the session id, source screen and icon
 * read from the launching intent.
 */
package com.teltevik.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.teltevik.Log;
import com.teltevik.R;
import com.teltevik.Utils;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.GoogleAnalyticsReporter;
import com.teltevik.billing.utils.IabHelper;
import com.teltevik.billing.utils.IabResult;
import com.teltevik.billing.utils.Inventory;
import com.teltevik.billing.utils.Purchase;
import com.teltevik.billing.utils.SkuDetails;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikStoreManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Every billing callback and UI handler catches Exception, logs it, hides the wait dialog and
 * redraws the UI with the current balance and prices, so a failure leaves the screen usable
 * instead of crashing the activity.
 */
public class TeltevikCreditsStoreActivity extends Activity {
    /**
     * Log tag used by this activity and by the nested Price class.
     */
    static final String TAG = "TeltevikInAppPurchaseActivity";
    /**
     * Request code given to launchPurchaseFlow; the purchase activity's result comes back with it
     * in onActivityResult, where the helper claims it.
     */
    static final int RC_REQUEST = 10001;
    public static final String CREDITS_PURCHASE_CATEGORY = "Store";
    /**
     * Set true in onResume and false in onStop, so other code can read whether the store is in the
     * foreground.
     */
    public static boolean sIsRunning;
    /**
     * Intent extra (boolean) saying the store was opened by trying to unlock an icon; it is read
     * in onCreate and then passed to every analytics store event.
     */
    public static final String KEY_GENERATE_BY_TRYIMG_TO_UNLOCK_ICON = "com.teltevik.GENERATED_BY_TRYING_TO_UNLOCK_ICON";
    /**
     * Intent extra naming the icon the user was trying to unlock, forwarded unchanged to
     * analytics.
     */
    public static final String KEY_ICON_TRYING_TO_UNLOCK = "com.teltevik.ICON_TRYING_TO_UNLOCK";
    /**
     * Intent extra naming the screen that opened the store, forwarded to analytics.
     */
    public static final String KEY_SOURCE_SCREEN = "com.teltevik.SOURCE_SCREEN";
    /**
     * Intent extra holding the store session id that ties together all analytics events of one
     * visit.
     */
    public static final String KEY_ID = "com.teltevik.ID";

    /**
     * Placeholder text shown on a price button until the inventory query returns a price for its
     * SKU, and when a price lookup fails.
     */
    protected static final String NOT_AVAILABLE = "N/A";

	/**
	 * Holds one SKU's price in three forms; each setter swaps an empty input for "N/A" and logs
	 * the SKU, so no field ends up null or empty.
	 */
	public static class Price {
		//TODO: this NOT_AVAILABLE is not good. should be NO_PRICE or NOT_READY or something. Or make it static string NOT_AVAILABLE but not static class object Price.NOT_AVAILABLE
		protected static final Price NOT_AVAILABLE = new Price("N/A", "N/A", "N/A", "N/A");

		/**
		 * Display price as it arrives from the store, used as is.
		 */
		public String readablePrice;
		/**
		 * Price in whole currency units as text, derived from a micros value, or "N/A".
		 */
		public String priceAmount;
		/**
		 * Currency code as text, or "N/A" when none was given.
		 */
		public String priceCurrency;
		/**
		 * Only used to make the setters' log lines identify the product.
		 */
		public String sku; //For logs

		/**
		 * sku is assigned before the setters run because each setter's error log includes it.
		 */
		public Price(String readablePrice, String priceMicros, String priceCurrency, String sku) {
			this.sku = sku;
			setReadablePrice(readablePrice);
			setPriceAmount(priceMicros);
			setPriceCurrency(priceCurrency);
		}

		/**
		 * Null or empty input becomes "N/A" after an error log; anything else is stored as given.
		 */
		private void setReadablePrice(String readablePrice) {
			if (TextUtils.isEmpty(readablePrice)) {
				Log.e(true, TAG, "Readable price empty for SKU: " + sku);
				readablePrice = "N/A";
			}

			this.readablePrice = readablePrice;
		}

		/**
		 * Empty input, the literal "N/A" and unparsable text all end as "N/A"; only the first and
		 * last are logged as errors, so the placeholder constant can pass through quietly.
		 */
		private void setPriceAmount(String priceMicros) {
			if (TextUtils.isEmpty(priceMicros)) {
				Log.e(true, TAG, "Price amount empty for SKU: " + sku);
				this.priceAmount = "N/A";
				return;
			}

			try {
				// Checked before parsing so Price.NOT_AVAILABLE, built with "N/A" for every
				// argument, does not log a parse error.
				if ("N/A".equals(priceMicros)) {
					this.priceAmount = priceMicros;
					return;
				}

				// Micros are millionths of a unit: "990000" parses to 990000.0, divides to 0.99
				// and is stored as "0.99"; "1990000" becomes "1.99".
				double priceMicrosDouble = Double.parseDouble(priceMicros);
				double priceRegularUnits = priceMicrosDouble / 1000000.;
				this.priceAmount = Double.toString(priceRegularUnits);
			} catch (Exception ex) {
				Log.e(true, TAG, "Error converting price micros: " + priceMicros + ". for SKU: " + sku, ex);
				this.priceAmount = "N/A";
			}

		}

		/**
		 * Same empty-to-"N/A" rule as the other setters, but public, so callers can replace the
		 * currency after construction.
		 */
		public void setPriceCurrency(String priceCurrency) {
			if (TextUtils.isEmpty(priceCurrency)) {
				Log.e(true, TAG, "Price currency empty for SKU: " + sku);
				priceCurrency = "N/A";
			}

			this.priceCurrency = priceCurrency;
		}

		@Override
		public String toString() {
			// Leaves out the SKU, which only appears in the setters' error logs.
			return "Readable price: " + readablePrice + ". PriceAmount: " + priceAmount + " PriceCurrency: " + priceCurrency;
		}
	}

    // The helper object
    IabHelper mHelper;

    // will contain pricing information
    private String mCreditsPrice100 = NOT_AVAILABLE;
    /**
     * Each of these six fields holds the display price of one pack; they start as "N/A", are
     * replaced by the inventory callback, and are read both by updateUi for the button labels and
     * by getCreditsSkuToPrice for analytics.
     */
    private String mCreditsPrice250 = NOT_AVAILABLE;
    private String mCreditsPrice500 = NOT_AVAILABLE;
    private String mCreditsPrice1000 = NOT_AVAILABLE;
    private String mCreditsPrice2000 = NOT_AVAILABLE;
    private String mCreditsPrice3000 = NOT_AVAILABLE;

    // Analytics
    private boolean mStartedFollowingIconUnlock;
    /**
     * These analytics fields are set once in onCreate from the intent extras and are then sent
     * unchanged with every store event.
     */
    private String mIconTryingToUnlock;
    private String mSource;
    private String mStoreSessionId;

    /**
     * Order matters: the window flag and layout are set before the views are looked up, the wait
     * dialog is shown before setup starts, and the helper's asynchronous setup is started last, so
     * its callback finds the buttons wired and mHelper assigned.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // The window flag is cleared only below API level 11; from 11 on the code instead
            // calls setFinishOnTouchOutside(false), which that API level added.
            if (!Utils.isAndroidVersionAtLeast(11)) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            }

            setContentView(R.layout.teltevik_credits_store_activity);

            if (Utils.isAndroidVersionAtLeast(11)) {
                setFinishOnTouchOutside(false);
            }

            // Add Analytics Event
            {
                // A missing extra is only logged; the reads below still go ahead, and getBoolean
                // gives false for an absent key.
                if (getIntent() == null || getIntent().getExtras() == null || !getIntent().getExtras().containsKey(TeltevikCreditsStoreActivity.KEY_GENERATE_BY_TRYIMG_TO_UNLOCK_ICON)) {
                    Log.e(true, TAG,
                            "TeltevikCreditsStoreActivity started without indication if it was a result of trying to unlock an icon or not..");
                }
                mStartedFollowingIconUnlock = getIntent().getExtras().getBoolean(TeltevikCreditsStoreActivity.KEY_GENERATE_BY_TRYIMG_TO_UNLOCK_ICON);
                mIconTryingToUnlock = getIntent().getExtras().getString(TeltevikCreditsStoreActivity.KEY_ICON_TRYING_TO_UNLOCK);
                mSource = getIntent().getExtras().getString(TeltevikCreditsStoreActivity.KEY_SOURCE_SCREEN);
                mStoreSessionId = getIntent().getExtras().getString(TeltevikCreditsStoreActivity.KEY_ID);

                Log.i(TAG, "Creating TeltevikCreditsStoreActivity " + (mStartedFollowingIconUnlock ? "" : "not ") + "following trying to unlock an icon");

                // The opening event reports the balance held at entry and zero for the other two
                // counts.
                AnalyticsReporter.reportStoreEvent(AnalyticsReporter.StoreEventAction.openedStore,
                                                   mStoreSessionId,
                                                   TeltevikStoreManager.getUserCreditsLeft(),
                                                   0,
                                                   0,
                                                   mStartedFollowingIconUnlock,
                                                   mIconTryingToUnlock,
                                                   mSource,
                                                   null,
                                                   null);
            }

            // The close button just finishes the activity; the helper is disposed in onDestroy.
            ImageButton closeButton = (ImageButton) findViewById(R.id.teltevik_credits_store_close_store_button);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCloseButtonClicked(v);
                }
            });

            // Each buy button passes its configured SKU and credit amount; the SKU is read from
            // the config at click time, not captured when the listener is created.
            Button button = (Button) findViewById(R.id.teltevik_credits_store_100_coins_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBuyCreditsButtonClicked(v, TeltevikPrivateConfig.getInstance().creditsSku100, 100);
                }
            });
            button = (Button) findViewById(R.id.teltevik_credits_store_250_coins_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBuyCreditsButtonClicked(v, TeltevikPrivateConfig.getInstance().creditsSku250, 250);
                }
            });
            button = (Button) findViewById(R.id.teltevik_credits_store_500_coins_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBuyCreditsButtonClicked(v, TeltevikPrivateConfig.getInstance().creditsSku500, 500);
                }
            });
            button = (Button) findViewById(R.id.teltevik_credits_store_1000_coins_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBuyCreditsButtonClicked(v, TeltevikPrivateConfig.getInstance().creditsSku1000, 1000);
                }
            });
            button = (Button) findViewById(R.id.teltevik_credits_store_2000_coins_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBuyCreditsButtonClicked(v, TeltevikPrivateConfig.getInstance().creditsSku2000, 2000);
                }
            });
            button = (Button) findViewById(R.id.teltevik_credits_store_3000_coins_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBuyCreditsButtonClicked(v, TeltevikPrivateConfig.getInstance().creditsSku3000, 3000);
                }
            });

            // The UI is disabled while we load information (e.g. SKUs) and are connecting to the In App Purchase service
            updateUi(false, false);
            // The wait dialog stays up until setup fails, the inventory query completes, or a
            // consumption started from the inventory finishes.
            setWaitScreen(true);

            // The key passed to the helper, which uses it to check purchase signatures, is read
            // from the private config.
            String base64EncodedPublicKey = TeltevikPrivateConfig.getInstance().appPublicKeyForCreditsStore;

            // Create the helper, passing it our context and the public key to verify signatures with
            Log.d(TAG, "Creating IAB helper.");
            // Created in onCreate and disposed in onDestroy; every billing call in this class goes
            // through this one instance.
            mHelper = new IabHelper(this, base64EncodedPublicKey);

            // enable debug logging (for a production application, you should set this to false).
            mHelper.enableDebugLogging(true);

            // Start setup. This is asynchronous and the specified listener will be called once setup completes.
            Log.d(TAG, "Starting setup.");
            // The listener runs later, after setup finishes; from there control moves on to the
            // inventory query and its listener.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    try {
                        Log.d(TAG, "Setup finished.");
                        // A null result is handled apart because the branch below calls
                        // result.isSuccess() and would throw on null.
                        if (null == result) {
                            complain("Problem setting up the store.\n\nPlease try again later.", "Problem setting in app billing. Null result");
                            updateUi(false, false);
                            setWaitScreen(false);
                            return;
                        } else if (!result.isSuccess()) {
                            // Response code 3 gets a message telling the user to update Google
                            // Play; any other failure shows the raw result.
                            if (result.getResponse() == 3) {
                                complain("In-App Purchase is not setup on your device. \n\nPlease install the latest Google Play version.", "Problem setting up in-app billing: " + result + " Code: " + result.getResponse()
                                    + " . Message: " + result.getMessage());
                            } else {
                                complain("Problem setting up In-App Purchase: " + result + "\n\nPlease try again later.", "Problem setting up in-app billing: " + result + " Code: " + result.getResponse() + " . Message: "
                                    + result.getMessage());
                            }
                            // On failure the buttons keep their "N/A" labels and the dialog is
                            // removed, leaving only the error alert and the close button.
                            updateUi(false, false);
                            setWaitScreen(false);
                            return;
                        }

                        // IAB is fully set up. Now, let's get an inventory of stuff we own.
                        Log.d(TAG, "Setup successful. Querying inventory.");
                        // false lets the inventory listener show an alert if the first query fails
                        // for lack of connection.
                        startQueryInventory(false);
                    } catch (Exception ex) {
                        Log.e(true, TAG, "Caught an Exception on IabSetupFinished", ex);
                        setWaitScreen(false);
                        updateUi(false, false);
                    }
                }
            });
        } catch (Exception ex) {
            // Any exception while building the screen still dismisses the dialog and draws
            // whatever UI state exists.
            Log.e(true, TAG, "Caught an Exception in onCreate of Credit Store Activity", ex);
            setWaitScreen(false);
            updateUi(false, false);
        }
    }

    /**
     * Any touch whose action value is 4 is consumed without reaching the superclass; all other
     * events go to the default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if (4 == event.getAction()) {
                return true;
            }

            return super.onTouchEvent(event);
        } catch (Exception ex) {
            Log.e(true, TAG, "Caught an Exception in onTouchEvent", ex);
            return true;
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // The third argument is the flag startQueryInventory was given: true after the first
        // automatic retry, so the connection alert appears at most once per run of retries.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory, boolean noNeedToComplainIfThereIsNoConnection) {
            try {
                Log.d(TAG, "Query inventory finished.");

                // Is it a failure?
                if (result.isFailure() && result.getResponse() != 6) {
                    // Any failure except response code 6 is final: an alert is shown and the
                    // labels keep their current values, with no retry.
                    complain("Failed to get prices from Google Play: " + result, "Failed to query inventory: " + result + " Code: " + result.getResponse() + " . Message: " + result.getMessage());
                    updateUi(false, false);
                } else if (result.isFailure() && result.getResponse() == 6) {
                    // Response code 6 starts a retry loop, but only the first attempt shows an
                    // alert; the later attempts pass true and stay quiet.
                    if (!noNeedToComplainIfThereIsNoConnection) {
                        complain("Failed to get prices from Google Play\n\nPlease make sure there is an internet connection and try again", null);

                    }
                    // Retries run every 2 seconds with no limit while the query keeps failing with
                    // code 6.
                    Log.w(false, TAG, "Failed to query inventory: " + result + " Code: " + result.getResponse() + " . Message: " + result.getMessage() + ". Trying again in 2 seconds");
                    // The Handler is bound to the looper of the thread running this callback, so
                    // the retry runs on that thread.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // true keeps the no-connection alert from repeating on later
                                // failures.
                                startQueryInventory(true);
                            } catch (IllegalStateException ex) {
                                Log.w(false, TAG, "Cannot start the async operation since there is another one taking place, so start again in 2 secs");
                                // If another async helper call is still running, the catch here
                                // re-enters this listener with the old result, which goes through
                                // the code 6 branch again and schedules one more attempt 2 seconds
                                // later.
                                onQueryInventoryFinished(result, inventory, true);
                            } catch (Exception ex) {
                                Log.e(true, TAG, "Caught Exception while starting to query inventory after previous failure", ex);
                            }
                        }
                    }, 2000);
                    // Redraws with the current labels; the dialog is dismissed below even though a
                    // retry is pending.
                    updateUi(false, false);
                } else {
                    // Update the credits prices from the inventory
                    TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
                    // Each pack's label gets the store's display price, or "N/A" when the
                    // inventory has no details or an empty price for that SKU.
                    mCreditsPrice100 = getSkuPrice(inventory, config.creditsSku100);
                    mCreditsPrice250 = getSkuPrice(inventory, config.creditsSku250);
                    mCreditsPrice500 = getSkuPrice(inventory, config.creditsSku500);
                    mCreditsPrice1000 = getSkuPrice(inventory, config.creditsSku1000);
                    mCreditsPrice2000 = getSkuPrice(inventory, config.creditsSku2000);
                    mCreditsPrice3000 = getSkuPrice(inventory, config.creditsSku3000);

                    // consume any pending purchase we have
                    boolean startedConsumptionFlow = false;
                    // The |= chain evaluates all six calls, so a consumption is started for every
                    // pack the user still owns, not only the first.
                    startedConsumptionFlow |= startConsumptionFlowIfNecessary(inventory, config.creditsSku100, 100);
                    startedConsumptionFlow |= startConsumptionFlowIfNecessary(inventory, config.creditsSku250, 250);
                    startedConsumptionFlow |= startConsumptionFlowIfNecessary(inventory, config.creditsSku500, 500);
                    startedConsumptionFlow |= startConsumptionFlowIfNecessary(inventory, config.creditsSku1000, 1000);
                    startedConsumptionFlow |= startConsumptionFlowIfNecessary(inventory, config.creditsSku2000, 2000);
                    startedConsumptionFlow |= startConsumptionFlowIfNecessary(inventory, config.creditsSku3000, 3000);

                    // The early return keeps the wait dialog up; mConsumeFinishedListener
                    // refreshes the UI and removes it when each consumption ends.
                    if (startedConsumptionFlow) {
                        Log.i(TAG, "Started consumption flow(s), so waiting for them to finish before allowing the UI to respond");
                        return;
                    }

                    // Reached only with nothing to consume: labels are redrawn and faded in
                    // without animating the balance.
                    updateUi(false, true);
                    Log.d(TAG, "Query inventory was successful.");
                }

                // Reached by both failure branches and by the success path without consumption.
                setWaitScreen(false);
                Log.d(TAG, "Initial inventory query finished; enabling main UI.");
            } catch (Exception ex) {
                // Also catches a NullPointerException if a failed-looking result arrives with a
                // null inventory on the success path.
                Log.e(true, TAG, "Caught an Exception in onQueryInventoryFinished", ex);
                setWaitScreen(false);
                updateUi(false, false);
            }
        }

        // Returns the display price for the SKU, or NOT_AVAILABLE after an error log when the
        // details or the price are null or empty.
        private String getSkuPrice(Inventory inventory, String sku) {
            SkuDetails details = inventory.getSkuDetails(sku);
            if (null == details) {
                Log.e(true, TAG, "Received null for details of SKU: " + sku);
                return TeltevikCreditsStoreActivity.NOT_AVAILABLE;
            }
            String p = details.getPrice();
            if (null == p || Utils.isStringEmpty(p)) {
                Log.e(true, TAG, "Received an empty or null price for SKU: " + sku);
                return TeltevikCreditsStoreActivity.NOT_AVAILABLE;
            }

            return p;
        }

        // Returns true only when the inventory holds a purchase for the SKU that passes
        // verifyDeveloperPayload; in that case analytics are sent and an async consume is started.
        private boolean startConsumptionFlowIfNecessary(Inventory inventory, String sku, int amount) {
            Purchase creditsPurchase = inventory.getPurchase(sku);

            if (creditsPurchase != null && verifyDeveloperPayload(creditsPurchase)) {
                Log.d(TAG, "We have credits. Consuming them.");

                // Add Analytics Event
                {
                    GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, CREDITS_PURCHASE_CATEGORY, "Start Consumption Flow From Inventory Query", sku, amount);
                    AnalyticsReporter.reportStoreEvent(AnalyticsReporter.StoreEventAction.startConsumptionFlowFromInventoryQuery,
                                                       mStoreSessionId,
                                                       0,
                                                       0,
                                                       amount,
                                                       mStartedFollowingIconUnlock,
                                                       mIconTryingToUnlock,
                                                       mSource,
                                                       sku,
                                                       null);
                }
                // The purchase is looked up again here rather than reused from creditsPurchase;
                // mConsumeFinishedListener adds the credits once the consume succeeds.
                mHelper.consumeAsync(inventory.getPurchase(sku), mConsumeFinishedListener);
                return true;
            } else {
                return false;
            }
        }
    };

    // User clicked the "Buy Credits" button.
    private void onBuyCreditsButtonClicked(View button, String sku, int amount) {
        // Reports the purchase start, shows the wait dialog and launches the flow; the result
        // comes back through onActivityResult into mPurchaseFinishedListener.
        try {
            Log.d(TAG, "Buy credits button clicked.");

            // Add Analytics Event
            {
                // Analytics are sent before the flow launches, so a start event is logged even
                // when the launch fails.
                GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, CREDITS_PURCHASE_CATEGORY, "Start Purchase Credits", sku, amount);
                AnalyticsReporter.reportStoreEvent(AnalyticsReporter.StoreEventAction.startPurchseCredits,
                                                   mStoreSessionId,
                                                   0,
                                                   0,
                                                   amount,
                                                   mStartedFollowingIconUnlock,
                                                   mIconTryingToUnlock,
                                                   mSource,
                                                   sku,
                                                   null);
            }

            // The dialog stays up until the purchase or consumption callbacks remove it.
            setWaitScreen(true);
            Log.d(TAG, "Launching purchase flow for credits.");

            // An empty developer payload is used; it is not verified (see verifyDeveloperPayload()).
            String payload = "";

            try {
                // The helper throws IllegalStateException here in some states; it is shown as the
                // Play-not-set-up message and the screen is reset.
                mHelper.launchPurchaseFlow(this, sku, RC_REQUEST, mPurchaseFinishedListener, payload);
            } catch (IllegalStateException ex) {
                complain("In App Purchase is not setup on your device. \n\nPlease install the latest Google Play version.", null);
                setWaitScreen(false);
                updateUi(false, false);
            }
        } catch (Exception ex) {
            Log.e(true, TAG, "Caught an Exception in onBuyCreditsButton. SKU: " + sku + " . Amount: " + amount, ex);
            setWaitScreen(false);
            updateUi(false, false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
            // The helper returns true when it handled the result, for the RC_REQUEST flow, and
            // then calls mPurchaseFinishedListener; other results go to the default handling.
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.d(TAG, "onActivityResult handled by IABUtil.");
            }
        } catch (Exception ex) {
            Log.e(true, TAG, "Caught an Exception in onActivityResult", ex);
            setWaitScreen(false);
            updateUi(false, false);
        }
    }

    /**
     * The developer payload is not verified; every purchase is accepted.
     */
    private boolean verifyDeveloperPayload(Purchase p) {
        /*
         * TODO: This is where you should verify the payload. WARNING: Locally generating a random string when starting a
         * purchase and verifying it here might seem like a good approach, but this will fail in the case where the user
         * purchases an item on one device and then uses your app on a different device, because on the other device you
         * will not have access to the random string you originally generated. So a good developer payload has these
         * characteristics: 1. If two different users purchase an item, the payload is different between them, so that
         * one user's purchase can't be replayed to another user. 2. The payload must be such that you can verify it
         * even when the app wasn't the one who initiated the purchase flow (so that items purchased by the user on one
         * device work on other devices owned by the user).
         * 
         * Using your own server to store and verify developer payloads across app installations is recommended.
         */

        return true;
    }

    /**
     * Paired with onResume below to keep sIsRunning current.
     */
    @Override
    protected void onStop() {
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
        // Checks run in order: null result, failed result, payload check, null purchase; only a
        // purchase that passes all of them and matches one of the six pack SKUs gets consumed.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            try {
                Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

                // A textual "null" stands in so the log lines below can print the SKU without
                // dereferencing a null purchase.
                String sku = purchase == null ? "null" : purchase.getSku();

                // Null is handled before the failure check because result.isFailure() would throw
                // on it.
                if (null == result) {
                    complain("Failed to purchase credits.\n\nPlease try again later.", "Error purchasing credits. Result is null. SKU was: " + sku);
                    setWaitScreen(false);
                    updateUi(false, false);
                    return;
                }

                if (result.isFailure()) {
                    Log.e(true, TAG, "Credits purchase completed with Failure. SKU was: " + sku + ". result code: " + result.getResponse() + " . Result message: " + result.getMessage());
                    // -1005: the user cancelled the purchase
                    if (result.getResponse() != -1005) {
                        // Cancellation is logged but shows no alert; any other failure shows the
                        // store's message.
                        complain("Failed to purchase credits. Reason is: " + result.getMessage() + "\n\nPlease try again later.", null);
                    }
                    // Every exit path before consumption removes the dialog and redraws the UI so
                    // the buttons can be used again.
                    setWaitScreen(false);
                    updateUi(false, false);
                    return;
                }

                // verifyDeveloperPayload returns true for every purchase, including null, so this
                // branch is not taken and a null purchase reaches the check below.
                if (!verifyDeveloperPayload(purchase)) {
                    complain("Error purchasing credits. Authenticity verification failed.\n\nPlease try again later.",
                             "Credits purchase completed with Failure to verify developer payload. SKU was: " + sku + ". result code: " + result.getResponse() + " . Result message: " + result.getMessage()
                                 + ". Payload was: " + purchase == null ? "null" : purchase.getDeveloperPayload());
                    setWaitScreen(false);
                    updateUi(false, false);
                    return;
                }

                // A successful result without a purchase object is treated as a failure.
                if (null == purchase) {
                    complain("Error purchasing credits. Reason is: " + result.getMessage() + "\n\nPlease try again later.", "Purchase is null although credits purchase did not completed with Failure. SKU was: " + sku
                        + ". result code: " + result.getResponse() + " . Result message: " + result.getMessage());
                    setWaitScreen(false);
                    updateUi(false, false);
                    return;
                }

                Log.d(TAG, "Purchase successful.");

                TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
                // The SKU is matched case-insensitively against the six configured packs, the same
                // rule getCreditsSkuToAmount and getCreditsSkuToPrice use.
                if (sku.equalsIgnoreCase(config.creditsSku100) || sku.equalsIgnoreCase(config.creditsSku250) || sku.equalsIgnoreCase(config.creditsSku500) || sku.equalsIgnoreCase(config.creditsSku1000) || sku.equalsIgnoreCase(config.creditsSku2000)
                        || sku.equalsIgnoreCase(config.creditsSku3000)) {
                    Log.d(TAG, "Purchase is credits. Starting credits consumption.");

                    // Add Analytics Event
                    {
                        // The purchase event carries the display price held in the matching field,
                        // e.g. whatever label the 250 button showed.
                        GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Billing,
                                                            CREDITS_PURCHASE_CATEGORY,
                                                            "Credits Purchased",
                                                            getCreditsSkuToPrice(sku),
                                                            getCreditsSkuToAmount(sku));
                        AnalyticsReporter.reportStoreEvent(AnalyticsReporter.StoreEventAction.creditsPurchased,
                                                           mStoreSessionId,
                                                           0,
                                                           0,
                                                           getCreditsSkuToAmount(sku),
                                                           mStartedFollowingIconUnlock,
                                                           mIconTryingToUnlock,
                                                           mSource,
                                                           sku,
                                                           getCreditsSkuToPrice(sku));

                        GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info,
                                                            CREDITS_PURCHASE_CATEGORY,
                                                            "Start Consumption Flow After Purchase",
                                                            sku,
                                                            getCreditsSkuToAmount(sku));
                        AnalyticsReporter.reportStoreEvent(AnalyticsReporter.StoreEventAction.startConsumptionFlowAfterPurchase,
                                                           mStoreSessionId,
                                                           0,
                                                           0,
                                                           getCreditsSkuToAmount(sku),
                                                           mStartedFollowingIconUnlock,
                                                           mIconTryingToUnlock,
                                                           mSource,
                                                           sku,
                                                           getCreditsSkuToPrice(sku));
                    }

                    // The credits are not added here; they are added only once the consume
                    // succeeds, in mConsumeFinishedListener.
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                } else {
                    // An unknown SKU is neither consumed nor credited; the UI is just reset.
                    Log.e(true, TAG, "Finished purchase of an unknown SKU: " + sku);
                    setWaitScreen(false);
                    updateUi(false, false);
                }
            } catch (Exception ex) {
                Log.e(true, TAG, "Caught an Exception in onIabPurchaseFinished", ex);
                setWaitScreen(false);
                updateUi(false, false);
            }
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Serves both paths, the consume after a fresh purchase and the consume of purchases found
        // by the inventory query; either way it ends by redrawing and removing the wait dialog.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            try {
                Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

                // We know this is the credits store consumption
                if (result.isSuccess()) {
                    // The amount comes from matching the purchased SKU against the configured
                    // packs, case-insensitively; an unknown SKU adds nothing.
                    TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
                    // On success purchase must be non-null, or the catch below handles the
                    // NullPointerException.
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
                        Log.e(true, TAG, "Finished consumption of an unknown SKU: " + sku);
                    }
                } else {
                    // handle error
                    complain("Could not complete the purchase successfully.\n\nPlease close and reopen the store to try again\n\n" + result, "Error while consuming SKU: " + purchase.getSku()
                        + ". Result code: " + result.getResponse() + " . Result message: " + result.getMessage());
                }
                // Runs after success and after failure alike, so the balance fades even when
                // consumption failed and nothing changed.
                updateUi(true, false);
                setWaitScreen(false);
                Log.d(TAG, "End consumption flow.");
            } catch (Exception ex) {
                Log.e(true, TAG, "Caught an Exception in onConsumeFinished", ex);
                setWaitScreen(false);
                updateUi(false, false);
            }
        }

        // Adds the pack to the stored balance, reports the before and after values, and plays the
        // purchase sound.
        private void onFinishConsumingCredits(int amount) {
            // The balance is read before the add, so analytics can report it: 40 credits and a 250
            // pack give before 40 and after 290, computed here as creditsLeft + amount rather than
            // read again.
            int creditsLeft = TeltevikStoreManager.getUserCreditsLeft();
            // Called once per successful consume; a second consume of the same purchase would add
            // the amount again.
            TeltevikStoreManager.addUserCreditsAvailable(amount);

            // Add Analytics Event
            {
                GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, CREDITS_PURCHASE_CATEGORY, "Finish Consumption Flow", "Credits before raise: " + Integer.toString(creditsLeft), amount);
                AnalyticsReporter.reportStoreEvent(AnalyticsReporter.StoreEventAction.finishedConsumptionFlow,
                                                   mStoreSessionId,
                                                   creditsLeft,
                                                   creditsLeft + amount,
                                                   amount,
                                                   mStartedFollowingIconUnlock,
                                                   mIconTryingToUnlock,
                                                   mSource,
                                                   null,
                                                   null);
            }

            Log.i(TAG, "Finished consumption flow of " + amount + " credits");

            // Play the credits bought sound
            try {
                // MediaPlayer.create returns null when the player cannot be built, which the check
                // below handles.
                MediaPlayer mp = MediaPlayer.create(TeltevikCreditsStoreActivity.this, R.raw.teltevik_bought_credits_sound);
                if (null == mp) {
                    Log.e(true, TAG, "Failed to create media player for the bought credits sound");
                } else {
                    mp.start();
                    // The listener releases the player after playback so each purchase's player is
                    // freed once its sound ends.
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            try {
                                // mp here is the callback's parameter, the finished player itself.
                                mp.release();
                            } catch (Exception ex) {
                                Log.e(true, TAG, "Caught Exception while completing playing a sound");
                            }
                        }
                    });
                }
            } catch (Exception ex) {
                Log.e(true, TAG, "Caught exception while creating media player for the bought credits sound");
            }

        }
    };

    /**
     * Finishing triggers onDestroy, which disposes the helper.
     */
    private void onCloseButtonClicked(View view) {
        try {
            finish();
        } catch (Exception ex) {
            Log.e(true, TAG, "Caught Exception while closing Credit Store Activity", ex);
        }
    }

    /**
     * The helper is disposed even when setup never finished, and the field is then set to null.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            Log.d(TAG, "Destroying helper.");
            // mHelper may still be null if onCreate threw before creating it.
            if (mHelper != null) {
                mHelper.dispose();
            }
            // Later callbacks that reach mHelper will throw NullPointerException, which their own
            // catch blocks log.
            mHelper = null;
        } catch (Exception ex) {
            Log.e(true, TAG, "Caught an Exception in onDestroy", ex);
        }
    }

    /**
     * animateCredits fades the balance and writes the new value halfway; otherwise it is written
     * at once. The six labels are always set from the price fields, and animatePrices fades them
     * in from the locked-icon alpha.
     */
    private void updateUi(boolean animateCredits, boolean animatePrices) {
        if (animateCredits) {
            // false makes each child keep its own interpolator instead of sharing the set's.
            AnimationSet s = new AnimationSet(false);
            AlphaAnimation creditsBalancefadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            creditsBalancefadeInAnimation.setDuration(600L);
            creditsBalancefadeInAnimation.setStartOffset(0);
            creditsBalancefadeInAnimation.setInterpolator(new AccelerateInterpolator());
            // The fade-out and fade-in both start at offset 0 and last 600 ms, so they run
            // together; the text is changed only when the fade-out ends.
            AlphaAnimation creditsBalanceFadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
            // The balance is re-read when the animation ends, so it shows the value stored by
            // then.
            creditsBalanceFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        TextView creditsLeftTextView = (TextView) findViewById(R.id.teltevik_credits_store_credits_balance);
                        creditsLeftTextView.setText(Integer.toString(TeltevikStoreManager.getUserCreditsLeft()));
                    } catch (Exception ex) {
                        Log.e(true, TAG, "Caught an Exception in onAnimationEnd", ex);
                    }
                }
            });
            creditsBalanceFadeOutAnimation.setDuration(600L);
            creditsBalanceFadeOutAnimation.setStartOffset(0);
            creditsBalanceFadeOutAnimation.setInterpolator(new DecelerateInterpolator());
            // The set holds the two alpha animations and runs them once.
            s.addAnimation(creditsBalanceFadeOutAnimation);
            s.addAnimation(creditsBalancefadeInAnimation);
            s.setRepeatCount(0);
            TextView creditsLeftTextView = (TextView) findViewById(R.id.teltevik_credits_store_credits_balance);
            // The balance text stays unchanged until onAnimationEnd above fires.
            creditsLeftTextView.startAnimation(s);
        } else {
            // Without animation the balance is written directly from the store manager.
            TextView creditsLeftTextView = (TextView) findViewById(R.id.teltevik_credits_store_credits_balance);
            creditsLeftTextView.setText(Integer.toString(TeltevikStoreManager.getUserCreditsLeft()));
        }

        Button button;

        // 100 Credits Button
        {
            button = (Button) findViewById(R.id.teltevik_credits_store_100_coins_button);
            // Labels show the price fields as they stand, "N/A" until the inventory query has
            // filled them.
            button.setText(mCreditsPrice100);
        }

        // 250 Credits Button
        {
            button = (Button) findViewById(R.id.teltevik_credits_store_250_coins_button);
            button.setText(mCreditsPrice250);
        }

        // 500 Credits Button
        {
            button = (Button) findViewById(R.id.teltevik_credits_store_500_coins_button);
            button.setText(mCreditsPrice500);
        }

        // 1000 Credits Button
        {
            button = (Button) findViewById(R.id.teltevik_credits_store_1000_coins_button);
            button.setText(mCreditsPrice1000);
        }
        // 2000 Credits Button
        {
            button = (Button) findViewById(R.id.teltevik_credits_store_2000_coins_button);
            button.setText(mCreditsPrice2000);
        }
        // 3000 Credits Button
        {
            button = (Button) findViewById(R.id.teltevik_credits_store_3000_coins_button);
            button.setText(mCreditsPrice3000);
        }

        // Set the animation of credits price fade in
        if (animatePrices) {
            // One animation object is shared by all six buttons; it fades each from the config's
            // locked-icon alpha to fully opaque over 1200 ms.
            AlphaAnimation fadeInAnimation = new AlphaAnimation(TeltevikPrivateConfig.getInstance().lockedIconAlpha, 1.0f);
            fadeInAnimation.setDuration(1200L);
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

    /************************* ALERTS and WAIT SCREEN **********************/
    private ProgressDialog mProgressDialog;

    // Enables or disables the "please wait" screen.
    void setWaitScreen(boolean set) {
        // The dialog is built once and reused, so its title, message and key listener are set up
        // only here.
        if (null == mProgressDialog) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setTitle("Connecting to Google Play");
            mProgressDialog.setMessage("Please wait..");
            mProgressDialog.setCanceledOnTouchOutside(false);
            // The back key finishes the activity and dismisses the dialog; onKey returns true for
            // every key, so no key reaches the dialog's default handling.
            mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    try {
                        // Finishing first means going back from the wait dialog closes the whole
                        // store, not only the dialog.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            finish();
                            mProgressDialog.dismiss();
                        }
                    } catch (Exception ex) {
                        Log.e(true, TAG, "Caught an Exception in onBack of the wait dialog", ex);
                    }

                    return true;
                }
            });
        }
        // show() runs on every true call; the dismiss branch is guarded by isShowing.
        if (set) {
            Log.i(TAG, "Setting wait screen");
            mProgressDialog.show();
        } else {
            // Dismissing only when showing makes repeated false calls harmless.
            if (mProgressDialog.isShowing()) {
                Log.i(TAG, "Removing wait screen");
                mProgressDialog.dismiss();
            }
        }
    }

    /**
     * Logs messageForLogs as an error only when it is non-null, then shows message to the user in
     * an alert.
     */
    void complain(String message, String messageForLogs) {
        if (null != messageForLogs) {
            Log.e(true, TAG, messageForLogs);
        }
        alert(message);
    }

    /**
     * Shows a dialog titled "Error" with one OK button that just closes it.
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
     * Maps a SKU to its credit count by case-insensitive match with the configured packs; an
     * unknown SKU logs an error and gives 0.
     */
    private int getCreditsSkuToAmount(String sku) {
        TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
        if (sku.equalsIgnoreCase(config.creditsSku100)) {
            return 100;
        } else if (sku.equalsIgnoreCase(config.creditsSku250)) {
            return 250;
        } else if (sku.equalsIgnoreCase(config.creditsSku500)) {
            return 500;
        } else if (sku.equalsIgnoreCase(config.creditsSku1000)) {
            return 1000;
        } else if (sku.equalsIgnoreCase(config.creditsSku2000)) {
            return 2000;
        } else if (sku.equalsIgnoreCase(config.creditsSku3000)) {
            return 3000;
        } else {
            Log.e(true, TAG, "Unknown SKU: " + sku);
            return 0;
        }
    }

    /**
     * Returns the display price held for the SKU's pack, which may still be "N/A"; an unknown SKU
     * logs an error and gives "0".
     */
    private String getCreditsSkuToPrice(String sku) {
        TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
        if (sku.equalsIgnoreCase(config.creditsSku100)) {
            return mCreditsPrice100;
        } else if (sku.equalsIgnoreCase(config.creditsSku250)) {
            return mCreditsPrice250;
        } else if (sku.equalsIgnoreCase(config.creditsSku500)) {
            return mCreditsPrice500;
        } else if (sku.equalsIgnoreCase(config.creditsSku1000)) {
            return mCreditsPrice1000;
        } else if (sku.equalsIgnoreCase(config.creditsSku2000)) {
            return mCreditsPrice2000;
        } else if (sku.equalsIgnoreCase(config.creditsSku3000)) {
            return mCreditsPrice3000;
        } else {
            Log.e(true, TAG, "Unknown SKU: " + sku);
            return "0";
        }
    }

    /**
     * Builds the six pack SKUs in fixed order and starts an async query whose result goes to
     * mGotInventoryListener along with the given flag.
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
        // The helper is expected to throw IllegalStateException when another async operation is in
        // progress; the retry runnable catches that.
        mHelper.queryInventoryAsync(true, allSkus, mGotInventoryListener, noNeedToComplainIfThereIsNoConnection);
    }
}
