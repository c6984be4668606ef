package com.teltevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.teltevik.example.ExampleChatActivity;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikStorageManager;
import com.teltevik.service.AlarmReceiver;
import com.teltevik.service.TeltevikIntentService;
import com.teltevik.stub.StubBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Starts the stub back end and runs ExampleChatActivity under Robolectric: types the words of the
 * "words" property, chooses the first suggested icon for each marked phrase, sends, and prints what
 * the screen then holds and the requests the back end received.
 *
 * mvn -B -q test -Dtest=ExampleRun -Dwords="good morning smile"
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Both the stub and the SDK configuration are set up before the activity exists, and the
		// finally block stops the stub even when a step fails.
		StubBackend backend = new StubBackend(new File("stubs/backend-data"), 0);
		try {
			// The configuration as the sync stores it points the SDK at this back end.
			File config = new File(TeltevikStorageManager.getConfigFilePath(app));
			config.getParentFile().mkdirs();
			Files.write(config.toPath(), backend.body("configuration"));

			ExampleChatActivity activity = Robolectric.buildActivity(ExampleChatActivity.class).setup().get();
			sync(app);

			activity.editText.getText().append(System.getProperty("words", "good morning smile"));
			idle();
			Spanned typed = activity.editText.getText();
			TeltevikSuggestionSpan[] marked = typed.getSpans(0, typed.length(), TeltevikSuggestionSpan.class);
			// Spans are visited in text order, so icons are chosen left to right.
			Arrays.sort(marked, (a, b) -> typed.getSpanStart(a) - typed.getSpanStart(b));
			for (TeltevikSuggestionSpan span : marked) {
				// A phrase already covered by an icon is skipped, so no phrase gets a second icon.
				if (typed.getSpans(typed.getSpanStart(span), typed.getSpanEnd(span), TeltevikImageSpan.class).length == 0) {
					activity.editText.displaySuggestions(span, TeltevikPhraseReplacementData.getDataParser());
					// The popup is shown through the main looper, so the looper must run before
					// the latest popup window can be read.
					idle();
					chooseFirstIcon(shadowOf(app).getLatestPopupWindow());
				}
			}

			// Sending encodes the typed text into the messages view and clears the field.
			activity.send.performClick();
			idle();
			System.out.println("Sent and shown: " + describe((Spanned) activity.messages.getText()));
			System.out.println("Back end requests: " + backend.gets());
			for (StubBackend.Report report : backend.reports()) {
				System.out.println("  " + report.method + " " + report.path);
			}
		} finally {
			backend.stop();
		}
	}

	/** Fires the sync alarm, runs the service it starts and waits until the served keywords are in use. */
	private static void sync(Application app) throws InterruptedException {
		new AlarmReceiver().onReceive(app, new Intent());
		// Every started service is drained, but only the intent service is run. startCommand(0, 1)
		// passes no flags and start id 1.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			if (started.getComponent().getClassName().equals(TeltevikIntentService.class.getName())) {
				Robolectric.buildService(TeltevikIntentService.class, started).create().startCommand(0, 1);
			}
		}
		// The keywords arrive off the main thread, so the main looper is idled on each 20 ms pass.
		// The run gives up after 20 seconds.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			idle();
			if (TeltevikPhraseReplacementData.getDataParser() != null && "2.6".equals(TeltevikPhraseReplacementData.getDataParser().getKeywordsVersion())) {
				return;
			}
		}
		throw new IllegalStateException("The keywords did not arrive from the back end");
	}

	private static void chooseFirstIcon(PopupWindow popup) {
		ViewGroup tracks = popup.getContentView().findViewById(R.id.teltevik_quickaction_tracks);
		for (int i = 0; i < tracks.getChildCount(); i++) {
			View item = tracks.getChildAt(i);
			// Only the first track item with an icon view is clicked. If no item has one, nothing
			// is chosen.
			if (item.findViewById(R.id.teltevik_action_item_icon) != null) {
				item.performClick();
				idle();
				return;
			}
		}
	}

	/** The text with each icon named after the text it covers: "good [sun.png: morning]". */
	private static String describe(Spanned text) {
		StringBuilder result = new StringBuilder(text.toString());
		TeltevikImageSpan[] icons = text.getSpans(0, text.length(), TeltevikImageSpan.class);
		// Icons are handled from last to first. Inserting brackets at later offsets first leaves
		// the earlier offsets valid in result.
		Arrays.sort(icons, (a, b) -> text.getSpanStart(b) - text.getSpanStart(a));
		for (TeltevikImageSpan icon : icons) {
			int start = text.getSpanStart(icon);
			// The "]" is inserted before the "[" so that the span start is still a valid index
			// when "[" goes in.
			result.insert(text.getSpanEnd(icon), "]").insert(start, "[" + IconData.getIconIdFromCode(icon.getIconCode()) + ": ");
		}
		return result.toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
