/*
 * Supplies the pages of a pager that shows one page per icon family in a category tab, each page
 * holding its own nested pager of icon tables with a circle indicator. Family names come from the
 * map's keys, ordered by the data parser. Pages are inflated empty in instantiateItem, and the
 * base class later calls instantiateItemInternal for the primary page to build the nested adapter,
 * so content exists only for pages that have become primary. The shared last-pages location is
 * written when a table is selected and read back to restore that table.
 */
package com.teltevik.emoticons.button;

import android.content.Context;
import android.support.v4.view.TeltevikDirectionalViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.teltevik.Log;
import com.teltevik.R;
import com.teltevik.data.TeltevikLockedIconHelper;
import com.teltevik.viewpagerindicator.CirclePageIndicator;

import java.util.HashMap;
import java.util.Locale;

public class EmoticonFamiliesPagerAdapter extends EmoticonsOnDemandPagerAdapterBase {

    private static final String TAG = "EmoticonFamiliesPagerAdapter";

    /**
     * Family names in display order; null when the map had no families for a tab other than
     * Recent, which makes getCount return 0 and titles read EMPTY.
     */
    private String[] mIconFamilies;
    private HashMap<String, String[]> mFamiliesToIcons;
    private TeltevikLockedIconHelper mLockedIconHelper;
    private boolean mIsRecentsTab;
    private int mNumberOfGeniousIcons;
    private TeltevikEmoticonsButtonMaker.LastPagesLocation mLastPagesLocation;
    private String mTabName;
    private int mTabNumber;

    public EmoticonFamiliesPagerAdapter(HashMap<String, String[]> familiesToIcons, String tabName,
                                        int tabNumber, TeltevikLockedIconHelper lockedIconHelper,
                                        boolean isRecentsTab, int numberOfGeniousIcons,
            TeltevikEmoticonsButtonMaker.LastPagesLocation lastPagesLocation,
            EmoticonsOnDemandPagerAdapterBase parent) {

        // The family number is 0 because a Category parent compares only the tab number when
        // deciding whether this adapter is visible.
        super(TAG + "-" + tabNumber, AdapterType.Family, tabNumber, 0, parent);

        try {

            mTabName = tabName;
            mTabNumber = tabNumber;
            mIsRecentsTab = isRecentsTab;
            mNumberOfGeniousIcons = numberOfGeniousIcons;
            mLockedIconHelper = lockedIconHelper;
            mLastPagesLocation = lastPagesLocation;

            mFamiliesToIcons = familiesToIcons;  // [family][icon]

            // A Recent tab with no families is not logged as an error: it takes the else branch
            // and gets a zero-length array, so getCount is 0 there as well.
            if ((familiesToIcons.keySet().isEmpty() == true) && (tabName.equalsIgnoreCase("Recent") == false)) {
                Log.e(true, TAG, "No Icon families in category: " + tabName);
                mIconFamilies = null;

            } else {
                // HashMap key order is unspecified, so the array is filled first and then
                // reordered in place by the data parser for this tab.
                mIconFamilies = new String[familiesToIcons.keySet().size()];
                familiesToIcons.keySet().toArray(mIconFamilies);

                // sort the families in the order given by the data parser
                lockedIconHelper.getDataParser().sortFamiliesInOrder(tabName,
                        mIconFamilies);
            }
        }
        catch (Exception e) {
            Log.e(true, TAG, "Caught Exception in constructor", e);
        }
    }

    /**
     * Only inflates the family page and attaches it. The nested pager is filled later by
     * instantiateItemInternal once this page becomes primary. The returned holder is the page key
     * used by isViewFromObject and destroyItem.
     */
    @Override
    public Object instantiateItem(View collection, int position) {

        try {
            LayoutInflater inflater = (LayoutInflater) collection.getContext().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View layout = inflater.inflate(R.layout.teltevik_emoticons_button_popup_icons_pager,
                    null);
            ((TeltevikDirectionalViewPager) collection).addView(layout);

            return new InstantiatedViewHolder(position, layout);
        }
        catch (Exception e) {
            Log.e(true, TAG, "Caught Exception in instantiateItem", e);
            return null;
        }
    }

    /**
     * Titles wrap with modulo, so with 3 families position 4 maps to index 1. Any exception falls
     * back to EMPTY.
     */
    @Override
    public CharSequence getPageTitle(int position) {

        try {
            if (mIconFamilies == null)
                return "EMPTY";
            else
                return mIconFamilies[position % mIconFamilies.length].
                        toUpperCase(Locale.getDefault());
        }
        catch (Exception e) {
            Log.e(true, TAG, "Caught Exception in getPageTitle", e);
            return "EMPTY";
        }
    }

    @Override
    public int getCount() {
        return (mIconFamilies == null) ? 0 : mIconFamilies.length;
    }

    /**
     * Builds the family page: it looks up this family's icon ids, gives the nested table pager a
     * new EmoticonsPagerAdapterWithTable with this adapter as its parent, and binds the circle
     * indicator to that pager. Storing the pager in the holder lets the base class reach the child
     * adapter for recycling and regeneration.
     */
    protected void instantiateItemInternal(InstantiatedViewHolder viewHolder) {

        View layout = viewHolder.view;
        String iconFamily;
        String[] iconIds;

        iconFamily = (mIconFamilies == null) ?
                "EMPTY" : mIconFamilies[viewHolder.position]; // [0 to (number families - 1)]

        iconIds = null;
        if (mIconFamilies != null) {
            iconIds = mFamiliesToIcons.get(iconFamily);
        }
        TeltevikDirectionalViewPager table
                = (TeltevikDirectionalViewPager) layout.findViewById(R.id.teltevik_ebp_icons_pager);
        table.setOffscreenPageLimit(1);
        viewHolder.pager = table;
        EmoticonsPagerAdapterWithTable adapter = new EmoticonsPagerAdapterWithTable(
                iconIds, mLockedIconHelper, iconFamily, viewHolder.position,
                mTabName, mTabNumber, mIsRecentsTab, mNumberOfGeniousIcons, this);
        table.setAdapter(adapter);
        CirclePageIndicator indicator
                = (CirclePageIndicator) layout.findViewById(R.id.teltevik_ebp_icons_pager_indicator);
        indicator.setViewPager(table);
        TeltevikDirectionalViewPager.OnPageChangeListener pageChangeListener = new TeltevikDirectionalViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int pageNumber) {

                try {
                    // Each table selection is saved into the shared last-pages location so that
                    // table can be restored when a family page is built again.
                    mLastPagesLocation.setTableNumber(pageNumber);
                }
                catch (Exception e) {
                    Log.e(true, TAG, "Caught Exception in onPageSelected", e);
                }
            }
        };
        indicator.setOnPageChangeListener(pageChangeListener);

        // Set current item from last pages location
        if (mLastPagesLocation.getCategoryPage() == mTabNumber &&
                mLastPagesLocation.getFamilyPage() == viewHolder.position) {
            // Restores the saved table only when both the saved category and the saved family
            // match this page, for example saved category 2 and family 1 with this adapter on tab
            // 2 building position 1. Otherwise the current item is left unchanged.
            indicator.setCurrentItem(mLastPagesLocation.getTableNumber());
        }

        // The base class sets this flag again after it registers the holder.
        viewHolder.instantiated = true;
    }
}
