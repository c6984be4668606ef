/*
 * Supplies one page per icon super category, and each page holds a vertical pager of icon families
 * with a circle indicator. The constructor reads the category order from the locked-icon helper's
 * data parser. It resolves the tab drawables into a static array shared by every instance.
 * instantiateItemInternal builds an EmoticonFamiliesPagerAdapter for a page's category, with the
 * Recent category merging the given icons with recently used ones. The shared LastPagesLocation
 * records the selected family page and restores it on the category page it names.
 */
package com.teltevik.emoticons.button;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.TeltevikDirectionalViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.teltevik.Log;
import com.teltevik.R;
import com.teltevik.data.TeltevikLockedIconHelper;
import com.teltevik.viewpagerindicator.CirclePageIndicator;
import com.teltevik.viewpagerindicator.IconPagerAdapter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * ViewPagerAdapter of emoticon categories.<br>
 * Each page holds a vertical pager of icon families with a circle page indicator.
 */
public class EmoticonCategoriesPagerAdapter extends EmoticonsOnDemandPagerAdapterBase implements IconPagerAdapter {

	/**
	 * Compared case-insensitively against category names to pick the recent-icons page instead of
	 * the parser's families.
	 */
	static final String RECENT = "Recent";

	private final static String TAG = "EmoticonCategoriesPagerAdapter";

	/**
	 * Tab icons, one per super category, resolved once from the icon names given by the data parser.<br>
	 * This is used mainly to speed up execution as the resource name to Drawable id is not cheap at runtime
	 */
	private static Drawable[] ICONS_FOR_TABS = null;
	
	/**
	 * Names of Super categories in correct order.
	 */
	private String[] mSuperCategoriesInOrder;
	private TeltevikLockedIconHelper mLockedIconHelper;
	private TeltevikEmoticonsButtonMaker.LastPagesLocation mLastPagesLocation;
	/**
	 * A null argument is replaced with an empty array, so the .length uses below do not see null.
	 */
	private String[] mIconsForGenious = null;

	public EmoticonCategoriesPagerAdapter(TeltevikLockedIconHelper lockedIconHelper, TeltevikEmoticonsButtonMaker.LastPagesLocation lastPagesLocation, Context context, String[] iconsForGenious) {
		super(TAG,AdapterType.Category, 0, 0, null);
		try{
		    this.mLockedIconHelper = lockedIconHelper;
		    this.mLastPagesLocation = lastPagesLocation;
		    this.mIconsForGenious = iconsForGenious != null ? iconsForGenious : new String[0];
		    mSuperCategoriesInOrder = mLockedIconHelper.getDataParser().getIconSuperCategoriesInOrder();
		    // A null or empty order skips icon resolution, which leaves ICONS_FOR_TABS as any
		    // earlier instance set it, and getCount then yields 0.
		    if(mSuperCategoriesInOrder == null || mSuperCategoriesInOrder.length == 0){
		    	Log.e(true, TAG, "No Icon categories in parser");
		    }else{
		    	calculateIconsForTabs(lockedIconHelper, context);
		    }
		}catch(Exception ex){
			Log.e(true, TAG, "Caught Exception in constructor", ex);
		}
	}

	public Object instantiateItem(View collection, int position) {
		try{
			LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The layout is inflated without a parent and added to the pager here. The returned
			// holder is the page's key object, which is why getItemPosition casts to
			// InstantiatedViewHolder.
			View layout = inflater.inflate(R.layout.teltevik_emoticons_button_popup_icon_families_pager, null);
			((TeltevikDirectionalViewPager) collection).addView(layout);
			
			return new InstantiatedViewHolder(position, layout);
		}catch(Exception ex){
			Log.e(true, TAG, "Caught Exception in instantiateItem", ex);
			return null;
		}
	}

	@Override
	public int getCount() {
		if(mSuperCategoriesInOrder == null){
			return 0;
		}
		return mSuperCategoriesInOrder.length;
	}

	/**
	 * 
	 * @return Name of category specified by given position
	 */
	public String getCategoryName(int position) {
		try{
		    return mSuperCategoriesInOrder[position];
		}catch(Exception ex){
			Log.e(true, TAG, "Caught Exception in getCategoryName", ex);
			// An out-of-range position yields "EMPTY", which is then looked up in the parser like
			// any other category name.
			return "EMPTY";
		}
	}

	@Override
	public Drawable getIconDrawable(int index) {
		// Bad indexes fall back to the first tab icon. With 5 tabs, index 7 returns
		// ICONS_FOR_TABS[0]. Null comes back only when no icons were resolved.
		if(index < 0){
        	Log.e(true, TAG, "index < 0 - " + index);
        	index = 0;
        }
		if(ICONS_FOR_TABS == null){
        	Log.e(true, TAG, "ICONS_FOR_TABS is null. index is: " + index);
			return null;
		}
		if(index >= ICONS_FOR_TABS.length){
        	Log.e(true, TAG, "index >= ICONS_FOR_TABS.length. Index:" + index + " . Length: "+ ICONS_FOR_TABS.length);
        	index = 0;
        }
		return ICONS_FOR_TABS[index];
	}

	@Override
	public int getItemPosition(Object object) {
		try{
		    InstantiatedViewHolder holder = (InstantiatedViewHolder) object;
			View view = holder.view;
			String category = (String) view.getTag();
			// POSITION_NONE makes the pager destroy and recreate the Recent page on
			// notifyDataSetChanged, so newly used icons appear. Other pages defer to the base
			// class.
			boolean isRecentsCategory = category.equalsIgnoreCase(RECENT);
			if (isRecentsCategory){
				return PagerAdapter.POSITION_NONE;
			}
			return super.getItemPosition(holder);
		}catch(Exception ex){
			Log.e(true, TAG, "Caught Exception in getItemPosition", ex);
			// On failure the page is marked for recreation rather than kept.
			return PagerAdapter.POSITION_NONE;
		}
	}

	@Override
	protected void instantiateItemInternal(InstantiatedViewHolder holder) {
		View layout = holder.view;
		
		String category = getCategoryName(holder.position);
		// The tag lets getItemPosition recognise the Recent page later from the view alone.
		layout.setTag(category);	
		
		TeltevikDirectionalViewPager pager = (TeltevikDirectionalViewPager) layout.findViewById(R.id.teltevik_ebp_icon_families_pager);
		pager.setOffscreenPageLimit(1);
		holder.pager = pager;
		
		boolean isRecentsCategory = category.equalsIgnoreCase(RECENT);
		HashMap<String,String[]> recentIcons = new HashMap<String,String[]>();
		// Without recent or given icons, the Recent page gets an empty map.
		if (isRecentsCategory && (!TeltevikRecentIconsManager.isEmpty() || mIconsForGenious.length > 0)) {
			// Will use a linked hash set to make sure all the ids are unique and that no icon is repeated twice
			LinkedHashSet<String> geniousAndRecentIcons = new LinkedHashSet<String>();
			// Given icons come first, then recent icons most-recent first. Duplicates keep their
			// first position: given [a,b] and recent [b,c] give [a,b,c].
			geniousAndRecentIcons.addAll(Arrays.asList(mIconsForGenious));
			geniousAndRecentIcons.addAll(Arrays.asList(TeltevikRecentIconsManager.getRecentIcons()));
			recentIcons.put("default", geniousAndRecentIcons.toArray(new String[geniousAndRecentIcons.size()]));
		}
		
		// The Recent page gets the merged list under the single key "default". Other pages get the
		// parser's family-to-icons map for the category.
		EmoticonFamiliesPagerAdapter adapter = new EmoticonFamiliesPagerAdapter(isRecentsCategory ? recentIcons : mLockedIconHelper.getDataParser().getIconsByFamilyInSuperCategory(category),  
				category, 
				holder.position, 
				mLockedIconHelper,
				isRecentsCategory, 
				mIconsForGenious.length, 
				mLastPagesLocation, this);
		pager.setAdapter(adapter);
		pager.setOrientation(LinearLayout.VERTICAL);
		
		CirclePageIndicator indicator = (CirclePageIndicator) layout.findViewById(R.id.teltevik_ebp_icon_families_pager_indicator);
		indicator.setViewPager(pager);
		indicator.setOrientation(LinearLayout.VERTICAL);
		// The selected family page is written to the shared location so it can be restored when
		// this category page is built again.
		indicator.setOnPageChangeListener(new TeltevikDirectionalViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int familyPage) {
				try{
				    mLastPagesLocation.setFamilyPage(familyPage);
				}catch(Exception ex){Log.e(true, TAG, "Caught Exception in onPageSelected", ex);}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
		
		// The family page is restored only on the category page the shared location names, because
		// other categories may have fewer family pages.
		if(mLastPagesLocation.getCategoryPage() == holder.position){
			indicator.setCurrentItem(mLastPagesLocation.getFamilyPage());
		}
		holder.instantiated = true;
	}
	
	/**
	 * Resolves each category's icon name to a drawable through getIdentifier. A missing name, a
	 * null package name or an id of 0 falls back to the food-and-drinks drawable. The array
	 * therefore has one entry per category, matching the tab order by index.
	 */
	private void calculateIconsForTabs(TeltevikLockedIconHelper lockedIconHelper, Context context){
		Drawable[] tabDrawables = new Drawable[mSuperCategoriesInOrder.length];
		int counter = 0;
		String iconName, packageName, category;
		int iconId;
		for (String string : mSuperCategoriesInOrder) {
			category = string;
			iconName = lockedIconHelper.getDataParser().getSuperCategoryTabIconName(category);
			if(iconName == null){
				Log.e(true, TAG, "No icon name defined for category: " + category + " Keywords version: " + lockedIconHelper.getDataParser().getKeywordsVersion());
				tabDrawables[counter] = context.getResources().getDrawable(R.drawable.teltevik_ebp_food_and_drinks_button); 
				
			}else{
				packageName = context.getPackageName();
				if (packageName==null){
					Log.e(true, TAG, "package Name is null");
					tabDrawables[counter] = context.getResources().getDrawable(R.drawable.teltevik_ebp_food_and_drinks_button); 
				
				}else{
					iconId = context.getResources().getIdentifier(iconName, "drawable", packageName);
					if(iconId == 0){
						Log.e(true, TAG, "Could not find resource with name: " + iconName + " for tab icon of category: " + category);
						tabDrawables[counter] = context.getResources().getDrawable(R.drawable.teltevik_ebp_food_and_drinks_button);
					}else{
				        tabDrawables[counter] = context.getResources().getDrawable(iconId);
					}
				}
			}		
			counter++;
		}
		// The static field is replaced, which changes the tab icons seen by every instance.
		ICONS_FOR_TABS = tabDrawables;
	}
}
