/*
 * Shows a popup anchored to a view, in one of two modes picked once in the constructor. The grid
 * mode lays out network-loaded icons plus a trailing settings button; the icon-info mode shows one
 * line of text. Grid building works out columns and rows from screen width, sizes a sliding layer
 * from the space above the anchor, and gives each icon a spinner, an image request and a click
 * handler. Clicks go through the locked-icon helper, which calls back into callItemClickListener.
 * show() adds the instance to a static set of open popups and positions it; every later global
 * layout of the anchor repositions it until onDismiss marks it dismissed and removes it from the
 * set. Items should be added before show(), because show() starts fade-ins only for children
 * already in the grid.
 */
package com.teltevik.quick.action;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltevik.IconData;
import com.teltevik.Log;
import com.teltevik.R;
import com.teltevik.Utils;
import com.teltevik.analytics.NonThrowingRunnable;
import com.teltevik.blur.BlurLinearLayout;
import com.teltevik.blur.ContextualBubbleFrameLayout;
import com.teltevik.data.TeltevikLockedIconHelper;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.JsonParser;
import com.teltevik.settings.TeltevikSettingsActivity;
import com.teltevik.ui.TeltevikUiUtil;
import com.teltevik.ui.views.TeltevikSlidingLayer;
import com.teltevik.volley.toolbox.IResponseListener;
import com.teltevik.volley.toolbox.NetworkImageView;
import com.teltevik.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 *
 * Popup window, shows action list as icons.
 *
 */
public class QuickAction extends PopupWindows implements PopupWindow.OnDismissListener, ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Chevron of the pull strip; it stays null until a grid needs more than one row, and
     * rotateShowMoreIndicator does nothing while it is null.
     */
    private ImageView showMore;
    private ImageView showMoreIcons;
    private TeltevikSlidingLayer slidingLayer;
    private TextView mCreditsBalance;
    private Animation mTrackAnim;
    private LayoutInflater inflater;
    private GridLayout mTrack;
    private OnActionItemClickListener mItemClickListener;
    private OnDismissListener mDismissListener;
    /**
     * Registry of popups that have been shown and not yet dismissed: show() adds the instance and
     * onDismiss() removes it, so the static helpers at the end can reach every open popup.
     */
    private static HashSet<QuickAction> sOpenedQuickActions = new HashSet<QuickAction>();

    /**
     * Kept parallel to mActionItemViewsList: both get one entry per icon item, and neither gets
     * one for the settings button.
     */
    private List<ActionItem> mActionItemList = new ArrayList<ActionItem>();
    private List<View> mActionItemViewsList = new ArrayList<View>();
    private boolean mAnimateTrack;
    /**
     * Index the next icon item will get; it is also the position stored in the click context, so
     * it must match the item's index in mActionItemList.
     */
    private int mChildPos;
    private int mAnimStyle;
    private View.OnTouchListener mOnTouchListener;
    public static final int ANIM_GROW_FROM_LEFT = 1;
    public static final int ANIM_GROW_FROM_RIGHT = 2;
    public static final int ANIM_GROW_FROM_CENTER = 3;
    public static final int ANIM_AUTO = 4;
    private static final String TAG = "TeltevikQuickAction";
    private TeltevikLockedIconHelper mLockedIconHelper;
    private TeltevikLockedIconHelper.OnItemContainingLockedIconClickListener mOnItemContainingLockedIconClickListener;
    private View mAnchor;
    /**
     * Last offsets given to adjustLayout, kept so onGlobalLayout can position the popup again;
     * both stay null until the first show.
     */
    private Point mArrowCenterOffsetFromAnchorTopLeft;
    private Point mArrowCenterOffsetFromAnchorBottomLeft;
    private TextView mIconText;
    private boolean isIconInfo;

    /**
     * Constructor for Quickaction.
     *
     * @param isIconInfo whether the popup shows icon info text instead of the icon grid
     */
    public QuickAction(final Context context, final View anchor, final JsonParser parser,boolean showCreditsIfStoreIsEnabled, boolean isIconInfo, boolean delayAutoDismiss) {
        super(context,delayAutoDismiss);
        // mAnchor and isIconInfo must be set before setRootViewId runs, because it reads both to
        // pick views and to give the blur layout the view behind it.
        this.mAnchor = anchor;
        this.isIconInfo = isIconInfo;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mTrackAnim = AnimationUtils.loadAnimation(context, R.anim.teltevik_rail);
        if(isIconInfo) {
        	setRootViewId(R.layout.teltevik_icon_info_popup);
        } else {
        	setRootViewId(R.layout.teltevik_contextual_suggestions_popup);
        }

    	// The locked-icon helper calls this once it has handled a click on an item, passing back
    	// the QuickActionIconClickContext built in bindImageContainer.
    	mOnItemContainingLockedIconClickListener = new TeltevikLockedIconHelper.OnItemContainingLockedIconClickListener() {
			
			@Override
			public void onItemClick(Object iconClickContext) {
				QuickActionIconClickContext context = (QuickActionIconClickContext)iconClickContext;
				callItemClickListener(context);
			}
		};
		// Created only in grid mode and after setRootViewId, so it receives the credits TextView
		// resolved there; in icon-info mode the helper stays null and the grid methods that use it
		// are not meant to be called.
		if (!isIconInfo) {
        mLockedIconHelper = new TeltevikLockedIconHelper(parser, mOnItemContainingLockedIconClickListener, null, mCreditsBalance, mWindow, this.mAnchor, showCreditsIfStoreIsEnabled, this.mContext, "SP");
        mAnimateTrack = true;
		}
        mAnimStyle = ANIM_AUTO;
        mChildPos = 0;

        // Makes this instance the superclass's dismiss listener; callers' listeners are stored
        // separately by the public setOnDismissListener below and forwarded from onDismiss.
        super.setOnDismissListener(this);
        // Lets the popup follow the anchor: each layout pass calls onGlobalLayout, which
        // repositions the popup until it is dismissed.
        anchor.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * Cubic Bezier value at parameter t with control values p0 to p3; t = 0 gives p0, t = 1 gives
     * p3, and t = 0.5 gives (p0 + 3*p1 + 3*p2 + p3) / 8.
     */
    public static double bezierPoint(double p0, double p1, double p2, double p3, double t) {
        return
                (((1 - t) * (1 - t) * (1 - t)) * p0) +
                        (3 * t * ((1 - t) * (1 - t)) * p1) +
                        (3 * (t * t) * (1 - t) * p2) +
                        ((t * t * t) * p3);
    }

    /**
     * Get action item at an index
     *
     * @param index		Index of item (position from callback)
     *
     * @return  Action Item at the position
     */
    public ActionItem getActionItem(int index) {
        return mActionItemList.get(index);
    }

    /**
     * Set root view.
     *
     * @param id Layout resource id
     */
    public void setRootViewId(int id) {
        // Inflated with no parent, so the root view gets its size from measure() in adjustLayout,
        // not from a container.
        mRootView = (ViewGroup) inflater.inflate(id, null);

        if(isIconInfo) {
        	// The same view id resolves to a TextView in the icon-info layout and to a GridLayout
        	// in the suggestions layout.
        	mIconText = (TextView) mRootView.findViewById(R.id.teltevik_quickaction_tracks);	
        } else {
        	mTrack = (GridLayout) mRootView.findViewById(R.id.teltevik_quickaction_tracks);
        	mCreditsBalance = (TextView) mRootView.findViewById(R.id.teltevik_quickaction_credits_balance);
        	if (mCreditsBalance == null) {
        		// A detached TextView stands in when the layout has no credits view, so the
        		// locked-icon helper is always given a non-null view.
        		mCreditsBalance = new TextView(mContext);
        	}
        }
        // Both layouts must contain this view, since its result is used without a null check.
        BlurLinearLayout bubbleView = (BlurLinearLayout) mRootView.findViewById(R.id.teltevik_contextual_popup_blured_linear_layout);
        bubbleView.setViewBehindPopup(mAnchor);
        setContentView(mRootView);

    }

    /**
     * Add action items
     *
     * @param actionItemList
     */
    public void addActionItems(final List<ActionItem> actionItemList) {
        // Height of the pull strip shown above the grid when there is more than one row.
        final int PULL_STRIP_HEIGHT_DIP = 16;

        boolean isLastItemInRow = false;
        boolean isLastRow = false;
        boolean isSettingItem = false;

        final int pullStripHeightInPixels = TeltevikUiUtil.convertDipsToPixels(PULL_STRIP_HEIGHT_DIP);
        final int itemLeftRightMarginInPixels = TeltevikUiUtil.convertDipsToPixels(9);
        final int itemTopBottomMarginInPixels = TeltevikUiUtil.convertDipsToPixels(9);
        // Old items are cleared and the sliding layer set up before the empty check, so an empty
        // or null list still leaves the grid empty.
        clearActionItems();
        initSlidingLayer();


        if (actionItemList == null || actionItemList.isEmpty()) {
            Log.i(TAG,"trying to add action items to track with null or empty list");
            return;
        }

        // Example: 7 items give total 8; if 5 columns fit, columns = min(8, 5) = 5 and rows = 2,
        // which also turns on the pull strip.
        int total = actionItemList.size() + 1; // Add 1 for settings btn

        // Each cell is counted as icon width plus one side margin; see calcColumnsNumber for the
        // worked number.
        final int maxNumItemsInColumn = calcColumnsNumber(TeltevikPrivateConfig.getInstance().iconInSuggestionPopupWidth + itemLeftRightMarginInPixels, itemLeftRightMarginInPixels);
        final int columns = Math.min(total, maxNumItemsInColumn);
        final int rows = calcRowNumber(total, columns);

        // Zero columns means not even one icon fits across the screen, so the popup is emptied and
        // closed.
        if (columns <= 0) {
            clearActionItems();
            dismiss();
            return;
        }
        if (rows > 1) {
            addPullupStripAsFirstRow();
        }
        adjustSlideLayerHeight( rows, columns, TeltevikPrivateConfig.getInstance().iconInSuggestionPopupHeight + itemTopBottomMarginInPixels, itemTopBottomMarginInPixels, pullStripHeightInPixels);


        mTrack.setColumnCount(columns);
        mTrack.setRowCount(rows);

        int i = 0;
        // c is the column and r the row of the next cell; c can reach columns here and is wrapped
        // to the next row below. Example with 3 columns: cells go (0,0), (1,0), (2,0) marked
        // last-in-row, then c = 3 wraps to (0,1).
        for (int c = 0, r = 0; i < total; i++, c++) {
            // The extra slot added to total is always the last one and becomes the settings
            // button.
            if (i == total -1) {
                isSettingItem = true;
            }

            IconData icon = null;
            if (!isSettingItem) {
                icon = actionItemList.get(i).getIconData();
            }

            // Items without icon data take no cell: c is stepped back so the increment brings it
            // to the same column again.
            if( icon == null && !isSettingItem) {
                c--;
                continue;
            }
            // Checked before the wrap below, so the flag marks column columns-1, which gets the
            // extra right margin.
            if ( c == columns -1) {
                isLastItemInRow = true;
            }

            if (c == columns) {
                c = 0;
                r++;
            }

            if (r == rows - 1 ) {
                isLastRow = true;
            }

            ActionItem action = null;
            if (!isSettingItem) {
                action = actionItemList.get(i);
            }
            addActionItemToGridContainer(c, r, action, itemLeftRightMarginInPixels, itemTopBottomMarginInPixels, isLastRow,isLastItemInRow,isSettingItem);
            // Flags are reset so only the current cell gets the right or bottom end margin.
            isLastItemInRow = false;
            isLastRow = false;
        }
    }

    private void initSlidingLayer() {
        if (slidingLayer == null) {
            slidingLayer = (TeltevikSlidingLayer) mRootView.findViewById(R.id.sliding_layer);
        }
        // Opening the layer turns the chevron down and keeps that rotation; closing plays the up
        // rotation without fill-after, so the chevron goes back to its resting state.
        slidingLayer.setOnInteractListener(new TeltevikSlidingLayer.OnInteractListener() {
            @Override
            public void onOpen() {
                rotateShowMoreIndicator(R.anim.teltevik_chevron_rotate_down, true);
            }

            @Override
            public void onClose() {
                rotateShowMoreIndicator(R.anim.teltevik_chevron_rotate_up, false);
            }

            @Override
            public void onOpened() {
            }

            @Override
            public void onClosed() {
            }
        });
    }

    private void rotateShowMoreIndicator(int animationId, boolean setFillAfter) {
        if (showMore == null) {
            return;
        }
        final Animation animation = AnimationUtils.loadAnimation(mContext, animationId);
        animation.setRepeatCount(1);
        showMore.startAnimation(animation);
        animation.setFillAfter(setFillAfter);
    }

    private void adjustSlideLayerHeight(int rows, int columns, int singleIconHeight, int heightMargin, int pullStripHeightInPixels) {
        // The pull strip is only present when there is more than one row, so its height only
        // counts then.
        int showMoreStripHeight = rows == 1 ? 0 : pullStripHeightInPixels;
        int availableHeight = calcAvailableHeight();

        // Whole rows that fit above the anchor. Example: 400 px available, rows 177 px high, strip
        // 48 px: 400 / 177 = 2, but 2*177 + 48 = 402 is more than 400, so only 1 row is kept.
        int fitInRowsNumber = availableHeight / singleIconHeight;
        // Check if on the edge, like icons can perfectly fill the rows, but a pull strip is also needed
        if (fitInRowsNumber * singleIconHeight + showMoreStripHeight > availableHeight) {
            fitInRowsNumber = fitInRowsNumber - 1;
        }

        final int maxRows = Math.min(rows, fitInRowsNumber);
        // Offset passed to the sliding layer is one row plus margin plus strip.
        slidingLayer.setOffsetWidth(singleIconHeight + heightMargin + showMoreStripHeight);
        // Layer height covers the rows that fit (never more than the grid has), plus the bottom
        // margin and the strip.
        slidingLayer.getLayoutParams().height = maxRows * singleIconHeight + heightMargin + showMoreStripHeight;
    }

    private int calcAvailableHeight() {
        final int[] location = new int[2];
        // Space above the anchor is its screen top minus the top of the visible frame, whose top
        // is used as the status bar height.
        mAnchor.getLocationOnScreen(location);
        Rect rectangle = new Rect();
        mAnchor.getWindowVisibleDisplayFrame(rectangle);
        int statusBarHeight = rectangle.top;

        return location[1] - statusBarHeight;
    }


    /**
     * Rounds up: 8 items in 5 columns give 8/5 = 1 plus 1 for the remainder, so 2 rows; zero
     * columns give 0 rows.
     */
    private int calcRowNumber(int total, int columns) {
        if (columns == 0) return 0;
        int row = total / columns;
        row += total % columns == 0 ? 0 : 1;
        return row;
    }

    private void addPullupStripAsFirstRow() {
        showMore = (ImageView) mRootView.findViewById(R.id.show_more_icons);
        showMore.setVisibility(View.VISIBLE);
        mRootView.findViewById(R.id.show_more_icons_up_strip).setVisibility(View.VISIBLE);
        mRootView.findViewById(R.id.show_more_icons_down_strip).setVisibility(View.VISIBLE);
    }

    private void addActionItemToGridContainer(int column, int row, ActionItem action, int itemLeftRightMarginInPixels, int itemTopBottomMarginInPixels,
                                              boolean isLastRow, boolean isLastItemInRow, boolean isSettingItem) {
        NetworkImageView img;
        ImageView lock;
        View container;

        // The settings button gets grid params only; it is not added to mActionItemList or
        // mActionItemViewsList and does not advance mChildPos.
        if (isSettingItem) {
            GridLayout.LayoutParams lp = getItemInGridLayoutParams(column , row ,itemLeftRightMarginInPixels, itemTopBottomMarginInPixels, isLastRow, isLastItemInRow);
            addSettingsBtnToTrack(lp);
            return ;
        }
        mActionItemList.add(action);
        container = inflater.inflate(R.layout.teltevik_contextual_suggestions_popup_emoticon_item, null);
        mActionItemViewsList.add(container);

        // Must run before the response listener can succeed, since onSuccess looks up the spinner
        // by the id set in addProgressBar.
        addProgressBar(container);

        lock = (ImageView) container.findViewById(R.id.teltevik_ebp_emoticons_item_locked_icon);
        img = (NetworkImageView) container.findViewById(R.id.teltevik_action_item_icon);
        ViewGroup.LayoutParams lp = img.getLayoutParams();
        lp.width = TeltevikPrivateConfig.getInstance().iconInSuggestionPopupWidth;
        lp.height = TeltevikPrivateConfig.getInstance().iconInSuggestionPopupHeight;
        img.setMinimumWidth(TeltevikPrivateConfig.getInstance().iconInSuggestionPopupWidth);
        img.setMinimumHeight(TeltevikPrivateConfig.getInstance().iconInSuggestionPopupHeight);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        img.setLayoutParams(lp);

        GridLayout.LayoutParams containerLp = getItemInGridLayoutParams(column , row ,itemLeftRightMarginInPixels, itemTopBottomMarginInPixels, isLastRow, isLastItemInRow);
        container.setLayoutParams(containerLp);
        // Captured now because mChildPos is advanced after the view is added; the click handler
        // keeps this value.
        final int position = mChildPos;

        registerImgerResponseListener(img, lock, container, action);
        addImageToRequestQueue(action, img);
        bindImageContainer(action, container, lock, img, position);

        mTrack.addView(container);

        mChildPos++;
    }


    private GridLayout.LayoutParams getItemInGridLayoutParams(int column, int row, int itemLeftRightMarginInPixels, int itemTopBottomMarginInPixels, boolean isLastRow, boolean isLastItemInRow) {
        GridLayout.LayoutParams containerLp = new GridLayout.LayoutParams();
        containerLp.height = GridLayout.LayoutParams.WRAP_CONTENT;
        containerLp.width = GridLayout.LayoutParams.WRAP_CONTENT;
        // Every cell has left and top margins; only the last column gets a right margin and only
        // the last row a bottom one, so adjacent cells are spaced by a single margin.
        containerLp.leftMargin = itemLeftRightMarginInPixels;
        containerLp.topMargin = itemTopBottomMarginInPixels;
        if (isLastItemInRow) {
            containerLp.rightMargin = itemLeftRightMarginInPixels;
        }
        if (isLastRow) {
            containerLp.bottomMargin = itemTopBottomMarginInPixels;
        }
        containerLp.setGravity(Gravity.CENTER);
        containerLp.columnSpec = GridLayout.spec(column);
        containerLp.rowSpec = GridLayout.spec(row);
        return containerLp;
    }


    private void addImageToRequestQueue(ActionItem action, NetworkImageView img) {
        final TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
        final IconData icon = action.getIconData();
        // Starts the image load through the shared Volley image loader, with URL and cache bounds
        // taken from the config for this icon.
        img.setImageUrl(config.getIconUrl(icon,false,false), icon, Volley.getImageLoader(),
                config.getMaxWidthForCache(icon), config.getMaxHeightForCache(icon), true);
    }

    private void registerImgerResponseListener( final NetworkImageView img, final ImageView lockImage, final View imageContainer, final ActionItem action) {
        img.registerResponseListener(new IResponseListener() {

            @Override
            public void onSuccess() {
                try {
                    // Once the image arrives, the helper sets the icon and lock overlay and the
                    // spinner is hidden; any error is logged so the popup stays up.
                    mLockedIconHelper.setIconAndLockVisibility(img, lockImage, action.getIconData());

                    ProgressBar spinner = (ProgressBar) imageContainer.findViewById(R.id.teltevik_progress_bar_id);
                    spinner.setVisibility(View.GONE);

                } catch(Throwable t) {
                    Log.e(true,TAG,"Exception in IResponseListener onSuccess",t);
                }

            }

            @Override
            public void onError() {
                // This flag is only read for the log message.
                final boolean closePopup = TeltevikPrivateConfig.getInstance().noInternetPopupClose;
                Log.i(TAG,"Error loading image in quick action" + (closePopup ? ". Closing the popup" : ""));
                // Posted to the main looper because toast and dismiss must run on the UI thread;
                // the delay comes from the config.
                Handler h = new Handler(Looper.getMainLooper());
                h.postDelayed(new NonThrowingRunnable(TAG,"addActionItem.onError","") {

                    @Override
                    public void innerRun() {
                        // Only a popup still on screen is closed, so a popup already dismissed
                        // during the delay is left alone.
                        if(isShowing()) {
                            Log.i(TAG,"Dissmissing window because of error loading image");
                            // English fallback text, used when reading the string resource throws.
                            String toastString = "Please make sure you are connected to the Internet";
                            try {
                                toastString = mContext.getResources().getString(R.string.teltevik_check_internet_connection);
                            } catch(Throwable ex) {
                                Log.w(true,TAG,"Caught Exception while getting make sure connected to intenet toast string",ex);
                            }
                            Toast toast = Toast.makeText(mContext,toastString,Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER,0,0);
                            toast.show();
                            dismiss();

                        }
                    }
                }, TeltevikPrivateConfig.getInstance().noInternetPopupCloseDelay);
            }
        });
    }

	/**
	 * Each icon is counted with its left margin, and one margin is kept back for the last right
	 * margin. Example: 1080 px screen, 27 px margin, 150 px icon: (1080 - 27) / 177 = 5 columns.
	 */
	private int calcColumnsNumber(final int singleIconWidth, final int margin) {
		final DisplayMetrics dm = new DisplayMetrics();
		mWindowManager.getDefaultDisplay().getMetrics(dm);
		final int screenWidth = dm.widthPixels;
		final int columnNumber = (screenWidth - margin) / singleIconWidth;
		return columnNumber;
    }

    /**
     * Add a single action item.
     *
     * @param action  {@link ActionItem}
     */
    @SuppressLint("InflateParams")
	public void addActionItem(ActionItem action) {

        // Unlike addActionItems, this appends one item and places it at index mChildPos without
        // grid cell params, and an item without icon data is kept with its image hidden.
        mActionItemList.add(action);
        final IconData icon = action.getIconData();
        View container;
        container = inflater.inflate(R.layout.teltevik_contextual_suggestions_popup_emoticon_item, null);
        mActionItemViewsList.add(container);

        addProgressBar(container);

        final ImageView lock = (ImageView) container.findViewById(R.id.teltevik_ebp_emoticons_item_locked_icon);
        final NetworkImageView img = (NetworkImageView) container.findViewById(R.id.teltevik_action_item_icon);
        ViewGroup.LayoutParams lp = img.getLayoutParams();
        lp.width = TeltevikPrivateConfig.getInstance().iconInSuggestionPopupWidth;
        lp.height = TeltevikPrivateConfig.getInstance().iconInSuggestionPopupHeight;
        img.setMinimumWidth(TeltevikPrivateConfig.getInstance().iconInSuggestionPopupWidth);
        img.setMinimumHeight(TeltevikPrivateConfig.getInstance().iconInSuggestionPopupHeight);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        img.setLayoutParams(lp);
        final ActionItem actionAsFinal = action;

        if (icon != null) {
            registerImgerResponseListener(img, lock, container, actionAsFinal);
            addImageToRequestQueue(action, img);

        } else {
            img.setVisibility(View.GONE);
        }

        final int position = this.mChildPos;
        bindImageContainer(actionAsFinal, container, lock, img, position);

        // Inserting at mChildPos keeps view order the same as mActionItemList order.
        mTrack.addView(container, mChildPos);
        mChildPos++;
    }

    private void bindImageContainer(final ActionItem action, View container, final ImageView lock, final NetworkImageView img, final int position) {
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedOnActionItem) {
                try{
                    // Clicks go to the locked-icon helper, which calls back into
                    // callItemClickListener with this context; any exception is caught so a click
                    // cannot crash the host.
                    mLockedIconHelper.onIconClicked(img, lock, action.getIconData(), new QuickActionIconClickContext(clickedOnActionItem, position, action.getActionId()));
                } catch(Throwable ex) {
                    Log.e(true,TAG,"Caught Exception in onClick on action item",ex);
                }
            }
        });
    }

    public void clearActionItems() {
        // Resets the position counter with the lists so new items start at index 0 again; this
        // needs mTrack, which only the grid layout provides.
        mTrack.removeAllViews();
        mChildPos = 0;
        mActionItemViewsList.clear();
        mActionItemList.clear();

    }


    /**
     * Returns without doing anything when there is no grid, as in icon-info mode.
     */
    public void addSettingsBtnToTrack(GridLayout.LayoutParams layoutParams) {
        if (mTrack == null) return;
        layoutParams.setGravity(Gravity.CENTER);
        final ImageView settingBtn = new ImageView(mContext);
        settingBtn.setImageResource(R.drawable.teltevik_settings_btn);
        settingBtn.setLayoutParams(layoutParams);
        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the settings screen from the host context.
                Intent intent = new Intent(v.getContext(), TeltevikSettingsActivity.class);
                mContext.startActivity(intent);
            }
        });

        mTrack.addView(settingBtn);
    }

    private void addProgressBar(View container) {

        final View relativeLayout = container.findViewById(R.id.relative_container);
        // Icons at least 76 dp wide get the large spinner style, smaller ones the small style.
        final int progressBarThreshold = TeltevikUiUtil.convertDipsToPixels(76);
        final int progressBarDefaultStyle = TeltevikPrivateConfig.getInstance().iconInSuggestionPopupWidth >= progressBarThreshold
                ? android.R.attr.progressBarStyleLarge
                : android.R.attr.progressBarStyleSmall;

        final ProgressBar pb = new ProgressBar(mContext, null, progressBarDefaultStyle);
        // The fixed id lets onSuccess find this spinner and hide it.
        pb.setId(R.id.teltevik_progress_bar_id);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        pb.setLayoutParams(params);
        ((ViewGroup)relativeLayout).addView(pb);
    }

    public void addActionIconInfo(ActionItem action) {
    	// Icon-info mode only: mIconText is set only when the icon-info layout is inflated.
    	mIconText.setText(action.getTitle());
    }

    /**
     * Set listener for action item clicked.
     * @param listener
     */
    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mItemClickListener = listener;
    }

    /**
     * Show quickaction popup. Popup is automatically positioned, on top or bottom of anchor view.
     *
     */
    public void show(Point arrowCenterOffsetFromAnchorTopLeft, Point arrowCenterOffsetFromAnchorBottomLeft, boolean fillParentWidth) {
        // Registered before positioning, so dismissAllOpenQuickActions can reach the popup as soon
        // as it is shown.
        sOpenedQuickActions.add(this);
        preShow(fillParentWidth);
        setAnimationStyle();

        // Calling adjust layout will also set window's size
        adjustLayout(arrowCenterOffsetFromAnchorTopLeft, arrowCenterOffsetFromAnchorBottomLeft);

        if(mAnimateTrack) {
        	// The popup animates from the anchor position to its final position, so wait a little before it appears
        	int offsetBase = mContext.getResources().getInteger(R.integer.teltevikPopupAimationTime) - 50; // Approximate offset time
        	// Example: if the animation time resource is 300 and this offset is 40, the grid
        	// starts after 250 ms and child 2 fades in after 250 + 2*40 = 330 ms.
        	int fadeInOffset = mContext.getResources().getInteger(R.integer.teltevikContextualPopupFadeInAimationOffset);

        	mTrackAnim.setStartOffset(offsetBase);

        	if (!isIconInfo) {
	        	mTrack.startAnimation(mTrackAnim);

	        	// Fade in the items one after the other
	        	for(int i = 0, numChildren = mTrack.getChildCount(); i < numChildren; i++) {
	        		Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.teltevik_contextual_fade_in);
	        		fadeInAnimation.setStartOffset(offsetBase + (i * fadeInOffset));
	        		mTrack.getChildAt(i).startAnimation(fadeInAnimation);
	        	}
	        }
        }
    }

    /**
     * The delayed dismiss is posted on the root view and runs after the delay set in the config.
     */
    public void showAndCloseAfterDelay(Point arrowCenterOffsetFromAnchorTopLeft, Point arrowCenterOffsetFromAnchorBottomLeft, boolean fillParentWidth) {
        show(arrowCenterOffsetFromAnchorTopLeft,arrowCenterOffsetFromAnchorBottomLeft, fillParentWidth);
        mRootView.postDelayed(new Runnable() {
            public void run() {
                dismiss();
            }
        }, TeltevikPrivateConfig.getInstance().popupDismissDelay);
    }

    @SuppressLint("NewApi")
	@Override
    public void onGlobalLayout() {	
    	// After dismissal the listener detaches itself on API 16 and up; on older versions it
    	// stays attached but this branch does nothing more.
    	if(mDismissed) {
    		if (Utils.isAndroidVersionAtLeast(16)) {
    			mAnchor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    		}
    	} else {
    		// The offsets are null until show() has run adjustLayout once, so layouts before the
    		// first show do not position the popup.
    		if(mArrowCenterOffsetFromAnchorTopLeft != null && mArrowCenterOffsetFromAnchorBottomLeft != null) {
    			adjustLayout(mArrowCenterOffsetFromAnchorTopLeft, mArrowCenterOffsetFromAnchorBottomLeft);
    		}
    	}
    }

    /**
     * Position the popup relative to the anchor and show or update it.
     */
    private void adjustLayout(Point arrowCenterOffsetFromAnchorTopLeft, Point arrowCenterOffsetFromAnchorBottomLeft) {
    	
    	// Get anchor coordinates
    	final int[] location = new int[2];
    	
    	// Stored so later global layouts can run the same positioning again.
    	mArrowCenterOffsetFromAnchorTopLeft = arrowCenterOffsetFromAnchorTopLeft;
    	mArrowCenterOffsetFromAnchorBottomLeft = arrowCenterOffsetFromAnchorBottomLeft;

    	mAnchor.getLocationOnScreen(location);
    	final Rect anchorRect = new Rect(location[0], location[1], location[0] + mAnchor.getWidth(), location[1] + mAnchor.getHeight());

    	// Get root width and height
    	mRootView.measure(0, 0);

    	final int rootWidthWithMode = mRootView.getMeasuredWidth();
    	final int rootHeightWithMode = mRootView.getMeasuredHeight();

    	// MeasureSpec.getSize drops the mode bits that measure(0, 0) may leave, keeping only the
    	// pixel size.
    	final int rootWidth = View.MeasureSpec.getSize(rootWidthWithMode);
    	final int rootHeight = View.MeasureSpec.getSize(rootHeightWithMode);
    	
    	// Get our displays width
		final DisplayMetrics dm = new DisplayMetrics();
		mWindowManager.getDefaultDisplay().getMetrics(dm);
		final int screenWidth = dm.widthPixels;
    	
    	// Set x to left of anchor
    	int xPos = 0;
    	
    	// Desired x position of arrow body center
    	int xPosArrowCenter = anchorRect.left + mArrowCenterOffsetFromAnchorTopLeft.x;
    	// Example on a 1080 px screen with a 600 px popup (half 300): arrow at x 200 gives xPos 0;
    	// arrow at 900 gives 1080 - 600 = 480; arrow at 500 gives 500 - 300 = 200.
    	if (rootWidth > screenWidth) {
    		xPos = 0;
    	} else {
        	final int halfWidth = rootWidth / 2;
        	if ((halfWidth) > xPosArrowCenter) {
        		// place on the left
        		xPos = 0;
        	} else if (xPosArrowCenter + halfWidth> screenWidth) {
        		// Constrict to the right
        		xPos = screenWidth - rootWidth;
        	} else {
        		// center the popup on the arrow
        		xPos = xPosArrowCenter - halfWidth;
        	}
    	}

    	// X position offset from the anchor view's left border. This is the popup's left border, relative
    	// to the anchor view's left border
    	int xPosOffsetFromAnchor = xPos - anchorRect.left;
    	// In grid mode the offset cancels the anchor's left edge, so the popup's left edge lands
    	// at screen x 0.
    	if(!isIconInfo) {
    		 xPosOffsetFromAnchor = 0 - anchorRect.left;
    	}
    	
    	boolean onTop = true;

    	Rect rectgle= new Rect();
		mAnchor.getWindowVisibleDisplayFrame(rectgle);
		int statusBarHeight= rectgle.top;
		// Set the y by checking if there is no space on top
		int rootTop = anchorRect.top - rootHeight + mArrowCenterOffsetFromAnchorTopLeft.y - statusBarHeight;
		if (rootTop < 0) {
			// Have it below
				onTop = false;
		}
		// This data needs to be translated to popup coordinates, not anchor's
		final int arrowCenterInRoot = xPosArrowCenter - xPos;

		final View bubbleLayout = mRootView.findViewById(R.id.teltevik_contextual_popup_frame_layout);
		    	if (onTop) {
    		
    		if(bubbleLayout != null && bubbleLayout instanceof ContextualBubbleFrameLayout) {
        		((ContextualBubbleFrameLayout) bubbleLayout).setArrowDown(arrowCenterInRoot);
        	}

    		// showAsDropDown measures from the anchor's bottom edge; moving up by anchor height
    		// plus popup height, minus 2 dp, puts the popup's bottom 2 dp below the anchor's top.
    		int heightOffset = TeltevikUiUtil.convertDipsToPixels(2) - rootHeight - anchorRect.height();

        	try {
        		// A popup already on screen is moved with update instead of being shown a second
        		// time; this path also serves repositioning from onGlobalLayout.
        		if (mWindow.isShowing()) {
        			mWindow.update(mAnchor, xPosOffsetFromAnchor, heightOffset, mWindow.getWidth(), mWindow.getHeight());
        		} else {
        			mWindow.showAsDropDown(mAnchor, xPosOffsetFromAnchor, heightOffset);
        		}
    		} catch(Throwable ex) {
    			Log.e(true,TAG,"Caught error while opening popup",ex);
    			// Errors from showing or moving the window are logged and positioning stops there.
    			return;
    		}
    	} else {
    		if(bubbleLayout != null && bubbleLayout instanceof ContextualBubbleFrameLayout) {
        		((ContextualBubbleFrameLayout) bubbleLayout).setArrowUp(arrowCenterInRoot);
        	}
    		try {
    			if (mWindow.isShowing()) {
    				// Below the anchor, the popup is raised by the bottom-left offset's y so its
    				// arrow lines up with that point.
    				mWindow.update(mAnchor, xPosOffsetFromAnchor, -mArrowCenterOffsetFromAnchorBottomLeft.y, mWindow.getWidth(), mWindow.getHeight());
    			} else {
    				mWindow.showAsDropDown(mAnchor, xPosOffsetFromAnchor, -mArrowCenterOffsetFromAnchorBottomLeft.y);
    			}
    		} catch(Throwable ex) {
    			Log.e(true,TAG,"Caught error while opening popup",ex);
    			return;
    		}
    	}
	}

    /**
     * Set animation style; the window itself is not animated.
     */
    private void setAnimationStyle() {
        mWindow.setAnimationStyle(0);
    }

    /**
     * Set listener on window dismissed.
     */
    public void setOnDismissListener(QuickAction.OnDismissListener listener) {
        mDismissListener = listener;
    }

    @Override
    public void onDismiss() {
        // Setting this lets onGlobalLayout detach the anchor listener on the next layout pass.
        mDismissed = true;
        
        Log.d("TeltevikQuickAction","removing quick action from hashset of opened quick actions");
        // Removes the instance from the static registry, so the helpers at the end no longer reach
        // it.
        sOpenedQuickActions.remove(this);

        if (mDismissListener != null) {
            mDismissListener.onDismiss();
        }
    }

    private void callItemClickListener(final QuickActionIconClickContext context) {
        if (mItemClickListener != null) {
            // The caller's listener runs before any dismiss, with the position and action id
            // captured when the item was bound.
            mItemClickListener.onItemClick(this, context.pos, context.actionId);
        }

        // pos is an index into mActionItemList, which holds because mChildPos and that list grow
        // together for icon items.
        if (!getActionItem(context.pos).isSticky()) {
            // Dismiss through a post on the view that was clicked
            context.clickedOnActionItem.post(new NonThrowingRunnable("TeltevikQuickAction","after calling onItemClick","") {
                @Override
                public void innerRun() {
                    dismiss();
                }
            });
        }
    }


    public static interface OnActionItemClickListener {
        public abstract void onItemClick(QuickAction source, int pos, int actionId);
    }

    /**
     * Listener for window dismiss
     */
    public static interface OnDismissListener {
        public abstract void onDismiss();
    }
    
    /**
     * Walks a copy because dismissal leads to onDismiss removing entries from the live set.
     * Returns true when at least one popup was showing and got dismissed; exceptions are logged
     * and the result so far is returned.
     */
    public static boolean dismissAllOpenQuickActions() {
    	boolean closedSomething = false;
    	try {
    		Log.d(TAG, "dismissing all quick actions");
    		Log.d(TAG,"Closing opened quickactions");
    		HashSet<QuickAction> secondary = new HashSet<QuickAction>(sOpenedQuickActions);
    		for(QuickAction qa : secondary) {
    			if(qa.isShowing()) {
	    			qa.dismiss();
	    			closedSomething = true;
    			} else {
    				Log.d(TAG,"An opened quickaction is not showing");
    			}
	    	}
    	} catch(Exception e) {
    		Log.w(true, TAG, "caught Exception while dismissing all opened quick actions", e);
    	}
    	
    	return closedSomething;
    }

    public static void cancelAutoDismissOfAllOpenQuickActions() {
    	// Asks each registered popup to cancel its pending auto-dismiss.
    	for(QuickAction quickAction : sOpenedQuickActions) {
			quickAction.cancelDismissal();
    	}
    }

	public void setTouchInterceptor(View.OnTouchListener onTouchListener) {
		mOnTouchListener = onTouchListener;
	}

	@Override
	protected boolean processPopupTouchEvent(View v, MotionEvent event) {
		// The superclass handling always runs first; the interceptor then sees every event too,
		// and the event counts as consumed if either one consumes it.
		boolean retConsumed = super.processPopupTouchEvent(v, event);
		
		if( mOnTouchListener != null ) {
			retConsumed |= mOnTouchListener.onTouch(v, event);
		}
		
		return retConsumed;
	}
	
}
