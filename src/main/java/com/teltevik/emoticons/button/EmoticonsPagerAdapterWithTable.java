/*
 * Builds the pages of an emoticon pager, each page a table of icon cells inflated from a layout,
 * where the table's row and cell counts decide how many icons one page holds. instantiateItem
 * inflates a page, adds it to the pager and blanks its cells. instantiateItemInternal later fills
 * the cells from that page's slice of the icon paths, and recycleBitmapsInPosition recycles the
 * page's bitmaps and blanks it again. The holder's instantiated and iconsCleared flags stop
 * filling and blanking from repeating. Clicking a filled cell hands the icon, with its page, row
 * and column, to the locked-icon helper.
 */
package com.teltevik.emoticons.button;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.TeltevikDirectionalViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.teltevik.IconData;
import com.teltevik.Log;
import com.teltevik.R;
import com.teltevik.data.TeltevikDrawablesCache;
import com.teltevik.data.TeltevikLockedIconHelper;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.ITeltevikDataParser;

import java.util.ArrayList;

public class EmoticonsPagerAdapterWithTable extends
		EmoticonsOnDemandPagerAdapterBase {
	private static final String TAG = "EmoticonsPagerAdapterWithTable";

	/**
	 * These sizes are static, so one measurement is shared by every instance of the class; zero
	 * rows means the table has not been measured yet.
	 */
	private static int NO_OF_ROWS = 0;
	private static int NO_OF_CELLS_IN_ROW = 0;
	private static int NO_OF_EMOTICONS_PER_PAGE;

	private String[] mEmoticons;
	private TeltevikLockedIconHelper mLockedIconHelper;
	private String mFamilyName;
	private String mTabName;
	private boolean mIsRecentsTab;
	/**
	 * In the recents tab, this many leading icons count as genious icons when clicked.
	 */
	private int mNumberOfGeniousIcons;
	private int mFamilyNumber;
	private int mTabNumber;


	@SuppressLint("UseSparseArrays")
	public EmoticonsPagerAdapterWithTable(String[] emoticons,
			TeltevikLockedIconHelper lockedIconHelper, String familyName,
			int familyNumber, String tabName, int tabNumber,
			boolean isRecentsTab, int numberOfGeniousIcons,
			EmoticonsOnDemandPagerAdapterBase parent) {
		super("EmoticonsPagerAdapterWithTable-" + tabNumber + "-" + familyNumber,
				AdapterType.Table, tabNumber, familyNumber, parent);
		mEmoticons = emoticons;
		mLockedIconHelper = lockedIconHelper;
		mFamilyName = familyName;
		mFamilyNumber = familyNumber;
		mTabName = tabName;
		mTabNumber = tabNumber;
		mIsRecentsTab = isRecentsTab;
		mNumberOfGeniousIcons = numberOfGeniousIcons;

		// Only the first constructor measures the table. Rows are the table's children, and cells
		// are counted from the first row only, so 4 rows of 7 cells give 28 icons per page.
		if (NO_OF_ROWS == 0) {

			LayoutInflater inflater = (LayoutInflater) lockedIconHelper
					.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			TableLayout table = (TableLayout) inflater
					.inflate(
							TeltevikPrivateConfig.getInstance().useSmallerIconsInIconsOnDemendPopup
									? R.layout.teltevik_emoticons_button_popup_emoticons_table_small_icons
									: R.layout.teltevik_emoticons_button_popup_emoticons_table,
							null);
			NO_OF_ROWS = table.getChildCount();
			NO_OF_CELLS_IN_ROW = ((TableRow) table.getChildAt(0))
					.getChildCount();

			NO_OF_EMOTICONS_PER_PAGE = NO_OF_ROWS * NO_OF_CELLS_IN_ROW;
		}
	}

	@Override
	public int getCount() {
		try {
			// Ceiling division so a partly filled last page still counts: 30 icons at 28 per page
			// give 2 pages. A null array gives 0 pages.
			return mEmoticons == null ? 0 : (int) Math.ceil((double) mEmoticons.length
					/ NO_OF_EMOTICONS_PER_PAGE);
		} catch (Exception ex) {
			Log.e(true, TAG, "Caught Exception in getCount", ex);
			return 0;
		}
	}

	@Override
	public Object instantiateItem(View collection, int pageNumber) {
		try {
			LayoutInflater inflater = (LayoutInflater) collection.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			TableLayout table = (TableLayout) inflater
					.inflate(
							TeltevikPrivateConfig
									.getInstance().useSmallerIconsInIconsOnDemendPopup
									? R.layout.teltevik_emoticons_button_popup_emoticons_table_small_icons
									: R.layout.teltevik_emoticons_button_popup_emoticons_table,
							null);
			((TeltevikDirectionalViewPager) collection).addView(table);

			// The holder is the page's key object. Its cells start blank; icons are loaded later
			// by instantiateItemInternal. If inflation fails, null is returned instead.
			InstantiatedViewHolder holder = new InstantiatedViewHolder(pageNumber, table);
			putBlankImagesInAllCells(holder);
			return holder;
		} catch (Exception ex) {
			Log.e(true, TAG, "Caught Exception in instatiateItem", ex);
			return null;
		}
	}
	
	@Override
	protected void instantiateItemInternal(final InstantiatedViewHolder holder) {
		// A page that is already filled is skipped, unless its icons were cleared since it was
		// filled.
		if (holder.instantiated && !holder.iconsCleared) {
			return;
		}

		final TableLayout table = (TableLayout) holder.view;

		// Globally the position of emoticons in the grid
		int initialPosition = holder.position * NO_OF_EMOTICONS_PER_PAGE;

		// Some shenanigans to get the number of emoticons in a specific page
		// right
		ArrayList<String> emoticonsInAPage = new ArrayList<String>();
		// Takes this page's slice of the icons. On page 1 of 30 icons at 28 per page, only indices
		// 28 and 29 are taken.
		if (mEmoticons != null) {
			for (int i = initialPosition; i < (initialPosition + NO_OF_EMOTICONS_PER_PAGE)
					&& i < mEmoticons.length; i++) {
				emoticonsInAPage.add(mEmoticons[i]);
			}
		}

		// Pads with nulls so every cell has an entry; the 30-icon example gets 26 nulls on page 1.
		for (int i = emoticonsInAPage.size(); i < NO_OF_EMOTICONS_PER_PAGE; i++) {
			emoticonsInAPage.add(null);
		}

		// A fresh list each time. setupCell appends one drawable per cell in row-major order, so
		// recycleBitmapsInPosition reaches every bitmap the page loaded.
		holder.images = new ArrayList<Drawable>();

		for (int i = 0; i < NO_OF_ROWS; i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			for (int j = 0; j < NO_OF_CELLS_IN_ROW; j++) {
				int position = i * NO_OF_CELLS_IN_ROW + j;
				// position is the row-major index into the padded list. The page's first path is
				// passed along so empty cells can still load a drawable.
				setupCell(emoticonsInAPage.get(position), row.getChildAt(j),
						holder, position, emoticonsInAPage.get(0));
			}
		}
		
		holder.instantiated = true;
		holder.iconsCleared = false;
	}
	
	@Override
	protected void recycleBitmapsInPosition(final InstantiatedViewHolder holder) {
		// Null drawables and drawables without a bitmap are skipped. Each drawable is cast to
		// BitmapDrawable.
		for (Drawable d : holder.images) {
			if (d == null){
				continue;
			}
			BitmapDrawable bd = (BitmapDrawable)d;
			Bitmap b = bd.getBitmap();
			if (b == null){
				continue;
			}
			b.recycle();
			Log.v(TAG, "recycled bitmap");
		}
		// Once recycled, the list is emptied and the cells are blanked so no ImageView keeps
		// showing a recycled bitmap.
		holder.images.clear();
		putBlankImagesInAllCells(holder);
	}

	@Override
	protected void regenerateItem(InstantiatedViewHolder holder) {
		instantiateItemInternal(holder);
	}
	
	private void setupCell(final String path, View cell,
			final InstantiatedViewHolder holder, final int position,
			String pathOfFirstIconInTable) {
		View v = cell;
		final ImageView lock = (ImageView) v
				.findViewById(R.id.teltevik_ebp_emoticons_item_locked_icon);
		final ImageView image = (ImageView) v
				.findViewById(R.id.teltevik_ebp_emoticons_item_emoticon);
		final ITeltevikDataParser parser = mLockedIconHelper.getDataParser();
		// Padding cell: it shows the first icon's drawable but is made INVISIBLE, which keeps its
		// layout space. It gets no click listener. The drawable is still added to holder.images so
		// it is recycled with the page.
		if (path == null) {
			lock.setVisibility(View.GONE);
			
			Drawable d = getImage(pathOfFirstIconInTable);
			if (d == null) {
				Log.e(true, TAG,
						"Icon does not exist even though it is in the map. Icon name: "
								+ path
								+ ". keywords version: "
								+ parser.getKeywordsVersion());
			}
			image.setImageDrawable(d);
			holder.images.add(d);
			image.setVisibility(View.INVISIBLE);
			return;
		}

		Drawable d = getImage(path);
		if (d == null) {
			Log.e(true, TAG,
					"Icon does not exist even though it is in the map. Icon name: "
							+ path
							+ ". keywords version: "
							+ parser.getKeywordsVersion());
		}
		image.setImageDrawable(d);
		holder.images.add(d);
		// A missing IconData is only logged; the null is still passed on to
		// setIconAndLockVisibility.
		IconData iconData = parser.getIconPathsToIconData().get(path);
		if (iconData == null) {
			Log.e(true, TAG,
					"Icon data not exist even though it is in the map. Icon name: "
							+ path
							+ ". keywords version: "
							+ parser.getKeywordsVersion());
		}
		mLockedIconHelper.setIconAndLockVisibility(image, lock, iconData);

		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The icon is looked up again at click time rather than reused from setup; a
					// missing entry ends the click.
					IconData icon = parser.getIconPathsToIconData().get(path);
					if (icon == null) {
						Log.e(true, TAG, "Icon path is not in map: " + path);
						return;
					}
					// Global index of the icon, e.g. page 1, position 3 at 28 per page gives 31.
					// Only in the recents tab can it be a genious icon, when the index is below
					// mNumberOfGeniousIcons.
					int iconNumber = (NO_OF_EMOTICONS_PER_PAGE * holder.position) + position;
					// In the recents tab the genious icons come first
					boolean isGeniousIcon = mIsRecentsTab ? iconNumber < mNumberOfGeniousIcons
							: false;
					// Position 9 with 7 cells per row gives row 2, column 3.
					int row = (position / NO_OF_CELLS_IN_ROW) + 1; // Adding 1 to make it 1
															// based
					int column = (position % NO_OF_CELLS_IN_ROW) + 1;
					
					mLockedIconHelper.onIconClicked(image, lock, icon, new EmoticonsButtonIconClickContext(icon,
							mIsRecentsTab, isGeniousIcon, mTabName,
							mTabNumber, mFamilyName, mFamilyNumber,
							holder.position, // Page number
							position + 1, // Icon number in page (1 based)
							NO_OF_EMOTICONS_PER_PAGE, // Total icons per page
							row, column, NO_OF_ROWS, NO_OF_CELLS_IN_ROW));
					Log.i(TAG, "Clicked on table item in position: " + position);
				} catch (Exception ex) {
					Log.e(true, TAG,
							"Caught excedption in onItemClick. Pos is: "
									+ position, ex);
				}
			}
		});
	}

	private void putBlankImagesInAllCells(
			final InstantiatedViewHolder holder) {
		// Blanking runs once until the page is filled again, because instantiateItemInternal
		// resets iconsCleared to false.
		if (holder.iconsCleared){
			return;
		}
		TableLayout table = (TableLayout)holder.view;
		for (int i = 0; i < NO_OF_ROWS; i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			for (int j = 0; j < NO_OF_CELLS_IN_ROW; j++) {
				View cell = row.getChildAt(j);
				ImageView lock = (ImageView) cell
						.findViewById(R.id.teltevik_ebp_emoticons_item_locked_icon);
				ImageView image = (ImageView) cell
						.findViewById(R.id.teltevik_ebp_emoticons_item_emoticon);

				lock.setVisibility(View.GONE);
				image.setImageDrawable(null);
			}
		}
		
		holder.iconsCleared = true;
	}
	
	private Drawable getImage(String path) {
		// Every grid drawable is loaded through the shared drawables cache under the
		// "emoticons_grid" tag.
		return TeltevikDrawablesCache.getDrawable(path, -2, -2, true, "emoticons_grid");
	}
}
