/*
 * Exercises the alarm-driven background sync against a stub back end that serves a temporary copy
 * of the test data. A first sync installs the configuration, keywords and icons. A repeat sync
 * must get 304 answers and leave the keywords file unchanged, and a new keywords version must
 * replace the phrase mapping. The sync, keywords and write helpers are package-visible so
 * BackgroundSyncRulesTest can drive the same server the same way.
 */
package com.teltevik.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.teltevik.IconData;
import com.teltevik.Teltevik;
import com.teltevik.data.ITeltevikDataParser;
import com.teltevik.data.Phrase;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikStorageManager;
import com.teltevik.stub.StubBackend;
import com.teltevik.testutil.TestBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private StubBackend backend;

	@After
	public void stopBackend() {
		// Shuts the server down after each test so each test starts its own server.
		backend.stop();
	}

	@Test
	public void alarmSyncsConfigurationKeywordsAndIconsThenKeepsThemInStep() throws Exception {
		backend = TestBackend.start();
		Teltevik.init(app);
		// Must follow init, since it rewrites the loaded configuration's URLs to this server's
		// port.
		TestBackend.pointConfigAt(backend);
		TeltevikStorageManager storage = TeltevikStorageManager.getInstance(app);

		sync(app);
		assertEquals("1.1", TeltevikPrivateConfig.getInstance().version);
		assertEquals(backend.getBaseUrl(), TeltevikPrivateConfig.getInstance().baseApiUrl);
		for (String icon : new File(backend.getDataDir(), "icons").list()) {
			assertTrue(icon, new File(storage.getAssetsDir(), icon).isFile());
		}
		// Parsing of the downloaded keywords finishes on the main looper, so this idles the looper
		// until the new version is visible.
		TestBackend.waitFor(() -> parser().getKeywordsVersion().equals("2.6"));
		assertEquals(set("sun.png", "coffee.png"), icons("good morning"));
		assertTrue(parser().isIconLocked("kiss.png"));

		File keywords = new File(storage.getKeywordsDir(), "keywords");
		long stamp = keywords.lastModified();
		int before = backend.gets().size();
		sync(app);
		// backend.gets() logs each GET as path and status, so this checks that only this sync's
		// two requests were made and that both were answered 304 Not Modified.
		assertEquals(Arrays.asList("/configuration 304", "/keywords 304"), backend.gets().subList(before, backend.gets().size()));
		// An unchanged modification time shows the keywords file was not rewritten.
		assertEquals(stamp, keywords.lastModified());

		JSONObject served = keywords(backend);
		served.put("version", "2.7");
		// Only a higher version makes the client take the changed "hello" mapping.
		served.getJSONObject("phrasesToIcons").put("hello", new JSONObject().put("hello", new JSONArray().put("smile.png")));
		write(backend, served);
		sync(app);
		TestBackend.waitFor(() -> parser().getKeywordsVersion().equals("2.7"));
		assertEquals(set("smile.png"), icons("hello"));
	}

	/** Fires the sync alarm and runs the service it starts. */
	static void sync(Application app) {
		// Drains services started earlier so that the next service read belongs to this alarm.
		while (shadowOf(app).getNextStartedService() != null) {
		}
		new AlarmReceiver().onReceive(app, new Intent());
		// Logging may start the analytics service as well; the sync runs in TeltevikIntentService.
		Intent started = shadowOf(app).getNextStartedService();
		while (!started.getComponent().getClassName().equals(TeltevikIntentService.class.getName())) {
			started = shadowOf(app).getNextStartedService();
		}
		// Calls onHandleIntent directly so the whole sync runs on the test thread before sync
		// returns.
		Robolectric.buildService(TeltevikIntentService.class, started).create().get().onHandleIntent(started);
	}

	private static ITeltevikDataParser parser() {
		return TeltevikPhraseReplacementData.getDataParser();
	}

	private static Set<String> icons(String phrase) {
		Set<String> ids = new HashSet<String>();
		// The phrase is passed as both constructor arguments.
		for (IconData icon : TeltevikPhraseReplacementData.getListOfIconsForPhrase(new Phrase(phrase, phrase), parser())) {
			ids.add(icon.getId());
		}
		return ids;
	}

	private static Set<String> set(String... ids) {
		return new HashSet<String>(Arrays.asList(ids));
	}

	static JSONObject keywords(StubBackend backend) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(new File(backend.getDataDir(), "keywords").toPath()), StandardCharsets.UTF_8));
	}

	/**
	 * Overwrites the keywords file that the server hands out, so the next sync fetches the edited
	 * JSON.
	 */
	static void write(StubBackend backend, JSONObject keywords) throws Exception {
		Files.write(new File(backend.getDataDir(), "keywords").toPath(), keywords.toString().getBytes(StandardCharsets.UTF_8));
	}
}
