/*
 * Robolectric tests of TeltevikEditText. Typing a keyword phrase marks it with a suggestion span,
 * tapping the marked phrase opens a popup of matching icons, and choosing an icon replaces the
 * phrase with an image span. Before each test, setUp initializes the SDK on a fresh activity,
 * resets the private configuration and installs the test keywords and icons. The type, tap and
 * idle helpers drive the edit text and run the main looper, so queued work finishes before the
 * assertions. Other tests cover the suggestion modes, phrase matching by word count, selection
 * extension and how often the editing tutorial is shown.
 */
package com.teltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.teltevik.data.TeltevikDrawablesCache;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TutorialsData;
import com.teltevik.emoticons.button.TeltevikRecentIconsManager;
import com.teltevik.testutil.TestBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TeltevikEditTextTest {
	private Activity activity;
	private TeltevikEditText editText;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Teltevik.init(activity);
		// The SDK keeps its state in statics across the tests of this class: start each from the default configuration.
		TeltevikPrivateConfig.setNewInstance(TeltevikPrivateConfig.createNewInstance());
		TestBackend.installKeywordsAndIcons(activity);
		editText = new TeltevikEditText(activity);
		activity.setContentView(editText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Runs the work that setContentView posted before any test starts.
		idle(0);
	}

	private static void idle(long millis) {
		// Advances the paused main looper's clock by millis and runs all work that falls due;
		// idle(0) runs only work that is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void type(String text) {
		editText.getText().append(text);
		editText.layout(editText.getLeft(), editText.getTop(), editText.getRight(), editText.getBottom());
		// Runs any work the text change posted to the main looper before the caller asserts.
		idle(0);
	}

	/** A confirmed single tap on the character at offset. */
	private void tap(int offset) {
		Layout layout = editText.getLayout();
		// Adds 2 pixels to the character's leading edge, so the touch lands on that character and
		// not on its border with the previous one.
		float x = editText.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset) + 2;
		// The vertical middle of the first line; the tests tap only single-line text.
		float y = editText.getTotalPaddingTop() + (layout.getLineTop(0) + layout.getLineBottom(0)) / 2f;
		long now = SystemClock.uptimeMillis();
		editText.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		editText.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// A single tap counts as confirmed only after the double-tap timeout passes with no second
		// tap, so the wait runs past that timeout.
		idle(ViewConfiguration.getDoubleTapTimeout() + 50);
	}

	private static PopupWindow latestPopup() {
		// The last popup window Robolectric saw shown in the application. It is null if none was
		// shown, and it can be an earlier popup that has already been dismissed.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static List<View> popupItems(PopupWindow popup) {
		// Only children that hold an action-item icon count as items.
		ViewGroup tracks = popup.getContentView().findViewById(R.id.teltevik_quickaction_tracks);
		List<View> items = new ArrayList<View>();
		for (int i = 0; i < tracks.getChildCount(); i++) {
			if (tracks.getChildAt(i).findViewById(R.id.teltevik_action_item_icon) != null) {
				items.add(tracks.getChildAt(i));
			}
		}
		return items;
	}

	private static Drawable popupIcon(String name) {
		TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
		// Calls the cache with the same size and arguments the suggestion popup uses, so the
		// instance returned can be compared with == against an item's drawable.
		return TeltevikDrawablesCache.getDrawable(name, config.iconInSuggestionPopupWidth, config.iconInSuggestionPopupHeight, true, "Suggestion popup");
	}

	private static ImageView icon(View item) {
		return item.findViewById(R.id.teltevik_action_item_icon);
	}

	@Test
	public void typedPhraseBecomesTheIconChosenInThePopup() throws Exception {
		// In "so love", "love" spans offsets 3 to 7 and "so" is not a phrase, so exactly one
		// suggestion span is expected.
		type("so love");
		Editable text = editText.getText();
		TeltevikSuggestionSpan[] marked = text.getSpans(0, text.length(), TeltevikSuggestionSpan.class);
		assertEquals(1, marked.length);
		assertEquals(3, text.getSpanStart(marked[0]));
		assertEquals(7, text.getSpanEnd(marked[0]));
		assertEquals(1, text.getSpans(0, text.length(), TeltevikWordMarkerSpan.class).length);

		// Offset 4 lies inside "love", so the tap hits the marked phrase.
		tap(4);
		PopupWindow popup = latestPopup();
		assertTrue(popup.isShowing());
		List<View> items = popupItems(popup);
		assertEquals(2, items.size());
		for (View item : items) {
			// kiss.png is locked in the keywords, heart.png is not
			boolean kiss = icon(item).getDrawable() == popupIcon("kiss.png");
			assertTrue(kiss || icon(item).getDrawable() == popupIcon("heart.png"));
			assertEquals(kiss ? View.VISIBLE : View.GONE, item.findViewById(R.id.teltevik_ebp_emoticons_item_locked_icon).getVisibility());
		}

		// closeAllOpenedPopups returns whether it closed anything: true the first time, false once
		// nothing is open.
		assertTrue(Teltevik.closeAllOpenedPopups());
		assertFalse(popup.isShowing());
		assertFalse(Teltevik.closeAllOpenedPopups());

		tap(4);
		popup = latestPopup();
		assertTrue(popup.isShowing());
		// Back is handled on key up; the down event goes first so the up completes a press.
		editText.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(editText.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertFalse(popup.isShowing());

		tap(4);
		popup = latestPopup();
		for (View item : popupItems(popup)) {
			if (icon(item).getDrawable() == popupIcon("heart.png")) {
				// Chooses heart.png, the unlocked icon.
				item.performClick();
			}
		}
		idle(0);
		assertFalse(popup.isShowing());
		TeltevikImageSpan[] icons = text.getSpans(0, text.length(), TeltevikImageSpan.class);
		assertEquals(1, icons.length);
		assertEquals("heart.png", IconData.getIconIdFromCode(icons[0].getIconCode()));
		// The image span covers the same offsets, 3 to 7, that the suggestion span covered.
		assertEquals(3, text.getSpanStart(icons[0]));
		assertEquals(7, text.getSpanEnd(icons[0]));
		// getRecentIcons is private, so it is reached through reflection; invoke(null) works
		// because it is static. The chosen icon must come first.
		Method recents = TeltevikRecentIconsManager.class.getDeclaredMethod("getRecentIcons");
		recents.setAccessible(true);
		assertEquals("heart.png", ((String[]) recents.invoke(null))[0]);
	}

	@Test
	public void suggestionModeOpensThePopupByItselfOrReplacesAtOnce() {
		TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
		config.useEditTextTutorial = false;
		// AutoDisplaySuggestions opens the popup as soon as a phrase is typed, with no tap. The
		// tutorial is off so that its popup cannot become the latest one.
		config.suggestionMode = TeltevikPrivateConfig.SuggestionMode.AutoDisplaySuggestions;
		type("coffee");
		assertTrue(latestPopup().isShowing());
		assertEquals(1, popupItems(latestPopup()).size());
		assertTrue(Teltevik.closeAllOpenedPopups());

		// AutoReplacePhrases skips the popup and puts the icon in at once.
		config.suggestionMode = TeltevikPrivateConfig.SuggestionMode.AutoReplacePhrases;
		editText.setText("");
		type("smile");
		TeltevikImageSpan[] icons = editText.getText().getSpans(0, 5, TeltevikImageSpan.class);
		assertEquals(1, icons.length);
		assertEquals("smile.png", IconData.getIconIdFromCode(icons[0].getIconCode()));
	}

	private static String marked(String message) {
		SpannableStringBuilder s = new SpannableStringBuilder(message);
		// Marks the text directly from the parsed phrase data, with no edit text involved.
		TeltevikMarkerInserter.addSuggestionMarkersToText(s, null, TeltevikPhraseReplacementData.getDataParser());
		StringBuilder result = new StringBuilder();
		for (TeltevikSuggestionSpan span : s.getSpans(0, s.length(), TeltevikSuggestionSpan.class)) {
			result.append('[').append(s.subSequence(s.getSpanStart(span), s.getSpanEnd(span))).append(']');
		}
		// Each marked phrase in brackets, in the order getSpans returns them; an empty string
		// means nothing was marked.
		return result.toString();
	}

	@Test
	public void phrasesAreMarkedUpToMaxWordsWholeWordsAnyCase() {
		TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
		config.maxWordsInPhrase = 3;
		// With up to three words, "i love you" matches as one phrase. With two, it is too long and
		// only "love" is marked.
		assertEquals("[i love you]", marked("i love you"));
		// Matching ignores case, and the comma ends the phrase.
		assertEquals("[Good Morning]", marked("Good Morning, Sam"));
		config.maxWordsInPhrase = 2;
		assertEquals("[love]", marked("i love you"));
		// The phrases appear only inside longer words, and those are not marked.
		assertEquals("", marked("lovely coffeehouse smiles"));
	}

	@Test
	public void selectionExtendsToTheOffsetGiven() {
		type("good morning");
		editText.setSelection(5);
		// extendSelection moves only the end, so the start stays at 5.
		editText.extendSelection(12);
		assertEquals(5, editText.getSelectionStart());
		assertEquals(12, editText.getSelectionEnd());
	}

	@Test
	public void typingIsStillMarkedAfterTheTutorialFailsToShowOutsideAnActivity() {
		TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
		// One show remains and no words need to pass between shows, so the next phrase would
		// trigger the tutorial.
		config.maxTimesToShowTutorial = TutorialsData.timesShowedEditTextTutorial() + 1;
		config.numberOfWordsRequiredToShowTutorialAgain = 0;
		TutorialsData.setTimesUserClickedOnSuggestions(0);
		// Empties the list of words that already displayed the tutorial, so "smile" can trigger it
		// again.
		TutorialsData.setStringList(TutorialsData.WORDS_THAT_DISPLAYED_TUTORIAL_KEY, new ArrayList<String>());
		// A dialog's views get a themed wrapper of the activity as their context.
		editText = new TeltevikEditText(new ContextThemeWrapper(activity, android.R.style.Theme_Material_Dialog));
		activity.setContentView(editText);
		type("smile");
		type(" love");
		// Both "smile" and "love" are still marked, even though the tutorial cannot be shown from
		// this context.
		assertEquals(2, editText.getText().getSpans(0, 10, TeltevikSuggestionSpan.class).length);
	}

	@Test
	public void tutorialIsShownOnlyTheConfiguredNumberOfTimes() {
		// The count is kept across the tests of this class, so the limit is set from where it stands.
		int before = TutorialsData.timesShowedEditTextTutorial();
		TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
		// Allows exactly two more shows from the current count.
		config.maxTimesToShowTutorial = before + 2;
		config.numberOfWordsRequiredToShowTutorialAgain = 1;
		TutorialsData.setTimesUserClickedOnSuggestions(0);
		String[] phrases = { "smile", "coffee", "love", "good night" };
		// "smile" and "coffee" each show the tutorial. From "love" on, the limit is reached and
		// the count stays at before + 2.
		int[] expectedShown = { 1, 2, 2, 2 };
		for (int i = 0; i < phrases.length; i++) {
			editText.setText("");
			type(phrases[i]);
			assertEquals(phrases[i], before + expectedShown[i], TutorialsData.timesShowedEditTextTutorial());
			PopupWindow latest = latestPopup();
			// The latest popup is the tutorial, still showing, only for the first two phrases.
			assertEquals(phrases[i], i < 2, latest instanceof TeltevikTutorialPopupWindow && latest.isShowing());
			if (latest != null) {
				// Dismissed so it is not mistaken for the popup of the next phrase.
				latest.dismiss();
			}
		}
	}
}
