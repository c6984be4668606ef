/*
 * Robolectric tests of the emoticons button. Tapping the button opens a popup whose category tabs,
 * family pages and icon grids let the user put an icon into the edit text. setUp builds the app's
 * layout and passes the button, placeholder, parent and edit text to TeltevikEmoticonsButtonMaker,
 * which must succeed. The helpers find views in the popup: cellsShowing walks the view tree for
 * visible cells showing a given icon, firstTable finds a page's first table, and categoryPage
 * finds a category page by its tag. A second test lowers the stored keywords' version and checks
 * that the button then opens no popup.
 */
package com.teltevik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.os.SystemClock;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.teltevik.data.ParseKeywordsFileTask;
import com.teltevik.data.TeltevikDrawablesCache;
import com.teltevik.data.TeltevikStorageManager;
import com.teltevik.emoticons.button.EmoticonCategoriesPagerAdapter;
import com.teltevik.emoticons.button.TeltevikEmoticonsButtonMaker;
import com.teltevik.testutil.TestBackend;
import com.teltevik.viewpagerindicator.CirclePageIndicator;
import com.teltevik.viewpagerindicator.TabPageIndicator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TeltevikEmoticonsButtonTest {
	private Activity activity;
	private TeltevikEditText editText;
	private TeltevikEmoticonsOnDemandButton button;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Teltevik.init(activity);
		TestBackend.installKeywordsAndIcons(activity);
		// The app's layout: the edit text, the button beside it and the placeholder under them
		LinearLayout parent = new LinearLayout(activity);
		parent.setOrientation(LinearLayout.VERTICAL);
		editText = new TeltevikEditText(activity);
		button = new TeltevikEmoticonsOnDemandButton(activity);
		LinearLayout placeholder = new LinearLayout(activity);
		parent.addView(editText);
		parent.addView(button);
		parent.addView(placeholder);
		activity.setContentView(parent);
		// The maker must return true, or every test would run against a button that was never set
		// up.
		assertTrue(new TeltevikEmoticonsButtonMaker().makeButtonTeltevikEmoticonsButton(button, placeholder, parent, editText));
		idle();
	}

	private static void idle() {
		// Runs all work now due on the paused main looper without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		// (1, 1) falls just inside the view's top-left corner, which is enough to click a laid-out
		// view.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	private static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The shown icon cells under view whose icon is the grid's drawable of the icon. */
	private static List<View> cellsShowing(View view, String icon) {
		List<View> cells = new ArrayList<View>();
		// These are the arguments that make the cache return the instance the grid shows, which is
		// compared with == below.
		Drawable d = TeltevikDrawablesCache.getDrawable(icon, -2, -2, true, "emoticons_grid");
		// Only shown cells count, so icons on pages that are not visible are ignored; the cell is
		// the icon's parent.
		if (view.getId() == R.id.teltevik_ebp_emoticons_item_emoticon && view.isShown() && ((ImageView) view).getDrawable() == d) {
			cells.add((View) view.getParent());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				cells.addAll(cellsShowing(((ViewGroup) view).getChildAt(i), icon));
			}
		}
		return cells;
	}

	private static TableLayout firstTable(View view) {
		if (view instanceof TableLayout) {
			return (TableLayout) view;
		}
		// A depth-first walk over children in order, so the first table in pre-order is returned.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TableLayout table = firstTable(((ViewGroup) view).getChildAt(i));
			if (table != null) {
				return table;
			}
		}
		return null;
	}

	private static View categoryPage(View popup, String category) {
		ViewGroup pager = popup.findViewById(R.id.teltevik_ebp_icon_categories_pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			// Pages carry their category name as a tag; the method returns null if no current
			// child of the pager has that tag.
			if (category.equals(pager.getChildAt(i).getTag())) {
				return pager.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void pickedIconGoesIntoTheEditTextAndFirstInRecent() {
		tap(button);
		PopupWindow popup = latestPopup();
		assertTrue(popup.isShowing());
		View content = popup.getContentView();

		// One tab per super category, in the keywords' order
		ViewGroup tabs = (ViewGroup) ((TabPageIndicator) content.findViewById(R.id.teltevik_ebp_icon_categories_pager_indicator)).getChildAt(0);
		EmoticonCategoriesPagerAdapter categories = (EmoticonCategoriesPagerAdapter) ((ViewPager) content.findViewById(R.id.teltevik_ebp_icon_categories_pager)).getAdapter();
		String[] names = new String[tabs.getChildCount()];
		for (int i = 0; i < names.length; i++) {
			names[i] = categories.getCategoryName(i);
		}
		assertArrayEquals(new String[] { "Recent", "People", "Things" }, names);

		// Things, then its second family (drinks), then the coffee icon
		tabs.getChildAt(2).performClick();
		idle();
		// Found by tag, since the pager's children need not follow tab order.
		View things = categoryPage(content, "Things");
		((CirclePageIndicator) things.findViewById(R.id.teltevik_ebp_icon_families_pager_indicator)).setCurrentItem(1);
		idle();
		// Exactly one visible coffee cell, on the drinks family page that is now shown.
		List<View> coffee = cellsShowing(things, "coffee.png");
		assertEquals(1, coffee.size());
		coffee.get(0).performClick();
		idle();

		Editable text = editText.getText();
		TeltevikImageSpan[] icons = text.getSpans(0, text.length(), TeltevikImageSpan.class);
		assertEquals(1, icons.length);
		assertEquals("coffee.png", IconData.getIconIdFromCode(icons[0].getIconCode()));
		assertEquals(0, text.getSpanStart(icons[0]));
		// The icon span covers offsets 0 to 6, the length of "coffee".
		assertEquals("coffee".length(), text.getSpanEnd(icons[0]));

		// The Recent tab now starts with it
		tabs.getChildAt(0).performClick();
		idle();
		View recent = categoryPage(content, "Recent");
		List<View> first = cellsShowing(recent, "coffee.png");
		assertEquals(1, first.size());
		// The coffee cell must be the first cell of the first row of the Recent grid.
		assertEquals(((TableRow) firstTable(recent).getChildAt(0)).getChildAt(0), first.get(0));

		// The first backspace takes the space put after the icon, the second the icon
		View backspace = content.findViewById(R.id.teltevik_ebp_backspace_button);
		tap(backspace);
		assertEquals(1, text.getSpans(0, text.length(), TeltevikImageSpan.class).length);
		tap(backspace);
		assertEquals(0, text.getSpans(0, text.length(), TeltevikImageSpan.class).length);

		assertTrue(Teltevik.closeAllOpenedPopups());
		assertFalse(popup.isShowing());
		// Closing the popup also leaves the button reported as not showing.
		assertFalse(TeltevikEmoticonsButtonMaker.isEmoticonsButtonShowing());
	}

	@Test
	public void keywordsBelowVersion26OpenNoPopup() throws Exception {
		TeltevikStorageManager storage = TeltevikStorageManager.getInstance(activity);
		// Reads the test keywords, then writes a copy with a lower version field into the
		// storage's keywords directory.
		String keywords = new String(Files.readAllBytes(new File(TestBackend.DATA, "keywords").toPath()), StandardCharsets.UTF_8);
		Files.write(new File(storage.getKeywordsDir(), "keywords").toPath(), keywords.replace("\"version\": \"2.6\"", "\"version\": \"2.5\"").getBytes(StandardCharsets.UTF_8));
		// Reparses the rewritten file; get() waits for the task's result, so the lower version is
		// in effect before the tap.
		new ParseKeywordsFileTask(storage, true).execute().get();
		idle();

		tap(button);
		// No popup window is created at all; a toast asks the user to wait instead.
		assertNull(latestPopup());
		assertFalse(TeltevikEmoticonsButtonMaker.isEmoticonsButtonShowing());
		assertEquals("The button will be available in a few seconds", ShadowToast.getTextOfLatestToast());
	}
}
