/*
 * Draws a speech-bubble background: a rounded rectangle with a triangular pointer on its bottom or
 * top edge. Sizes and colours are read once from styled attributes. Two ShapeDrawables, a fill and
 * a stroke, share one PathShape inside the LayerDrawable that becomes the background. setArrowDown
 * and setArrowUp move pointerHeight of padding between top and bottom, store the pointer's x
 * position and force a relayout. onLayout then rebuilds the path at the view's current size and
 * gives both layers a new PathShape.
 */
package com.teltevik.blur;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.AttributeSet;

import com.teltevik.Log;
import com.teltevik.R;
import com.teltevik.ViewUtils;

import java.util.Locale;

public class ContextualBubbleView extends BlurLinearLayout {

    private static final int DEFAULT_CORNER_RADIUS = 12;
    private static final int DEFAULT_POINTER_WIDTH = 15;
    private static final int DEFAULT_POINTER_HEIGHT = (int) (15);
    private static final int DEFAULT_BUBBLE_COLOR = 0x66000000;
    private static final int DEFAULT_BUBBLE_OUTLINE_COLOR = 0xFF000000;
    private static final int DEFAULT_SHADOW_COLOR = 0xFF888888;
    private static final int DEFAULT_SHADOW_RADIUS = 0;
    private static final int DEFAULT_SHADOW_OFFSET_X = 0;
    private static final int DEFAULT_SHADOW_OFFSET_Y = 0;
    private static final int DEFAULT_BUBBLE_GRADIENT_TOP_COLOR = 0x66000000;
    private static final int DEFAULT_BUBBLE_GRADIENT_BOTTOM_COLOR = 0x66000000;
    private static final int DEFAULT_BUBBLE_OUTLINE_WIDTH = 1;


    private static final String TAG = "TeltevikContextualBubbleView";

    /**
     * Used both for the triangle's height and for the padding shifts in setArrowDown and
     * setArrowUp, so changing it between those calls leaves top and bottom padding shifted by
     * different amounts.
     */
    int pointerHeight = DEFAULT_POINTER_HEIGHT;
    /**
     * calculateBubblePath sets this to -1 when the bubble is too small; nothing here sets it back,
     * so later layouts draw only the rounded rectangle.
     */
    private int pointerWidth = DEFAULT_POINTER_WIDTH;
    private int cornerRadius = DEFAULT_CORNER_RADIUS;
    private int bubbleColor = DEFAULT_BUBBLE_COLOR;
    private int bubbleOutlineColor = DEFAULT_BUBBLE_OUTLINE_COLOR;
    private int shadowColor = DEFAULT_SHADOW_COLOR;
    private int bubbleGradientTopColor= DEFAULT_BUBBLE_GRADIENT_TOP_COLOR;
    private int bubbleGradientBottomColor = DEFAULT_BUBBLE_GRADIENT_BOTTOM_COLOR;
    private int shadowRadius = DEFAULT_SHADOW_RADIUS;
    private int shadowOffsetX = DEFAULT_SHADOW_OFFSET_X;
    private int shadowOffsetY = DEFAULT_SHADOW_OFFSET_Y;
    private int bubbleOutlineWidth = DEFAULT_BUBBLE_OUTLINE_WIDTH;
    private PathShape pathShape;
    private Path bubblePath;
    /**
     * calculateBubblePath treats this as an x position relative to the view root.
     */
    private float pointerCenter;
    private ShapeDrawable fillLayer;
    private ShapeDrawable outlineLayer;
    /**
     * Makes the next onLayout rebuild the path even when the view's bounds did not change.
     */
    private boolean forceLayout = false;
    /**
     * The setters compare against this, so the padding moves only on a real flip; calling
     * setArrowUp twice shifts it once.
     */
    private boolean arrowDown = true;


    /**
     * Both constructors run initAttributes, which installs the LayerDrawable background that
     * onLayout later casts.
     */
    public ContextualBubbleView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public ContextualBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    /**
     * Example with cornerRadius 12 and pointerHeight 15 on zero base padding: while up, padding is
     * top 27 and bottom 12; this call restores top 12 and bottom 27. The width argument is the
     * pointer tip's x relative to the view root.
     */
    public void setArrowDown(float width){
        if(!arrowDown){
            setPadding(getPaddingLeft(),getPaddingTop()-pointerHeight,getPaddingRight(),getPaddingBottom()+pointerHeight);
        }
        arrowDown = true;
        setArrowLocation(width);
    }

    /**
     * Mirror of setArrowDown: moves pointerHeight of padding from bottom to top so content clears
     * the pointer on the top edge.
     */
    public void setArrowUp(float width){
        if(arrowDown){
            setPadding(getPaddingLeft(),getPaddingTop()+pointerHeight,getPaddingRight(),getPaddingBottom()-pointerHeight);
        }
        arrowDown = false;
        setArrowLocation(width);
    }

    /**
     * The forceLayout flag is needed because a pointer move alone leaves the bounds unchanged, and
     * onLayout would otherwise skip the rebuild.
     */
    private void setArrowLocation(float width){
        pointerCenter = width;
        forceLayout = true;
        requestLayout();
    }

    /**
     * The path is built in the view's own coordinates starting at 0, not in parent coordinates.
     * Example: width 200 with a 2px outline gives inset 1, so the path spans x 1 to 199.
     */
    @SuppressLint("DrawAllocation")
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if(!changed && !forceLayout){
            return;
        }

        // Inset by half the stroke width so the outline is not clipped
        float inset = bubbleOutlineWidth*0.5f;
        calculateBubblePath(0+inset,0+inset,(r-l)-inset,(b-t)-inset);

        int width = r - l;
        int height = b - t;

        // Intrinsic size and bounds both match the view, so the layers draw at 1:1 from the
        // origin.
        fillLayer.setIntrinsicWidth(width);
        fillLayer.setIntrinsicHeight(height);
        fillLayer.setBounds(0, 0, width, height);

        outlineLayer.setIntrinsicWidth(width);
        outlineLayer.setIntrinsicHeight(height);
        outlineLayer.setBounds(0, 0, width, height);

        // The cast relies on the background still being the LayerDrawable from initAttributes; any
        // other background type throws ClassCastException here.
        LayerDrawable drawable = (LayerDrawable) getBackground();
        drawable.setBounds(0, 0, width, height);

        // PathShape scales its path from the given standard size to the drawable bounds; passing
        // the view size keeps that scale at 1, so the path's pixel coordinates are used as they
        // are.
        pathShape = new PathShape(bubblePath, width, height);
        fillLayer.setShape(pathShape);
        outlineLayer.setShape(pathShape);

        forceLayout = false;
    }

    /**
     * Defaults are raw pixel counts, not density-scaled. The TypedArray must be recycled before
     * the method continues, as it is.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.TeltevikContextualBubbleView);

        pointerHeight = styledAttributes.getDimensionPixelSize(R.styleable.TeltevikContextualBubbleView_teltevik_contextual_bubble_pointerHeight, DEFAULT_POINTER_HEIGHT);
        pointerWidth = styledAttributes.getDimensionPixelSize(R.styleable.TeltevikContextualBubbleView_teltevik_contextual_bubble_pointerWidth, DEFAULT_POINTER_WIDTH);
        cornerRadius = styledAttributes.getDimensionPixelSize(R.styleable.TeltevikContextualBubbleView_teltevik_contextual_bubble_cornerRadius, DEFAULT_CORNER_RADIUS);
        bubbleColor = styledAttributes.getColor(R.styleable.TeltevikContextualBubbleView_teltevik_contextual_bubble_color, DEFAULT_BUBBLE_COLOR);
        bubbleOutlineColor = styledAttributes.getColor(R.styleable.TeltevikContextualBubbleView_teltevik_contextual_bubble_outlineColor, DEFAULT_BUBBLE_OUTLINE_COLOR);
        bubbleOutlineWidth = styledAttributes.getDimensionPixelSize(R.styleable.TeltevikContextualBubbleView_teltevik_contextual_bubble_outlineWidth, DEFAULT_BUBBLE_OUTLINE_WIDTH);
        shadowColor = styledAttributes.getColor(R.styleable.TeltevikContextualBubbleView_teltevik_contextual_bubble_shadowColor, DEFAULT_SHADOW_COLOR);
        shadowRadius = styledAttributes.getDimensionPixelSize(R.styleable.TeltevikContextualBubbleView_teltevik_contextual_bubble_shadowRadius, DEFAULT_SHADOW_RADIUS);
        shadowOffsetX = styledAttributes.getDimensionPixelOffset(R.styleable.TeltevikContextualBubbleView_teltevik_contextual_bubble_shadowOffsetX, DEFAULT_SHADOW_OFFSET_X);
        shadowOffsetY = styledAttributes.getDimensionPixelOffset(R.styleable.TeltevikContextualBubbleView_teltevik_contextual_bubble_shadowOffsetY, DEFAULT_SHADOW_OFFSET_Y);
        bubbleGradientTopColor = styledAttributes.getColor(R.styleable.TeltevikContextualBubbleView_teltevik_contextual_bubble_gradientTopColor, DEFAULT_BUBBLE_GRADIENT_TOP_COLOR);
        bubbleGradientBottomColor = styledAttributes.getColor(R.styleable.TeltevikContextualBubbleView_teltevik_contextual_bubble_gradientBottomColor, DEFAULT_BUBBLE_GRADIENT_BOTTOM_COLOR);

        styledAttributes.recycle();

        // Example with defaults: 2*12 + 15 + 1 = 40 for both width and height, the smallest size
        // that fits two corners, the pointer and the stroke.
        final int minimumMeasuredWidth = 2 * cornerRadius + pointerWidth + bubbleOutlineWidth;
        final int minimumMeasuredHeight = 2 * cornerRadius + pointerHeight + bubbleOutlineWidth;
        setMinimumWidth(minimumMeasuredWidth);
        setMinimumHeight(minimumMeasuredHeight);

        // This starting value is half the minimum width, e.g. 20, although calculateBubblePath
        // later treats pointerCenter as a root-relative x.
        pointerCenter = minimumMeasuredWidth/2.f;
        arrowDown = true;

        this.bubblePath = new Path();
        pathShape = new PathShape(this.bubblePath, minimumMeasuredWidth, minimumMeasuredHeight);

        // Fill is layer 0 and the outline is layer 1, so the stroke is drawn over the fill.
        fillLayer = new ShapeDrawable(pathShape);
        fillLayer.getPaint().setStyle(Paint.Style.FILL);
        fillLayer.getPaint().setColor(bubbleColor);
        fillLayer.getPaint().setAntiAlias(true);

        outlineLayer = new ShapeDrawable(pathShape);
        outlineLayer.getPaint().setStyle(Paint.Style.STROKE);
        outlineLayer.getPaint().setColor(bubbleOutlineColor);
        outlineLayer.getPaint().setStrokeWidth(bubbleOutlineWidth);
        outlineLayer.getPaint().setAntiAlias(true);

        LayerDrawable ld = new LayerDrawable(new Drawable[] {fillLayer, outlineLayer});

        // Padding is captured before setBackgroundDrawable, because setting a background can
        // replace the view's padding; it is then reapplied with the extra space.
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        setBackgroundDrawable(ld);
        // Top gets cornerRadius; bottom gets cornerRadius plus pointerHeight, matching the initial
        // arrowDown state.
        setPadding(paddingLeft, paddingTop + cornerRadius, paddingRight, paddingBottom + cornerRadius + pointerHeight);
    }

    /**
     * Rebuilds bubblePath inside the rectangle l,t,r,b and clamps the pointer so it never overlaps
     * a corner arc. Example: l 1, r 199, cornerRadius 12 and pointerWidth 15 give boundaries 20.5
     * and 179.5, so a tip at 5 is moved to 20.5.
     */
    private void calculateBubblePath(float l, float t, float r, float b) {
        bubblePath.reset();

        final float width = r - l;
        final float height = b - t;
        final float halfPointerWidth = pointerWidth / 2f;
        final float leftPointerCenterBoundary = l + cornerRadius + halfPointerWidth;
        final float rightPointerCenterBoundary = r - cornerRadius - halfPointerWidth;

        final float cornerDiameter = 2 * cornerRadius;
        // Pointer center is given relative to the view root; convert it to this view's coordinates
        float pointerCenterTemp=pointerCenter-ViewUtils.getRelativeLeftToViewRoot(this);

        // With the defaults this triggers when the width is under 39. The pointer is disabled and
        // the right edge is pulled in to one corner diameter.
        if (width - cornerDiameter < pointerWidth) {
            Log.w(true, TAG, String
                    .format(Locale.US, "Not showing pointer cause there is not enough room for it. L:%s, T:%s, R:%s, B:%s, Pointer width:%s", l, t, r, b, pointerWidth));
            pointerWidth = -1;
            r = l + cornerDiameter;
        }

        // Because the clamping sits in the same else-if chain, it is skipped when the height is
        // too small; the pointer is disabled in that case anyway.
        if (height < cornerDiameter) {
            Log.w(true, TAG, String
                    .format(Locale.US, "Setting path height to cornerDiameter as it is less then corner diameter. L:%s, T:%s, R:%s, B:%s, cornerDiameter:%s", l, t, r, b,
                            cornerDiameter));
            pointerWidth = -1;
            b = t + cornerDiameter;
        }
        else if (leftPointerCenterBoundary > pointerCenterTemp) {
            pointerCenterTemp = leftPointerCenterBoundary;
        }
        else if (rightPointerCenterBoundary <pointerCenterTemp) {
            pointerCenterTemp = rightPointerCenterBoundary;
        }

        // One rectangle, one corner diameter square, is moved to each corner in turn. Each arcTo
        // sweeps -90 degrees, so the outline runs counter-clockwise on screen.
        RectF rect = new RectF(0, 0, cornerDiameter, cornerDiameter);

        // The triangle is drawn only when both pointer sizes are positive; otherwise the plain
        // rounded rectangle below is used.
        if(pointerHeight>0 && pointerWidth>0) {

            if(arrowDown){

                // The body's bottom edge sits pointerHeight above the tip. Example: b 99 with
                // pointerHeight 15 gives 84. The outline starts at the tip and returns to it.
                float tempB=b-pointerHeight;

                bubblePath.moveTo(pointerCenterTemp, b);
                bubblePath.lineTo(pointerCenterTemp + halfPointerWidth, tempB);
                bubblePath.lineTo(r - cornerRadius, tempB);
                rect.offsetTo(r - cornerDiameter, tempB-cornerDiameter);
                bubblePath.arcTo(rect, 90, -90);
                bubblePath.lineTo(r, t + cornerRadius);
                rect.offsetTo(r - cornerDiameter, t);
                bubblePath.arcTo(rect, 0, -90);
                bubblePath.lineTo(l + cornerRadius, t);
                rect.offsetTo(l, t);
                bubblePath.arcTo(rect, 270, -90);
                bubblePath.lineTo(l, tempB - cornerRadius);
                rect.offsetTo(l, tempB-cornerDiameter);
                bubblePath.arcTo(rect, 180, -90);
                bubblePath.lineTo(pointerCenterTemp - halfPointerWidth, tempB);
                bubblePath.lineTo(pointerCenterTemp, b);
                bubblePath.close();

            }else { // arrowUp
                // The body's top edge sits pointerHeight below the tip at t. The outline then runs
                // down the left side first.
                float tempT = t + pointerHeight;

                bubblePath.moveTo(pointerCenterTemp, t);
                bubblePath.lineTo(pointerCenterTemp - halfPointerWidth, tempT);
                bubblePath.lineTo(l + cornerRadius, tempT);
                rect.offsetTo(l, tempT);
                bubblePath.arcTo(rect, 270, -90);
                bubblePath.lineTo(l, b - cornerRadius);
                rect.offsetTo(l, b - cornerDiameter);
                bubblePath.arcTo(rect, 180, -90);
                bubblePath.lineTo(r - cornerRadius, b);
                rect.offsetTo(r - cornerDiameter, b - cornerDiameter);
                bubblePath.arcTo(rect, 90, -90);
                bubblePath.lineTo(r, tempT + cornerRadius);
                rect.offsetTo(r - cornerDiameter, tempT);
                bubblePath.arcTo(rect, 0, -90);
                bubblePath.lineTo(pointerCenterTemp + halfPointerWidth, tempT);
                bubblePath.lineTo(pointerCenterTemp, t);
                bubblePath.close();
            }
        }else { // apply only round rect
            // Uses r and b as possibly shrunk by the size checks above.
            bubblePath.addRoundRect(new RectF(l, t, r, b), cornerRadius, cornerRadius, Path.Direction.CW);

        }
    }

    /**
     * Builds a vertical gradient from y 0 to y b-t, from the top colour to the bottom colour. l
     * and r do not affect it, and CLAMP repeats the end colours beyond that span.
     */
    private LinearGradient calculateGradient(int l, int t, int r, int b) {
        return new LinearGradient(0, 0, 0, b - t, bubbleGradientTopColor, bubbleGradientBottomColor, Shader.TileMode.CLAMP);
    }
}
