/*
 * Tests the SDK's start-up. Public calls fail before init, and init rejects a null context. The
 * first init schedules one repeating sync alarm, and a later init keeps the same configuration and
 * adds no alarm. After the alarm is cancelled, a boot broadcast schedules it again. Other tests
 * cover Utils.compareVersionStrings, which compares versions number by number and rejects
 * malformed strings, and the stored configuration file, which is used when it parses and otherwise
 * gives way to the defaults.
 */
package com.teltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikStorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class TeltevikInitTest {

	@Test
	public void initGuardsThePublicCallsAndSchedulesTheSync() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		try {
			Teltevik.encodeMessage(new android.text.SpannableString("hi"));
			fail("encodeMessage before init");
		} catch (TeltevikNotInitializedException expected) {
		}
		try {
			Teltevik.init(null);
			fail("null context");
		} catch (IllegalArgumentException expected) {
		}

		Teltevik.init(app);
		assertTrue(Teltevik.isInit());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Exactly one alarm, repeating at this interval.
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(43200000, alarms.peekNextScheduledAlarm().interval);
		TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();

		// A second init through another Context wrapping the same application keeps the existing
		// configuration object and schedules no second alarm.
		Teltevik.init(new ContextWrapper(app));
		assertSame(config, TeltevikPrivateConfig.getInstance());
		assertEquals(1, alarms.getScheduledAlarms().size());
		// Text with no icons encodes to itself.
		assertEquals("hi", Teltevik.encodeMessage(new android.text.SpannableString("hi")));

		// After a reboot the system has no alarms: the receiver schedules the sync again.
		AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Cancelling the alarm's pending intent leaves no alarm, the state after a reboot.
		manager.cancel(alarms.peekNextScheduledAlarm().operation);
		assertEquals(0, alarms.getScheduledAlarms().size());
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Runs the main looper so the broadcast reaches its receiver.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	@Test
	public void versionsCompareNumberByNumber() {
		// The first numbers differ, so the result is -1 and depthOfChange is 0, the index of the
		// first part that differs.
		assertEquals(-1, Utils.compareVersionStrings("1.72", "2.0").result);
		assertEquals(0, Utils.compareVersionStrings("1.72", "2.0").depthOfChange);
		// Parts compare as whole numbers, not decimals: 72 > 8 and 10 > 9.
		assertEquals(1, Utils.compareVersionStrings("1.72", "1.8").result);
		assertEquals(1, Utils.compareVersionStrings("2.10", "2.9").result);
		// A nonzero extra part makes a version higher, with the change at depth 2, the third part.
		// A trailing .0 makes no difference.
		assertEquals(1, Utils.compareVersionStrings("2.6.1", "2.6").result);
		assertEquals(2, Utils.compareVersionStrings("2.6.1", "2.6").depthOfChange);
		assertEquals(0, Utils.compareVersionStrings("2.6", "2.6.0").result);
		// A null or empty string, a non-numeric part and an empty part are each rejected with
		// IllegalArgumentException.
		for (String bad : new String[] {null, "", "2.x", "1..2"}) {
			try {
				Utils.compareVersionStrings("1.0", bad);
				fail("accepted " + bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void configurationFallsBackToTheDefault() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TeltevikPrivateConfig.forceInit(app);
		// With no stored file, createNewInstance uses the default base URL.
		assertEquals("http://127.0.0.1:8780/", TeltevikPrivateConfig.createNewInstance().baseApiUrl);

		File stored = new File(TeltevikStorageManager.getConfigFilePath(app));
		stored.getParentFile().mkdirs();
		try (FileWriter out = new FileWriter(stored)) {
			// A stored file overrides baseApiUrl; each createNewInstance reads the file again.
			out.write("{\"version\":\"3.0\",\"baseApiUrl\":\"http://127.0.0.1:1/\"}");
		}
		assertEquals("http://127.0.0.1:1/", TeltevikPrivateConfig.createNewInstance().baseApiUrl);

		try (FileWriter out = new FileWriter(stored)) {
			out.write("{ not json");
		}
		// JSON that cannot be parsed yields a default instance, not null or an exception.
		TeltevikPrivateConfig fallback = TeltevikPrivateConfig.createNewInstance();
		assertNotNull(fallback);
		assertEquals("http://127.0.0.1:8780/", fallback.baseApiUrl);
	}
}
