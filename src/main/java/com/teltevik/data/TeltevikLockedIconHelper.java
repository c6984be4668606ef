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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.teltevik.IconData;
import com.teltevik.Log;
import com.teltevik.R;
import com.teltevik.Utils;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.GoogleAnalyticsReporter;
import com.teltevik.billing.TeltevikCreditsStoreActivity;

import java.util.UUID;

public class TeltevikLockedIconHelper {

	//////////////////////////////////////////////////////////////////////////////
	//														  INNER CLASSES
	//////////////////////////////////////////////////////////////////////////////

	/**
	 * A representation of all the data that we need to finlize the icon unlock sequence - pumping credits and fade in / out animations
	 * 
	 */
	private class CompleteIconUnlockSequenceData {
		/**
		 * The fields are final and are captured at click time, so a delayed unlock acts on the
		 * views that were clicked even after the store round trip.
		 */
		final ImageView lock;
		final ImageView img;
		final Object iconClickedContext;
		final IconData icon;
		
		/**
		 * 
		 * @param iconClickedContext
		 * 		The context sent as part of the callback when icon is clicked
		 * @param img
		 * 		Image view containing the icon
		 * @param lock
		 * 		Image view containing a lock
		 */
		public CompleteIconUnlockSequenceData(final IconData icon, final ImageView lock, final ImageView img, 
				final Object iconClickedContext) {
			this.iconClickedContext = iconClickedContext;
			this.img = img;
			this.lock = lock;
			this.icon = icon;
		}
	}

	/**
	 * An interface called when the user clicks on an item containing an icon.
	 *
	 */
	public interface OnItemContainingLockedIconClickListener {

		/**
		 * Called when an unlocked item is clicked, or after a locked one was unlocked
		 * 
		 * @param o
		 * 		The object sent to the onIconClicked() call
		 */
		void onItemClick(final Object o);
	}

	/**
	 * 
	 * An interface called when the store activity is about to launch / close
	 *
	 */
	public interface OnStoreAboutToLaunchListener {
		void onStoreAboutToLaunch();
		void onStoreClosing();
	}


	//////////////////////////////////////////////////////////////////////////////
	//														  CONSTANTS
	//////////////////////////////////////////////////////////////////////////////
	/**
	 * All log messages from this controller are sent with this tag
	 */
	private static final String TAG = "TeltevikLockedIconHelper";

	/**
	 * The duration of the animation changing credits sum
	 */
	private static final int CREDITS_CHANGE_ANIMATION_TIME = 600;

	/**
	 * The interval which we check if we returned from Store activity
	 */
	protected static final long CHECK_RETURN_FROM_STORE_INTERVAL = 100;

	//////////////////////////////////////////////////////////////////////////////
	//														  MEMBERS
	//////////////////////////////////////////////////////////////////////////////

	/**
	 * The callback called when the user clicks on an item in the view
	 */
	private OnItemContainingLockedIconClickListener mOnItemContainingLockedIconClickListener;

	/**
	 * The callback called when store is about to launch
	 */
	private OnStoreAboutToLaunchListener mStoreLaunchListener;

	/**
	 * The button showing the credits balance
	 */
	private Button mCreditsBalanceButton;

	/**
	 * The associated data parser
	 */
	private ITeltevikDataParser mParser;

	/**
	 * The popup in which locked icons appear. Used to check it is still showing before completing an unlock sequence
	 */
	private PopupWindow mPopup;

	/**
	 * Indicates if the popup is currently launching store activity following trying to unlock icon 
	 */
	private boolean mLauchedStoreFollowingIconClick = false;

	/**
	 * Indicates if the popup is currently launching store activity following click on store balance button 
	 */
	private boolean mLaunchedStoreFollowingButtonClick = false;

	/**
	 * The source screen from which the store was launched 
	 */
	private String mSourceScreen;

	/**
	 * The vertical location on the screen of the anchor of the popup before launching store activity
	 */
	private int mVerticalLocationOnScreenOfAnchorBeforeStoreLaunched = 0;

	/**
	 * Was the Store Activity opened
	 */
	private boolean mDetectedStoreOpened = false;

	/**
	 *  Runnable used to check if the store was opened and than closed
	 */
	private Runnable mCheckReturnFromStoreRunnable;

	/**
	 * Used to get the input method service
	 */
	private Context mContext;

	/**
	 * The view used to anchor our pop-up
	 */
	private View mAnchorView;

	/**
	 * The data of the last icon which was tried to unlock before launching the store
	 */
	private CompleteIconUnlockSequenceData mCompleteIconUnlockSequenceData = null;

	//////////////////////////////////////////////////////////////////////////////
	//														  IMPLEMENTATION
	//////////////////////////////////////////////////////////////////////////////

	/**
	 * 
	 * @param parser
	 * 		Associated data parser
	 * @param clickListener
	 * 		A non null onClickListener which will be called in all successful cases.
	 * @param storeLauchListener
	 * 		Receive updates about store apper / disapper
	 * @param creditsBalanceButton
	 * 		A button showing the credits balance. CANNOT be null.
	 * @param popup 
	 * 		The pop-up in which icons are found. CANNOT be null.
	 * @param anchorView
	 * 		The view used for anchor to our pop up
	 * @param showCreditsIfStoreIsEnabled
	 * 		Should we show the credits sum next to the button.
	 * @param context
	 * 		Used to track and hide keyboard state.
	 * @param sourceScreen
	 * 		The name of app screen (category, trending, search, etc)
	 * @throws IllegalArgumentException
	 * 		If clickListener, popup or creditsBalanceButton are null
	 */
	public TeltevikLockedIconHelper(final ITeltevikDataParser parser, final OnItemContainingLockedIconClickListener clickListener, 
			final OnStoreAboutToLaunchListener storeLauchListener, final Button creditsBalanceButton, final PopupWindow popup,
			final View anchorView, final boolean showCreditsIfStoreIsEnabled, final Context context, final String sourceScreen) {
		//Validate params
		validateConstructorParam(clickListener, "clickListener");
		// Only these three are checked. The parser, the context and the anchor may be null, though
		// the store paths use the context and the anchor without checks.
		validateConstructorParam(popup, "popup");
		validateConstructorParam(creditsBalanceButton, "creditsBalanceButton");

		//Init params of class
		mParser = parser;
		mOnItemContainingLockedIconClickListener = clickListener;
		mPopup = popup;
		mCreditsBalanceButton = creditsBalanceButton;
		mStoreLaunchListener = storeLauchListener;
		mContext = context;
		mSourceScreen = sourceScreen;
		mAnchorView = anchorView;

		setupCreditsBalanceButton(showCreditsIfStoreIsEnabled);
		// The runnable is created once and reused for every launch. The same instance reposts
		// itself until a return is detected.
		setupCheckReturnedFromStore();
	}

	/**
	 * Sets the image and the lock appropiately
	 * 
	 * @param img
	 * 		Image view containing the icon
	 * @param lock
	 * 		Image view containing the lock icon
	 * @param icon
	 * 		The icon to be looked at.
	 */
	@SuppressLint("NewApi")
	public void setIconAndLockVisibility(final ImageView img, final ImageView lock, final IconData icon) {

		// Dimming uses lockedIconAlpha from config, read as a float from 0 to 1. For example, 0.5
		// becomes an int alpha of 127 on older APIs.
		if ((mParser != null) && (icon != null) && TeltevikStoreManager.isIconLocked(icon, mParser)) {
			lock.setVisibility(View.VISIBLE);
			if (Utils.isAndroidVersionAtLeast(11)) {
				//use alpha property
				img.setAlpha(TeltevikPrivateConfig.getInstance().lockedIconAlpha);
			} else {
				//user alpha on canvas
				img.setAlpha((int)(TeltevikPrivateConfig.getInstance().lockedIconAlpha * 255));
			}
		} else {
			// The image alpha is restored to fully opaque here, so a recycled view that was
			// dimmed earlier does not keep its dimmed alpha.
			lock.setVisibility(View.GONE);
			if (Utils.isAndroidVersionAtLeast(11)) {
				img.setAlpha(1.0F);
			} else {
				img.setAlpha(255);
			}
		}
	}

	/**
	 * Called when when a user click on an icon
	 * 
	 * @param img
	 * 		Image view containing the icon
	 * @param lock
	 * 		Image view containing a lock
	 * @param icon
	 * 		The icon that is associated with the click
	 * @param iconClickContext
	 * 		Extra information used to identify the icon when the click callback is called
	 */
	public void onIconClicked(final ImageView img, final ImageView lock, final IconData icon, final Object iconClickContext) {
		if ((mParser != null) && (icon != null) && TeltevikStoreManager.isIconLocked(icon, mParser)) {
			final CompleteIconUnlockSequenceData completeUnlockData = new CompleteIconUnlockSequenceData(icon, lock, img, 
					iconClickContext);
			// If the user already has enough credits, the icon unlocks in place. Stale launch
			// flags are cleared first so a later return from the store does not replay an old
			// unlock.
			if (TeltevikStoreManager.canUserBuyIcon(icon.getId())) {
				resetLaunchedStoreParams();
				completeUnlockIconSequence(completeUnlockData);
			} else {
				try {
					launchCreditsStore(completeUnlockData);
				} catch (Exception ex) {
					Log.e(true, TAG, "Error starting Store activity folowing trying to unlock icon", ex);
				}
			}
		} else {
			// Items that are not locked, a null icon or a missing parser all go straight to the
			// listener.
			callOnItemClickedListener(iconClickContext);
		}
	}

	public ITeltevikDataParser getDataParser() {
		return mParser;
	}

	public Context getContext() {
		return mContext;
	}


	//sets up runnable which polls the store activity state to recognize when we returned from the store
	private void setupCheckReturnedFromStore(){

		mCheckReturnFromStoreRunnable = new Runnable() {
			public void run() {
				try {
                    // While the store activity reports it is running, keep polling every 100 ms
                    // and remember that it was seen open; only a later tick that finds it closed
                    // counts as a return.
                    if (TeltevikCreditsStoreActivity.sIsRunning) {
						mDetectedStoreOpened = true;
						mAnchorView.postDelayed(mCheckReturnFromStoreRunnable, CHECK_RETURN_FROM_STORE_INTERVAL);
						return;
					}

					// The activity starts with a delay after startActivity, so the first ticks may
					// find it not yet running. Without this check the very first tick would treat
					// the store as already closed. If the store never starts, this keeps polling.
					if (!mDetectedStoreOpened) {
						//Store wasn't opened yet (store opens with a small delay)
						mAnchorView.postDelayed(mCheckReturnFromStoreRunnable, CHECK_RETURN_FROM_STORE_INTERVAL);
						return;
					}

					//Reseting mDetectedStoreOpened
					mDetectedStoreOpened = false;

					onReturnFromStore();

				}  catch (Exception ex) {
					Log.e(true, TAG, "Caought Exception while checking if returned from store", ex);
				}
			}
		};
	}

	//called when we detect we returned from store
	private void onReturnFromStore() {
		try {
			Log.i(TAG, "Returning from store..");

			//This is one of keyboard reacting after store is closed
			if (mVerticalLocationOnScreenOfAnchorBeforeStoreLaunched != getAnchorViewLocationOnScreen()) {
				//Hack for removing the keyboard
				final InputMethodManager inputMethodManager = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (inputMethodManager != null) {
					inputMethodManager.toggleSoftInputFromWindow(mAnchorView.getApplicationWindowToken(), InputMethodManager.SHOW_IMPLICIT, 0);
				}
			}

			//Notifying store has closed
			if (mStoreLaunchListener != null) {
				mStoreLaunchListener.onStoreClosing();
			}

			//Was store launched because the user wanted to unlock an icon?
			final boolean wasLaunchedStoreFromTryingToUnlockIcon = mLauchedStoreFollowingIconClick;
			final boolean wasLaunchedStoreFromButton = mLaunchedStoreFollowingButtonClick;
			final CompleteIconUnlockSequenceData completeIconUnlockSequenceDataLocal = mCompleteIconUnlockSequenceData;

			//Resetting launched store params
			resetLaunchedStoreParams();

			// was store launched following trying to unlock an icon...
			if (wasLaunchedStoreFromTryingToUnlockIcon || wasLaunchedStoreFromButton) {
				int lastCreditsBalance = 0;
				//... or clicking on the store balance button
				try {
					// The button text holds the balance last shown. If it cannot be parsed, the
					// balance is taken as 0, so any non-zero current balance counts as a change.
					lastCreditsBalance = Integer.parseInt(mCreditsBalanceButton.getText().toString());
				} catch (NumberFormatException e) {
					Log.e(true, TAG, "Could not convert the credits balance in the popup to an integer", e);
				}

				//did the sum change? (supposedly we returned from store)
				if (lastCreditsBalance != TeltevikStoreManager.getUserCreditsLeft()) {
					mAnchorView.post(new Runnable() {
						public void run() {
							try {
								//might be the reloading of config with credits on background, just to be sure it's shown
								if (!mCreditsBalanceButton.isShown()) {
									Log.e(true, TAG, "The credits balance view is not showing althogh credits sum was changed");
								}
								//animating the change
								final AnimationSet creditsChangeAnimation = getCreditsChangeAnimation();
								final int creditsChangeDuration = CREDITS_CHANGE_ANIMATION_TIME;
								mCreditsBalanceButton.startAnimation(creditsChangeAnimation);

								//If we returned from unlocking an icon - completing animation - fading in image and fading out lock
								if (wasLaunchedStoreFromTryingToUnlockIcon) {

									// Checked again after returning, because a changed balance
									// does not by itself mean it now covers this icon.
									if (TeltevikStoreManager.canUserBuyIcon(completeIconUnlockSequenceDataLocal.icon.getId())) {
										//Waiting for CREDITS_CHANGE_ANIMATION and activating animation to pump value
										mAnchorView.postDelayed(new Runnable() {
											public void run() {
												try {
													completeUnlockIconSequence(completeIconUnlockSequenceDataLocal);
												} catch (IllegalStateException e) {
													Log.e(true, TAG, "Error completing unlock sequece", e);
												}
											}
										}, creditsChangeDuration);
									} else {

										//sounds strange, but better not to crash
										Log.w(true, TAG, "Returning from store, credits amount changed, but stll cannot unlock icon: " + 
												completeIconUnlockSequenceDataLocal.icon.getId() + 
												" . Available credits: " + TeltevikStoreManager.getUserCreditsLeft());
									}
								} 

							} catch (Exception e2) {
								Log.e(true, TAG, "Error changing credits value", e2);
							}
						}
					});
				}
			}
		} catch (Exception ex) {
			Log.e(true, TAG, "Error in global layout change", ex);
		}
	}

	//Setting up the credits balance button according to configuration and registering for click event
	private void setupCreditsBalanceButton(final boolean showCreditsIfStoreIsEnabled) {

		// When the button is hidden, no click listener is set, so the store can only be opened
		// from a locked icon.
		if (!showCreditsIfStoreIsEnabled || !TeltevikStoreManager.isStoreEnabled()) {
			mCreditsBalanceButton.setVisibility(View.GONE);
		} else {
			//Store is enabled, we wanted to show credits sum
			mCreditsBalanceButton.setVisibility(View.VISIBLE);
			mCreditsBalanceButton.setText(Integer.toString(TeltevikStoreManager.getUserCreditsLeft()));
			//launch store when clicked
			mCreditsBalanceButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					try {
						launchCreditsStore(null);
					} catch (Exception ex) {
						Log.e(true, TAG, "Error starting Store activity following a click on the store balance", 
								ex);
					}
				}
			});
		}
	}

	/**
	 * Complete the icon unlock sequence from the point we have enough credits.
	 * 
	 * @param completeIconUnlockSequenceData
	 * 		The relevant data used to fade out lock, fade in image, etc.
	 * @throws IllegalStateException
	 * 		If we were called without a relevant icon to unlock
	 */
	@SuppressLint("NewApi")
	private void completeUnlockIconSequence(final CompleteIconUnlockSequenceData completeIconUnlockSequenceData) throws IllegalStateException {
		// The popup may have been dismissed while the store was open or while waiting for the
		// delay. In that case no credits are spent and the click listener is not called. A null
		// popup does not block the unlock.
		if ((mPopup != null) && !mPopup.isShowing()) {
			Log.w(true, TAG, "Received request to complete unlock sequence, but the popup is no longer showing");
			return;
		}
		// Credits are deducted before the balance animation, because the fade-out's end handler
		// reads the balance left at that point.
		TeltevikStoreManager.unlockIconAndDecreaseCredits(completeIconUnlockSequenceData.icon.getId(), mSourceScreen);

		if (!mCreditsBalanceButton.isShown()) {
			Log.e(true, TAG, "The credits balance view is not showing althogh credits sum was changed");
		}
		final AnimationSet creditsChangeAnimation = getCreditsChangeAnimation();

		// Setting alpha on an ImageView takes a float from 0 to 1 from API 11, and an int from 0
		// to 255 before that. The dimmed value set by setIconAndLockVisibility is reset to fully
		// opaque, so the view ends opaque when the fade-in animation ends.
		if (Utils.isAndroidVersionAtLeast(11)) {
			//Clear previous value
			completeIconUnlockSequenceData.img.setAlpha(1.0F);
		} else {
			//Clear previous value
			completeIconUnlockSequenceData.img.setAlpha(255);
		}

		//Fade in the image animation
		final AlphaAnimation fadeInAnimation = new AlphaAnimation(TeltevikPrivateConfig.getInstance().lockedIconAlpha, 1.0F);
		fadeInAnimation.setDuration(1200);
		fadeInAnimation.setStartOffset(0);
		fadeInAnimation.setInterpolator(new AccelerateInterpolator());

		//Fade out the lock
		final AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0F, 0);
		fadeOutAnimation.setDuration(1200);
		fadeOutAnimation.setStartOffset(0);
		fadeOutAnimation.setInterpolator(new DecelerateInterpolator());

		completeIconUnlockSequenceData.img.startAnimation(fadeInAnimation);
		completeIconUnlockSequenceData.lock.startAnimation(fadeOutAnimation);
		mCreditsBalanceButton.startAnimation(creditsChangeAnimation);

		//Creating sound
		try {
			MediaPlayer mp = MediaPlayer.create(completeIconUnlockSequenceData.img.getContext(), 
					R.raw.teltevik_unlock_icon_sound);
			if (mp == null) {
				Log.e(true, TAG, "Failed to create media player for the unlock icon");
			} else {
				mp.start();
				//Setting on finishing a mp
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(final MediaPlayer mp) {
						try {
							// The player is released only when playback completes. If start fails
							// without completing, it is never released here.
							mp.release();
						} catch (final Exception ex) {
							Log.e(true, TAG, "Caught Exception while completing playing a sound");
						}
					}
				});
			}
		} catch (Exception ex) {
			Log.e(true, TAG, "Caught exception while creating media player for the unlock icon");
		}

		//After 1200 milliseconds (duration of active animations) - removing the lock and calling the callback
		completeIconUnlockSequenceData.img.postDelayed(new Runnable() {
			public void run() {
				try {
					completeIconUnlockSequenceData.lock.setVisibility(View.GONE);
					callOnItemClickedListener(completeIconUnlockSequenceData.iconClickedContext);
				} catch (Exception ex) {
					Log.e(true, TAG, "Caught an Exception in conmpleting unlock icon sequence after animations finish", ex);
				}
			}
		}, 1200);
	}

	/**
	 * 
	 * @return
	 * 		An animation for changing credit balance. The view should be showing.
	 */
	private AnimationSet getCreditsChangeAnimation() {
		// shareInterpolator is false, so each child keeps its own accelerate or decelerate curve.
		final AnimationSet creditsChangeAnimation = new AnimationSet(false);

		//Fade in animation 
		final AlphaAnimation creditsBalancefadeInAnimation = new AlphaAnimation(0.0F, 1.0F);
		creditsBalancefadeInAnimation.setDuration(300);
		creditsBalancefadeInAnimation.setStartOffset(0);
		creditsBalancefadeInAnimation.setInterpolator(new AccelerateInterpolator());

		//Fade out animation
		final AlphaAnimation creditsBalanceFadeOutAnimation = new AlphaAnimation(1.0F, 0.0F);
		creditsBalanceFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(final Animation animation) {
			}
			public void onAnimationEnd(final Animation animation) {
				try {
					// The text is updated here, while the button is fading, so the new number
					// appears during the change.
					mCreditsBalanceButton.setText(Integer.toString(TeltevikStoreManager.getUserCreditsLeft()));
				} catch (Exception ex) {
					Log.e(true, TAG, "Caught an Exception in onAnimationEnd", ex);
				}
			}
			public void onAnimationRepeat(final Animation animation) {
			}
		});
		creditsBalanceFadeOutAnimation.setDuration(300);
		creditsBalanceFadeOutAnimation.setStartOffset(0);
		creditsBalanceFadeOutAnimation.setInterpolator(new DecelerateInterpolator());

		//Chaining the fade out and the fade in, back to the original alpha
		creditsChangeAnimation.addAnimation(creditsBalanceFadeOutAnimation);
		creditsChangeAnimation.addAnimation(creditsBalancefadeInAnimation);
		creditsChangeAnimation.setRepeatCount(0);

		return creditsChangeAnimation;
	}

	/**
	 * Helper method for safely calling the onItemClick method
	 * 
	 * @param iconClickedContext
	 * 		The context sent as part of the callback when icon is clicked
	 */
	private void callOnItemClickedListener(final Object iconClickedContext) {
		if (mOnItemContainingLockedIconClickListener != null) {
			mOnItemContainingLockedIconClickListener.onItemClick(iconClickedContext);
		}
	}

	/**
	 * Launches the credits store activity. The parameter should indicate if store activity was launched following clicking on trying to
	 * unlock an icon or clicking on the credits. Must be called on UI thread
	 * 
	 * @param completeUnlockData
	 * 		The unlock data when activating store for unlocking icon, or null in case the call comes from clicking on the store button
	 */
	private void launchCreditsStore(final CompleteIconUnlockSequenceData completeUnlockData) {
		// A null unlock data marks a launch from the balance button. An icon launch carries the
		// data so the unlock can finish on return.
		final boolean followingClickOnStoreBalance = completeUnlockData == null;
		final Intent creditsStoreIntent = new Intent(mCreditsBalanceButton.getContext(), TeltevikCreditsStoreActivity.class);
		// SINGLE_TOP avoids stacking a second store instance if one is already on top.
		creditsStoreIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		creditsStoreIntent.putExtra("com.teltevik.GENERATED_BY_TRYING_TO_UNLOCK_ICON",
				!followingClickOnStoreBalance);
		if(!followingClickOnStoreBalance) {
			creditsStoreIntent.putExtra("com.teltevik.ICON_TRYING_TO_UNLOCK", completeUnlockData.icon.getId());
		}
		// A random ID per launch is sent both in the intent and in the analytics event, so the
		// store's later events can be matched to this launch.
		final String id = UUID.randomUUID().toString();
		creditsStoreIntent.putExtra("com.teltevik.ID", id);
		creditsStoreIntent.putExtra("com.teltevik.SOURCE_SCREEN", mSourceScreen);

		final int creditsBalance = TeltevikStoreManager.getUserCreditsLeft();

		GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, "Store", "Open Store", followingClickOnStoreBalance ? 
				"clicked on store balance" : completeUnlockData.icon.getId(), creditsBalance);
		AnalyticsReporter.reportStoreEvent(AnalyticsReporter.StoreEventAction.launchingStore, id, creditsBalance, 0, 0, !followingClickOnStoreBalance, 
				followingClickOnStoreBalance ? null : completeUnlockData.icon.getId(), mSourceScreen, null, null);

		//Notifying we're about to launch the store
		if (mStoreLaunchListener != null) {
			mStoreLaunchListener.onStoreAboutToLaunch();
		}
		//Save parameters of launching store
		setLaunchedStoreParams(completeUnlockData);
		//removing keyboard if it's on
		final InputMethodManager inputMethodManager = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null) {
			inputMethodManager.hideSoftInputFromWindow(mAnchorView.getApplicationWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
		}

		//starting the view
		Context context;

		if (followingClickOnStoreBalance) {
			context = mCreditsBalanceButton.getContext();
		} else {
			context = completeUnlockData.img.getContext();
		}
		context.startActivity(creditsStoreIntent);

		//Setting a runnable for recognizing when we exit the store activity
		try{
			// Polling starts on the next UI tick after startActivity, relying on
			// mDetectedStoreOpened to wait out the start-up delay.
			mAnchorView.post(mCheckReturnFromStoreRunnable);
		} catch (Exception ex) {
			Log.e(true, TAG, "Caught Exception in posting mCheckReturnFromStoreRunnable", ex);
		}

		Log.i(TAG, "Starting the credits store " + (followingClickOnStoreBalance ? "following a click on the store balance" : ""));
	}

	/**
	 * Set that we're launching the store
	 * 
	 * @param completeUnlockData
	 * 		The unlock data, or null if store activity was launched following a click on the store's balance button
	 */
	private void setLaunchedStoreParams(final CompleteIconUnlockSequenceData completeUnlockData) {
		final boolean followingClickOnStoreBalance = (completeUnlockData == null);
		//Info for us
		mLauchedStoreFollowingIconClick = !followingClickOnStoreBalance;
		mLaunchedStoreFollowingButtonClick = followingClickOnStoreBalance;
		//The data used for completing sequence of icon unlocking, (since we cannot put a pointer onto the intent) 
		mCompleteIconUnlockSequenceData = completeUnlockData;
		//Saving the vertical location of the anchor view
		mVerticalLocationOnScreenOfAnchorBeforeStoreLaunched = getAnchorViewLocationOnScreen();
	}

	/**
	 *  reset that we're launching the store
	 */
	private void resetLaunchedStoreParams() {
		mLauchedStoreFollowingIconClick = false;
		mLaunchedStoreFollowingButtonClick = false;
		mCompleteIconUnlockSequenceData = null;
	}

	/**
	 * Simple helper method, throwing an IllegalArgumentException in case a param is null
	 * 
	 * @param param
	 * 		The param to be validated
	 * @param paramName
	 * 		The name of the param (used in exception message)
	 * @throws IllegalArgumentException
	 * 		In case param was null
	 */
	private void validateConstructorParam(final Object param, final String paramName) {
		if (param == null) {
			throw new IllegalArgumentException("Null param: " + paramName);
		}
	}

	/**
	 * 
	 * @return
	 * 		The vertical location on the screen of the anchor view
	 */
	private int getAnchorViewLocationOnScreen() {
		final Rect r = new Rect();
		mAnchorView.getWindowVisibleDisplayFrame(r);

		final int[] loc = new int[2];
		mAnchorView.getLocationOnScreen(loc);
		final int bottom = r.bottom;
		// This is a sum rather than a plain coordinate. It is only compared with itself before and
		// after the store, for example 300 + 1800 before versus 300 + 1100 when the keyboard
		// covers the screen.
		return loc[1] + bottom;
	}

}
