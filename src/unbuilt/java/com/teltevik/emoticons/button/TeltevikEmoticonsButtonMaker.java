/*
 * Turns a given view into a toggle that opens a bottom-anchored popup of icon pages, sized to the
 * soft keyboard, and inserts picked icons into a TeltevikEditText.
 * makeButtonTeltevikEmoticonsButton must run first: it stores the views, inflates the popup
 * layout, seeds keyboard heights from dimension resources, attaches the button's touch and click
 * listeners and registers a global layout listener. That listener infers keyboard visibility and
 * height from the window's visible frame. Each click that opens the popup rebuilds it in
 * setupPopUpView from icons of recognized phrases, and picks flow back through onEmoticonClicked.
 * Per-orientation heights, touch timestamps, the page location and a static set of opened popups
 * are shared between these paths.
 */
package com.teltevik.emoticons.button;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.TeltevikDirectionalViewPager;
import android.support.v4.view.TeltevikDirectionalViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.teltevik.Teltevik.OnTeltevikEmoticonsKeyboardListener;
import com.teltevik.TeltevikEditText;
import com.teltevik.TeltevikEditText.RecognizedPhrase;
import com.teltevik.AssetType;
import com.teltevik.ITeltevikImageSpan.IconSelectionOrigin;
import com.teltevik.ITeltevikImageSpan.ImageSpanMetadata;
import com.teltevik.IconData;
import com.teltevik.Log;
import com.teltevik.R;
import com.teltevik.Utils;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.AnalyticsReporter.PhrasesEventAction;
import com.teltevik.analytics.GoogleAnalyticsReporter;
import com.teltevik.analytics.utils.ContextualEventData;
import com.teltevik.data.TeltevikBackendSyncChecker;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikLockedIconHelper;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikStoreManager;
import com.teltevik.data.JsonParser;
import com.teltevik.data.Phrase;
import com.teltevik.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * One instance serves one button; its fields stay unset until makeButtonTeltevikEmoticonsButton
 * runs, and both store callbacks of the locked-icon helper are implemented as empty methods.
 */
public class TeltevikEmoticonsButtonMaker implements TeltevikLockedIconHelper.OnStoreAboutToLaunchListener {
    private final static String TAG = "TeltevikEmoticonsButtonMaker";

    /**
     * Smiley is shown while the popup is closed, Keyboard while it is open over a visible soft
     * keyboard, and Collapse while it takes the keyboard's place.
     */
    private enum EmoticonsButtonImageType {
        Smiley,
        Keyboard,
        Collapse
    }

    private ViewGroup mParentLayout;
    private View mButton;
    private PopupWindow popupWindow;
    private boolean isKeyBoardVisible;
    /**
     * Last seen gap between screen height and the visible frame's bottom; the layout listener
     * returns early while the gap is unchanged.
     */
    private int previousHeightDiffrence = 0;

    // Keyboard height in portrait orientation
    private int keyboardHeightPortrait;

    // Keyboard height in landscape orientation
    private int keyboardHeightLandscape;

    /**
     * Extra pixels added so the popup and placeholder reach at least the dimension-resource
     * minimum; zero whenever the measured keyboard is at least that tall.
     */
    private int deltaFromOpenedKeyboardPortrait;
    private int deltaFromOpenedKeyboardLandscape;

    private View popUpView;

    // Estimated keyboard height in pixels
    int estimatedKeyboardHeight;
    private Context mContext;
    /**
     * May be null; the padding or soft-keyboard paths are used instead when it is.
     */
    private LinearLayout emoticonsPlaceholder;
    private TeltevikEditText mEditText;

    private JsonParser mParser;
    /**
     * Written on each click that gets past the reopen check; the layout listener compares it with
     * the current orientation to detect rotation while the popup shows.
     */
    private int previousOrientation;
    /**
     * Kept across popup openings so the pager reopens where the user left it; replaced when the
     * parser's keywords version differs.
     */
    private LastPagesLocation mLastPagesLocation;

    /**
     * The two start values are negative and differ from each other, so the equality check in the
     * click handler cannot match before both are set from real event times.
     */
    private long mTimeOfLastEventThatClosedThePopup = -3;
    private long mTimeOfLastDownEventOnEmoticonsButton = -4;

    /**
     * Static and shared by all instances: a popup is added just before it is shown and removed in
     * its dismiss listener; created lazily on the first opening.
     */
    private static HashSet<PopupWindow> sOpenedPopups;
    private EmoticonAssetsPagerAdapter mPagerAdapter;

    private OnTeltevikEmoticonsKeyboardListener mStateChangeListener;
    private boolean mUsePadding;

    /**
     * Wall-clock start of the current popup session, reported as a duration when the popup is
     * dismissed.
     */
    protected long mStartUserInPopupTime;
    /**
     * Reset on each opening, incremented per pick and sent with the dismiss timing report.
     */
    private int mNumberOfEmoticonsPicked = 0;

    /**
     * @param button                              The button that activates the emoticons button popup when clicked
     * @param teltevikEmoticonsButtonPlaceholder   The view (on the level of EditText) in which we should put the emoticons keyboard instead of showing a popup over the regular keyboard
     * @param parentLayout                        The parent layout
     * @param editText                            The edit text that picked icons are inserted into
     * @param listener                            Notified when the popup is shown or hidden
     * @param usePadding                          Use padding on parent view when keyboard in shown instead of replacing views
     * @return true if the button was made and both the placeholder and the edit text were given
     */
    @SuppressLint("InflateParams")
    public boolean makeButtonTeltevikEmoticonsButton(View button, LinearLayout teltevikEmoticonsButtonPlaceholder, ViewGroup parentLayout, TeltevikEditText editText,
                                                    OnTeltevikEmoticonsKeyboardListener listener, boolean usePadding) {
        // Any Throwable during setup returns false, leaving whatever fields were already assigned
        // in place.
        try {
            Log.i(TAG, "Making Teltevik Emoticons Button");
            // Returns before any field is assigned, so the instance stays unconfigured.
            if (button == null) {
                Log.w(false, TAG, "There is no button yet in the parent layout, so not setting up anything");
                return false;
            }

            // A null edit text only warns: setup continues, picks are not inserted because
            // onEmoticonClicked checks for null, and the method still returns false at the end.
            if (editText == null) {
                Log.w(false, TAG, "There is no TeltevikEditText yet to attach to the emoticons on demand button, so icons that are picked will not go anywere..");
            }
            // Init context
            mEditText = editText;
            mParentLayout = parentLayout;
            // parentLayout must be non-null; getContext on null throws, which the catch turns into
            // a false result.
            mContext = mParentLayout.getContext();

            mButton = button;
            mStateChangeListener = listener;
            mUsePadding = usePadding;

            // Init placeholder
            emoticonsPlaceholder = teltevikEmoticonsButtonPlaceholder;

            // Init pop up
            popUpView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.teltevik_emoticons_button_popup, null);


            // Init estimated keyboard height
            DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
            // Threshold of 100 dp in pixels, e.g. 200 px at density 2.0; the layout listener
            // treats a larger height gap as an open keyboard.
            estimatedKeyboardHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, displayMetrics);

            // Setup the emoticons button
            setupEmoticonsButton(button, mParentLayout);

            // init keyboard height
            changeKeyboardHeight(Configuration.ORIENTATION_LANDSCAPE, (int) mContext.getResources().getDimension(R.dimen.teltevik_keyboard_height_landscape));
            // Seeds both orientations with their minimum heights, so both deltas start at 0;
            // portrait runs last, so the placeholder ends up sized for portrait. Resource heights
            // of 100 px or less are ignored and leave the stored heights at 0.
            changeKeyboardHeight(Configuration.ORIENTATION_PORTRAIT, (int) mContext.getResources().getDimension(R.dimen.teltevik_keyboard_height_portrait));

            // Register listener for keyboard show/hide
            setupKeyboardHeightUpdater(mParentLayout);

            // True only when both placeholder and edit text were given; false does not undo the
            // listeners already attached.
            return teltevikEmoticonsButtonPlaceholder != null && editText != null;
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caought Exception which making an Teltevik Emoticons Button", ex);
            return false;
        }
    }

    private void setupEmoticonsButton(View button, final ViewGroup parentLayout) {
        // Init emoticons button
        setButtonImage(EmoticonsButtonImageType.Smiley);

        // Returns false so the touch is not consumed and the click listener still fires.
        button.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Log.i(TAG, "Time of last event on emoticons button: " + mTimeOfLastDownEventOnEmoticonsButton);
                        // The old value is logged before being overwritten with this down event's
                        // time.
                        mTimeOfLastDownEventOnEmoticonsButton = event.getEventTime();
                    }
                } catch (Throwable ex) {
                    Log.e(true, TAG, "Caught Exception in onTouch of Emoticons button", ex);
                }
                return false;
            }
        });

        // Toggles the popup: a showing popup is dismissed, otherwise a new one is built and shown
        // unless this click is the one that just closed it.
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Runs on every click, including the one that closes the popup.
                    TeltevikBackendSyncChecker.requestSyncWithServerIfNecessary();

                    if (popupWindow != null && popupWindow.isShowing()) {
                        // Dismissing runs the dismiss listener set in setupPopUpView, which resets
                        // the button image and notifies onHide.
                        popupWindow.dismiss();
                    } else {

                        Log.i(TAG, "(Time of event that closed popup" + mTimeOfLastEventThatClosedThePopup + ". Time of last event on emoticons button: " + mTimeOfLastDownEventOnEmoticonsButton);

                        // if we get here then the press on the button has closed the emoticons button popup, so not opening it again if we detected a click on an emoticons button
                        if (mTimeOfLastEventThatClosedThePopup == mTimeOfLastDownEventOnEmoticonsButton) {
                            Log.i(TAG, "detected click on emoticons button that was the click that closed the popup, so not opening the popup again");
                            return;
                        }


                        // Recorded before building so the layout listener can spot a later
                        // rotation.
                        previousOrientation = mContext.getResources().getConfiguration().orientation;

                        // The parser is fetched again on each opening, and the saved page location
                        // is discarded if its keywords version no longer matches
                        // case-insensitively.
                        mParser = TeltevikPhraseReplacementData.getDataParser();
                        if (mLastPagesLocation == null || mLastPagesLocation.isInstanceRelevantForParser(mParser) == false) {
                            mLastPagesLocation = new LastPagesLocation(mParser);
                        }

                        // Show the pop up that shows emoticons on Geniouse mode from 2.6 keywords version or newer
                        if (Utils.compareVersionStrings(mParser.getKeywordsVersion(), "2.6").result >= 0) {
                            long startTime = System.currentTimeMillis();
                            List<IconData> iconsForGenious = getIconsForGeniousMode();
                            // A new PopupWindow is created on each opening, while the inflated
                            // popUpView is reused.
                            setupPopUpView(iconsForGenious);
                            mNumberOfEmoticonsPicked = 0;
                            mStartUserInPopupTime = System.currentTimeMillis();
                            if (sOpenedPopups == null) {
                                sOpenedPopups = new HashSet<PopupWindow>();
                            }

                            // Registered before showing so the static helpers see it; the dismiss
                            // listener removes it again.
                            sOpenedPopups.add(popupWindow);
                            // Anchored at the bottom of the parent's window with the height
                            // computed in setupPopUpView.
                            popupWindow.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);
                            if (mStateChangeListener != null) {
                                mStateChangeListener.onShow();
                            }

                            // The measured span covers gathering icons, building the popup and
                            // showing it.
                            AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Verbose, startTime, "Performance", "Display Emoticons Button", "", TAG, "");
                        } else {
                            Log.i(TAG, "Not showing Emoticons button content because the keywords version is not 2.6 or above. Version is: " + mParser.getKeywordsVersion());
                            Toast.makeText(mContext, "The button will be available in a few seconds", Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Throwable ex) {
                    Log.e(true, TAG, "Caught Exception in onClick of Emoticons button", ex);
                }
            }
        });
    }

    private void setupKeyboardHeightUpdater(final View parentLayout) {

        // One Rect is reused on every layout pass instead of allocating a new one per callback.
        final Rect visibleDisplayFrame = new Rect();
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {

                    parentLayout.getWindowVisibleDisplayFrame(visibleDisplayFrame);
                    Log.d(TAG, "On Global layout");
                    int screenHeight = mContext.getResources().getDisplayMetrics().heightPixels;
                    // get the value of the height difference
                    int heightDifference = screenHeight - (visibleDisplayFrame.bottom);

                    int orientation = mContext.getResources().getConfiguration().orientation;

                    // Handle case of changing orientation
                    if (previousOrientation != orientation && popupWindow != null && popupWindow.isShowing()) {
                        // Dismiss it and reopen it shortly after, so it fits the current orientation
                        popupWindow.dismiss();
                        mButton.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // The popup is already dismissed, so this click opens it again,
                                // rebuilt with the new orientation's height and recording the new
                                // orientation.
                                mButton.performClick();
                            }
                        }, 100);
                        return;

                    }

                    // Don't do anything if the height difference hasn't changed
                    if (previousHeightDiffrence != heightDifference) {
                        previousHeightDiffrence = heightDifference;
                    } else {
                        return;
                    }


                    // get the keyboard's current status, whether it's visible or not
                    if (heightDifference > estimatedKeyboardHeight) {
                        // if heightDiff > estimatedKeyboardHeight then we can be all but certain that the keyboard is open
                        isKeyBoardVisible = true;
                        // Stores the measured height for the current orientation;
                        // changeKeyboardHeight ignores values of 100 px or less.
                        changeKeyboardHeight(mButton.getResources().getConfiguration().orientation, heightDifference);
                        // With the keyboard up the placeholder is hidden, and the button shows the
                        // Keyboard image if the popup is open or Smiley if not.
                        makePlaceholderInvisible(popupWindow != null && popupWindow.isShowing());

                    } else {
                        // if keyboard isn't visible, heightDiff should be zero.
                        isKeyBoardVisible = false;
                        // When the keyboard closes under an open popup, the placeholder (or
                        // padding) takes its place so the popup does not cover content.
                        if (popupWindow != null && popupWindow.isShowing()) {
                            makePlaceholderVisible();
                        }
                    }
                } catch (Throwable ex) {
                    Log.e(true, TAG, "Caught Exception in OnGlobalLayoutListener", ex);
                }
            }


        });
    }

    /**
     * Stores the height for the orientation, derives delta = max(0, minimum - height) and sizes
     * the placeholder to height + delta; e.g. minimum 600 and measured 500 give delta 100 and a
     * 600 px placeholder, measured 700 gives delta 0 and 700 px. Heights of 100 px or less change
     * nothing.
     */
    private void changeKeyboardHeight(int orientation, int height) {
        if (height > 100) {
            Log.i(TAG, "Changing keyboard height to: " + height + " . Orientation: " + orientation);
            // Adjust size of placeholder if exists
            int delta = 0;
            // 2 and 1 are the values of Configuration.ORIENTATION_LANDSCAPE and
            // ORIENTATION_PORTRAIT.
            if (orientation == 2) {
                keyboardHeightLandscape = height;
                int minHeight = (int) mContext.getResources().getDimension(R.dimen.teltevik_keyboard_height_landscape);
                deltaFromOpenedKeyboardLandscape = Math.max(0, minHeight - height);
                delta = deltaFromOpenedKeyboardLandscape;
                Log.d(TAG, "Keyboard height is: " + height + ". Min height is: " + minHeight + ". Delta from keyboard height is: " + deltaFromOpenedKeyboardLandscape + ". Orientation: Landscape");
            } else if (orientation == 1) {
                keyboardHeightPortrait = height;
                int minHeight = (int) mContext.getResources().getDimension(R.dimen.teltevik_keyboard_height_portrait);
                deltaFromOpenedKeyboardPortrait = Math.max(0, minHeight - height);
                delta = deltaFromOpenedKeyboardPortrait;
                Log.d(TAG, "Keyboard height is: " + height + ". Min height is: " + minHeight + ". Delta from keyboard height is: " + deltaFromOpenedKeyboardPortrait + ". Orientation: Portrait");
            } else {
                // Any other orientation value is retried once as portrait through a recursive
                // call.
                Log.e(true, TAG, "Illegal orientation, treating like portrait: " + orientation);
                orientation = 1;
                changeKeyboardHeight(orientation, height);
                return;
            }
            // Width fills the parent, height includes the delta so the placeholder matches the
            // popup's height.
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, height + delta);
            if (emoticonsPlaceholder != null) {
                emoticonsPlaceholder.setLayoutParams(params);
            }


        }
    }

    private void setupPopUpView(List<IconData> iconsForGenious) {

        // A null list becomes empty so the adapter always gets a list.
        if (iconsForGenious == null) {
            iconsForGenious = new ArrayList<IconData>();
        }

        // E.g. portrait keyboard 500 px with delta 100 gives a 600 px popup; it is created
        // non-focusable.
        int popupHeight = getKeyboardHeight() + getDelataFromKeyboard();
        Log.d(TAG, "Setting up popup with height: " + popupHeight);
        popupWindow = new PopupWindow(popUpView, LayoutParams.MATCH_PARENT, popupHeight, false);
        // The background is set together with outside-touchable so touches outside the popup
        // dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable(mContext.getResources()));
        popupWindow.setOutsideTouchable(true);

        // Records the time of every touch that reaches the popup window and returns false so
        // normal handling continues; the click handler only acts when this time equals the
        // button's last down time.
        popupWindow.setTouchInterceptor(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    mTimeOfLastEventThatClosedThePopup = event.getEventTime();
                    Log.i(TAG, "(Time of event that closed popup (in touch interceptor): " + mTimeOfLastEventThatClosedThePopup);
                } catch (Throwable ex) {
                    Log.e(true, TAG, "Caught Exception in onTouch of popup window touch interceptor", ex);
                }
                return false;
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                try {
                    Log.i(TAG, "Dismissing Teltevik Emoticons button popup");
                    // Resets the button to Smiley and hides the placeholder or clears the padding.
                    makePlaceholderInvisible(false);
                    if (sOpenedPopups != null) {
                        // Removes the popup this instance built most recently, which is the one
                        // being dismissed.
                        sOpenedPopups.remove(popupWindow);
                    }

                    // On low-memory devices the adapter's bitmaps are recycled each time the popup
                    // closes.
                    if (mPagerAdapter != null && TeltevikPrivateConfig.getInstance().isLowMemoryDevice()) {
                        // Take care of memory
                        mPagerAdapter.recycleAllBitmaps();
                    }

                    if (mStateChangeListener != null) {
                        mStateChangeListener.onHide();
                    }

                    // The picked count goes in as the label, so each session reports duration and
                    // number of picks together.
                    AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Info, mStartUserInPopupTime, "User Action", "Time User Spent In Emoticons Button", Integer.toString(mNumberOfEmoticonsPicked), TAG, "Number of emoticons picked");
                } catch (Throwable ex) {
                    Log.e(true, TAG, "Caught Exception in onDismiss of popup window", ex);
                }
            }
        });

        final TeltevikLockedIconHelper.OnItemContainingLockedIconClickListener onItemContainingLockedIconClickListener = new TeltevikLockedIconHelper.OnItemContainingLockedIconClickListener() {

            @Override
            public void onItemClick(Object iconClickContext) {
                // The helper must hand back an EmoticonsButtonIconClickContext; any other type
                // throws ClassCastException here.
                EmoticonsButtonIconClickContext context = (EmoticonsButtonIconClickContext) iconClickContext;
                onEmoticonClicked(context);
            }
        };

        Button creditsBalanceButton = (Button) popUpView.findViewById(R.id.teltevik_ebp_credits_balance);
        TeltevikLockedIconHelper lockedIconHelper = new TeltevikLockedIconHelper(mParser, onItemContainingLockedIconClickListener, null, creditsBalanceButton, popupWindow, mParentLayout, false, mContext, "IOD");

        TeltevikDirectionalViewPager pager = (TeltevikDirectionalViewPager) popUpView.findViewById(R.id.teltevik_ebp_icon_assets_pager);
        // Keeps one page on each side of the current page alive in the pager.
        pager.setOffscreenPageLimit(1);
        // The adapter shares mLastPagesLocation, so its page moves update the same object this
        // class restores from.
        mPagerAdapter = new EmoticonAssetsPagerAdapter(lockedIconHelper, mLastPagesLocation, pager.getContext(), iconsForGenious, mEditText);
        pager.setAdapter(mPagerAdapter);

        PageIndicator indicator = (PageIndicator) popUpView.findViewById(R.id.teltevik_ebp_icon_assets_pager_indicator);
        indicator.setViewPager(pager);
        // The page index is used directly as an asset code; the call at 430 relies on the reverse
        // mapping to restore the page.
        indicator.setOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageSelected(int assetCode) {
                try {
                    mLastPagesLocation.setSelectedAssetType(AssetType.getAssetType(assetCode));

                } catch (Throwable ex) {
                    Log.e(true, TAG, "Caught Exception in onPageSelected", ex);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        // Restores the last selected asset type, then reports one screen view for the restored
        // location.
        indicator.setCurrentItem(mLastPagesLocation.getSelectedAssetType().getAssetCode());
        mLastPagesLocation.reportScreenViewEvent();

        // Applies the same height as at construction, from the current orientation's height and
        // delta.
        popupWindow.setHeight(getKeyboardHeight() + getDelataFromKeyboard());

        // If the keyboard is up the popup covers it and the button shows Keyboard; otherwise the
        // placeholder, padding or soft keyboard path runs and the button shows Collapse.
        if (isKeyBoardVisible) {
            makePlaceholderInvisible(true);

        } else {
            makePlaceholderVisible();
        }
    }

    /**
     * Tracks the pager position as asset type, category page, family page and table number;
     * changing one level resets the levels below it and reports a screen view, while setting an
     * unchanged value does nothing.
     */
    class LastPagesLocation {
        /**
         * -1 marks an asset type with no Recent category.
         */
        private int NO_RECENTS_CATEGORY_EXISTS = -1;
        private JsonParser parser;
        private AssetType selectedAssetType;
        private int categoryPage;
        private int familyPage;
        private int tableNumber;

        /**
         * Starts on Emoticons at its Recent category page, or -1 when there is none.
         */
        LastPagesLocation(JsonParser parser) {
            this.parser = parser;
            selectedAssetType = AssetType.Emoticons; // default asset type
            categoryPage = getRecentCategoryPageByAssetType(selectedAssetType);
            familyPage = 0;
            tableNumber = 0;
        }

        boolean isInstanceRelevantForParser(JsonParser parser) {
            return this.parser.getKeywordsVersion().equalsIgnoreCase(parser.getKeywordsVersion());
        }

        /**
         * With no Recent category and the page still -1, both sides are -1 and this returns true.
         */
        boolean isCurrentCategoryTheRecentsCategory() {
            return getCategoryPage() == getRecentCategoryPageByAssetType(selectedAssetType);
        }

        AssetType getSelectedAssetType() {
            return selectedAssetType;
        }

        void setSelectedAssetType(AssetType assetType) {
            if (selectedAssetType != assetType) {
                selectedAssetType = assetType;
                categoryPage = getRecentCategoryPageByAssetType(selectedAssetType);
                familyPage = 0;
                tableNumber = 0;
                reportScreenViewEvent();
            }
        }

        int getCategoryPage() {
            return categoryPage;
        }

        void setCategoryPage(int categoryPage) {
            if (this.categoryPage != categoryPage) {
                this.categoryPage = categoryPage;
                familyPage = 0;
                tableNumber = 0;
                reportScreenViewEvent();
            }
        }

        public void reportScreenViewEvent() {
            AnalyticsReporter.reportIconsOnDemandScreenView(selectedAssetType, getCurrentCategoryName(), getCategoryPage(), getCurrentFamilyName(), getFamilyPage(), getTableNumber());
        }

        /**
         * Recents yields "default", an empty family list yields "Empty", otherwise the family at
         * familyPage is read from the enclosing class's mParser; an out-of-range family page
         * throws.
         */
        private String getCurrentFamilyName() {
            if (isCurrentCategoryTheRecentsCategory()) {
                return "default";
            } else {
                ArrayList<String> families = mParser.getFamiliesInOrderForSuperCategory(getSelectedAssetType(), getCurrentCategoryName());
                if (families.size() < 1) {
                    return "Empty";
                } else {
                    return families.get(getFamilyPage());
                }
            }
        }

        private String getCurrentCategoryName() {
            // Page -1 means there is no Recent category. Other out-of-range pages still throw.
            if (getCategoryPage() == NO_RECENTS_CATEGORY_EXISTS) {
                return "default";
            }
            return mParser.getIconCategoriesInOrderByAssetType(selectedAssetType)[getCategoryPage()];
        }

        int getFamilyPage() {
            return familyPage;
        }

        void setFamilyPage(int familyPage) {
            if (getFamilyPage() != familyPage) {
                this.familyPage = familyPage;
                tableNumber = 0;
                reportScreenViewEvent();
            }
        }

        int getTableNumber() {
            return tableNumber;
        }

        void setTableNumber(int tableNumber) {
            if (getTableNumber() != tableNumber) {
                this.tableNumber = tableNumber;
                reportScreenViewEvent();
            }
        }

        /**
         * @param assetType
         * @return -1 if there is not recents category
         */
        private int getRecentCategoryPageByAssetType(AssetType assetType) {
            // Scans the categories in order and returns the first index named "Recent", ignoring
            // case; e.g. Popular, recent, Animals gives 1. A null array or no match gives -1.
            int retRecentsCategoryPageNum = NO_RECENTS_CATEGORY_EXISTS;
            String[] categories = parser.getIconCategoriesInOrderByAssetType(assetType);
            if (categories != null) {
                for (int i = 0; i < categories.length; i++) {
                    String category = categories[i];
                    if (category.equalsIgnoreCase("Recent")) {
                        retRecentsCategoryPageNum = i;
                        break;
                    }
                }
            }

            return retRecentsCategoryPageNum;
        }
    }

    /**
     * Dismisses every showing popup from all instances and returns true if at least one was
     * showing.
     */
    public static boolean dismissAllOpenedButtonPopups() {
        boolean closedSomething = false;
        try {
            Log.d(TAG, "dismissing all Emoticon Button popups");
            if (sOpenedPopups != null) {
                Log.d(TAG, "Closing opened popups");
                // Iterates a copy because each dismiss runs a listener that removes the popup from
                // sOpenedPopups, which would break iteration over the live set.
                HashSet<PopupWindow> secondary = new HashSet<PopupWindow>(sOpenedPopups);
                for (PopupWindow popup : secondary) {
                    if (popup.isShowing()) {
                        try {
                            popup.dismiss();
                        } catch (IllegalArgumentException ex) {
                            // Thrown when the popup is no longer attached to a window
                        }
                        // Counted as closed even when dismiss threw IllegalArgumentException.
                        closedSomething = true;
                    } else {
                        Log.w(true, TAG, "An opened emoticons button popup is not showing");
                    }
                }
            }
        } catch (Exception e) {
            Log.w(true, TAG, "caught Exception while dismissing all opened emoticons button popups", e);
        }

        return closedSomething;
    }

    /**
     * Returns true at the first registered popup that is showing; no popups, none showing, or any
     * Throwable gives false.
     */
    public static boolean isEmoticonsButtonShowing() {
        try {
            if (sOpenedPopups != null) {
                for (PopupWindow popup : sOpenedPopups) {
                    if (popup.isShowing()) {
                        return true;
                    } else {
                        Log.w(true, TAG, "An opened emoticons button popup is not showing");
                    }
                }
            }

            return false;

        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught Exception in isEmoticonsButtonShowing", ex);
            return false;
        }
    }

    /**
     * Inserts the picked icon into the edit text, reports the pick, adds it to recent icons and
     * bumps the session count; an icon without a primary phrase stops here with none of these
     * steps.
     */
    private void onEmoticonClicked(final EmoticonsButtonIconClickContext context) {
        final Phrase phrase = context.icon.primaryPhrase;
        if (phrase == null) {
            Log.e(true, TAG, "There is no primary phrase for icon path: " + context.icon.getFileName());
            return;
        }

        if (mEditText != null) {
            // The current selection bounds are passed as the range, so with no selection both
            // equal the cursor position.
            final int startIndex = mEditText.getSelectionStart();
            final int endIndex = mEditText.getSelectionEnd();
            mEditText.insetTextCoveredWithIcon(
                    context.icon,
                    startIndex,
                    endIndex,
                    phrase,
                    new ImageSpanMetadata(context.icon, IconSelectionOrigin.TeltevikKeyboard),
                    true);
        }

        final String iconName = context.icon.getFileName();
        // Genius picks report the phrase string; others report a tab--family--page label built
        // from the click context.
        if (context.isGeniousIcon) {
            GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, "Picked Icon in Emoticons button - genious - android", phrase.getPhraseSubPhraseString(), iconName, 0L);
        } else {
            GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, "Picked Icon in Emoticons button - android", context.tabName + "--" + context.familyName + "--" + context.pageNumber, iconName, 0L);
        }

        // On tab 0 the family reported is the icon's own family rather than the context's family
        // name.
        AnalyticsReporter.reportOnDemandIconSelectedlEvent(new ContextualEventData(
                PhrasesEventAction.selected,
                mEditText == null ? null : mEditText.getMessageId(),
                phrase,
                new IconData[]{context.icon},
                TeltevikStoreManager.isIconUnlocked(context.icon),
                null,
                context.isGeniousIcon,
                context.tabName,
                context.tabNumber,
                context.tabNumber == 0 ? context.icon.family : context.familyName,
                context.familyNumber,
                context.pageNumber,
                context.position,
                context.outOf,
                context.row,
                context.column,
                context.numRows,
                context.numColumns,
                0,
                null,
                null,
                new ImageSpanMetadata(context.icon, IconSelectionOrigin.TeltevikKeyboard),
                -1));

        TeltevikRecentIconsManager.addRecentIcon(context.icon.id, context.icon.assetType);

        // Refresh the pager unless the icon was picked from the recents tab
        if (context.isFromRecentsTab == false) {
            // mPagerAdapter is set in setupPopUpView, which runs before any icon in the popup can
            // be clicked.
            mPagerAdapter.notifyDataSetChanged();
        }

        mNumberOfEmoticonsPicked++;
    }


    // TeltevikLockedIconHelper.OnStoreAboutToLaunchListener

    @Override
    public void onStoreAboutToLaunch() {
        // nothing to do now
    }

    /**
     * Both store callbacks are empty.
     */
    @Override
    public void onStoreClosing() {
    }

    /**
     * Uses the first available mode: show the placeholder, else pad the parent, else bring the
     * soft keyboard back.
     */
    private void makePlaceholderVisible() {
        // Make room for the emoticons where the keyboard was
        setButtonImage(EmoticonsButtonImageType.Collapse);
        if (emoticonsPlaceholder != null) {
            emoticonsPlaceholder.setVisibility(View.VISIBLE);
        } else if (mUsePadding) {
            // Padding equals the full popup height so the parent's content sits above the popup.
            mParentLayout.setPadding(0, 0, 0, getKeyboardHeight() + getDelataFromKeyboard());
        } else {
            // Bring the keyboard back
            showSoftKeyboard();
        }

    }

    /**
     * With padding, an open popup keeps only the delta: e.g. keyboard 500 px and minimum 600 px
     * leave 100 px of padding for the popup's extra height above the keyboard.
     */
    private void makePlaceholderInvisible(boolean isButtonOpened) {
        // Remove the room reserved for the emoticons
        if (isButtonOpened) {
            setButtonImage(EmoticonsButtonImageType.Keyboard);
        } else {
            setButtonImage(EmoticonsButtonImageType.Smiley);
        }
        if (emoticonsPlaceholder != null) {
            emoticonsPlaceholder.setVisibility(View.GONE);
        } else if (mUsePadding) {
            mParentLayout.setPadding(0, 0, 0, isButtonOpened ? getDelataFromKeyboard() : 0);
        }
    }

    /**
     * Any value other than landscape or portrait is logged and treated as portrait.
     */
    private int getOrientation() {
        int orientation = mButton.getResources().getConfiguration().orientation;
        if (orientation != Configuration.ORIENTATION_LANDSCAPE && orientation != Configuration.ORIENTATION_PORTRAIT) {
            Log.e(true, TAG, "Illegal orientation, treating like portrait: " + orientation);
            orientation = Configuration.ORIENTATION_PORTRAIT;
        }
        return orientation;
    }

    /**
     * Picks the stored delta for the current orientation, so results follow rotation without being
     * recomputed.
     */
    private int getDelataFromKeyboard() {
        return getOrientation() == Configuration.ORIENTATION_LANDSCAPE ? deltaFromOpenedKeyboardLandscape : deltaFromOpenedKeyboardPortrait;
    }

    /**
     * Returns 0 for an orientation whose height was never set above 100 px.
     */
    private int getKeyboardHeight() {
        return getOrientation() == Configuration.ORIENTATION_LANDSCAPE ? keyboardHeightLandscape : keyboardHeightPortrait;
    }

    private void setButtonImage(EmoticonsButtonImageType type) {
        switch (type) {
            case Collapse:
                setButtonResource(R.drawable.teltevik_ebp_collapse_button);
                break;
            case Keyboard:
                setButtonResource(R.drawable.teltevik_ebp_keyboard_button);
                break;
            case Smiley:
                setButtonResource(R.drawable.teltevik_ebp_icons_button);
                break;
            default:
                Log.e(true, TAG, "Illegal button image type: " + type);
        }
    }

    /**
     * Only ImageView buttons change image; any other view keeps its look.
     */
    private void setButtonResource(int resource) {
        if (mButton instanceof ImageView) {
            ((ImageView) mButton).setImageResource(resource);
            ((ImageView) mButton).setScaleType(ScaleType.FIT_CENTER);
        }
    }

    /**
     * Collects the icons of each recognized phrase in order, keeping duplicates; with no edit text
     * or no recognized phrases the list is empty.
     */
    private List<IconData> getIconsForGeniousMode() {
        List<IconData> iconsForGenious = new ArrayList<IconData>();
        if (mEditText == null) {
            return iconsForGenious;
        }

        ArrayList<RecognizedPhrase> recognizedPhrases = mEditText.getRecognizedPhrases(false);
        if (recognizedPhrases != null && recognizedPhrases.size() > 0) {
            for (RecognizedPhrase rp : recognizedPhrases) {
                IconData newIcons[] = rp.phrase.emoticonsPhraseAssetBuilder.icons;
                if (newIcons != null && newIcons.length > 0) {
                    iconsForGenious.addAll(Arrays.asList(newIcons));
                }
            }
        }

        return iconsForGenious;
    }

    private void showSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Requests the soft keyboard for mEditText, the mode used when there is neither a
        // placeholder nor padding.
        imm.showSoftInput(mEditText, 0);
    }
}
