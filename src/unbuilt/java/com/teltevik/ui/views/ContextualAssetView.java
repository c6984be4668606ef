package com.teltevik.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.teltevik.AssetType;
import com.teltevik.R;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.nineoldandroids.animation.AnimatorSet;
import com.teltevik.nineoldandroids.animation.ObjectAnimator;
import com.teltevik.nineoldandroids.view.ViewHelper;
import com.teltevik.quick.action.ITeltevikPopupView;
import com.teltevik.quick.action.PhraseContextualContentViewProvider;
import com.teltevik.service.utils.TeltevikAction;
import com.teltevik.ui.TeltevikUiUtil;

/**
 * A view for a single contextual asset.
 *
 */
public class ContextualAssetView extends LinearLayout {

	/***Parent components***/
	private View cardBackgroundView;		//The background that its color shade changes when sliding the widget
	/**
	 * Holds both the shaded background and the reveal icon; wink() slides this whole view
	 * sideways.
	 */
	private View cardHolder;				//The view that holds the background and "reveal" icon.
	private TeltevikSlidingLayer slidingLayer;

	/***Content related components***/
	private ITeltevikPopupView content; //the content view of the card which can change (like the video/map/preview views).
	private ImageView cardIcon;		   //The reveal icon
	private View cardIconContainer;
	private RelativeLayout innerContentHolder;		//A view that helps with positioning the inner card content to almost bottom.
	public int index;										//The index in the contextual assets list that this card is representing.
	
	/***Callbacks***/
	private TeltevikAction<View> onInitializationDoneListener;

	/***Dimensions***/
	private int cardMinHeight;		//The minimum card height, defines the top margin and revealed space.
	private int hintDragHeight;					//The distance to drag to reveal the first assets drag down hint.
	private int winkWidth;									//The distance to drag to reveal a wink
	private int cardIconHolderWidth;						//The width of the icon holder
	private int cardIconHolderOverlapWidth;					//The width which card icon holder is actually over the card view.
	
	/**Fields**/																				
	private int cardBaseColor;						//The base color for the cards
	private boolean isContentOverSized;					//Indicates & caches if the content size is big enough so there will be an interaction hint
	
	/**
	 * Highest alpha the reveal icon reaches in updateCardIcon(). Intermediate positions scale down
	 * from it.
	 */
	public final static float IconMaxAlpha = 0.30f;


	public ContextualAssetView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ContextualAssetView(Context context) {
		super(context);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		final Resources res = getResources();
		
		cardBaseColor = res.getColor(R.color.teltevik_contextual_asset_card_background_color);

		slidingLayer = (TeltevikSlidingLayer) findViewById(R.id.teltevik_contextual_asset_view);
		cardBackgroundView = findViewById(R.id.teltevik_contextual_card_background);
		cardIcon = (ImageView) findViewById(R.id.teltevik_contextual_card_icon);
		cardIconContainer = findViewById(R.id.teltevik_contextual_card_icon_container);
		innerContentHolder = (RelativeLayout)findViewById(R.id.teltevik_contextual_card_content_holder);
		cardHolder = findViewById(R.id.teltevik_contextual_card_holder);

		cardMinHeight = (int) getResources().getDimension(R.dimen.teltevik_contextual_card_min_height);
		hintDragHeight = (int) res.getDimension(R.dimen.teltevik_contextual_card_hint_height);
		winkWidth = (int) res.getDimension(R.dimen.teltevik_contextual_card_wink_width);
		cardIconHolderWidth = (int) res.getDimension(R.dimen.teltevik_contextual_card_icon_holder_width);
		// Only the part of the icon holder that sits over the card, i.e. the holder width minus
		// the reveal width.
		cardIconHolderOverlapWidth = cardIconHolderWidth - (int) res.getDimension(R.dimen.teltevik_contextual_card_reveal_width);
	}

	/**
	 * Prepares the card contents
	 */
	public void initContent(final PhraseContextualContentViewProvider contentProvider, final int topMarginHeight,
							final int index, final int pageSpacerWidth, final TeltevikSlidingLayer.OnInteractListener onInteractListener, final TeltevikAction<View> onDoneListener) {
		this.content = contentProvider.getView();
		final View innerContentView = (View)this.content;
		setInnerContentLayoutParams(innerContentView);
		
		this.onInitializationDoneListener = onDoneListener;

		innerContentHolder.addView(innerContentView);
		slidingLayer.setOnInteractListener(onInteractListener);
		this.index = index;

		// Must run before reading innerContentHolder's measured width below, which would otherwise
		// still be 0.
		measureView();
		setCardVisibilityByIndex(index);
		// If the holder measures 1080 and the spacer is 40, the content is initialized for a width
		// of 1040.
		final int cardWidth = innerContentHolder.getMeasuredWidth() - pageSpacerWidth;
		this.content.initialize(cardWidth);

		/***Calculate the position where to place the card***/
		final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) slidingLayer.getLayoutParams();
		// Measured only after content.initialize(), so the height reflects the sized content and
		// not the empty holder.
		cardHolder.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		final int cardHeight = cardHolder.getMeasuredHeight();
		// Places the card's bottom at topMarginHeight. For example, 600 - 450 = 150. A card taller
		// than topMarginHeight gets a negative margin.
		lp.topMargin = topMarginHeight - cardHeight;
		slidingLayer.setLayoutParams(lp);

		// With a min height of 200 and a threshold of 50, only cards taller than 250 count as
		// oversized and get the drag hint.
		isContentOverSized = cardHeight > cardMinHeight + TeltevikPrivateConfig.getInstance().contextualCardHeightThreshold;

		final AssetType assetType = contentProvider.getAssetType();
		switch(assetType){
			case Emoticons:
				cardIcon.setBackgroundResource(R.drawable.teltevik_contextual_asset_emoticons);
				break;
			case AnimatedGif:
				cardIcon.setBackgroundResource(R.drawable.teltevik_contextual_asset_gifs);
				break;
			case Place:
				cardIcon.setBackgroundResource(R.drawable.teltevik_contextual_asset_locations);
				break;
			default:
				break;
		}
		
		// Called last, so the listener sees the final margins, the icon and the oversize flag.
		if(onInitializationDoneListener != null)
		{
			onInitializationDoneListener.call(this);
		}
	}

	private void setInnerContentLayoutParams(final View innerContentView) {
		final RelativeLayout.LayoutParams overviewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		overviewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		innerContentView.setLayoutParams(overviewParams);		
	}

	private void setCardVisibilityByIndex(final int index) {
		// The first card never shows the reveal icon container.
		if (index == 0) {
			cardIconContainer.setVisibility(GONE);
		} else {
			cardIconContainer.setVisibility(VISIBLE);
		}		
	}

	/**
	 * Instructs this view to measure its' dimensions
	 */
	private void measureView() {
		// Exact screen width, unconstrained height, so the measured height follows the content.
		final int widthMeasureSpec = MeasureSpec.makeMeasureSpec(TeltevikUiUtil.getScreenDisplayMatrix().widthPixels, MeasureSpec.EXACTLY);
		final int heightMeasureSpec = MeasureSpec.UNSPECIFIED;
		measure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Updates the fragment's current position. The position is the amount of fragment's that are offscreen (to the right) to the left of the current fragment.
	 * For example, if the fragment number 2 is the current shown one, the position of fragment number 1 will be -1, the position of fragment number 2 will be 0
	 * @param position
	 */
	public void updateByPosition(final float position) {
		updateCardBackground(position);
		updateCardIcon(position);
	}

	public void wink(){		
		///Setup the animations by itself
		final ObjectAnimator winkAnimation = ObjectAnimator.ofFloat(cardHolder, "translationX", 0, -winkWidth);
		final ObjectAnimator holdAnimation = ObjectAnimator.ofFloat(cardHolder, "translationX", -winkWidth, -winkWidth);
		final ObjectAnimator returnAnimation = ObjectAnimator.ofFloat(cardHolder, "translationX", -winkWidth, 0);
		winkAnimation.setInterpolator(new OvershootInterpolator(3f));
		holdAnimation.setDuration(650);
		returnAnimation.setInterpolator(new OvershootInterpolator(3f));

		///Chain the animations: wink, hold, then return
		final AnimatorSet story = new AnimatorSet();
		// Two before() calls chain the animations so they run strictly one after another.
		story.play(winkAnimation).before(holdAnimation);
		story.play(holdAnimation).before(returnAnimation);

		story.start();
	}
	
	public void showHint(){
		if(!isContentOverSized){ //There's nothing to show
			return;
		}
		
		// The zero delay still defers the scroll to a later pass of the UI message queue instead
		// of running it inline.
		postDelayed(new Runnable(){

			@Override
			public void run() {
				slidingLayer.smoothScrollBy(0, hintDragHeight);		
			}
						
		}, 0);
	}

	public void hideHint() {
		// Mirrors showHint(), so a card that never scrolled open is not closed.
		if(!isContentOverSized){ //There's nothing to hide
			return;
		}
				
		slidingLayer.closeLayer(true, true);		
	}	

	/**
	 * Updates the card's background by the current fragment position
	 * @param position
	 */
	private void updateCardBackground(final float position) {		
		final int cardColor = ContextualAssetView.getShadedColorByPosition(position, cardBaseColor);
		cardBackgroundView.setBackgroundColor(cardColor);
		cardIconContainer.setBackgroundColor(cardColor);
	}

	/**
	 * Updates the card's reveal icon by the current fragment position
	 * @param position
	 */
	private void updateCardIcon(final float position) {
		///////Approximate calculations
		final float iconVisibilityCutOff = 1 - ((float)cardIconHolderOverlapWidth / getWidth()); //A number between 0 and 1. the percentage value from which to start showing the icon
		final float iconHolderVisibilityCutOff = iconVisibilityCutOff - ((float)cardIconHolderWidth / getWidth());
		final float iconHolderMotionRange = iconVisibilityCutOff - iconHolderVisibilityCutOff;
		
		float iconOpacity = IconMaxAlpha;
		int iconHolderWidth = cardIconHolderWidth;
		if(position < iconHolderVisibilityCutOff){ //The card isn't even visible
			iconOpacity = 0;
			iconHolderWidth = 0;
		} else if (position < iconVisibilityCutOff) {
			iconOpacity = 0;
			// With the numbers above, position 0.9 gives a ratio of 0.5, so the holder is 50 wide
			// and the icon stays invisible.
			final float inviewRatio = 1-((iconVisibilityCutOff - position) / iconHolderMotionRange);
			iconHolderWidth = (int)(cardIconHolderWidth * inviewRatio);
		}
		else if (position <= 1) 			//Calculate only if the position is at most 1
		{			                     
			// Position 0.975 gives 1 - 0.025/0.05 = 0.5, so the alpha is 0.15. Positions above 1
			// keep full width and IconMaxAlpha.
			final float iconOpacityRatio = 1-((1-position) / (1-iconVisibilityCutOff));
			iconOpacity = IconMaxAlpha * iconOpacityRatio;
		}
		
		// The layout params are reassigned so the new width triggers a layout pass.
		final ViewGroup.LayoutParams lp = cardIconContainer.getLayoutParams(); 
		lp.width = iconHolderWidth;
		cardIconContainer.setLayoutParams(lp);
		ViewHelper.setAlpha(cardIcon, iconOpacity);
	}

	private static int getShadedColorByPosition(final float position, final int baseColor)
	{
		//When not snapping in the middle of a fragment, start changing the brightness when this percentage passed a fragment divider
		final float LightCutOff = .7f;
		//Change between 0-1
		final float BrightnessStepSize = .12f;
		final int retColor;
		//The user is on the main page
		if (position <= 0)
		{
			retColor = baseColor;
		}
		else 
		{
			// Every whole page past 0 darkens by 0.12. Inside a page the darkening is spread over
			// the first 70% and then held.
			final int stepsDown = (int)(position);
			float remainder = position % 1.0f;
			if (remainder > LightCutOff)
			{
				remainder = LightCutOff;
			}
			
			// Position 1.35 gives 1 - 0.12 - (0.35/0.7)*0.12 = 0.82. Position 1.9 is capped to
			// 0.76, the same as position 2.0.
			final float ratio = 1.0f - (stepsDown * BrightnessStepSize)-(remainder / LightCutOff) * BrightnessStepSize ;
			retColor = changeColorBrightness(baseColor, ratio);
		}
		
		return retColor;
	}
	
	/**
	 * Change the brightness of a color.
	 * 
	 * @param color				The color in RGB
	 * @param brightnessRatio	0 is completely dark 1 is no change 0.7 is 70% of original brightness.
	 * @return					The new RGB color
	 */
	private static int changeColorBrightness(final int color, final float brightnessRatio) {
		final float [] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		// Only the HSV value is scaled, so hue and saturation are kept.
		hsv[2] *= brightnessRatio;
		return Color.HSVToColor(hsv);
	}

	/**
	 * The content is null until initContent() runs, so these notifications are ignored before
	 * then.
	 */
	public void notifyNotSelected() {
		if(content!=null)
			content.notifyNotSelected();
	}

	public void notifySelected() {
		if(content!=null)
			content.notifySelected();
	}
	
	public void notifyRevealMore() {
		if(content!=null)
			content.notifyRevealMore();
	}
	
	public void notifyRevealLess() {
		if(content!=null)
			content.notifyRevealLess();		
	}

	/**
	 * Returns the view's content, for example, Video/Map/Preview
	 * @return
	 */
	public ITeltevikPopupView getContent() {
		return content;
	}
}
