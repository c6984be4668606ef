/*
 * Shows one page of emoticon icons as a grid of cells in a TableLayout, as a page type of the
 * on-demand pager base class. The constructor inflates the chosen table layout once to read its
 * row and cell counts. getCount turns the icon count into a page count. instantiateItem inflates a
 * fresh table, and instantiateItemInternal fills its cells through setupCell, whose image
 * listeners add loaded images to the holder's list. recycleBitmapsInPosition releases those images
 * and hides the lock overlays. The holder's instantiated and iconsCleared flags decide whether a
 * later call rebuilds the page or only restarts GIFs.
 */
package com.teltevik.emoticons.button;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.teltevik.AssetType;
import com.teltevik.IconData;
import com.teltevik.Log;
import com.teltevik.R;
import com.teltevik.Utils;
import com.teltevik.data.TeltevikLockedIconHelper;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.volley.toolbox.IResponseListener;
import com.teltevik.volley.toolbox.NetworkImageView;
import com.teltevik.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;

public class EmoticonsPagerAdapterWithTable extends EmoticonsOnDemandPagerAdapterBase {
    /**
     * Per-page counts returned by getMaxItemsPerPage; page slicing itself uses the counts read
     * from the inflated layout instead.
     */
    public static final int MAX_ITEMS_PER_PAGE = 8;
    public static final int MAX_ITEMS_PER_PAGE_SMALL_ICONS = 18;
    public static final int MAX_ITEMS_PER_PAGE_SMALLER_ICONS = 40;
    /**
     * The constructor adds the asset code, category page and family page to this tag, so each
     * adapter's log lines can be told apart.
     */
    private String TAG = "TeltevikEmoticonsPagerAdapterWithTable";
    private List<IconData> mEmoticons;
    private int NO_OF_ROWS = 0;
    private int NO_OF_CELLS_IN_ROW = 0;
    /**
     * Both factors are still zero here, so this is 0 until the constructor recomputes it from the
     * inflated layout.
     */
    private int NO_OF_EMOTICONS_PER_PAGE = NO_OF_ROWS * NO_OF_CELLS_IN_ROW;
    private TeltevikLockedIconHelper mLockedIconHelper;
    private String mCategoryName;
    private String mFamilyName;
    /**
     * Together with mNumberOfGeniousIcons, this is used only on click to flag the leading icons of
     * the recents tab.
     */
    private boolean mIsRecentsTab;
    private int mNumberOfGeniousIcons;

    @SuppressLint("UseSparseArrays")
    public EmoticonsPagerAdapterWithTable(List<IconData> emoticons, TeltevikLockedIconHelper lockedIconHelper, int assetCode,
                                          String categoryName, int categoryPage, String familyName, int familyPage,
                                          boolean isRecentsTab, int numberOfGeniousIcons, EmoticonsOnDemandPagerAdapterBase parent) {
        super("TeltevikEmoticonsPagerAdapterWithTable-" + assetCode + "-" + categoryPage + "-" + familyPage,
            AdapterType.Table, assetCode, categoryPage, familyPage, parent, familyPage);
        TAG = TAG + "-" + assetCode + "-" + categoryPage + "-" + familyPage;
        mEmoticons = emoticons;
        mLockedIconHelper = lockedIconHelper;
        mFamilyName = familyName;
        mCategoryName = categoryName;
        mIsRecentsTab = isRecentsTab;
        mNumberOfGeniousIcons = numberOfGeniousIcons;
        // Inflate the table layout once to learn its dimensions
        LayoutInflater inflater = (LayoutInflater) lockedIconHelper.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
        int layoutResId = R.layout.teltevik_emoticons_button_popup_emoticons_table;
        // This test picks the same layout as getMaxItemsPerPage and instantiateItem, so the grid
        // size read here matches the tables that are later filled.
        if (assetCode == AssetType.Emoji.getAssetCode() && config.useDefaultEmojiLookInIconsOnDemendPopup) {
            layoutResId = R.layout.teltevik_emoticons_button_popup_emoticons_table_smaller_icons;
        } else if (config.useSmallerIconsInIconsOnDemendPopup) {
            layoutResId = R.layout.teltevik_emoticons_button_popup_emoticons_table_small_icons;
        }
        TableLayout table = (TableLayout) inflater.inflate(layoutResId, null);
        NO_OF_ROWS = table.getChildCount();
        // The cell count comes from the first row only, so every row of the layout is expected to
        // have as many cells.
        NO_OF_CELLS_IN_ROW = ((TableRow) table.getChildAt(0)).getChildCount();
        NO_OF_EMOTICONS_PER_PAGE = NO_OF_ROWS * NO_OF_CELLS_IN_ROW;
    }

    /**
     * Each asset-type and config test here pairs with the layout chosen in the constructor and in
     * instantiateItem, and gives that layout's constant.
     */
    public static int getMaxItemsPerPage(int assetCode) {
        int retMaxItems = MAX_ITEMS_PER_PAGE;
        TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
        // The emoji test comes first, so with both flags set an emoji page gets the smaller-icons
        // count.
        if (assetCode == AssetType.Emoji.getAssetCode() && config.useDefaultEmojiLookInIconsOnDemendPopup) {
            retMaxItems = MAX_ITEMS_PER_PAGE_SMALLER_ICONS;
        } else if (config.useSmallerIconsInIconsOnDemendPopup) {
            retMaxItems = MAX_ITEMS_PER_PAGE_SMALL_ICONS;
        }
        return retMaxItems;
    }

    @Override
    public int getCount() {
        try {
            // For emoji the count is rounded up: 41 icons at 40 per page gives ceil(1.025) = 2
            // pages, and an empty list gives 0. Every other asset type reports one page whatever
            // the list size, and a null list gives 0.
            return mEmoticons == null ? 0 : (mAssetCode == AssetType.Emoji.getAssetCode()) ? (int) Math.ceil(((double) mEmoticons.size()) / NO_OF_EMOTICONS_PER_PAGE) : 1;
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught Exception in getCount", ex);
            return 0;
        }
    }

    @Override
    protected View instantiateItem(View collection) {
        try {
            LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
            int layoutResId = R.layout.teltevik_emoticons_button_popup_emoticons_table;
            if (mAssetCode == AssetType.Emoji.getAssetCode() && config.useDefaultEmojiLookInIconsOnDemendPopup) {
                layoutResId = R.layout.teltevik_emoticons_button_popup_emoticons_table_smaller_icons;
            } else if (config.useSmallerIconsInIconsOnDemendPopup) {
                layoutResId = R.layout.teltevik_emoticons_button_popup_emoticons_table_small_icons;
            }
            // The table is inflated with no parent, so the base class is left to attach it.
            return inflater.inflate(layoutResId, null);
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught Exception in instatiateItem", ex);
            return null;
        }
    }

    @Override
    protected void onHolderCreated(InstantiatedViewHolder holder) {
        // On low-memory devices the lock overlays are hidden before the base class handles the
        // holder, which also marks its icons as cleared.
        if (TeltevikPrivateConfig.getInstance().isLowMemoryDevice()) {
            clearLockImagesFromAllCells(holder);
        }
        super.onHolderCreated(holder);
    }

    @Override
    protected void instantiateItemInternal(final InstantiatedViewHolder holder) {
        // A page that is already built and not cleared keeps its cells and only restarts its GIF
        // drawables.
        if (holder.instantiated && !holder.iconsCleared) {
            for (NetworkImageView iv : holder.images) {
                if (iv != null && iv.getDrawable() instanceof GifDrawable) {
                    ((GifDrawable) iv.getDrawable()).start();
                }
            }
            return;
        }
        TableLayout table = (TableLayout) holder.view;
        // The page's first index in the full list: page 2 at 40 per page starts at icon 80.
        int initialPosition = holder.position * NO_OF_EMOTICONS_PER_PAGE;
        ArrayList<IconData> emoticonsInAPage = new ArrayList<IconData>();
        if (mEmoticons != null) {
            for (int i = initialPosition; i < initialPosition + NO_OF_EMOTICONS_PER_PAGE && i < mEmoticons.size(); i++) {
                emoticonsInAPage.add(mEmoticons.get(i));
            }
        }
        // Pads with nulls so every cell gets an entry: 41 icons at 40 per page leaves page 1 with
        // one icon and 39 nulls.
        for (int i = emoticonsInAPage.size(); i < NO_OF_EMOTICONS_PER_PAGE; i++) {
            emoticonsInAPage.add(null);
        }
        // The list starts empty, and the image listeners add views to it as their loads succeed.
        holder.images = new ArrayList<NetworkImageView>();
        for (int i = 0; i < NO_OF_ROWS; i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            for (int j = 0; j < NO_OF_CELLS_IN_ROW; j++) {
                int position = i * NO_OF_CELLS_IN_ROW + j;
                // The page's first icon goes along so that empty cells can use it as a placeholder
                // image.
                setupCell(emoticonsInAPage.get(position), row.getChildAt(j), holder, position, emoticonsInAPage.get(0));
            }
        }
        holder.instantiated = true;
        holder.iconsCleared = false;
    }

    @Override
    protected void recycleBitmapsInPosition(InstantiatedViewHolder holder) {
        // Entries can be null, as setupCell adds a null when a cell has nothing to load.
        Iterator<NetworkImageView> iterator = holder.images.iterator();
        while (iterator.hasNext()) {
            NetworkImageView imageView = iterator.next();
            if (imageView == null) {
                continue;
            }
            imageView.recycle(true, true, false);
            imageView.unregisterPreviousListeners();
            Log.v(TAG, "recycled image");
        }
        // Hiding the locks also sets iconsCleared, which makes the next instantiateItemInternal
        // rebuild the page instead of only restarting GIFs.
        holder.images.clear();
        clearLockImagesFromAllCells(holder);
    }

    @Override
    protected void regenerateItem(InstantiatedViewHolder holder) {
        if (holder == null) {
            Log.e(true, TAG, "Trying to regenerate a null holder");
            return;
        }
        // Same path as first creation: a built page whose icons were not cleared only restarts its
        // GIFs.
        instantiateItemInternal(holder);
    }

    private void clearLockImagesFromAllCells(InstantiatedViewHolder holder) {
        // Returns early once cleared, so repeated calls do nothing until a rebuild resets the
        // flag.
        if (holder.iconsCleared) {
            return;
        }
        TableLayout table = (TableLayout) holder.view;
        for (int i = 0; i < NO_OF_ROWS; i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            for (int j = 0; j < NO_OF_CELLS_IN_ROW; j++) {
                View cell = row.getChildAt(j);
                // Every cell of the layout must contain this lock view.
                final ImageView lock = (ImageView) cell.findViewById(R.id.teltevik_ebp_emoticons_item_locked_icon);
                lock.setVisibility(View.GONE);
            }
        }
        holder.iconsCleared = true;
    }

    private void setupCell(final IconData icon, View cell, final InstantiatedViewHolder holder, final int position, IconData firstIconInTable) {
        final ImageView lock = (ImageView) cell.findViewById(R.id.teltevik_ebp_emoticons_item_locked_icon);
        final NetworkImageView image = (NetworkImageView) cell.findViewById(R.id.teltevik_ebp_emoticons_item_emoticon);

        // A padding null or an icon without a file name makes the cell empty: its lock is hidden
        // and no click listener is set.
        String path = icon == null ? null : icon.getFileName();
        if (path == null) {
            lock.setVisibility(View.GONE);
            String pathOfFirstIconInTable = firstIconInTable == null ? null : firstIconInTable.getFileName();
            // With no usable first icon, the cell is blanked and a null entry keeps its place in
            // holder.images.
            if (pathOfFirstIconInTable == null) {
                Log.e(true, TAG, "First icon in table's path is null: " + (firstIconInTable == null ? null : firstIconInTable.id));
                image.setImageDrawable(null);
                holder.images.add(null);
                image.setVisibility(View.INVISIBLE);
                return;
            }
            image.unregisterPreviousListeners();
            // An empty cell loads the page's first icon but stays invisible, and its view is added
            // to holder.images only when the load succeeds, so recycling releases it.
            image.registerResponseListener(new IResponseListener() {
                @Override
                public void onSuccess() {
                    //Don't start the animation for this placeholder image.
                    try {
                        holder.images.add(image);
                        image.setVisibility(View.INVISIBLE);
                    } catch (Throwable t) {
                        Log.e(true, TAG, "Exception in IResponseListener onSuccess", t);
                    }
                }

                @Override
                public void onError() {
                }
            });
            TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
            image.setImageUrl(config.getIconUrl(firstIconInTable, false, false), firstIconInTable, Volley.getImageLoader(), config.getMaxWidthForCache(firstIconInTable), config.getMaxHeightForCache(firstIconInTable), false);
            return;
        }

        // Listeners left from an earlier page are removed first, so an old load cannot report into
        // this holder.
        image.unregisterPreviousListeners();
        image.registerResponseListener(new OnDemandResponseListener(holder, icon, image, lock));
        TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
        image.setImageUrl(config.getIconUrl(icon, false, false), icon, Volley.getImageLoader(), config.getMaxWidthForCache(icon), config.getMaxHeightForCache(icon), false);

        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Index in the full list: page 1 at 8 per page, cell 3 gives 11, and on the
                    // recents tab that icon is flagged if 11 is below mNumberOfGeniousIcons.
                    int iconNumber = (NO_OF_EMOTICONS_PER_PAGE * holder.position) + position;
                    boolean isGeniousIcon = mIsRecentsTab && iconNumber < mNumberOfGeniousIcons;
                    // Row and column are 1-based: with 4 cells per row, cell 5 is row 2, column 2,
                    // and position + 1 is the 1-based cell number.
                    int row = (position / NO_OF_CELLS_IN_ROW) + 1;
                    int column = (position % NO_OF_CELLS_IN_ROW) + 1;
                    mLockedIconHelper.onIconClicked(image, lock, icon,
                            new EmoticonsButtonIconClickContext(icon, mIsRecentsTab, isGeniousIcon, mCategoryName, mCategoryPage, mFamilyName, mFamilyPage,
                                    holder.position, position + 1, NO_OF_EMOTICONS_PER_PAGE, row, column, NO_OF_ROWS, NO_OF_CELLS_IN_ROW));
                    Log.i(TAG, "Clicked on table item in position: " + position);
                } catch (Throwable ex) {
                    Log.e(true, TAG, "Caught excedption in onItemClick. Pos is: " + position, ex);
                }
            }
        });
    }

    /**
     * One listener per filled cell, so it decides how that cell's image is shown once its load
     * completes.
     */
    private final class OnDemandResponseListener implements IResponseListener {
        private final InstantiatedViewHolder holder;
        private final IconData icon;
        private final ImageView lock;
        /**
         * Not final because the low-memory branch drops the reference after recycling.
         */
        private NetworkImageView image;

        private OnDemandResponseListener(InstantiatedViewHolder holder, IconData icon, NetworkImageView image, ImageView lock) {
            this.holder = holder;
            this.icon = icon;
            this.image = image;
            this.lock = lock;
        }

        @Override
        public void onSuccess() {
            try {
                // On a visible page the image animates and fades in, is recorded for later
                // recycling, and the lock helper sets its icon and lock visibility.
                if (isVisible(holder.position)) {
                    image.startAnimation();
                    startFadeInAnimation(image);
                    holder.images.add(image);
                    mLockedIconHelper.setIconAndLockVisibility(image,
                            lock, icon);
                } else {
                    // An offscreen page on a low-memory device releases the bitmap at once and is
                    // not recorded, so the lock state stays untouched until the page is rebuilt.
                    if (TeltevikPrivateConfig.getInstance().isLowMemoryDevice()) {
                        if (image != null) {
                            image.recycle(true, true, false);
                            image.unregisterPreviousListeners();
                            image = null;
                        } else {
                            Log.e(true, TAG, "image is null");
                        }
                    } else {
                        // An offscreen page on other devices keeps the image without animation so
                        // it is ready when shown.
                        holder.images.add(image);
                        mLockedIconHelper.setIconAndLockVisibility(image,
                                lock, icon);
                    }
                }
            } catch (Throwable t) {
                Log.e(true, TAG, "Exception in OnDemandResponseListener onSuccess", t);
            }
        }

        @Override
        public void onError() {
            // A failed load is only logged, so the cell keeps whatever it showed before.
            Log.e(false, TAG, "OnDemandResponseListener onError called");
        }

        @SuppressLint("NewApi")
        private void startFadeInAnimation(NetworkImageView image) {
            // From Honeycomb on, alpha is a float from 0 to 1; older versions take an int up to
            // 255. Either way the view is made fully opaque so only the animation controls the
            // fade.
            if (Utils.isAndroidVersionAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
                image.setAlpha(1.0f);
            } else {
                image.setAlpha(255);
            }
            // A 1.2 second fade from transparent to opaque that speeds up as it goes.
            AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeInAnimation.setDuration(1200);
            fadeInAnimation.setStartOffset(0);
            fadeInAnimation.setInterpolator(new AccelerateInterpolator());
            image.startAnimation(fadeInAnimation);
        }
    }
}
