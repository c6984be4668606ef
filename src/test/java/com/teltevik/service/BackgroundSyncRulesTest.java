package com.teltevik.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.teltevik.Teltevik;
import com.teltevik.data.TeltevikStorageManager;
import com.teltevik.service.helper.AssetsHelper;
import com.teltevik.service.helper.KeywordsHelper;
import com.teltevik.stub.StubBackend;
import com.teltevik.testutil.TestBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The rules the sync rests on: versions decide, and an update that fails part way changes nothing. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncRulesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private StubBackend backend;

	@After
	public void stopBackend() {
		backend.stop();
	}

	@Test
	public void sameVersionOrAnIconFailingItsMd5KeepsTheInstalledData() throws Exception {
		backend = TestBackend.start();
		Teltevik.init(app);
		TestBackend.pointConfigAt(backend);
		TeltevikStorageManager storage = TeltevikStorageManager.getInstance(app);
		BackgroundSyncTest.sync(app);
		File keywords = new File(storage.getKeywordsDir(), "keywords");
		String installed = new String(Files.readAllBytes(keywords.toPath()), StandardCharsets.UTF_8);

		// A changed file under the same version is not taken.
		JSONObject served = BackgroundSyncTest.keywords(backend);
		served.getJSONObject("phrasesToIcons").put("hello", new JSONObject().put("hello", new JSONArray().put("wave.png")));
		BackgroundSyncTest.write(backend, served);
		BackgroundSyncTest.sync(app);
		assertEquals(installed, new String(Files.readAllBytes(keywords.toPath()), StandardCharsets.UTF_8));

		// A new version whose new icon fails its MD5 check: the icon is rejected, keywords and versions stay.
		served.put("version", "2.7");
		BackgroundSyncTest.write(backend, served);
		Files.write(new File(backend.getDataDir(), "icons/wave.png").toPath(), new byte[] {1, 2, 3});
		JSONObject assets = new JSONObject(new String(Files.readAllBytes(new File(backend.getDataDir(), "assets").toPath()), StandardCharsets.UTF_8));
		assets.put("version", "1.1").put("wave.png", new JSONObject().put("url", backend.getBaseUrl() + "icons/wave.png").put("md5", "0123456789abcdef0123456789abcdef"));
		Files.write(new File(backend.getDataDir(), "assets").toPath(), assets.toString().getBytes(StandardCharsets.UTF_8));
		BackgroundSyncTest.sync(app);
		assertFalse(new File(storage.getAssetsDir(), "wave.png").exists());
		assertTrue(new File(storage.getAssetsDir(), "sun.png").isFile());
		assertEquals(installed, new String(Files.readAllBytes(keywords.toPath()), StandardCharsets.UTF_8));
		assertEquals("2.6", KeywordsHelper.getInstance().getKeywordsVersion(app));
		assertEquals("1.0", AssetsHelper.getInstance().getAssetsVersion(app));

		// New assets without the sun, but the keywords file can't be replaced (a folder stands in its place): the
		// sun, which the kept keywords still show, stays.
		assets.remove("wave.png");
		assets.remove("sun.png");
		Files.write(new File(backend.getDataDir(), "assets").toPath(), assets.put("version", "1.2").toString().getBytes(StandardCharsets.UTF_8));
		assertTrue(keywords.delete() && new File(keywords, "keywords").mkdirs());
		BackgroundSyncTest.sync(app);
		assertTrue(new File(storage.getAssetsDir(), "sun.png").isFile());
		assertEquals("1.0", AssetsHelper.getInstance().getAssetsVersion(app));
	}
}
