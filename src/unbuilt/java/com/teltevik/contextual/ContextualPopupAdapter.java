/*
 * Supplies the pages of a ViewPager: one card per contextual tab, built from the creation
 * context's model, plus one final settings page. The same object also listens to page changes, to
 * the sliding layer's open and close, and to card initialization. It tracks the current and
 * previous page in currentPageIndex and oldPos. Before each screen report it fills
 * creationContext.popupStateHolder with page, entry, exit and content-line data, then updates the
 * holder for the screen that follows. assetViews holds only cards that are currently instantiated,
 * so callbacks that index it rely on the page being live.
 */
package com.teltevik.contextual;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltevik.AssetType;
import com.teltevik.Log;
import com.teltevik.R;
import com.teltevik.Utils;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.GoogleAnalyticsReporter;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikStatics;
import com.teltevik.data.ITeltevikAssetInfo;
import com.teltevik.quick.action.ContextualPopupCreationContext;
import com.teltevik.quick.action.ITeltevikPopupView;
import com.teltevik.quick.action.PhraseContextualContentViewProvider;
import com.teltevik.service.utils.TeltevikAction;
import com.teltevik.ui.views.TeltevikSlidingLayer;
import com.teltevik.ui.views.ContextualAssetView;
import com.teltevik.ui.views.ContextualSettingsView;

import java.util.List;

public class ContextualPopupAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener, TeltevikAction<View> {

	private static final String TAG = "TeltevikContextualPopupAdapter";
	private final LayoutInflater inflater;
	private final ViewPager pager;
	private final List<PhraseContextualContentViewProvider> contextualTabs;
	/**
	 * One slot per tab, indexed by page position; the settings page has no slot, and a slot is
	 * null until its card is instantiated and again after it is destroyed.
	 */
	private final ContextualAssetView[] assetViews;
	private final float cardElevationInPixels;
	private final float cardCornerRadius;
	private final float cardRevealWidthInPixels;
	private final float cardRightMarginInPixels;
	/**
	 * A single toast is reused for every page change; its icon and text are swapped in
	 * onPageSelected.
	 */
	private final Toast pagingToast;
	private final int toastHeight;
	private final ImageView pagingToastImageView;
	private final TextView pagingToastTextView;
	/**
	 * A value equal to contextualTabs.size() means the settings page is showing.
	 */
	private int currentPageIndex = 0;
	private int oldPos = 0;
	private final ContextualPopupCreationContext creationContext;
	/**
	 * Created in the constructor and handed to every card through initContent.
	 */
	TeltevikSlidingLayer.OnInteractListener slidingLayerInteractListener;

	public ContextualPopupAdapter(Context context, LayoutInflater inflater, ViewPager pager, ContextualPopupCreationContext creationContext){
		this.inflater = inflater;
		this.pager = pager;
		this.creationContext = creationContext;
		// initPopupContentState reads element 0 of this list, so an empty tab list throws during
		// construction.
		contextualTabs = SuggestionPopupModelBuilder.getInstance().build(creationContext, context).getTabs();
		Resources res = context.getResources();
		this.cardElevationInPixels = res.getDimension(R.dimen.teltevik_contextual_card_elevation);
		this.cardRevealWidthInPixels = res.getDimension(R.dimen.teltevik_contextual_card_reveal_width);
		this.cardRightMarginInPixels = res.getDimension(R.dimen.teltevik_contextual_card_right_margin_width);
		this.cardCornerRadius = res.getDimension(R.dimen.cardview_default_radius);
		this.toastHeight = (int) res.getDimension(R.dimen.teltevik_asset_toast_height);
		View toastLayout = inflater.inflate(R.layout.teltevik_asset_toast, null);
		this.pagingToast = new Toast(context);
		this.pagingToast.setView(toastLayout);
		this.pagingToastImageView = (ImageView)toastLayout.findViewById(R.id.teltevik_asset_toast_icon);
		this.pagingToastTextView = (TextView)toastLayout.findViewById(R.id.teltevik_asset_toast_text);
		// The array is sized only after the tabs are built, and it excludes the settings page.
		assetViews = new ContextualAssetView[contextualTabs.size()];
		// The listener must exist before instantiateItem passes it to the cards.
		initSlidingLayerInteractionHandler(creationContext);
		initPopupContentState();
	}

	/**
	 * Seeds the holder for the first card: not revealed, page 0, totalPages counting tabs only
	 * (not the settings page), and "popup_close" as the next screen.
	 */
	private void initPopupContentState() {
		creationContext.popupStateHolder.isInRevealMoreState = false;
		creationContext.popupStateHolder.pageIndex = 0;
		creationContext.popupStateHolder.totalPages = contextualTabs.size();
		creationContext.popupStateHolder.currentAssetType = contextualTabs.get(0).getAssetType();
		creationContext.popupStateHolder.nextScreen = "popup_close";

	}

	private void initSlidingLayerInteractionHandler(
			final ContextualPopupCreationContext creationContext) {
		slidingLayerInteractListener = new TeltevikSlidingLayer.OnInteractListener() {

			@Override
			public void onOpen() {
				// Hides the paging toast before the card expands.
				pagingToast.cancel();
				final int position = currentPageIndex;
				final AssetType assetType;
				// The settings page has no asset view, so only cards are told to reveal more.
				if(isSettingsScreenIndex(position)) {
					assetType = AssetType.Settings;
				} else {
					assetType = contextualTabs.get(position).getAssetType();
					assetViews[position].notifyRevealMore();
				}
				GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, "Popup Reveal More-" + creationContext.selectionOrigin, assetType.toString() + "-" + position, creationContext.phrase.getPhraseSubPhraseString(), 0L);
				if(assetType != AssetType.Settings) {
					// A screen report is sent only when content spills past one row, e.g. 5 assets
					// in 4 columns.
					if(hasMoreThanOnLine(assetViews[position].getContent())) {
						// The collapsed screen is reported as exited by "reveal more" before
						// entryMethod changes, and the holder's content is then refreshed for the
						// next report.
						creationContext.popupStateHolder.isInRevealMoreState = false;
						creationContext.popupStateHolder.exitMethod = "reveal more";
						AnalyticsReporter.reportScreenEvent(creationContext.popupStateHolder);
						creationContext.popupStateHolder.entryMethod = "reveal more";
						addPopupContentState(assetViews[position]);
					}
				}
			}

			@Override
			public void onOpened() {

			}

			@Override
			public void onClose() {
				final int position = currentPageIndex;
				if(position != contextualTabs.size()) {
					assetViews[position].notifyRevealLess();
				}
				// A report is sent only after an expansion was reported; isInRevealMoreState is
				// true here because the screen that is ending is the expanded one.
				if(creationContext.popupStateHolder.entryMethod.equals("reveal more")) {
					creationContext.popupStateHolder.isInRevealMoreState = true;
					creationContext.popupStateHolder.exitMethod = "reveal less";
					AnalyticsReporter.reportScreenEvent(creationContext.popupStateHolder);
					addPopupContentState(assetViews[position]);
					creationContext.popupStateHolder.entryMethod = "reveal less";
				}
			}

			@Override
			public void onClosed() {

			}
		};
	}

	/**
	 * Returns true when the available assets outnumber the columns; any exception is logged and
	 * gives false, so no reveal-more report is sent.
	 */
	private boolean hasMoreThanOnLine(ITeltevikPopupView content) {
		try {
			int columnCount = content.getColumnCount();
			int contentSize = content.getAvailableAssets().size();
			return contentSize > columnCount;
		}catch(Exception e) {
			Log.e(true, TAG, "Exception was thrown inside hasMoreThanOnLine method", e);
			return false;
		}

	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if(position < assetViews.length) {
			// Later cards sit lower; e.g. with 3 tabs getCount is 4, so position 0 gives 3 and
			// position 2 gives 1.
			int distFromBottom = getCount() - (position + 1);
			ContextualAssetView assetView = (ContextualAssetView)inflater.inflate(R.layout.teltevik_contextual_card, null);
			container.addView(assetView);
			assetViews[position] = assetView;
			int extraPadding = 0;
			CardView cardView = (CardView)assetView.findViewById(R.id.teltevik_contextual_card_view);
			// Elevation scales with distFromBottom, so the first card casts the deepest shadow.
			cardView.setCardElevation(distFromBottom * cardElevationInPixels);
			// Before Lollipop, CardView pads itself for its shadow; negative margins pull the card
			// back over that padding, and extraPadding also widens the spacer below.
			if(!Utils.isAndroidVersionAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
				float maxCardElevation = cardView.getMaxCardElevation();
				double cosine = Math.cos(45);
				extraPadding = (int)(maxCardElevation + (1 - cosine) * cardCornerRadius);
				int topBottomPadding = (int)((maxCardElevation * 1.5) + (1 - cosine) * cardCornerRadius);
				ViewGroup.LayoutParams lpp = cardView.getLayoutParams();
				((LinearLayout.LayoutParams)lpp).setMargins(-extraPadding, -topBottomPadding, 0, -topBottomPadding);
			}
			View rightSpacer = assetView.findViewById(R.id.teltevik_contextual_card_right_spacer);
			ViewGroup.LayoutParams lp = rightSpacer.getLayoutParams();
			// E.g. a reveal width of 10 px and a right margin of 4 px give 26 px at distFromBottom
			// 3, leaving room for the following cards to show beside this one.
			int spacerWidth = getSpacerWidth(distFromBottom);
			lp.width = spacerWidth + extraPadding;
			rightSpacer.setLayoutParams(lp);
			// The pager's measured height is passed, so the pager needs to be laid out by now;
			// this adapter is passed as the action the card calls once its content is inflated.
			assetView.initContent(contextualTabs.get(position), pager.getMeasuredHeight(), position, spacerWidth, slidingLayerInteractListener, this);
			// Runs only when page 0 is instantiated while it is the current page.
			if(position == 0 && currentPageIndex == 0) {
				// Page 0 is the starting page, so it is marked selected here without waiting for
				// onPageSelected.
				setFirstPageAsSelected();
			}
			return assetView;
		} else {
			// The settings page gets no slot in assetViews and no sliding-layer listener.
			ContextualSettingsView settingsView = (ContextualSettingsView)inflater.inflate(R.layout.teltevik_contextual_settings_card, null);
			container.addView(settingsView);
			settingsView.initContent(pager.getMeasuredHeight());
			if(!Utils.isAndroidVersionAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
				CardView cardView = (CardView) settingsView.findViewById(R.id.teltevik_contextual_settings_card_view);
				float maxCardElevation = cardView.getMaxCardElevation();
				double cosine = Math.cos(45);
				int extraPadding = (int)(maxCardElevation + (1 - cosine) * cardCornerRadius);
				int topBottomPadding = (int)((maxCardElevation * 1.5) + (1 - cosine) * cardCornerRadius);
				ViewGroup.LayoutParams lpp = cardView.getLayoutParams();
				((LinearLayout.LayoutParams) lpp).setMargins(-extraPadding, -topBottomPadding, 0, -topBottomPadding);
			}
			return settingsView;
		}
	}

	public void setToastOffset(int yOffset) {
		// Subtracts the toast height so the toast ends at yOffset; e.g. yOffset 300 and height 48
		// put its top at 252.
		pagingToast.setGravity(Gravity.TOP, 0, yOffset - toastHeight);
	}

	private int getSpacerWidth(int distFromBottom) {
		// Reveal width times distance, less the right margin.
		return (int)((cardRevealWidthInPixels * distFromBottom) - cardRightMarginInPixels);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
		if(position < assetViews.length) {
			// Nulling the slot lets the delayed runnables in showFirstPageHintOrWink detect a
			// destroyed first card.
			assetViews[position] = null;
		}
	}

	@Override
	public int getCount() {
		// The extra page is the settings page.
		return contextualTabs.size() + 1;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as its key.
		return view.equals(object);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(final int position) {
		// oldPos must be captured before currentPageIndex is overwritten; flushPopupScreenEvent
		// reads both.
		oldPos = currentPageIndex;
		currentPageIndex = position;
		final AssetType newAssetType;
		if(isSettingsScreenIndex(position)) {
			newAssetType = AssetType.Settings;
		}  else {
			newAssetType = contextualTabs.get(position).getAssetType();
			assetViews[position].notifySelected();
		}
		final AssetType oldAssetType;
		if(isSettingsScreenIndex(oldPos)) {
			oldAssetType = AssetType.Settings;
		}  else {
			oldAssetType = contextualTabs.get(oldPos).getAssetType();
			assetViews[oldPos].notifyNotSelected();
		}

		GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, "Popup Scroll-" + creationContext.selectionOrigin , "To:" + newAssetType.toString() + "-" + position + ". From: " + oldAssetType.toString() + "-" +oldPos, creationContext.phrase.getPhraseSubPhraseString(), 0L);
		// Reported before the toast changes so that the holder describes the page being left.
		flushPopupScreenEvent(oldAssetType, newAssetType);
		// Only the emoticon and GIF pages show the toast; the settings page hides it, and other
		// types leave it as it is.
		switch (newAssetType) {
		case Emoticons :
			pagingToastImageView.setImageResource(R.drawable.teltevik_contextual_asset_emoticons_white);
			pagingToastTextView.setText(R.string.teltevik_asset_type_emoticons);
			pagingToast.show();
			break;
		case AnimatedGif :
			pagingToastImageView.setImageResource(R.drawable.teltevik_contextual_asset_gifs_white);
			pagingToastTextView.setText(R.string.teltevik_asset_type_gifs);
			pagingToast.show();
			break;
		case Settings :
			pagingToast.cancel();
			break;
		default :
			break;
		}
		SharedPreferences prefs = TeltevikStatics.getApplicationContext().getSharedPreferences("com.teltevik.SHARED_PREFERENCES", Utils.getSharedPreferencesFlags());
		// The flag is written once, on the first page change; only its presence matters, and
		// showFirstPageHintOrWink reads it.
		if(!prefs.contains("com.teltevik.KEY_CONTEXTUAL_POPUP_CARD_SWIPED")) {
			prefs.edit().putString("com.teltevik.KEY_CONTEXTUAL_POPUP_CARD_SWIPED", "1").commit();
		}

	}

	/**
	 * The settings page always follows the last tab.
	 */
	private boolean isSettingsScreenIndex(final int position) {
		return position == contextualTabs.size();
	}

	private void flushPopupScreenEvent(AssetType oldAssetType,
			AssetType currentAssetType) {
		// Closes the old screen (next screen, "swipe" exit, old page index and content), reports
		// it, and then primes the holder for the new screen; an exception is logged and can leave
		// the holder part-updated.
		try {
			creationContext.popupStateHolder.nextScreen = currentAssetType.toString();
			creationContext.popupStateHolder.exitMethod = "swipe";
			creationContext.popupStateHolder.pageIndex = oldPos;
			addPopupContentState(assetViews[oldPos]);
			AnalyticsReporter.reportScreenEvent(creationContext.popupStateHolder);
			creationContext.popupStateHolder.entryMethod = "swipe";
			creationContext.popupStateHolder.currentAssetType = currentAssetType;
			creationContext.popupStateHolder.pageIndex = currentPageIndex;
			creationContext.popupStateHolder.previousScreen = oldAssetType.toString();
			// The settings page has no card content to record.
			if(!isSettingsScreenIndex(currentPageIndex)) {
				addPopupContentState(assetViews[currentPageIndex]);
			}
		} catch(Exception e) {
			Log.e(true, TAG, "Error was thrown while trying to report on popup event",e);
		}

	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Hints exist only on cards, not on the settings page.
		if(currentPageIndex == assetViews.length)
			return;
		switch (state) {
		case ViewPager.SCROLL_STATE_IDLE :
			// Hints show while the pager rests and hide once the user starts dragging.
			assetViews[currentPageIndex].showHint();
			break;
		case ViewPager.SCROLL_STATE_DRAGGING :
			assetViews[currentPageIndex].hideHint();
			break;
		default :
			break;
		}

	}

	private void setFirstPageAsSelected() {
		assetViews[0].notifySelected();
	}

	public void showFirstPageHintOrWink() {
		SharedPreferences prefs = TeltevikStatics.getApplicationContext().getSharedPreferences("com.teltevik.SHARED_PREFERENCES", Utils.getSharedPreferencesFlags());
		// Users who have never swiped get a wink on the first card, and everyone else gets the
		// hint; the null check covers a first card that is not instantiated when the 800 ms delay
		// ends.
		if(!prefs.contains("com.teltevik.KEY_CONTEXTUAL_POPUP_CARD_SWIPED")) {
			pager.postDelayed(new Runnable() {

				@Override
				public void run() {
					if(assetViews[0] != null) {
						assetViews[0].wink();
					}
				}
			}, 800);
		} else {
			pager.postDelayed(new Runnable() {

				@Override
				public void run() {
					if(assetViews[0] != null) {
						assetViews[0].showHint();
					}
				}
			}, 800);
		}

	}

	@Override
	public void call(View inflatedView) {
		try {
			ContextualAssetView assetView = (ContextualAssetView)inflatedView;
			if(assetView == null) {
				return;
			}
			addPopupContentState(assetView);
		}catch(Exception e) {
			Log.e(true, TAG, "Exception was thrown in onInitializationDone method",e);
		}

	}

	private void addPopupContentState(ContextualAssetView assetView) {
		List<ITeltevikAssetInfo> currentlyPresentedAssets = assetView.getContent().getCurrentlyPresentedAssets();
		int columnCount = assetView.getContent().getColumnCount();
		// Rounds up to whole rows; e.g. 7 assets in 3 columns gives 2, then 3, and a column count
		// of zero throws ArithmeticException.
		int contentLines = currentlyPresentedAssets.size() / columnCount;
		if(currentlyPresentedAssets.size() % columnCount != 0) {
			contentLines ++;
		}
		creationContext.popupStateHolder.popupAssetInfos = currentlyPresentedAssets;
		creationContext.popupStateHolder.contentLines = contentLines;

	}

}
