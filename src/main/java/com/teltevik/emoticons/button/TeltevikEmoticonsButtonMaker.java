/*
 * Turns a caller-supplied view into a toggle that opens a popup of emoticon category pages at the
 * bottom of the screen, inserts picked icons into a TeltevikEditText and reports usage to
 * analytics. makeButtonTeltevikEmoticonsButton must run first. It stores the views, inflates the
 * popup layout once, wires the button and installs a layout listener that tracks soft keyboard
 * visibility and height. Each click that opens the popup builds a new PopupWindow in
 * setupPopUpView, whose pager adapter and tab indicator share one LastPagesLocation that remembers
 * category, family and table across openings. A static set of shown popups lets the static methods
 * query or close popups from any instance. The placeholder under the layout is shown only while
 * the popup is open and the keyboard is hidden, and the button image switches between smiley,
 * keyboard and collapse to match.
 */
package com.teltevik.emoticons.button;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.TeltevikDirectionalViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.teltevik.TeltevikEditText;
import com.teltevik.IconData;
import com.teltevik.Log;
import com.teltevik.R;
import com.teltevik.Utils;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.GoogleAnalyticsReporter;
import com.teltevik.data.TeltevikBackendClient;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikLockedIconHelper;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikStoreManager;
import com.teltevik.data.ITeltevikDataParser;
import com.teltevik.data.Phrase;
import com.teltevik.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class TeltevikEmoticonsButtonMaker implements TeltevikLockedIconHelper.OnStoreAboutToLaunchListener{

    private static final String TAG = "TeltevikEmoticonsButtonMaker";
    /**
     * Delay in milliseconds between repeated delete events while the backspace is held; at 100
     * this deletes about ten characters per second.
     */
    private static final long DELETE_DELAY_MILIS = 100;
    private Context mContext;
    private LinearLayout mParentLayout;
    private View mButton;
    private View popUpView;
    /**
     * Height in pixels given to the placeholder and to each popup; it starts from a dimension
     * resource and is replaced whenever a keyboard taller than 100 pixels is measured.
     */
    private int keyboardHeight;
    /**
     * Last measured gap between the root view height and the bottom of the visible frame; the
     * layout listener only acts when this value changes.
     */
    private int previousHeightDiffrence = 0;
    private LinearLayout emoticonsPlaceholder;
    private boolean isKeyBoardVisible;
    private PopupWindow popupWindow;
    private TabPageIndicator mIndicator;
    private EmoticonCategoriesPagerAdapter mPagerAdapter;
    private TeltevikEditText mEditText;
    private ITeltevikDataParser mParser;
    private TeltevikLockedIconHelper.OnItemContainingLockedIconClickListener mOnItemContainingLockedIconClickListener;

    /**
     * Shared by all instances: popups added when shown and removed in their dismiss listener, so
     * the static methods can see every open popup.
     */
    private static HashSet<PopupWindow> sOpenedPopups;

    /**
     * This and the next field hold event times compared in onClick: when the touch that dismissed
     * the popup is the same event as the button's down event, the click that follows is ignored
     * instead of reopening the popup.
     */
    private long mTimeOfLastDownEventOnEmoticonsButton;
    private long mTimeOfLastEventThatClosedThePopup;
    /**
     * Wall clock time when the popup was shown, used on dismiss to report how long the user stayed
     * in it.
     */
    protected long mStartUserInPopupTime;
    /**
     * Icons picked since the popup was last shown; reset on each show and reported on dismiss.
     */
    private int mNumberOfEmoticonsPicked = 0;
    private Runnable mDeleteRunnable;

    private enum EmoticonsButtonImageType
    {
        Smiley,
        Keyboard,
        Collapse
    }

    /**
     * Survives across popup openings so the user returns to the last category; it is replaced when
     * the parser's keywords version changes or when the saved page is the recents category.
     */
    private LastPagesLocation mLastPagesLocation;

    /**
     * Page position inside the popup at three levels: category tab, family page within it and
     * table within the family. Each setter acts only on a real change, resets the levels below it
     * and sends one screen view report.
     */
    class LastPagesLocation
    {
        /**
         * Sentinel index meaning no category is named Recent.
         */
        private int NO_RECENTS_CATEGORY_EXISTS = -1;

        private int recentsCategoryNumber;

        private int categoryPage;
        private int familyPage;
        private int tableNumber;
        private ITeltevikDataParser parser;

        LastPagesLocation(ITeltevikDataParser parser)
        {
            this.parser = parser;
            this.recentsCategoryNumber = NO_RECENTS_CATEGORY_EXISTS;

            // Takes the first category whose name matches "Recent" ignoring case; for categories
            // {"Recent", "Smileys", "Animals"} recentsCategoryNumber becomes 0, and so does the
            // starting categoryPage.
            String[] categories = parser.getIconSuperCategoriesInOrder();
            for (int i = 0 ; i < categories.length ; i++)
            {
                String category = categories[i];
                if (category.equalsIgnoreCase("Recent"))
                {
                    this.recentsCategoryNumber = i;
                    break;
                }
            }

            // A new location always starts on the recents category; with no such category both
            // values are -1.
            this.categoryPage = recentsCategoryNumber;
            this.familyPage = 0;
            this.tableNumber = 0;
        }

        boolean recentsCategoryExists()
        {
            if (recentsCategoryNumber != NO_RECENTS_CATEGORY_EXISTS)
            {
                return true;
            }

            return false;
        }

        int getRecentsCategoryNumber()
        {
            return recentsCategoryNumber;
        }

        /**
         * Judged only by the keywords version string, compared ignoring case; a different version
         * means the saved page indices may not match the new data.
         */
        boolean isInstanceRelevantForParser(ITeltevikDataParser parser)
        {
            return this.parser.getKeywordsVersion().equalsIgnoreCase(parser.getKeywordsVersion());
        }

        /**
         * When no Recent category exists both sides are -1, so a fresh instance still counts as
         * being on the recents category.
         */
        boolean isCurrentCategoryTheRecentsCategory()
        {
            if (getCategoryPage() == recentsCategoryNumber)
            {
                return true;
            }

            return false;
        }

        int getCategoryPage() {
            return categoryPage;
        }

        /**
         * Moving from category 2, family 3, table 1 to category 4 leaves 4, 0, 0 and sends a
         * single report; selecting the current category again changes nothing and reports nothing.
         */
        void setCategoryPage(int categoryPage) {
            if (getCategoryPage() != categoryPage)
            {
                mLastPagesLocation.categoryPage = categoryPage;
                mLastPagesLocation.familyPage = 0;
                mLastPagesLocation.tableNumber = 0;
                reportScreenViewEvent();
            }
        }

        private void reportScreenViewEvent() {
            AnalyticsReporter.reportIconsOnDemandScreenView(getCurrentCategoryName(), getCategoryPage(), getCurrentFamilyName(), getFamilyPage(), getTableNumber());
        }

        private String getCurrentFamilyName() {

            if (isCurrentCategoryTheRecentsCategory())
            {
                // This is the recents category
                return "default";
            }

            // Reads the families through the outer mParser, not the parser this instance was built
            // with, and indexes them by familyPage.
            return mParser.getFamiliesInOrderForSuperCategory(getCurrentCategoryName()).get(getFamilyPage());
        }

        private String getCurrentCategoryName() {
            return mParser.getIconSuperCategoriesInOrder()[getCategoryPage()];
        }

        int getFamilyPage() {
            return familyPage;
        }

        /**
         * A family change resets only the table number.
         */
        void setFamilyPage(int familyPage) {
            if (getFamilyPage() != familyPage)
            {
                mLastPagesLocation.familyPage = familyPage;
                mLastPagesLocation.tableNumber = 0;
                reportScreenViewEvent();
            }
        }

        int getTableNumber() {
            return tableNumber;
        }

        /**
         * A table change resets nothing below it, since tables are the lowest level.
         */
        void setTableNumber(int tableNumber) {
            if (getTableNumber() != tableNumber)
            {
                mLastPagesLocation.tableNumber = tableNumber;
                reportScreenViewEvent();
            }
        }
    }

    /**
     * Returns false when the button is null, when any step throws, or when the placeholder, parent
     * layout or edit text is null; in the last case setup still runs first. A null parentLayout
     * fails at getContext and ends in the catch.
     */
    public boolean makeButtonTeltevikEmoticonsButton(View button, LinearLayout teltevikEmoticonsButtonPlaceholder, LinearLayout parentLayout, TeltevikEditText editText) {

        try
        {
            Log.i(TAG, "Making Teltevik Emoticons Button");

            if (button == null)
            {
                Log.w(false, TAG, "There is no button yet in the parent layout, so not setting up anything");
                return false;
            }

            // Setup continues without an edit text: picked icons are then not inserted, the
            // backspace is not wired, and the call returns false.
            if (editText == null)
            {
                Log.w(false, TAG, "There is no TeltevikEditText yet to attach to the emoticons on demand button, so icons that are picked will not go anywere..");

            }

            mEditText = editText;
            mParentLayout = parentLayout;
            mContext = mParentLayout.getContext();
            mButton = button;
            emoticonsPlaceholder = teltevikEmoticonsButtonPlaceholder;
            // Inflated once here; every PopupWindow later built in setupPopUpView wraps this same
            // view.
            popUpView= ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.teltevik_emoticons_button_popup, null);

            setupEmoticonsButton(button, parentLayout);

            // Starts from the resource height until a real keyboard is measured;
            // changeKeyboardHeight ignores values of 100 or less.
            changeKeyboardHeight((int) mContext.getResources().getDimension(R.dimen.teltevik_keyboard_height));
            setupKeyboardHeightUpdater(parentLayout);

            if (button != null && teltevikEmoticonsButtonPlaceholder != null && parentLayout != null && editText != null)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (Exception ex)
        {
            Log.e(true, TAG, "Caought Exception which making an Teltevik Emoticons Button", ex);
            return false;
        }
    }

    private void setupEmoticonsButton(View button, final LinearLayout parentLayout) {

        setButtonImage(EmoticonsButtonImageType.Smiley);
        // Returns false so the click listener still fires; it only records the down event time for
        // the check in onClick.
        button.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                try
                {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        // Keep the time of the down event so that we'll get if the hide event is the same 
                        mTimeOfLastDownEventOnEmoticonsButton = event.getEventTime();
                    }
                }
                catch (Exception ex)
                {
                    Log.e(true, TAG, "Caught Exception in onTouch of Emoticons button", ex);
                }

                return false;
            }
        });

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                try
                {
                    TeltevikBackendClient.requestSyncWithServerIfNecessary();

                    // A click while the popup is showing closes it; the dismiss listener restores
                    // the placeholder and the button image.
                    if (popupWindow != null && popupWindow.isShowing())
                    {
                        popupWindow.dismiss();

                        return;
                    }

                    if (popupWindow != null && popupWindow.isShowing())
                    {
                        return;

                    }

                    // The popup's touch interceptor stores the time of the touch that closed it.
                    // If that equals this button's down time, the same tap already dismissed the
                    // popup, and opening it again would undo the user's close.
                    if (mTimeOfLastEventThatClosedThePopup == mTimeOfLastDownEventOnEmoticonsButton)
                    {
                        Log.i(TAG, "detected click on emoticons button that was the click that closed the popup, so not opening the popup again");

                        return;
                    }

                    // The parser is fetched again on each opening so updated data is used, and the
                    // saved location is checked against it just below.
                    mParser = TeltevikPhraseReplacementData.getDataParser();

                    if (mLastPagesLocation == null || !mLastPagesLocation.isInstanceRelevantForParser(mParser) || mLastPagesLocation.isCurrentCategoryTheRecentsCategory() )
                    {
                        // No saved location yet, the parser was updated, or the last page was the recents category, so start over
                        mLastPagesLocation = new LastPagesLocation(mParser);
                    }

                    // The popup opens only when the keywords version compares as 2.6 or higher;
                    // for example "2.5" gives a negative result and only a toast is shown.
                    if (Utils.compareVersionStrings(mParser.getKeywordsVersion(), "2.6").result >= 0)
                    {
                        long startTime = System.currentTimeMillis();

                        // Icons for phrases recognized in the current text, passed to the pager as
                        // extra content.
                        List<IconData> iconsForGenious = getIconsForGeniousMode();
                        setupPopUpView(iconsForGenious);

                        mNumberOfEmoticonsPicked = 0;
                        mStartUserInPopupTime = System.currentTimeMillis();
                        
                        if (sOpenedPopups == null)
                        {
                            sOpenedPopups = new HashSet<PopupWindow>();
                        }
                        
                        // Registered before showing so the static methods can find it; onDismiss
                        // removes it.
                        sOpenedPopups.add(popupWindow);

                        // Shown at the bottom of the window that holds parentLayout.
                        popupWindow.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);

                        // Measures from the click to the popup being shown, labelled with the
                        // total number of icons the parser knows.
                        AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Verbose, startTime, "Performance", "Display Emoticons Button", "displayed " + mParser.getIconCodesToIconData().size() + " images", TAG, "num icons");
                    }
                    else
                    {
                        Log.i(TAG, "Not showing Emoticons button content because the keywords version is not 2.6 or above. Version is: " + mParser.getKeywordsVersion());
                        Toast.makeText(mContext, "The button will be available in a few seconds", Toast.LENGTH_LONG).show();
                    }

                }
                catch (Exception ex)
                {
                    Log.e(true, TAG, "Caught Exception in onClick of Emoticons button", ex);
                }
            }
        });
    }

    /**
     * On each global layout, the height hidden below the visible frame is taken as the soft
     * keyboard height.
     */
    private void setupKeyboardHeightUpdater(View parentLayout) {
        final View activityRootView = parentLayout;
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                        try {

                            Rect r = new Rect();
                            activityRootView.getWindowVisibleDisplayFrame(r);
                            int screenHeight = activityRootView.getRootView().getHeight();
                            // For a root view 1920 pixels tall whose visible frame ends at 1100,
                            // the difference is 820. That is over 100, so the keyboard counts as
                            // visible and the placeholder becomes 820 pixels tall; smaller gaps
                            // count as no keyboard.
                            int heightDifference = screenHeight - (r.bottom);                    
                            if (previousHeightDiffrence != heightDifference)
                            {   
                                previousHeightDiffrence = heightDifference;
                                if (heightDifference > 100)
                                { 
                                    isKeyBoardVisible = true;

                                    // The keyboard now fills the area, so the placeholder is
                                    // removed; the button shows the keyboard image only when the
                                    // popup is open.
                                    makePlaceholderInvisible(popupWindow != null && popupWindow.isShowing() );
                                    changeKeyboardHeight(heightDifference);

                                } else { 
                                    // keyboard hidden
                                    isKeyBoardVisible = false; 

                                    // The keyboard went away while the popup is open, so the
                                    // placeholder takes its place and content stays above the
                                    // popup.
                                    if (popupWindow != null && popupWindow.isShowing())
                                    {
                                        makePlaceholderVisible();
                                    }
                                } 

                            }
                        }
                        catch (Exception ex)
                        {
                            Log.e(true, TAG, "Caught Exception in OnGlobalLayoutListener", ex);
                        }
                    }
                });
    }

    /**
     * Values of 100 or less are ignored, so keyboardHeight keeps the last real measurement; the
     * placeholder is resized to full width and that height.
     */
    private void changeKeyboardHeight(int height) {
        if (height > 100) { 
            Log.i(TAG, "Changing keyboard height to: " + height);
            keyboardHeight = height;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight);
            emoticonsPlaceholder.setLayoutParams(params);
        } 
    }

    /**
     * Builds a fresh PopupWindow over the shared popUpView on every opening and wires its dismiss
     * handling, the pager, the tab indicator and the backspace. It then picks the starting tab and
     * sets the placeholder to match keyboard visibility.
     */
    private void setupPopUpView(List<IconData> iconsForGenious) {

        popupWindow = new PopupWindow(
                popUpView, LinearLayout.LayoutParams.FILL_PARENT,keyboardHeight, false);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);

        // Returns false so touches are handled normally; it only records each touch time for the
        // reopen check in onClick.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                try
                {
                    mTimeOfLastEventThatClosedThePopup = event.getEventTime();
                }
                catch (Exception ex)
                {
                    Log.e(true, TAG, "Caught Exception in onTouch of popup window touch interceptor", ex);
                }

                return false;
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

                try
                {
                    Log.i(TAG, "Dismissing Teltevik Emoticons button popup");
                    // Hides the placeholder and restores the smiley image, whatever the keyboard
                    // state.
                    makePlaceholderInvisible(false);
                    
                    if (sOpenedPopups != null)
                    {
                        // Removing it keeps sOpenedPopups limited to popups that have not been
                        // dismissed.
                        sOpenedPopups.remove(popupWindow);
                    }
                    
                    if (mPagerAdapter != null)
                    {
                        // if the device is not running Honeycomb or above, recycle the bitmaps that were allocated
                        if (!Utils.isAndroidVersionAtLeast(11))
                        {
                            mPagerAdapter.recycleAllBitmaps();
                        }
                    }
                    
                    // Reports time since the popup was shown, labelled with how many icons were
                    // picked.
                    AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Info, mStartUserInPopupTime, "User Action", "Time User Spent In Emoticons Button", Integer.toString(mNumberOfEmoticonsPicked), TAG, "Number of emoticons picked");
                }
                catch (Exception ex)
                {
                    Log.e(true, TAG, "Caught Exception in onDismiss of popup window", ex);
                }
            }
        });

        // The locked icon helper hands back the context object of the clicked item; this cast
        // expects an EmoticonsButtonIconClickContext.
        mOnItemContainingLockedIconClickListener = new TeltevikLockedIconHelper.OnItemContainingLockedIconClickListener() {

            @Override
            public void onItemClick(Object iconClickContext) {

                EmoticonsButtonIconClickContext context = (EmoticonsButtonIconClickContext)iconClickContext;

                onEmoticonClicked(context);

            }
        };

        Button creditsBalanceButton = (Button)popUpView.findViewById(R.id.teltevik_ebp_credits_balance);
        final TeltevikLockedIconHelper lockedIconHelper = new TeltevikLockedIconHelper(mParser, mOnItemContainingLockedIconClickListener, null, creditsBalanceButton, popupWindow, mParentLayout, true, mContext, "IOD");

        TeltevikDirectionalViewPager pager = (TeltevikDirectionalViewPager)popUpView.findViewById(R.id.teltevik_ebp_icon_categories_pager);

        // Keeps one category page on each side of the current one alive.
        pager.setOffscreenPageLimit(1);

        // Empty array rather than null when there are no suggested icons; the tab choice below
        // tests its length.
        String[] iconPathsForGenious = new String[0];
        if (iconsForGenious != null && iconsForGenious.size() != 0)
        {
            iconPathsForGenious = new String[iconsForGenious.size()];

            for (int i = 0 ; i < iconPathsForGenious.length; i++)
            {
                iconPathsForGenious[i] = iconsForGenious.get(i).getFileName();
            }
        }

        // The adapter gets the same mLastPagesLocation, so page changes inside categories update
        // the object that is kept for the next opening.
        mPagerAdapter = new EmoticonCategoriesPagerAdapter(lockedIconHelper, mLastPagesLocation, pager.getContext(), iconPathsForGenious);
        pager.setAdapter(mPagerAdapter);
        mIndicator = (TabPageIndicator)popUpView.findViewById(R.id.teltevik_ebp_icon_categories_pager_indicator);

        mIndicator.setViewPager(pager);

        // Tab selection updates the category, which resets family and table and sends a report.
        mIndicator.setOnPageChangeListener(new TeltevikDirectionalViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int tabNumber) {

                try
                {
                    mLastPagesLocation.setCategoryPage(tabNumber);
                }
                catch (Exception ex)
                {
                    Log.e(true, TAG, "Caught Exception in onPageSelected", ex);
                }

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
        });

        // Returns to the last non-recents category if it is still in range; a saved page 3 with 5
        // categories reopens on tab 3. The report is sent here because categoryPage already equals
        // that tab, so setCategoryPage from the listener would see no change.
        if (!mLastPagesLocation.isCurrentCategoryTheRecentsCategory() && mPagerAdapter.getCount() > mLastPagesLocation.getCategoryPage())
        {
            mLastPagesLocation.reportScreenViewEvent();
            
            mIndicator.setCurrentItem(mLastPagesLocation.getCategoryPage());
        }
        else if ((mPagerAdapter.getCount() > 1) && mPagerAdapter.getCategoryName(0).equalsIgnoreCase("Recent") && TeltevikRecentIconsManager.isEmpty() && iconPathsForGenious.length == 0)
        {
            // If the recents fragment is empty (because the user doesn't have any) we will start at the next fragment
            mIndicator.setCurrentItem(1);
        }
        else if ((mPagerAdapter.getCount() > 0) && mPagerAdapter.getCategoryName(0).equalsIgnoreCase("Recent"))
        {
            // Same reason: categoryPage is already 0 here, so only this explicit call reports the
            // recents screen view.
            mLastPagesLocation.reportScreenViewEvent();
            
            mIndicator.setCurrentItem(0);
        }
        
        // The backspace handlers send key events to mEditText, so they are wired only when it
        // exists.
        if (mEditText != null)
        {
            ImageView backSpace = (ImageView)popUpView.findViewById(R.id.teltevik_ebp_backspace_button);
            setupBackspace(backSpace);
        }

        popupWindow.setHeight(keyboardHeight);

        // With the keyboard up, the popup covers the keyboard area and the placeholder stays gone;
        // otherwise the placeholder reserves the popup's height.
        if (isKeyBoardVisible) { 
            makePlaceholderInvisible(true);

        } else {
            makePlaceholderVisible();
        }
    }
    
    /**
     * Returns true if at least one showing popup was dismissed.
     */
    public static boolean dismissAllOpenedButtonPopups() {

        boolean closedSomething = false;

        try
        {
            Log.d(TAG, "dismissing all Emoticon Button popups");
            
            if (sOpenedPopups != null)
            {
                Log.d(TAG, "Closing opened popups");
                // Iterates over a copy because dismiss runs onDismiss, which removes the popup
                // from sOpenedPopups during the loop.
                HashSet<PopupWindow> secondary = new HashSet<PopupWindow>(sOpenedPopups);
                for (PopupWindow popup : secondary) {
                    if (popup.isShowing())
                    {
                        popup.dismiss();
                        
                        closedSomething = true;
                    }
                    else
                    {
                        Log.w(true, TAG, "An opened emoticons button popup is not showing");
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log.w(true, TAG, "caught Exception while dismissing all opened emoticons button popups", ex);
        }

        return closedSomething;
    }

    /**
     * Returns true at the first popup that is showing; popups that are not showing are only
     * logged.
     */
    public static boolean isEmoticonsButtonShowing() {
        
        try
        {
            if (sOpenedPopups != null)
            {
                for (PopupWindow popup : sOpenedPopups) {
                    if (popup.isShowing())
                    {
                        return true;
                    }
                    else
                    {
                        Log.w(true, TAG, "An opened emoticons button popup is not showing");
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log.e(true, TAG, "Caught Exception in isEmoticonsButtonShowing", ex);
        }

        return false;
    }

    /**
     * Inserts the clicked icon at the current selection, reports the pick, adds the icon to
     * recents and refreshes the pages.
     */
    private void onEmoticonClicked(EmoticonsButtonIconClickContext context) {

        Phrase phrase = mParser.getPrimaryPhraseForIcon(context.icon);

        // An icon without a primary phrase is not inserted, reported or counted.
        if (phrase == null)
        {
            Log.e(true, TAG, "There is no primary phrase for icon path: " + context.icon.getFileName());

            return;
        }

        if (mEditText != null)
        {
            int selectionStart = mEditText.getSelectionStart();
            int selectionEnd = mEditText.getSelectionEnd();

            mEditText.insetTextCoveredWithIcon(context.icon, selectionStart, selectionEnd, phrase, mParser, true);
        }

        // Suggested icons are reported by phrase; category icons are reported as tab, family and
        // page joined by "--".
        if (context.isGeniousIcon)
        {
            GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, "Picked Icon in Emoticons button - genious - android", phrase.getPhraseSubphraseString(), context.icon.getFileName(), 0L);
        }
        else
        {
            GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, "Picked Icon in Emoticons button - android", context.tabName + "--" + context.familyName + "--" + context.pageNumber, context.icon.getFileName(), 0L);

        }

        AnalyticsReporter.reportPhrasesEvent(AnalyticsReporter.PhrasesEventAction.selected, mEditText == null ? null : mEditText.getMessageId(), phrase, new String[]{context.icon.getFileName()}, TeltevikStoreManager.isIconUnlocked(context.icon.getId()), null, true, context.isGeniousIcon, context.tabName, context.tabNumber, context.familyName, context.familyNumber, context.pageNumber, context.position, context.outOf, context.row, context.column, context.numRows, context.numColumns);

        // Added to recents even when no edit text is attached.
        TeltevikRecentIconsManager.addRecentIcon(context.icon.getId());

        if (!context.isFromRecentsTab)
        {
            // Refresh the pages so the recents tab shows the picked icon; skipped when picking from the recents tab itself
            mPagerAdapter.notifyDataSetChanged();
        }

        // Read by the dismiss listener for its report.
        mNumberOfEmoticonsPicked++;
    }

    /**
     * A touch down sends one delete at once; a long press starts mDeleteRunnable, which sends a
     * delete and posts itself again every DELETE_DELAY_MILIS until the view is no longer pressed.
     */
    private void setupBackspace(final ImageView backSpace) {

        mDeleteRunnable = new Runnable() {

            @Override
            public void run() {

                try
                {
                    if (backSpace.isPressed())
                    {
                        // Action 0 is KeyEvent.ACTION_DOWN; only key down events are sent, both
                        // here and in the touch listener.
                        KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                        mEditText.dispatchKeyEvent(event);
                        backSpace.postDelayed(mDeleteRunnable, DELETE_DELAY_MILIS);
                    }
                }
                catch (Exception ex)
                {
                    Log.e(true, TAG, "Caought Exception while deleting in long press", ex);
                }
            }
        };

        backSpace.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                try
                {
                    backSpace.postDelayed(mDeleteRunnable, DELETE_DELAY_MILIS);
                }
                catch (Exception ex)
                {
                    Log.e(true, TAG, "Caought Exception in long click of backspace", ex);
                }

                // Returning false leaves the press state and the rest of the touch handling to the
                // view, and the runnable checks that press state.
                return false;
            }
        });

        backSpace.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                try { 
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        KeyEvent newEvent = new KeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(), KeyEvent.KEYCODE_DEL, 0);
                        mEditText.dispatchKeyEvent(newEvent);
                    }
                } catch (Exception ex) {
                    Log.e(true, TAG, "Caought Exception in backspace onTouch", ex);
                }

                // Returns false so the long click can still be detected.
                return false;
            }
        });
    }

    @Override
    public void onStoreAboutToLaunch() {


    }

    @Override
    public void onStoreClosing() {


    }

    /**
     * The collapse image shows while the placeholder is visible.
     */
    private void makePlaceholderVisible() {
        setButtonImage(EmoticonsButtonImageType.Collapse);
        emoticonsPlaceholder.setVisibility(View.VISIBLE); 
    }

    /**
     * isButtonOpened selects the keyboard image for an open popup and the smiley otherwise; the
     * placeholder is removed in both cases.
     */
    private void makePlaceholderInvisible(boolean isButtonOpened) { 

        if (isButtonOpened)
        {
            setButtonImage(EmoticonsButtonImageType.Keyboard);
        }
        else
        {
            setButtonImage(EmoticonsButtonImageType.Smiley);
        }

        emoticonsPlaceholder.setVisibility(View.GONE);  
    }

    private void setButtonImage(EmoticonsButtonImageType type) {

        switch (type)
        {
            case Smiley:
            {
                setButtonResource(R.drawable.teltevik_ebp_icons_button);
                break;
            }
            case Keyboard:
            {
                setButtonResource(R.drawable.teltevik_ebp_keyboard_button);
                break;
            }
            case Collapse:
            {
                setButtonResource(R.drawable.teltevik_ebp_collapse_button);
                break;
            }
            default:
            {
                Log.e(true, TAG, "Illegal button image type: " + type);
                break;
            }
        }
    }

    /**
     * Only ImageView buttons change image; any other view keeps its look.
     */
    private void setButtonResource(int resource) {

        if (mButton instanceof ImageView)
        {
            ((ImageView)mButton).setImageResource(resource);

            ((ImageView)mButton).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
    }

    /**
     * Collects the icons of every recognized phrase in the text, in order and without removing
     * duplicates. It returns an empty list when there is no edit text or no recognized phrase.
     */
    private List<IconData> getIconsForGeniousMode() {

        List<IconData> iconsForGenious = new ArrayList<IconData>();

        if (mEditText == null)
        {
            return iconsForGenious;
        }

        ArrayList<TeltevikEditText.RecognizedPhrase> recognizedPhrases = mEditText.getRecognizedPhrases(false);

        if (recognizedPhrases != null && recognizedPhrases.size() > 0)
        {
            for (TeltevikEditText.RecognizedPhrase rp : recognizedPhrases)
            {
                List<IconData> newIcons = TeltevikPhraseReplacementData.getListOfIconsForPhrase(rp.phrase, mParser);
                if (newIcons != null && newIcons.size() > 0)
                {
                    iconsForGenious.addAll(newIcons);
                }
            }

            return iconsForGenious;
        }
        else
        {
            return iconsForGenious;
        }
    }
}
