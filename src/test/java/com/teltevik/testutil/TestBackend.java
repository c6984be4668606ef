package com.teltevik.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.teltevik.data.ParseKeywordsFileTask;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikStorageManager;
import com.teltevik.service.helper.AssetsHelper;
import com.teltevik.service.helper.KeywordsHelper;
import com.teltevik.stub.StubBackend;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** Shared test set-up: the stub back end on a free port, and keywords and icons installed as the sync stores them. */
public final class TestBackend {
	public static final File DATA = new File("stubs/backend-data");
	private static final String DEFAULT_SERVER = "http://127.0.0.1:8780";

	private TestBackend() {
	}

	/** Starts the stub back end on a free port, serving a copy of stubs/backend-data that the test may change. */
	public static StubBackend start() throws IOException {
		// The copy keeps edits by a test out of stubs/backend-data and out of other tests.
		Path dir = Files.createTempDirectory("backend-data");
		try (Stream<Path> files = Files.walk(DATA.toPath())) {
			// Files.walk lists a directory before its contents, so target directories exist before
			// files are copied into them.
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = dir.resolve(DATA.toPath().relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		// Port 0 takes a free port, so tests do not clash on 8780.
		return new StubBackend(dir.toFile(), 0);
	}

	/**
	 * Points the running configuration at the server (after Teltevik.init): every URL of it that names the default
	 * stub address, http://127.0.0.1:8780 (baseApiUrl, the analytics and error endpoints, ...).
	 */
	public static void pointConfigAt(StubBackend backend) throws IllegalAccessException {
		TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
		// Only public fields are visited. A null value or a URL not starting with the default
		// address is left alone.
		for (Field field : TeltevikPrivateConfig.class.getFields()) {
			if (field.getType() == String.class && field.get(config) != null && ((String) field.get(config)).startsWith(DEFAULT_SERVER)) {
				field.set(config, ((String) field.get(config)).replace(DEFAULT_SERVER, "http://127.0.0.1:" + backend.getPort()));
			}
		}
	}

	/**
	 * Puts stubs/backend-data's keywords and icons where the sync stores them, records their versions as the sync
	 * does, and parses them into TeltevikPhraseReplacementData. Teltevik must be initialized.
	 */
	public static void installKeywordsAndIcons(Context context) throws Exception {
		TeltevikStorageManager storage = TeltevikStorageManager.getInstance(context);
		File keywords = new File(DATA, "keywords");
		// Copies from stubs/backend-data itself, not from a started server's copy.
		Files.copy(keywords.toPath(), new File(storage.getKeywordsDir(), "keywords").toPath(), StandardCopyOption.REPLACE_EXISTING);
		for (File icon : new File(DATA, "icons").listFiles()) {
			Files.copy(icon.toPath(), new File(storage.getAssetsDir(), icon.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		String assets = new String(Files.readAllBytes(new File(DATA, "assets").toPath()), StandardCharsets.UTF_8);
		AssetsHelper.getInstance().setAssetsVersion(context, new JSONObject(assets).getString("version"));
		String text = new String(Files.readAllBytes(keywords.toPath()), StandardCharsets.UTF_8);
		KeywordsHelper.getInstance().setKeywordsVersion(context, new JSONObject(text).getString("version"), "");
		// get() waits for the parse. Idling the main looper then runs what the task posts back to
		// it.
		new ParseKeywordsFileTask(storage, true).execute().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms for up to 10 s of wall-clock time.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
		}
		throw new AssertionError("condition not met in 10 s");
	}
}
