/*
 * Handles icons that may be locked behind credits in a popup. A locked icon is dimmed and shows a
 * lock overlay. Clicking it either spends credits at once, playing an unlock animation and sound
 * before passing the click on, or opens the credits store activity. After a store launch, a
 * runnable reposts itself on the anchor view and polls the store activity's static running flag;
 * once the store has been seen open and then closed, onReturnFromStore runs.
 * setLaunchedStoreParams records what caused the launch, and onReturnFromStore reads that record,
 * clears it, and resumes a pending unlock if the credit balance changed.
 */
package com.teltevik.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.teltevik.IconData;
import com.teltevik.Log;
import com.teltevik.R;
import com.teltevik.Utils;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.GoogleAnalyticsReporter;
import com.teltevik.analytics.NonThrowingRunnable;
import com.teltevik.billing.TeltevikCreditsStoreActivity;

import java.util.UUID;

public class TeltevikLockedIconHelper

{
	private static final String TAG = "TeltevikLockedIconHelper";
	/**
	 * Delay before a pending unlock is resumed after the balance animation starts on return from
	 * the store.
	 */
	private static final int CREDITS_CHANGE_ANIMATION_TIME = 600;

	/**
	 * onStoreAboutToLaunch is called in launchCreditsStore before the activity starts, and
	 * onStoreClosing from onReturnFromStore; a null listener is allowed and skipped.
	 */
	public interface OnStoreAboutToLaunchListener
	{
		void onStoreAboutToLaunch();

		void onStoreClosing();
	}

	/**
	 * A listener that will be called when an item is clicked, either directly or after its
	 * locked icon has been unlocked.
	 */
	public interface OnItemContainingLockedIconClickListener
	{
		/**
		 * Called when an item has been clicked.
		 *
		 * @param clickContext
		 * 		the context object passed along with the icon click
		 */
		void onItemClick(Object clickContext);
	}

	/**
	 * Replaced by the five-argument onIconClicked, so later clicks and deferred unlock completions
	 * go to whichever listener was passed most recently.
	 */
	private OnItemContainingLockedIconClickListener mOnItemContainingLockedIconClickListener = null;

	/**
	 * setLaunchedStoreParams always sets exactly one of this flag and the next to true;
	 * resetLaunchedStoreParams clears both, and onReturnFromStore does nothing credit-related
	 * unless one is set.
	 */
	private boolean launchedStoreFromTryingToUnlockIcon = false;
	private boolean launchedStoreFromButton = false;
	/**
	 * Value from getAnchorViewLocationOnScreen, taken before the keyboard is hidden for the store
	 * launch and compared again on return.
	 */
	private int verticalLocationOfAnchorOnScreenBeforeStoreLaunched = 0;
	/**
	 * Unlock request waiting on a store visit; null when the store was opened from the balance
	 * button.
	 */
	private CompleteIconUnlockSequenceData lastCompleteIconUnlockSequenceData = null;
	private TextView mCreditsBalanceButton;
	private PopupWindow mPopup;
	private Context mContext;
	private String mSourceScreen;
	private View mAnchorView;

	private OnStoreAboutToLaunchListener mStoreLaunchListener;

	/**
	 * A null parser turns locking off: setIconAndLockVisibility and onIconClicked then treat every
	 * icon as unlocked.
	 */
	private JsonParser mParser;

	/**
	 * Only the click listener, popup and balance button are null-checked; context and anchor view
	 * are dereferenced later when the store is launched. The polling runnable is created here but
	 * first posted only by launchCreditsStore.
	 */
	public TeltevikLockedIconHelper(JsonParser parser, OnItemContainingLockedIconClickListener clickListener,
							OnStoreAboutToLaunchListener storeLauchListener,
							TextView creditsBalanceButton,
							PopupWindow popup, View anchorView, boolean showCreditsIfStoreIsEnabled,
							Context context, String sourceScreen)
	{
		validateConstructorParam(clickListener, "clickListener");
		validateConstructorParam(popup, "popup");
		validateConstructorParam(creditsBalanceButton, "creditsBalanceButton");

		mParser = parser;
		mOnItemContainingLockedIconClickListener = clickListener;
		mPopup = popup;
		mCreditsBalanceButton = creditsBalanceButton;
		mStoreLaunchListener = storeLauchListener;
		mContext = context;
		mSourceScreen = sourceScreen;
		mAnchorView = anchorView;

		setupCreditsBalanceButton(showCreditsIfStoreIsEnabled);
		setupCheckReturnedFromStore();
	}

	@SuppressLint("NewApi")
	public void setIconAndLockVisibility(ImageView img, ImageView lock, IconData icon)
	{
		if (mParser != null && icon != null && TeltevikStoreManager.isIconLocked(icon))
		{
			lock.setVisibility(View.VISIBLE);
			if (Utils.isAndroidVersionAtLeast(11))
				img.setAlpha(TeltevikPrivateConfig.getInstance().lockedIconAlpha);
			else
				img.setAlpha((int) (TeltevikPrivateConfig.getInstance().lockedIconAlpha * 255));

		}
		else
		{
			lock.setVisibility(View.GONE);
			if (Utils.isAndroidVersionAtLeast(11))
				img.setAlpha(1f);
			else
				img.setAlpha(255);
		}
	}

	/**
	 * The listener passed here stays as the stored listener after this call; it is not limited to
	 * this click.
	 */
	public void onIconClicked(ImageView img, ImageView lock, IconData icon, Object iconClickContext, OnItemContainingLockedIconClickListener iconClickListener)
	{
		mOnItemContainingLockedIconClickListener = iconClickListener;

		onIconClicked(img, lock, icon, iconClickContext);
	}

	/**
	 * A locked icon the user can afford is unlocked at once. A locked icon they cannot afford
	 * opens the store, carrying the unlock data so it can resume on return. Anything else passes
	 * straight to the listener.
	 */
	public void onIconClicked(ImageView img, ImageView lock, IconData icon, Object iconClickContext)
	{
		if (mParser != null && icon != null && TeltevikStoreManager.isIconLocked(icon))
		{
			CompleteIconUnlockSequenceData completeUnlockData ;
			completeUnlockData = new CompleteIconUnlockSequenceData(icon, lock, img, iconClickContext);

			if (TeltevikStoreManager.canUserBuyIcon(icon))
			{
				// Clears any earlier store-launch record, so a later return from the store cannot
				// resume a stale unlock as well.
				resetLaunchedStoreParams();
				completeUnlockIconSequence(completeUnlockData);
			}
			else
			{
				// If the store fails to start, the error is only logged and the click is not
				// passed to the listener.
				try
				{
					launchCreditsStore(completeUnlockData);
				}
				catch (Throwable ex)
				{
					Log.e(true, TAG, "Error starting Store activity folowing trying to unlock icon", ex);
				}
			}
		}
		else
		{
			callOnItemClickedListener(iconClickContext);
		}
	}

	/**
	 * Polling period in milliseconds for the store-running check.
	 */
	protected static final long CHECK_RETURN_FROM_STORE_INTERVAL = 100;

	private NonThrowingRunnable mCheckReturnFromStoreRunnable;

	public JsonParser getDataParser() {
		return mParser;
	}

	public Context getContext() {
		return mContext;
	}

	/** True once the store activity has been seen running, until the return from it has been handled */
	private boolean mDetectedStoreOpened = false;
	/**
	 * Each run does one of three things: while the store flag is true, it marks the store as seen
	 * and reposts. While the flag is false before the store has been seen, it just reposts, so a
	 * store activity that starts late is still caught. Only a false reading after a true one stops
	 * polling and handles the return.
	 */
	private void setupCheckReturnedFromStore()
	{
		mCheckReturnFromStoreRunnable = new NonThrowingRunnable(TAG, "while checking if returned from store", "")
																{
																	@Override
																	public void innerRun()
																	{
																		if (TeltevikCreditsStoreActivity.sIsRunning) {
																			mDetectedStoreOpened = true;
																			mAnchorView.postDelayed(mCheckReturnFromStoreRunnable, CHECK_RETURN_FROM_STORE_INTERVAL);
																			return;
																		}

																		if (!mDetectedStoreOpened) {
																			mAnchorView.postDelayed(mCheckReturnFromStoreRunnable, CHECK_RETURN_FROM_STORE_INTERVAL);
																			return;
																		}

																		// Cleared before handling, so the next store launch
																		// must again see the store running before its return
																		// counts.
																		mDetectedStoreOpened = false;

																		onReturnFromStore();
																	}
																};
	}

	private void onReturnFromStore()
	{
		try
		{

			Log.i(TAG, "Returning from store..");

			// The soft keyboard is toggled only when the anchor's position sum differs from the
			// value recorded before launch, which was taken before launchCreditsStore hid the
			// keyboard.
			if (verticalLocationOfAnchorOnScreenBeforeStoreLaunched != getAnchorViewLocationOnScreen())
			{
				InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

				if (inputMethodManager != null)
				{
					// The anchor view location on the screen has changed, so toggle the keyboard
					inputMethodManager.toggleSoftInputFromWindow(mAnchorView.getApplicationWindowToken(), InputMethodManager.SHOW_IMPLICIT, 0);
				}
			}

			if (mStoreLaunchListener != null)
			{
				mStoreLaunchListener.onStoreClosing();
			}

			// Copies are taken before the reset, because the runnables posted below run later and
			// must use this visit's data even if a new launch overwrites the fields.
			boolean wasLaunchedStoreFromTryingToUnlockIcon = launchedStoreFromTryingToUnlockIcon;
			boolean wasLaunchedStoreFromButton = launchedStoreFromButton;
			final CompleteIconUnlockSequenceData completeIconUnlockSequenceDataLocal = lastCompleteIconUnlockSequenceData;

			resetLaunchedStoreParams();

			if (wasLaunchedStoreFromTryingToUnlockIcon || wasLaunchedStoreFromButton)
			{
				// If the balance text is not an integer it counts as 0, so any nonzero credit
				// count then counts as a change.
				int lastCreditsBalance = 0;
				try
				{
					lastCreditsBalance = Integer.parseInt(mCreditsBalanceButton.getText().toString());
				}
				catch (NumberFormatException e)
				{
					Log.e(true, TAG, "Could not convert the credits balance in the popup to an integer", e);
				}

				// Nothing is animated or resumed when the balance matches. For example, text "5"
				// with 15 credits now gives a change, while text "5" with 5 credits leaves the
				// unlock pending no more.
				if (lastCreditsBalance != TeltevikStoreManager.getUserCreditsLeft())
				{
					// Credits value changed while the user was in the credits store, update the credits button (with animation)
					// and also start the complete icon unlock sequence if we can
					mAnchorView.post(new NonThrowingRunnable(TAG, "changing credits value", "")
					{
						@Override
						public void innerRun()
						{
							if (!mCreditsBalanceButton.isShown())
							{
							}

							AnimationSet creditsChangeAnimation = getCreditsChangeAnimation();

							int creditsChangeDuration = CREDITS_CHANGE_ANIMATION_TIME;

							mCreditsBalanceButton.startAnimation(creditsChangeAnimation);

							// Only a launch caused by a locked icon resumes an unlock; a launch
							// from the button just animates the balance.
							if (wasLaunchedStoreFromTryingToUnlockIcon)
							{
								// Affordability is checked again, since buying some credits may
								// still not be enough for this icon.
								if (TeltevikStoreManager.canUserBuyIcon(completeIconUnlockSequenceDataLocal.icon))
								{
									mAnchorView.postDelayed(new NonThrowingRunnable(TAG, "completing unlock sequence", "")
									{
										@Override
										public void innerRun()
										{
											completeUnlockIconSequence(completeIconUnlockSequenceDataLocal);
										}
									}, creditsChangeDuration);
								}
								else
								{
									Log.w(true, TAG, "Returning from store, credits amount changed, but still cannot unlock icon: " +
											completeIconUnlockSequenceDataLocal.icon.getFileName() + " . Available credits: "
											+ TeltevikStoreManager.getUserCreditsLeft());
								}
							}
						}
					});
				}
			}
		}
		catch (Exception e)
		{
			Log.e(true, TAG, "Error in global layout change", e);
		}
	}

	/**
	 * The button is shown only when both the caller's flag and the store are enabled. When
	 * disableCreditStoreIcon is set, a plain click does nothing and a long click opens the store.
	 * Otherwise a click opens it, and the long click returns false so normal click handling
	 * follows.
	 */
	private void setupCreditsBalanceButton(boolean showCreditsIfStoreIsEnabled)
	{
		if (showCreditsIfStoreIsEnabled && TeltevikStoreManager.isStoreEnabled())
		{
			mCreditsBalanceButton.setVisibility(View.VISIBLE);

			mCreditsBalanceButton.setText(Integer.toString(TeltevikStoreManager.getUserCreditsLeft()));
			mCreditsBalanceButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						if (TeltevikPrivateConfig.getInstance().disableCreditStoreIcon)
						{
							Log.v(TAG, "Credit store balance button is disabled");
							return;
						}
						launchCreditsStore(null);
					}
					catch (Throwable ex)
					{
						Log.e(true, TAG, "Error starting Store activity following a click on the store balance", ex);
					}
				}
			});

			mCreditsBalanceButton.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					try
					{
						if (!TeltevikPrivateConfig.getInstance().disableCreditStoreIcon)
							return false;

						launchCreditsStore(null);

						return true;
					}
					catch (Throwable ex)
					{
						Log.e(true, TAG, "Error starting Store activity following a long click on the store balance", ex);
						return false;
					}
				}
			});
		}
		else
		{
			mCreditsBalanceButton.setVisibility(View.GONE);
		}
	}
	/**
	 * Returns early without spending credits when the popup has been dismissed, for example after
	 * the delayed resume from the store. The credits are spent before the animations start, so the
	 * balance fade-out's end handler reads the reduced count.
	 */
	@SuppressLint("NewApi")
	private void completeUnlockIconSequence(CompleteIconUnlockSequenceData completeIconUnlockSequenceData) throws IllegalStateException
	{
		if (mPopup != null && !mPopup.isShowing())
		{
			Log.w(true, TAG, "Received request to complete unlock sequence, but the popup is no longer showing");
			return;
		}

		TeltevikStoreManager.unlockIconAndDecreaseCredits(mSourceScreen, completeIconUnlockSequenceData.icon);

		if (!mCreditsBalanceButton.isShown())
		{
		}

		AnimationSet creditsChangeAnimation = getCreditsChangeAnimation();

		// The static alpha is set to full first; the fade-in below animates from the locked alpha
		// up to it over 1200 ms.
		if (Utils.isAndroidVersionAtLeast(11))
			completeIconUnlockSequenceData.img.setAlpha(1f);
		else
			completeIconUnlockSequenceData.img.setAlpha(255);

		AlphaAnimation fadeInAnimation = new AlphaAnimation(TeltevikPrivateConfig.getInstance().lockedIconAlpha, 1f);
		fadeInAnimation.setDuration(1200);
		fadeInAnimation.setStartOffset(0);
		fadeInAnimation.setInterpolator(new AccelerateInterpolator());

		AlphaAnimation fadeOutAnimation = new AlphaAnimation(1, 0);
		fadeOutAnimation.setDuration(1200);
		fadeOutAnimation.setStartOffset(0);
		fadeOutAnimation.setInterpolator(new DecelerateInterpolator());

		completeIconUnlockSequenceData.img.startAnimation(fadeInAnimation);
		completeIconUnlockSequenceData.lock.startAnimation(fadeOutAnimation);
		mCreditsBalanceButton.startAnimation(creditsChangeAnimation);

		try
		{
			// The player releases itself when playback completes; a null player or an exception is
			// only logged and does not stop the unlock.
			MediaPlayer mp = MediaPlayer.create(completeIconUnlockSequenceData.img.getContext(), R.raw.teltevik_unlock_icon_sound);
			if (mp == null)
			{
				Log.e(true, TAG, "Failed to create media player for the unlock icon");
			}
			else
			{
				mp.start();
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					@Override
					public void onCompletion(MediaPlayer mp)
					{
						try
						{
							mp.release();
						}
						catch (Throwable ex)
						{
							Log.e(true, TAG, "Caught Exception while completing playing a sound");
						}
					}
				});
			}
		}
		catch (Throwable ex)
		{
			Log.e(true, TAG, "Caught exception while creating media player for the unlock icon");
		}

		// Runs 1200 ms later, the length of both fades. The lock's fade-out has no fill-after, so
		// it would show again at full alpha; hiding it here keeps it gone before the click is
		// passed on.
		completeIconUnlockSequenceData.img.postDelayed(new NonThrowingRunnable(TAG, "conmpleting unlock icon sequence after animations finish", "")
		{
			@Override
			public void innerRun()
			{
				completeIconUnlockSequenceData.lock.setVisibility(View.GONE);
				callOnItemClickedListener(completeIconUnlockSequenceData.iconClickedContext);
			}
		}, 1200);
	}

	/**
	 * The fade-out and the fade-in both have zero offset and a 300 ms duration, so they run over
	 * the same span. The fade-out's end handler writes the current credit count into the button,
	 * which is how the new balance appears.
	 */
	private AnimationSet getCreditsChangeAnimation()
	{
		AnimationSet creditsChangeAnimation = new AnimationSet(false);

		AlphaAnimation creditsBalancefadeInAnimation = new AlphaAnimation((float) 0, 1);
		creditsBalancefadeInAnimation.setDuration(300);
		creditsBalancefadeInAnimation.setStartOffset(0);
		creditsBalancefadeInAnimation.setInterpolator(new AccelerateInterpolator());

		AlphaAnimation creditsBalanceFadeOutAnimation = new AlphaAnimation(1, 0);
		creditsBalanceFadeOutAnimation.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				try
				{
					mCreditsBalanceButton.setText(Integer.toString(TeltevikStoreManager.getUserCreditsLeft()));
				}
				catch (Throwable ex)
				{
					Log.e(true, TAG, "Caught an Exception in onAnimationEnd", ex);
				}
			}
		});
		creditsBalanceFadeOutAnimation.setDuration(300);
		creditsBalanceFadeOutAnimation.setStartOffset(0);
		creditsBalanceFadeOutAnimation.setInterpolator(new DecelerateInterpolator());

		creditsChangeAnimation.addAnimation(creditsBalanceFadeOutAnimation);
		creditsChangeAnimation.addAnimation(creditsBalancefadeInAnimation);

		creditsChangeAnimation.setRepeatCount(0);

		return creditsChangeAnimation;
	}

	/**
	 * Holds the icon, its image and lock views, and the click context from the click through the
	 * unlock or a store visit.
	 */
	private class CompleteIconUnlockSequenceData
	{
		final Object iconClickedContext;
		final ImageView img;
		final ImageView lock;
		final IconData icon;

		public CompleteIconUnlockSequenceData(IconData icon, ImageView lock, ImageView img, Object iconClickedContext)
		{
			this.iconClickedContext = iconClickedContext;
			this.img = img;
			this.lock = lock;
			this.icon = icon;
		}
	}

	/**
	 * With no listener the click is dropped without notice.
	 */
	private void callOnItemClickedListener(Object iconClickContext)
	{
		if (mOnItemContainingLockedIconClickListener != null)
		{
			mOnItemContainingLockedIconClickListener.onItemClick(iconClickContext);
		}
	}

	/**
	 * A null argument means the balance button opened the store; otherwise an icon unlock is
	 * pending. Order matters here: the listener is notified and the launch state, including the
	 * anchor position, is recorded before the keyboard is hidden and the activity starts. Polling
	 * is posted last.
	 */
	private void launchCreditsStore(CompleteIconUnlockSequenceData completeUnlockData)
	{
		boolean followingClickOnStoreBalance = completeUnlockData == null;

		final Intent creditsStoreIntent = new Intent(mCreditsBalanceButton.getContext(), TeltevikCreditsStoreActivity.class);

		creditsStoreIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		creditsStoreIntent.putExtra("com.teltevik.GENERATED_BY_TRYING_TO_UNLOCK_ICON", !followingClickOnStoreBalance);

		String iconPath = null;

		if (!followingClickOnStoreBalance)
		{
			iconPath = completeUnlockData.icon.getFileName();
			creditsStoreIntent.putExtra("com.teltevik.ICON_TRYING_TO_UNLOCK", iconPath);
		}

		// A random id ties this store launch's intent extras to its analytics event.
		final String id = UUID.randomUUID().toString();
		creditsStoreIntent.putExtra("com.teltevik.ID", id);
		creditsStoreIntent.putExtra("com.teltevik.SOURCE_SCREEN", mSourceScreen);

		int creditsBalance = TeltevikStoreManager.getUserCreditsLeft();

		GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, "Store", "Open Store", followingClickOnStoreBalance ? "clicked on store balance" : iconPath, creditsBalance);
		AnalyticsReporter.reportStoreEvent(AnalyticsReporter.StoreEventAction.launchingStore, id, creditsBalance, 0, 0, !followingClickOnStoreBalance,
				!followingClickOnStoreBalance ? iconPath : null, mSourceScreen, null, null, null);

		if (mStoreLaunchListener != null)
		{
			mStoreLaunchListener.onStoreAboutToLaunch();
		}

		setLaunchedStoreParams(completeUnlockData);

		// Hide the keyboard before launching the store
		InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

		if (inputMethodManager != null)
		{
			inputMethodManager.hideSoftInputFromWindow(mAnchorView.getApplicationWindowToken(), 0);
		}

		// Uses the context of the view that triggered the launch: the balance button for a button
		// click, or the icon image for an unlock.
		Context context = followingClickOnStoreBalance ?  mCreditsBalanceButton.getContext() : completeUnlockData.img.getContext();
		context.startActivity(creditsStoreIntent);

		try
		{
			mAnchorView.post(mCheckReturnFromStoreRunnable);
		}
		catch (Throwable ex)
		{
			Log.e(true, TAG, "Caught Exception in posting mCheckReturnFromStoreRunnable", ex);
		}

		Log.i(TAG, "Starting the credits store " + (followingClickOnStoreBalance ? "following a click on the store balance" : ""));
	}

	private void setLaunchedStoreParams(CompleteIconUnlockSequenceData completeUnlockData)
	{
		boolean followingClickOnStoreBalance = completeUnlockData == null;

		launchedStoreFromTryingToUnlockIcon = !followingClickOnStoreBalance;
		launchedStoreFromButton = followingClickOnStoreBalance;
		lastCompleteIconUnlockSequenceData = completeUnlockData;
		verticalLocationOfAnchorOnScreenBeforeStoreLaunched = getAnchorViewLocationOnScreen();
	}

	private void resetLaunchedStoreParams()
	{

		launchedStoreFromTryingToUnlockIcon = false;
		launchedStoreFromButton = false;
		lastCompleteIconUnlockSequenceData = null;
	}

	private void validateConstructorParam(Object param, String paramName)
	{
		if (param == null)
		{
			throw new IllegalArgumentException("Null param: " + paramName);
		}
	}

	/**
	 * Adds the anchor's on-screen y to the bottom of the window's visible frame, so a shift in
	 * either changes the result. For example, y 400 with bottom 1800 gives 2200; if a keyboard
	 * lowers the bottom to 1100, it gives 1500.
	 */
	private int getAnchorViewLocationOnScreen()
	{
		Rect r = new Rect();
		mAnchorView.getWindowVisibleDisplayFrame(r);

		int[] loc = new int[2];
		mAnchorView.getLocationOnScreen(loc);

		return loc[1] + r.bottom;
	}
}
