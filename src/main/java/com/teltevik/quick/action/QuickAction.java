package com.teltevik.quick.action;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.teltevik.Log;
import com.teltevik.R;
import com.teltevik.data.TeltevikLockedIconHelper;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.ITeltevikDataParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class QuickAction extends PopupWindows implements PopupWindow.OnDismissListener {
	private ImageView mArrowUp;
	private ImageView mArrowDown;
	private Button mCreditsBalance;
	private final LayoutInflater inflater;
	private ViewGroup mTrack;
	private OnActionItemClickListener mItemClickListener;
	private OnDismissListener mDismissListener;

	private List<ActionItem> actionItemList = new ArrayList<ActionItem>();

	private boolean mDidAction;

	private int mChildPos;
	private int mAnimStyle;
	private boolean mAnimateTrack;
	private final Animation mTrackAnim;

	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_GROW_FROM_RIGHT = 2;
	public static final int ANIM_GROW_FROM_CENTER = 3;
	public static final int ANIM_AUTO = 4;
	private static final String TAG = "Quick Action";
	private static HashSet<QuickAction> sOpenedQuickActions;

	/**
	 * Listener for item click
	 */
	public interface OnActionItemClickListener {
		public abstract void onItemClick(QuickAction source, int pos, int actionId);
	}

	/**
	 * Listener for window dismiss
	 */
	public interface OnDismissListener {
		public abstract void onDismiss();
	}

	/**
	 * Constructor for default vertical layout
	 * 
	 * @param context
	 *            Context
	 * @param anchor
	 *            Anchor View
	 * @param dataParser
	 *            Data parser used by the locked icon helper
	 * @param calledFromSoftKeyboard
	 *            Passed on to the locked icon helper
	 */
	public QuickAction(Context context, View anchor, ITeltevikDataParser dataParser, boolean calledFromSoftKeyboard) {
		super(context);
		mAnchor = anchor;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mTrackAnim = AnimationUtils.loadAnimation(context, R.anim.teltevik_rail);

		// Worked numbers for 1.2 - (1.55t - 1.1)^2: t=0 gives about -0.01, the peak of 1.2 comes
		// near t=0.71, and t=1 ends at about 0.9975, so the track overshoots before it settles.
		mTrackAnim.setInterpolator(new Interpolator() {
			@Override
			public float getInterpolation(float t) {
				// Pushes past the target area, then snaps back into place.
				// Equation for graphing: 1.2-((x*1.55)-1.1)^2
				final float inner = (t * 1.55f) - 1.1f;

				return 1.2f - inner * inner;
			}
		});

		setRootViewId(R.layout.teltevik_contextual_suggestions_popup);

		mAnimateTrack = true;
		mAnimStyle = ANIM_AUTO;
		mChildPos = 0;

		mOnItemContainingLockedIconClickListener = new TeltevikLockedIconHelper.OnItemContainingLockedIconClickListener() {

			@Override
			public void onItemClick(Object iconClickContext) {
				// The only context this class hands to the helper is a
				// QuickActionIconClickContext, created in addActionItem, so this cast matches what
				// onIconClicked was given.
				QuickActionIconClickContext context = (QuickActionIconClickContext) iconClickContext;
				callItemClickListener(context);
			}
		};

		// This must run after setRootViewId, because mCreditsBalance is only looked up there;
		// before that it would still be null.
		mLockedIconHelper = new TeltevikLockedIconHelper(dataParser, mOnItemContainingLockedIconClickListener, null,
				mCreditsBalance, mWindow, mAnchor, calledFromSoftKeyboard, mContext, "SP");

		// This object is a PopupWindow.OnDismissListener, not a QuickAction.OnDismissListener, so
		// this call resolves to an inherited overload rather than the one below, and
		// mDismissListener stays null.
		setOnDismissListener(this);
	}

	public ActionItem getActionItem(int index) {
		return actionItemList.get(index);
	}

	/**
	 * Set root view.
	 * 
	 * @param id
	 *            Layout resource id
	 */
	public void setRootViewId(int id) {
		mRootView = (ViewGroup) inflater.inflate(id, null);
		mTrack = (ViewGroup) mRootView.findViewById(R.id.teltevik_quickaction_tracks);
		mArrowDown = (ImageView) mRootView.findViewById(R.id.teltevik_quickaction_arrow_down);
		mArrowUp = (ImageView) mRootView.findViewById(R.id.teltevik_quickaction_arrow_up);
		mCreditsBalance = (Button) mRootView.findViewById(R.id.teltevik_quickaction_credits_balance);

		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(mRootView);
	}

	/**
	 * Set whether the track is animated when shown
	 * 
	 * @param mAnimateTrack
	 *            true to animate the track
	 */
	public void mAnimateTrack(boolean mAnimateTrack) {
		this.mAnimateTrack = mAnimateTrack;
	}

	/**
	 * Set animation style
	 * 
	 * @param mAnimStyle
	 *            animation style, default is set to ANIM_AUTO
	 */
	public void setAnimStyle(int mAnimStyle) {
		this.mAnimStyle = mAnimStyle;
	}

	/**
	 * Add action item
	 * 
	 * @param action
	 *            {@link ActionItem}
	 */
	public void addActionItem(final ActionItem action) {

		actionItemList.add(action);

		final String title = action.getTitle();
		final Drawable icon = action.getIcon();

		// use the custom quick action layout
		
		View container = inflater.inflate(R.layout.teltevik_contextual_suggestions_popup_emoticon_item, null);
		final ImageView lock = (ImageView) container.findViewById(R.id.teltevik_ebp_emoticons_item_locked_icon);
		final ImageView img = (ImageView) container.findViewById(R.id.teltevik_action_item_icon);
		final TextView text = (TextView) container.findViewById(R.id.teltevik_action_item_title);

		ViewGroup.LayoutParams lp = img.getLayoutParams();
		lp.width = TeltevikPrivateConfig.getInstance().iconInSuggestionPopupWidth;
		lp.height = TeltevikPrivateConfig.getInstance().iconInSuggestionPopupHeight;
		img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		img.setLayoutParams(lp);

		if (icon != null) {
			img.setImageDrawable(icon);
		} else {
			img.setVisibility(View.GONE);
		}
		if (title != null) {
			text.setText(title);
		} else {
			text.setVisibility(View.GONE);
		}

		mLockedIconHelper.setIconAndLockVisibility(img, lock, action.getIconData());

		// The captured index must match this item's index in actionItemList, because
		// callItemClickListener looks the item up by it; both grow by one per call.
		final int position = mChildPos;
		container.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View clickedOnActionItem) {
				// Helper failures are logged rather than thrown, so one bad click cannot escape
				// the click handler.
				try {
					mLockedIconHelper.onIconClicked(img, lock, action.getIconData(), new QuickActionIconClickContext(clickedOnActionItem,
							position, action.getActionId()));
				} catch (Exception ex) {
					Log.e(true, TAG, "Caught Exception in onClick on action item", ex);
				}

			}
		});

		container.setFocusable(true);
		container.setClickable(true);

		// Items are inserted in order at the front of the track, ahead of any children that the
		// layout already holds.
		mTrack.addView(container, mChildPos);

		mChildPos++;
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	private TeltevikLockedIconHelper mLockedIconHelper;
	private TeltevikLockedIconHelper.OnItemContainingLockedIconClickListener mOnItemContainingLockedIconClickListener;
	private View mAnchor;

	/**
	 * Show quickaction popup. Popup is automatically positioned, on top or bottom of anchor view.
	 * 
	 * @param xPosOffsetFromAnchorTopLeft The position of the arrow tip offset from the anchor top left
	 * @param xPosOffsetFromAnchorBottomLeft The position of the arrow tip offset from the anchor bottom left
	 * 
	 */
	public void show(Point xPosOffsetFromAnchorTopLeft, Point xPosOffsetFromAnchorBottomLeft) {

		// Make this quick action created but not dismissed quick actions available in case we need to close them
		if (sOpenedQuickActions == null) {
			sOpenedQuickActions = new HashSet<QuickAction>();
		}

		// Entries leave this set only through onDismiss, so a popup that is never dismissed stays
		// referenced; showing twice adds it only once.
		sOpenedQuickActions.add(this);

		preShow();

		int[] location = new int[2];

		// This is reset on every show, so a dismiss after an earlier action does not suppress the
		// listener this time.
		mDidAction = false;

		mAnchor.getLocationOnScreen(location);

		Rect anchorRect = new Rect(location[0], location[1], location[0] + mAnchor.getWidth(), location[1] + mAnchor.getHeight());

		mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		int rootWidthWithMode = mRootView.getMeasuredWidth();
		int rootHeightWithMode = mRootView.getMeasuredHeight();
		
		int rootWidth = View.MeasureSpec.getSize(rootWidthWithMode);
		int rootHeight = View.MeasureSpec.getSize(rootHeightWithMode);

		DisplayMetrics dm = new DisplayMetrics();
		mWindowManager.getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;

		// Example with screenWidth 1080 and rootWidth 400: an arrow at 100 clamps to 0, one at
		// 1000 clamps to 680, and one at 500 centres at 300.
		int xPos = 0;
		int xPosArrowCenter = anchorRect.left + xPosOffsetFromAnchorTopLeft.x;
		// center the popup on top of the arrow, but adjust it so it won't be displayed out of screen
		if (rootWidth > screenWidth) {
			xPos = 0;
		} else {
			int halfWidth = rootWidth / 2;
			if (halfWidth > xPosArrowCenter) {
				xPos = 0;
			} else if (xPosArrowCenter + halfWidth > screenWidth) {
				xPos = screenWidth - rootWidth;
			} else {
				xPos = xPosArrowCenter - halfWidth;
			}
		}

		// adjust xPos to be relative to the anchor rect
		xPos = xPos - anchorRect.left;

		boolean onTop = true;
		// This is the popup's top edge on screen if placed above; a negative value means there is
		// no room above, so it drops below.
		int yPos = anchorRect.top - rootHeight + xPosOffsetFromAnchorTopLeft.y;

		if (yPos < 0) {
			onTop = false;
		}

		// This is the arrow's x inside the popup. With the popup at screen x 680 and the arrow at
		// 1000, it gives 320.
		int arrowCenterInRoot = xPosArrowCenter - (xPos + anchorRect.left);

		if (onTop) {
			showArrow(R.id.teltevik_quickaction_arrow_down, arrowCenterInRoot);
			// The offset starts from the anchor's bottom, so the anchor height and the popup
			// height are both subtracted to lift the popup above the arrow tip.
			mWindow.showAsDropDown(mAnchor, xPos, -rootHeight - anchorRect.height() + xPosOffsetFromAnchorTopLeft.y);
		} else {
			showArrow(R.id.teltevik_quickaction_arrow_up, arrowCenterInRoot);
			mWindow.showAsDropDown(mAnchor, xPos, -xPosOffsetFromAnchorBottomLeft.y);
		}

		setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);

		if (mAnimateTrack) {
			mTrack.startAnimation(mTrackAnim);
		}
	}

	/**
	 * Set animation style
	 * 
	 * @param screenWidth
	 *            screen width
	 * @param requestedX
	 *            distance from left edge
	 * @param onTop
	 *            flag to indicate where the popup should be displayed. Set TRUE if displayed on top of anchor view and vice versa
	 */
	private void setAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
		// This uses the anchor's centre, not the arrow point. With a 1080-wide screen, 270 or less
		// grows from the left, under 810 from the centre, and otherwise from the right.
		int arrowPos = requestedX - mArrowUp.getMeasuredWidth() / 2;

		switch (mAnimStyle) {
			case ANIM_GROW_FROM_LEFT:
				mWindow.setAnimationStyle(onTop ? R.style.TeltevikAnimations_PopUpMenu_Left : R.style.TeltevikAnimations_PopDownMenu_Left);
				break;

			case ANIM_GROW_FROM_RIGHT:
				mWindow.setAnimationStyle(onTop ? R.style.TeltevikAnimations_PopUpMenu_Right : R.style.TeltevikAnimations_PopDownMenu_Right);
				break;

			case ANIM_GROW_FROM_CENTER:
				mWindow.setAnimationStyle(onTop ? R.style.TeltevikAnimations_PopUpMenu_Center : R.style.TeltevikAnimations_PopDownMenu_Center);
				break;

			case ANIM_AUTO:
				if (arrowPos <= screenWidth / 4) {
					mWindow.setAnimationStyle(onTop ? R.style.TeltevikAnimations_PopUpMenu_Left : R.style.TeltevikAnimations_PopDownMenu_Left);
				} else if (arrowPos > screenWidth / 4 && arrowPos < 3 * (screenWidth / 4)) {
					mWindow.setAnimationStyle(onTop ? R.style.TeltevikAnimations_PopUpMenu_Center : R.style.TeltevikAnimations_PopDownMenu_Center);
				} else {
					mWindow.setAnimationStyle(onTop ? R.style.TeltevikAnimations_PopUpMenu_Right : R.style.TeltevikAnimations_PopDownMenu_Right);
				}
				break;
		}
	}

	/**
	 * Show arrow
	 * 
	 * @param whichArrow
	 *            arrow type resource id
	 * @param requestedX
	 *            distance from left screen
	 */
	private void showArrow(int whichArrow, int requestedX) {
		// Any id other than arrow_up selects the down arrow.
		final View showArrow = (whichArrow == R.id.teltevik_quickaction_arrow_up) ? mArrowUp : mArrowDown;
		final View hideArrow = (whichArrow == R.id.teltevik_quickaction_arrow_up) ? mArrowDown : mArrowUp;

		final int arrowWidth = showArrow.getMeasuredWidth();

		showArrow.setVisibility(View.VISIBLE);

		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();

		// The width comes from the last measure pass in show, so the arrow's centre lands on
		// requestedX.
		param.leftMargin = requestedX - arrowWidth / 2;

		// INVISIBLE rather than GONE keeps the hidden arrow's space in the layout.
		hideArrow.setVisibility(View.INVISIBLE);
	}

	/**
	 * Set listener on window dismissed.
	 * 
	 * @param listener
	 */
	public void setOnDismissListener(QuickAction.OnDismissListener listener) {
		mDismissListener = listener;
	}

	@Override
	public void onDismiss() {
		if (sOpenedQuickActions != null){
			Log.d(TAG, "removing quick action from hashset of opened quick actions");
			sOpenedQuickActions.remove(this);
		}
		
		// mDidAction is set only by non-sticky item clicks, so a dismiss caused by such a click
		// does not notify the listener.
		if (!mDidAction && mDismissListener != null) {
			mDismissListener.onDismiss();
		}
	}
	
	private class QuickActionIconClickContext{
		public View clickedOnActionItem;
		public int pos;
		public int actionId;
		
		public QuickActionIconClickContext(View clickedOnActionItem, int pos, int actionId){
			this.actionId = actionId;
			this.pos = pos;
			this.clickedOnActionItem = clickedOnActionItem;
		}
	}
	
	private void callItemClickListener(QuickActionIconClickContext context){
		if (mItemClickListener != null) {
			mItemClickListener.onItemClick(QuickAction.this, context.pos, context.actionId);
		}
	
		// Sticky items leave the popup open and keep mDidAction unchanged.
		if (!getActionItem(context.pos).isSticky()) {
			mDidAction = true;
	
			// dismiss the popup later, after the pending events of the clicked view are processed
			context.clickedOnActionItem.post(new Runnable() {
				@Override
				public void run() {
					try {
						QuickAction.this.dismiss();
					} catch (Exception ex) {
						Log.e(true, TAG, "Caught Exception in run after calling onItemClick", ex);

					}
				}
			});
		}
		
	}
	
	public static boolean dismissAllOpenedQuickActions(){
		// important!
		// make this function work in any case! no matter which exception is thrown - DO NOT LET IT COMPLETELY CRASH!
		
		boolean closedSomething = false;
		
		try{
			Log.d(TAG, "dismissing all quick actions");
			if (sOpenedQuickActions != null){
				Log.d(TAG, "Closing opened quickactions");
				// Iterate a copy because onDismiss removes entries from sOpenedQuickActions, and
				// removing from the set while iterating it would throw
				// ConcurrentModificationException.
				HashSet<QuickAction> secondary = new HashSet<QuickAction>(sOpenedQuickActions);
				for (QuickAction qa : secondary){
					if (qa.isShowing()){
						qa.dismiss();
						closedSomething = true;
					}
					else{
						Log.d(TAG, "An opened quickaction is not showing");
					}
				}

			}
		}catch (Exception e){
			Log.w(true, TAG, "caught Exception while dismissing all opened quick actions", e);
		}
		
		return closedSomething;
	}
	
}
