/*
 * Drives analytics and error reports end to end under Robolectric. setUp stores the stub server's
 * configuration with a flush after every event and timing events off, loads it, creates
 * TeltevikAnalyticsService and empties its payload database. Reports from AnalyticsReporter and
 * Log are stored as rows, then flushed as batches to the server. pump plays the system's part by
 * running the main looper and passing started-service intents to onStartCommand until a condition
 * holds. The tests cover delivery, verbosity filtering, the flush count and keeping rows when a
 * flush fails.
 */
package com.teltevik.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.teltevik.Log;
import com.teltevik.analytics.AnalyticsReporter.StoreEventAction;
import com.teltevik.analytics.db.PayloadDatabase;
import com.teltevik.analytics.service.TeltevikAnalyticsService;
import com.teltevik.data.TeltevikConfiguration.Verbosity;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikStorageManager;
import com.teltevik.stub.StubBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Analytics and error reports travel from AnalyticsReporter through TeltevikAnalyticsService's
 * store and flush to the stub back end, and to the Google Analytics stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsReportsTest {

    private Application mApp;
    private StubBackend mBackend;
    private TeltevikAnalyticsService mService;
    private int mStartId;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mBackend = new StubBackend(new File("stubs/backend-data"), 0);
        // The configuration the stub server serves, stored as downloaded, points the reports at it.
        // Without timing events, each test's own reports are all that is flushed.
        JsonObject served = new Gson().fromJson(new String(mBackend.body("configuration"), StandardCharsets.UTF_8), JsonObject.class);
        // A maximum of one flushes each event as soon as it is stored, so tests need not wait for
        // the timer.
        served.addProperty("analyticsMaxEventsBeforeFlush", 1);
        served.addProperty("timingEventsVerbosity", "Off");
        served.addProperty("gaTimingEventsVerbosity", "Off");
        File stored = new File(TeltevikStorageManager.getConfigFilePath(mApp));
        stored.getParentFile().mkdirs();
        Files.write(stored.toPath(), served.toString().getBytes(StandardCharsets.UTF_8));
        // Reloads the configuration so the file just written takes effect.
        TeltevikPrivateConfig.forceInit(mApp);
        // The service initializes Teltevik for itself (TeltevikStatics), analytics included
        mService = Robolectric.buildService(TeltevikAnalyticsService.class).create().get();
        // Called with false and with true, bounded by Long.MAX_VALUE, so the row counts below
        // start from no stored payloads.
        PayloadDatabase.getInstance(mApp).removePayloads(false, Long.MAX_VALUE);
        PayloadDatabase.getInstance(mApp).removePayloads(true, Long.MAX_VALUE);
    }

    @After
    public void tearDown() {
        // Each test starts its own server in setUp, so each one is stopped here.
        mBackend.stop();
    }

    @Test
    public void storeEventAndErrorReachTheBackEndAndGoogleAnalytics() throws Exception {
        AnalyticsReporter.reportStoreEvent(StoreEventAction.creditsPurchased, "session-1", 0, 600, 500, false, null,
                "test", "teltevik.credits.500", "$4.99");
        // With a flush after each event, the purchase is sent alone; its properties carry the sku
        // and the amount 500.
        JsonObject track = awaitPayloads("creditsPurchased").get(0);
        assertEquals("track", track.get("type").getAsString());
        JsonObject properties = track.getAsJsonObject("properties");
        assertEquals("teltevik.credits.500", properties.get("sku").getAsString());
        assertEquals(500, properties.get("amount").getAsInt());

        // The error produces both a notice to a path starting with /errors and a hit in the
        // category Error.
        Log.e(true, "AnalyticsTest", "Something broke", new IllegalStateException("boom"));
        String notice = awaitReport("/errors").text();
        assertTrue(notice, notice.contains("AnalyticsTest: Something broke") && notice.contains("java.lang.IllegalStateException"));
        Map<String, String> hit = lastHit();
        assertEquals("Error", hit.get("category"));
        assertTrue(hit.get("label").startsWith("Something broke"));
    }

    @Test
    public void eventsBelowTheConfiguredVerbosityAreNotReported() throws Exception {
        TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity = Verbosity.Error;
        AnalyticsReporter.reportStoreEvent(StoreEventAction.launchingStore, "session-2", 10, 0, 0, false, null, "test", null, null);
        Log.w(true, "AnalyticsTest", "A warning");
        AnalyticsReporter.reportStoreEvent(StoreEventAction.creditsPurchased, "session-2", 0, 600, 500, false, null,
                "test", "teltevik.credits.500", "$4.99");
        // Reports keep their order, so by the billing event all earlier ones would be there. Only the
        // billing event passes an Error verbosity; the warning reached Google Analytics only.
        List<JsonObject> payloads = awaitPayloads("creditsPurchased");
        assertEquals(1, payloads.size());
        // Only the message's first line is compared.
        assertEquals("A warning", lastHit().get("label").split("\n")[0]);
    }

    @Test
    public void eventsAreFlushedOnceTheirCountReachesTheMaximum() throws Exception {
        // Raised from one so the first two events stay in the database.
        TeltevikPrivateConfig.getInstance().analyticsMaxEventsBeforeFlush = 3;
        for (int i = 0; i < 2; i++) {
            AnalyticsReporter.reportStoreEvent(StoreEventAction.creditsPurchased, "s" + i, 0, 0, i, false, null, "test", "sku", null);
        }
        pump(() -> PayloadDatabase.getInstance(mApp).getRowCount() == 2);
        // Both rows are stored and nothing has been sent yet.
        assertEquals(0, mBackend.reports().size());
        AnalyticsReporter.reportStoreEvent(StoreEventAction.unlockIcon, "s2", 0, 0, 2, false, null, "test", "sku", null);
        // The third event brings the count to 3, and all three payloads arrive.
        assertEquals(3, awaitPayloads("unlockIcon").size());
        // Rows that were flushed are then removed.
        pump(() -> PayloadDatabase.getInstance(mApp).getRowCount() == 0);
    }

    @Test
    public void nothingIsLostWhenAFlushFails() throws Exception {
        // A server stopped at once leaves an address where nothing answers, so the flush fails.
        StubBackend down = new StubBackend(new File("stubs/backend-data"), 0);
        down.stop();
        TeltevikPrivateConfig.getInstance().analyticsS3Address = down.getBaseUrl() + "analytics";
        AnalyticsReporter.reportStoreEvent(StoreEventAction.creditsPurchased, "s", 0, 0, 1, false, null, "test", "sku", null);
        pump(() -> PayloadDatabase.getInstance(mApp).getRowCount() == 1);
        // Gives the failed flush time to finish; the row must still be there afterwards.
        Thread.sleep(500);
        assertTrue(PayloadDatabase.getInstance(mApp).getRowCount() == 1);
        TeltevikPrivateConfig.getInstance().analyticsS3Address = mBackend.getBaseUrl() + "analytics";
        // After the address points back at the live server, an explicit flush sends the kept row,
        // which is then removed.
        mService.onStartCommand(new Intent(TeltevikAnalyticsService.ACTION_FLUSH), 0, ++mStartId);
        awaitPayloads("creditsPurchased");
        pump(() -> PayloadDatabase.getInstance(mApp).getRowCount() == 0);
    }

    private Map<String, String> lastHit() {
        // The tracker for the configured Google Analytics id; the last entry of getHits is taken
        // as the newest hit.
        List<Map<String, String>> hits = GoogleAnalytics.getInstance(mApp).getTracker(TeltevikPrivateConfig.getInstance().googleAnalyticsId).getHits();
        return hits.get(hits.size() - 1);
    }

    /** The payloads the stub server got, once one of them has the given action. */
    private List<JsonObject> awaitPayloads(String action) throws Exception {
        final List<JsonObject> payloads = new ArrayList<JsonObject>();
        pump(() -> {
            // Rebuilt on every poll, since the server's list of reports grows between polls.
            payloads.clear();
            boolean found = false;
            for (StubBackend.Report report : mBackend.reports()) {
                // Only analytics uploads hold batches; error notices and other reports are
                // skipped.
                if (report.path.startsWith("/analytics/")) {
                    try {
                        for (JsonElement element : new Gson().fromJson(report.text(), JsonObject.class).getAsJsonArray("batch")) {
                            JsonObject payload = element.getAsJsonObject();
                            payloads.add(payload);
                            // Collection keeps going after a match, so every payload received is
                            // returned.
                            found |= action.equals(payload.getAsJsonObject("properties").get("action").getAsString());
                        }
                    } catch (IOException e) {
                        // BooleanSupplier cannot throw checked exceptions, so the IOException is
                        // wrapped.
                        throw new IllegalStateException(e);
                    }
                }
            }
            return found;
        });
        return payloads;
    }

    /** The first report to a path starting with pathStart; meanwhile the flush timer ticks. */
    private StubBackend.Report awaitReport(String pathStart) throws Exception {
        final List<StubBackend.Report> found = new ArrayList<StubBackend.Report>();
        pump(() -> {
            for (StubBackend.Report report : mBackend.reports()) {
                if (report.path.startsWith(pathStart)) {
                    found.add(report);
                    return true;
                }
            }
            // Advances the looper clock by one flush interval, so the timed flush can run before
            // the next poll.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TeltevikPrivateConfig.getInstance().analyticsFlushInterval));
            return false;
        });
        return found.get(0);
    }

    /** Plays the system's part: runs the main looper and starts the service with the intents sent to it. */
    private void pump(BooleanSupplier done) throws InterruptedException {
        // Fails after 15 seconds of wall-clock time.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs due main-looper work first, which may start the service.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Robolectric records startService calls instead of running them; each one is
            // delivered here with a new start id.
            while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
                mService.onStartCommand(intent, 0, ++mStartId);
            }
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out");
            }
            // Pauses between polls so work on other threads, such as the server receiving a flush,
            // can move on.
            Thread.sleep(20);
        }
    }
}
