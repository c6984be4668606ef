/*
 * Base PagerAdapter for pages that hold nested pagers, with each adapter linked to its parent and
 * tagged with an AdapterType. Every page is wrapped in an InstantiatedViewHolder that serves as
 * the pager's key object. Its content is built as soon as the holder is created, except on
 * low-memory devices, where building waits until the page becomes primary and images in other
 * pages are recycled. Built holders are registered in viewHolders by position, and recycling and
 * regeneration pass from a holder into its child adapter, so both descend the tree.
 */
package com.teltevik.emoticons.button;

import android.annotation.SuppressLint;
import android.support.v4.view.TeltevikDirectionalViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.View;

import com.teltevik.Log;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

abstract class EmoticonsOnDemandPagerAdapterBase extends PagerAdapter {
    /**
     * Table has no case in isChildVisible, so a parent of that type reports every child as hidden.
     */
    enum AdapterType{
        Asset,
        Category,
        Family,
        Table
    }
    private String mName;
	
	/**
	 * These identify this adapter's place in the tree and are passed to the parent's
	 * isChildVisible in setPrimaryItem.
	 */
	protected int mAssetCode, mCategoryPage, mFamilyPage;
	/**
	 * Stays -1 until setPrimaryItem runs; regeneratePrimaryItem does nothing while it is negative.
	 */
	private int mPrimaryPosition = -1;
	private AdapterType mAdapterType;
	/**
	 * Null at the top level, where setPrimaryItem skips the visibility check and isVisible returns
	 * true.
	 */
	private EmoticonsOnDemandPagerAdapterBase mParent;
	private int mPositionInParent;

	EmoticonsOnDemandPagerAdapterBase(String name,
			AdapterType adapterType, int assetCode,
			int categoryPage, int familyPage,
			EmoticonsOnDemandPagerAdapterBase parent, int positionInParent) {
        mName = name;
		mAdapterType = adapterType;
		mAssetCode = assetCode;
		mCategoryPage = categoryPage;
		mFamilyPage = familyPage;
		mParent = parent;
		mPositionInParent = positionInParent;
	}
	

	
    /**
     * Holder class for the instantiated item.
     * We keep the pager and it's adapter so we can recycle it's items when no longer needed, to prevent crashes due to low memory
     * This is a recursive reference.
     * When we want to recycle a page, we iterate it's children and recycle them all, not forgetting their children.
     */
    class InstantiatedViewHolder {
        View view;
        /**
         * Set only after content is built and registered; the recycling loops skip holders where
         * it is false.
         */
        boolean instantiated = false;
        EmoticonsOnDemandPagerAdapterBase adapter;
        TeltevikDirectionalViewPager pager;
        ArrayList<NetworkImageView> images;
        int position;
        boolean iconsCleared;

        public InstantiatedViewHolder(int position, View view) {
            this.position = position;
            this.view = view;
        }
    }

    /**
     * Created lazily and keyed by position; a holder appears here only after its content is built,
     * so on low-memory devices pages never made primary are absent.
     */
    private HashMap<Integer, InstantiatedViewHolder> viewHolders;
    /**
     * This method is for instantiating the new page. Preferred to ensure the page is empty!
     * @param collection The screen
     * @return  The page
     */
    protected abstract View instantiateItem(View collection);

    /**
     * Instantiate the items internally.
     * @param viewHolder    The view holder
     */
    protected abstract void instantiateItemInternal(InstantiatedViewHolder viewHolder);

	@Override
	public Object instantiateItem(View collection, int position) {
        try {

            Log.i(mName, "Instatiating item to be in position: " + position);

            View view = instantiateItem(collection);
            ((TeltevikDirectionalViewPager) collection).addView(view);

            InstantiatedViewHolder holder = new InstantiatedViewHolder(position, view);
            onHolderCreated(holder);

            return holder;
        } catch (Throwable ex) {
            Log.e(true, mName, "Caught Exception in instantiateItem", ex);
            return null;
        }
	}

	/**
	 * Builds content right away on normal devices; low-memory devices leave instantiated false, so
	 * setPrimaryItem builds the content later.
	 */
	protected void onHolderCreated(InstantiatedViewHolder item){
        // On low memory devices the content is instantiated only when the item becomes primary
        if (!TeltevikPrivateConfig.getInstance().isLowMemoryDevice()) {
            instantiateItemInternal(item);
            finishInstantiateItemInternal(item);
            item.instantiated = true;
        }
	}
	
    @Override
    public void setPrimaryItem(View collection, int position, Object item) {
        try {
            Log.i(mName, "Setting primary item to be in position: " + position);
            mPrimaryPosition = position;

            // Arguments follow isChildVisible's order of asset, family, category; if any ancestor
            // is not showing this adapter, nothing is built or regenerated.
            if(mParent == null || mParent.isChildVisible(mAssetCode, mFamilyPage, mCategoryPage)){

                if (TeltevikPrivateConfig.getInstance().isLowMemoryDevice()) {
                    // Releases other pages' images before the new page's content is built.
                    recycleImagesInOtherPositions(position);
                }

                InstantiatedViewHolder content = (InstantiatedViewHolder) item;
                if (content == null) {
                    return;
                }

                if (!content.instantiated) {
                    instantiateItemInternal(content);
                    finishInstantiateItemInternal(content);
                    content.instantiated = true;
                } else {
                    // An already-built page asks its child adapter to regenerate that adapter's
                    // own primary page.
                    regeneratePrimaryItem();
                }
            }else{
                Log.i(mName, "ignored..");
            }
        }  catch (Throwable ex) {
            Log.e(true, mName, "Caught Exception in setPrimaryItem", ex);
        }
    }

    @Override
	public void destroyItem(View collection, int position, Object object) {
        try {
            Log.i(mName, "destroying item number: " + position);
            InstantiatedViewHolder holder = (InstantiatedViewHolder) object;
            if (holder == null) {
                Log.e(true, mName, "destroying a null holder: " + object + " in position: " + position);
                return;
            }
            ((TeltevikDirectionalViewPager) collection).removeView(holder.view);
            // Dropping the entry keeps later recycle loops and primary lookups from reaching a
            // removed page.
            viewHolders.remove(position);
            if (TeltevikPrivateConfig.getInstance().isLowMemoryDevice() && holder.instantiated) {
                recycleBitmapsInPosition(holder);
            }
        } catch (Throwable ex) {
            Log.e(true, mName, "Caught Exception in destroyItem", ex);
        }

	}

	void recycleAllBitmaps() {
        if(viewHolders == null) {
            return;
        }

        for (Map.Entry<Integer, InstantiatedViewHolder> entry : viewHolders.entrySet()) {

            if (entry.getValue().instantiated) {
                recycleBitmapsInPosition(entry.getValue());
            }
        }
    }

    protected void recycleBitmapsInPosition(InstantiatedViewHolder holder) {
        // Requires holder.pager to be set; the child adapter then recycles every built page below
        // it, recursing down to the leaves.
        EmoticonsOnDemandPagerAdapterBase primaryAdapter = (EmoticonsOnDemandPagerAdapterBase) holder.pager.getAdapter();
        primaryAdapter.recycleAllBitmaps();
    }

    /**
     * Descends one level; the recursion stops at a holder with no child adapter, which is logged
     * and skipped unless a subclass overrides this method.
     */
    protected void regenerateItem(InstantiatedViewHolder holder) {

        if(holder == null){
            Log.e(true, mName, "Trying to regenerate a null holder");
            return;
        }

        EmoticonsOnDemandPagerAdapterBase primaryChild = holder.adapter;

        if(primaryChild == null){
            Log.e(true, mName, "primary child is null");
            return;
        }

        primaryChild.regeneratePrimaryItem();
    }

    @Override
	public boolean isViewFromObject(View view, Object item) {
        try {
            if (item == null) {
                return false;
            }
            InstantiatedViewHolder content = (InstantiatedViewHolder) item;
            return view == content.view;
        } catch (Throwable ex) {
            Log.e(true, mName, "Caught Exception in setPrimaryItem", ex);
            return false;
        }
	}

    /**
     * Only for low memory devices - recycle images in all the positions except for the one that we want to keep.
     *
     * @param keepPosition  The position to keep
     */
    private void recycleImagesInOtherPositions(int keepPosition) {
        if(viewHolders == null) return;
        for(Map.Entry<Integer, InstantiatedViewHolder> entry : viewHolders.entrySet()){
            if (entry.getKey() != keepPosition && entry.getValue().instantiated) {
                recycleBitmapsInPosition(entry.getValue());
            }
        }
    }

    private void regeneratePrimaryItem() {
        if(mPrimaryPosition < 0 ) return;
        if(viewHolders == null ) return;
        InstantiatedViewHolder holder = viewHolders.get(mPrimaryPosition);
        regenerateItem(holder);
    }

    @SuppressLint("UseSparseArrays")
    private void finishInstantiateItemInternal(InstantiatedViewHolder holder) {
        // The first built page creates the map, so every method that reads it must allow for null
        // until then.
        if(viewHolders == null){
            viewHolders = new HashMap<Integer, InstantiatedViewHolder>();
        }
        if(holder.pager != null) {
            holder.adapter = (EmoticonsOnDemandPagerAdapterBase) holder.pager.getAdapter();
        }
        viewHolders.put(holder.position, holder);
    }

    /**
     * Walks up the tree: Category and Family adapters check their own coordinate against their
     * primary position and then ask their parent, and an Asset adapter ends the walk. E.g. a
     * Family adapter with primary 3 under an Asset adapter with primary 1 reports a child with
     * asset 1 and family 3 as visible, and one with family 4 as hidden.
     */
    private boolean isChildVisible(int assetCode, int familyNumber, int categoryNumber) {

        switch(mAdapterType){
            case Asset:
                return assetCode == mPrimaryPosition;
            case Category:
                if(categoryNumber == mPrimaryPosition){
                    return mParent.isChildVisible(assetCode, familyNumber, categoryNumber);
                }else{
                    return false;
                }
            case Family:
                if(familyNumber == mPrimaryPosition){
                    return mParent.isChildVisible(assetCode, familyNumber, categoryNumber);
                }else{
                    return false;
                }
            default:
                Log.e(true, mName, "Unknown adapter type: " + mAdapterType);
                return false;

        }
    }

    /**
     * Checks that familyNumber is this adapter's primary position, then asks the parent whether
     * this adapter's own slot is primary, continuing up to the top.
     */
    public boolean isVisible(int familyNumber) {
        if (mPrimaryPosition != familyNumber){
            return false;
        }

        if(mParent == null){
            return true;
        }

        return mParent.isVisible(mPositionInParent);
    }
}
