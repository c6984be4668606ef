/*
 * Base for three nested levels of pagers (category, family and table) whose pages are created
 * empty and filled only when a page becomes primary and each ancestor's primary page leads to it.
 * Each adapter remembers its primary position and keeps built pages in viewHolders by position,
 * and a holder's nested pager adapter links one level to the next. Regeneration and bitmap
 * recycling walk down that chain. When Utils.isAndroidVersionAtLeast(11) is false, bitmaps of
 * non-primary pages and destroyed pages are recycled.
 */
package com.teltevik.emoticons.button;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.support.v4.view.TeltevikDirectionalViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.View;

import com.teltevik.Log;
import com.teltevik.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

abstract class EmoticonsOnDemandPagerAdapterBase extends PagerAdapter {

    enum AdapterType {Category, Family, Table}

    /**
     * Page key returned from instantiateItem. Once the page is built, pager and adapter point to
     * the next level down, and instantiated records whether it has been built.
     */
    class InstantiatedViewHolder {

        public InstantiatedViewHolder(int pos, View v)
        {
            this.position = pos;
            this.view = v;
        }

        int position;
        View view;
        TeltevikDirectionalViewPager pager;
        EmoticonsOnDemandPagerAdapterBase adapter;
        boolean instantiated = false,
                iconsCleared;
        ArrayList<Drawable> images;
    }

    private AdapterType mAdapterType;
    /**
     * Built pages keyed by position; it stays null until the first page is built, and under the
     * version check destroyed pages are removed from it.
     */
    private HashMap<Integer, InstantiatedViewHolder> viewHolders;
    private String mName;
    private int mTabNumber;
    private int mFamilyNumber;
    /**
     * Stays -1 until setPrimaryItem runs, and while it does, regeneratePrimaryItem does nothing.
     */
    private int mPrimaryPosition = -1;
    private EmoticonsOnDemandPagerAdapterBase mParent;

    EmoticonsOnDemandPagerAdapterBase(String name, AdapterType adapterType,
                                      int tabNumber, int familyNumber, EmoticonsOnDemandPagerAdapterBase parent) {
        mName = name;
        mAdapterType = adapterType;
        mTabNumber = tabNumber;
        mFamilyNumber = familyNumber;
        mParent = parent;
    }

    public void setPrimaryItem(View container, int position, Object object) {
        Log.i(mName, "Setting primary item to be in position: " + position);
        // The position is stored before the visibility check so that children calling
        // isChildVisible see this level's current page even while this level is itself hidden.
        mPrimaryPosition = position;

        // Skips building when an ancestor's primary page is elsewhere, for example a family
        // adapter for tab 1 while the category pager shows tab 2. The page stays unbuilt until a
        // later setPrimaryItem passes this check.
        if (mParent != null && !mParent.isChildVisible(mFamilyNumber, mTabNumber)) {
            Log.i(mName, "ignored..");
            return;
        }
        if (!Utils.isAndroidVersionAtLeast(11)) {
            recycleImagesInOtherPositions(position);
        }

        InstantiatedViewHolder viewHolder = (InstantiatedViewHolder) object;

        if (viewHolder.instantiated == false) {
            instantiateItemInternal(viewHolder);
            // Must run after instantiateItemInternal, which sets the holder's nested pager that
            // this step reads to capture the child adapter.
            finishInstantiateItemInternal(viewHolder);
            viewHolder.instantiated = true;
        } else {
            // Pages that are already built are refreshed through the child chain instead of being
            // built again.
            regeneratePrimaryItem();
        }
    }

    public void destroyItem(View collection, int position, Object object) {

        try {
            Log.i(mName, "destroying item number: " + position);

            InstantiatedViewHolder viewHolder = (InstantiatedViewHolder) object;

            ((TeltevikDirectionalViewPager) collection).removeView(viewHolder.view);

            // For old android versions - recycle bitmaps whenever we destroy
            // an item
            if (!Utils.isAndroidVersionAtLeast(11) && viewHolder.instantiated) {
                // Removing the holder from the map makes later recycle loops skip it; its child
                // adapter then recycles its bitmaps.
                viewHolders.remove(position);
                recycleBitmapsInPosition(viewHolder);
            }
        } catch (Exception e) {
            Log.e(true, mName, "Caught Exception in destroyItem", e);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        if (view == ((InstantiatedViewHolder) object).view) {
            return true;
        }

        return false;
    }

    void recycleAllBitmaps() {

        if (viewHolders == null)
            return;

        for (Map.Entry<Integer, InstantiatedViewHolder> entry : viewHolders.entrySet()) {
            if (entry.getValue().instantiated == true) {
                recycleBitmapsInPosition(entry.getValue());
            }
        }
    }

    /**
     * In this base form it delegates to the nested pager's adapter, so recycling at one level
     * reaches every built page of the level below.
     */
    protected void recycleBitmapsInPosition(InstantiatedViewHolder viewHolder) {
        ((EmoticonsOnDemandPagerAdapterBase) viewHolder.pager.getAdapter()).recycleAllBitmaps();
    }

    /**
     * Forwards to the child adapter captured when the page was built, which then refreshes its own
     * primary page.
     */
    protected void regenerateItem(InstantiatedViewHolder viewHolder) {
        EmoticonsOnDemandPagerAdapterBase primaryChild = viewHolder.adapter;
        if (primaryChild == null)
            Log.e(true, mName, "primary child is null");
        primaryChild.regeneratePrimaryItem();
    }

    // Implemented by inheriting classes.
    protected abstract void instantiateItemInternal(InstantiatedViewHolder viewHolder);

    private void recycleImagesInOtherPositions(int primaryPosition) {
        if (viewHolders == null)
            return;

        for (Map.Entry<Integer, InstantiatedViewHolder> entry : viewHolders.entrySet()) {
            // Every built page except the primary one is recycled: with pages 0, 1 and 2 built and
            // primary 1, pages 0 and 2 are recycled.
            if (entry.getKey() != primaryPosition && entry.getValue().instantiated == true) {
                recycleBitmapsInPosition(entry.getValue());
            }
        }
    }

    private void regeneratePrimaryItem() {
        if (mPrimaryPosition < 0) {
            return;
        }

        // Nothing to regenerate while no page has been built yet.
        if (viewHolders == null) {
            Log.e(true, mName, "View holders are null");
            return;
        }

        // The primary page may not be built yet, for example when it was skipped as not visible,
        // so a missing holder just ends the call.
        InstantiatedViewHolder primaryHolder = viewHolders.get(mPrimaryPosition);
        if (primaryHolder == null) {
            return;
        }
        regenerateItem(primaryHolder);
    }

    @SuppressLint("UseSparseArrays")
    private void finishInstantiateItemInternal(InstantiatedViewHolder viewHolder) {
        if (viewHolders == null) {
            viewHolders = new HashMap<Integer, EmoticonsOnDemandPagerAdapterBase.InstantiatedViewHolder>();
        }
        if (viewHolder.pager != null)
            viewHolder.adapter = (EmoticonsOnDemandPagerAdapterBase) viewHolder.pager.getAdapter();
        // Keyed by position, so building the same position again replaces the earlier holder.
        viewHolders.put(viewHolder.position, viewHolder);
    }

    /**
     * Called on the parent with the child's family number and tab number. A Category compares the
     * second argument to its primary position. A Family compares the first and then asks its own
     * parent. A Table never reports a child as visible. For example, a table under family 1 of tab
     * 2 is visible only if the family pager's primary is 1 and the category pager's primary is 2.
     */
    private boolean isChildVisible(int family, int table) {
        switch (mAdapterType) {
            case Table:
                return false;

            // family is visible only if this category is on screen
            case Family:
                if (family == mPrimaryPosition) {
                    return mParent.isChildVisible(family, table);
                } else {
                    return false;
                }

            case Category:
                if (table == mPrimaryPosition) {
                    return true;
                } else {
                    return false;
                }
            default:
                return false;
        }
    }
}
