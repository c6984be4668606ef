package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The project's own pager: a ViewPager that pages its adapter's views horizontally, or vertically
 * once setOrientation(LinearLayout.VERTICAL) is called. Vertical paging moves each page along the
 * y axis and hands the ViewPager its touches with x and y swapped.
 */
public class TeltevikDirectionalViewPager extends ViewPager {

	private int mOrientation = LinearLayout.HORIZONTAL;

	public TeltevikDirectionalViewPager(Context context) {
		super(context);
	}

	public TeltevikDirectionalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOrientation(int orientation) {
		mOrientation = orientation;
		// Horizontal mode removes the transformer, and the pages keep the ViewPager's own
		// placement.
		setPageTransformer(false, orientation != LinearLayout.VERTICAL ? null : new PageTransformer() {
			@Override
			public void transformPage(View page, float position) {
				// Cancel the horizontal offset and put the page below or above instead
				page.setTranslationX(-position * page.getWidth());
				// At position 1 a page is shifted one width left and one height down, which puts
				// it directly below the current page.
				page.setTranslationY(position * page.getHeight());
			}
		});
	}

	/**
	 * Maps the y fraction of the height onto x and the x fraction of the width onto y. In a
	 * 400x800 view, (100, 600) becomes (300, 200). Applying it twice restores the event.
	 */
	private MotionEvent swapXY(MotionEvent ev) {
		float width = getWidth(), height = getHeight();
		ev.setLocation(ev.getY() / height * width, ev.getX() / width * height);
		return ev;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mOrientation != LinearLayout.VERTICAL) {
			return super.onInterceptTouchEvent(ev);
		}
		boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
		// The event is changed in place, so it is swapped back here. Children that receive it when
		// it is not intercepted then see the real coordinates.
		swapXY(ev);
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(mOrientation == LinearLayout.VERTICAL ? swapXY(ev) : ev);
	}
}
