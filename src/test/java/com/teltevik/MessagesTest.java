/*
 * Robolectric tests that encode an EditText's icons into a message string with
 * Teltevik.encodeMessage and check that a TeltevikTextView shows that string as the same text with
 * the same icon spans. Before each test, setUp builds a new activity and installs a new private
 * config and the test backend's keywords and icons. editTextWithTwoIcons builds the input, show
 * renders a message and drains the main looper, and icons turns the spans into a string that can
 * be compared.
 */
package com.teltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Layout;
import android.view.MotionEvent;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.teltevik.data.ITeltevikDataParser;
import com.teltevik.data.Phrase;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikPrivateConfig.IconEncodingMethod;
import com.teltevik.data.TeltevikStorageManager;
import com.teltevik.testutil.TestBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/** Messages: an EditText's icons encoded by Teltevik.encodeMessage come back as icons in a TeltevikTextView. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	private static final String TEXT = "good morning, a coffee?";
	private Activity activity;
	private ITeltevikDataParser parser;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Teltevik.init(activity.getApplicationContext());
		// A new config instance for each test keeps fields a test sets, such as iconEncodingMethod
		// or the icon box size, out of the next test.
		TeltevikPrivateConfig.setNewInstance(TeltevikPrivateConfig.createNewInstance());
		TestBackend.installKeywordsAndIcons(activity.getApplicationContext());
		parser = TeltevikPhraseReplacementData.getDataParser();
	}

	/** The EditText's text with a sun on "morning" (of the phrase "good morning") and a coffee, as the user chose them. */
	private TeltevikEditText editTextWithTwoIcons() {
		TeltevikEditText editText = new TeltevikEditText(activity);
		activity.setContentView(editText);
		editText.setText(TEXT);
		// The range given is 0 to 12, yet the span ends up on 5-12, the "morning" part of the
		// phrase, as the first assertion in the encoding test expects.
		editText.insetTextCoveredWithIcon(parser.getIconIdsToIconData().get("sun.png"), 0, 12, new Phrase("good morning", "morning"), parser, false);
		editText.insetTextCoveredWithIcon(parser.getIconIdsToIconData().get("coffee.png"), 16, 22, new Phrase("coffee", "coffee"), parser, false);
		return editText;
	}

	private static String icons(Editable text) {
		StringBuilder b = new StringBuilder();
		// Each span becomes "start-end iconId phraseName;" in the order getSpans returns them, so
		// two Editables give the same string only when the same icons sit at the same offsets.
		for (TeltevikImageSpan span : text.getSpans(0, text.length(), TeltevikImageSpan.class)) {
			b.append(text.getSpanStart(span)).append('-').append(text.getSpanEnd(span)).append(' ')
					.append(IconData.getIconIdFromCode(span.getIconCode())).append(' ')
					.append(IconData.getPhraseNameFromCode(span.getIconCode())).append(';');
		}
		return b.toString();
	}

	private TeltevikTextView show(String message) {
		TeltevikTextView textView = new TeltevikTextView(activity);
		activity.setContentView(textView);
		textView.setText(message);
		// Idling the main looper runs any work posted while the text was set, so the spans are in
		// place before the caller reads them.
		shadowOf(Looper.getMainLooper()).idle();
		return textView;
	}

	@Test
	public void encodedIconsShowAtTheSamePlacesWithEitherEncodingAndATapShowsTheirInfo() {
		TeltevikEditText editText = editTextWithTwoIcons();
		String expected = icons(editText.getText());
		assertEquals("5-12 sun.png good morning;16-22 coffee.png coffee;", expected);
		// Every encoding method must round-trip: the encoded string differs from TEXT, yet it
		// shows as TEXT with the same icons and two info spans.
		for (IconEncodingMethod method : IconEncodingMethod.values()) {
			TeltevikPrivateConfig.getInstance().iconEncodingMethod = method;
			String encoded = Teltevik.encodeMessage(editText.getText());
			assertFalse(method + " adds its data", TEXT.equals(encoded));
			TeltevikTextView textView = show(encoded);
			assertEquals(method.toString(), TEXT, textView.getText().toString());
			assertEquals(method.toString(), expected, icons(textView.getText()));
			assertEquals(2, textView.getText().getSpans(0, TEXT.length(), TeltevikIconInfoSpan.class).length);
		}
		TeltevikPrivateConfig.getInstance().iconEncodingMethod = IconEncodingMethod.Url;
		String encoded = Teltevik.encodeMessage(editText.getText());
		// With the Url method, getOriginalString gives back the plain text without the encoded
		// data.
		assertEquals(TEXT, Teltevik.getOriginalString(activity, encoded));

		// A tap on the sun opens the info popup with the part of the phrase it replaced.
		TeltevikTextView textView = show(encoded);
		Layout layout = textView.getLayout();
		// x is 4 pixels to the right of offset 5, where the sun starts, and y is the middle of the
		// first line, so the tap lands inside the icon.
		float x = textView.getTotalPaddingLeft() + layout.getPrimaryHorizontal(5) + 4;
		float y = textView.getTotalPaddingTop() + (layout.getLineTop(0) + layout.getLineBottom(0)) / 2f;
		long now = SystemClock.uptimeMillis();
		textView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		textView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// One second of idle time lets any delayed tap handling run before the popup is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
		assertTrue(popup != null && popup.isShowing());
		assertEquals("morning", ((TextView) popup.getContentView().findViewById(R.id.teltevik_action_item_title)).getText().toString());
		assertTrue(Teltevik.closeAllOpenedPopups());
	}

	@Test
	public void aMessageFromANewerMajorVersionOrCutShortIsLeftAsItCameAndANewerMinorOneIsDecoded() {
		TeltevikPrivateConfig.getInstance().iconEncodingMethod = IconEncodingMethod.Url;
		TeltevikEditText editText = editTextWithTwoIcons();
		String encoded = Teltevik.encodeMessage(editText.getText());
		assertTrue(encoded.contains("v=1.72"));
		// Only the version tag is changed: major 2 is not decoded and the string is shown as it
		// came, a cut of one character is shown as it came too, and 1.80 keeps major 1, so it is
		// decoded.
		String major = encoded.replace("v=1.72", "v=2.0");
		TeltevikTextView textView = show(major);
		assertEquals(major, textView.getText().toString());
		assertEquals("", icons(textView.getText()));
		String cutShort = encoded.substring(0, encoded.length() - 1);
		textView = show(cutShort);
		assertEquals(cutShort, textView.getText().toString());
		assertEquals("", icons(textView.getText()));
		textView = show(encoded.replace("v=1.72", "v=1.80"));
		assertEquals(TEXT, textView.getText().toString());
		assertEquals(icons(editText.getText()), icons(textView.getText()));
	}

	@Test
	public void invisiblyEncodedIconsAfterACompoundEmojiAreDecoded() {
		TeltevikPrivateConfig.getInstance().iconEncodingMethod = IconEncodingMethod.Invisible;
		// A woman technologist: two emoji joined by a zero width joiner.
		String emoji = "\uD83D\uDC69\u200D\uD83D\uDCBB ";
		// The prefix is 6 chars (two surrogate pairs, the joiner and a space), so every offset
		// moves by 6: 5-12 becomes 11-18 and 16-22 becomes 22-28.
		TeltevikTextView textView = show(emoji + Teltevik.encodeMessage(editTextWithTwoIcons().getText()));
		assertEquals(emoji + TEXT, textView.getText().toString());
		assertEquals("11-18 sun.png good morning;22-28 coffee.png coffee;", icons(textView.getText()));
	}

	@Test
	public void aWideIconKeepsItsShapeInAConfiguredBoxThatIsNotSquare() throws Exception {
		TeltevikPrivateConfig.getInstance().iconInTextViewWidth = 48;
		TeltevikPrivateConfig.getInstance().iconInTextViewHeight = 32;
		File coffee = new File(TeltevikStorageManager.getInstance(activity).getAssetsDir(), "coffee.png");
		// Writes a new coffee.png into the assets dir, the file named by the coffee span's icon
		// id.
		try (OutputStream out = new FileOutputStream(coffee)) {
			Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Editable text = show(Teltevik.encodeMessage(editTextWithTwoIcons().getText())).getText();
		// The 64x32 image is twice as wide as tall; fitted into the 48x32 box it scales by 0.75 to
		// 48x24, which still fits the height of 32.
		assertEquals(new Rect(0, 0, 48, 24), text.getSpans(16, 22, TeltevikImageSpan.class)[0].getDrawable().getBounds());
	}

	@Test
	public void configuredShortcutsBecomeIconsOfTheConfiguredFamilyExceptInsideIgnoredWords() {
		TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
		config.autoReplaceEmoticonShortcutsInTextView = new String[] {"coffee", "love"};
		config.autoReplaceIgnoreWords = new String[] {"irish coffee"};
		config.autoReplaceEmoticonsInTextViewDefaultIconsFamily = "drinks";
		// "love" has no icon in the family "drinks", and the coffee of "irish coffee" is ignored.
		assertEquals("0-6 coffee.png coffee;", icons(show("coffee, love, irish coffee").getText()));
		// With the switch off, even a configured shortcut gets no icon.
		config.shouldAutoReplaceEmoticonsInTextView = false;
		assertEquals("", icons(show("coffee").getText()));
	}
}
