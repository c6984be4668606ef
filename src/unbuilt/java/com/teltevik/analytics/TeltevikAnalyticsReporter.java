/*
 * Packages analytics events into payload objects and hands each one, serialized, to
 * TeltevikAnalyticsService through a started Intent. initialize must run first: it stores the
 * Android context, creates the statistics counter, the serializer and an evaluator for event
 * contexts, then starts a session. Each reporting method checks its arguments, fetches shared
 * metadata from the evaluator, puts empty properties in place of null, builds its payload type,
 * calls enqueue and bumps the matching statistics counter. track alone also builds an event-data
 * context, which moves category and action out of the properties and adds the timestamp and the
 * current session id.
 */
package com.teltevik.analytics;

import android.content.Context;
import android.content.Intent;

import com.teltevik.analytics.db.JsonPayloadSerializer;
import com.teltevik.analytics.info.EventMetaDataCreator;
import com.teltevik.analytics.models.Alias;
import com.teltevik.analytics.models.BasePayload;
import com.teltevik.analytics.models.EventProperties;
import com.teltevik.analytics.models.Identify;
import com.teltevik.analytics.models.Log;
import com.teltevik.analytics.models.Screen;
import com.teltevik.analytics.models.Timing;
import com.teltevik.analytics.models.Track;
import com.teltevik.analytics.models.Traits;
import com.teltevik.analytics.service.TeltevikAnalyticsService;
import com.teltevik.analytics.stats.AnalyticsStatistics;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikPrivateConfig;

import java.util.Calendar;
import java.util.UUID;

import org.json.JSONException;

/**
 * This class is in charge of packaging analytics messages and dispatching them to the API
 * This class is NOT thread-safe. It interacts with Teltevik static configuration objects.
 */
public class TeltevikAnalyticsReporter {

    private static final String TAG = "TeltevikAnalyticsReporter";

    /**
     * Set once by initialize; the reporting methods dereference these fields, so calling one
     * before initialize throws NullPointerException.
     */
    private static AnalyticsStatistics statistics;
    private static boolean initialized;
    private static JsonPayloadSerializer serializer;
    /**
     * Used both to build metadata and to start the service for every event.
     */
    private static Context sContext;

    /**
     * Provides dynamic context evaluation that are added to the different events.
     */
    private static DynamicPropertiesEvaluator dynamicPropertiesEvaluator;

    /**
     * Used to group analytics data between sessions.
     */
    private static String sessionId;

    static void initialize(Context context) {

        // Later calls return here even when given a different context, so the first context stays
        // in use.
        if (initialized) {
            return;
        }

        sContext = context;
        statistics = new AnalyticsStatistics();
        serializer = new JsonPayloadSerializer();
        dynamicPropertiesEvaluator = new DynamicPropertiesEvaluator() {
            @Override
            public com.teltevik.analytics.models.Context getEventMetaDataProperties() {

                // Metadata is rebuilt from sContext for every event rather than cached.
                com.teltevik.analytics.models.Context result = new com.teltevik.analytics.models.Context(EventMetaDataCreator.getInstance().create(sContext));

                return result;
            }

            @Override
            public com.teltevik.analytics.models.Context getEventDataProperties(EventProperties props, Calendar timestamp) {

                com.teltevik.analytics.models.Context result = new com.teltevik.analytics.models.Context();
                result.put("category", props.get("category"));
                result.put("action", props.get("action"));
                result.put("timestamp", timestamp);
                // Read when the event is built, so events after startNewSession carry the new id;
                // it stays null if no session was started because analytics was disabled.
                result.put("session_id", getSessionId());

                // Removing the keys changes the caller's props object itself, so the same instance
                // passed again has no category or action left.
                props.remove("category");
                props.remove("action");

                return result;
            }
        };

        // Reporter initialized.
        initialized = true;

        // Start a new session
        startNewSession();
    }

    public static AnalyticsStatistics getStatistics() {
        return statistics;
    }

    /**
     * Reports an analytic event
     * @param userId user identifier
     * @param traits user traits
     * @param timestamp
     */
    static void identify(String userId, Traits traits, Calendar timestamp) {

        // A null or empty user id is rejected before any metadata work.
        if (userId == null || userId.length() == 0) {
            throw new IllegalArgumentException(
                    "analytics-android #identify must be initialized with a valid user id.");
        }


        com.teltevik.analytics.models.Context context = dynamicPropertiesEvaluator.getEventMetaDataProperties();

        if (traits == null) {
            traits = new Traits();
        }

        Identify identify = new Identify(userId, traits, timestamp, context);
        enqueue(identify);
        statistics.updateIdentifies(1);
    }

    /**
     * Reports an analytic track
     * @param properties
     */
    static void track(EventProperties properties, Calendar timestamp) {

        com.teltevik.analytics.models.Context metaData = dynamicPropertiesEvaluator.getEventMetaDataProperties();

        if (properties == null) {
            properties = new EventProperties();
        }

        // Called after the null replacement so the evaluator always gets a map; because it removes
        // category and action first, Track receives properties without them and those keys live
        // only in eventData.
        com.teltevik.analytics.models.Context eventData = dynamicPropertiesEvaluator.getEventDataProperties(properties, timestamp);

        Track track = new Track(properties, timestamp, metaData, eventData);
        enqueue(track);
        statistics.updateTracks(1);
    }
    /**
     * Reports an analytic track
     * @param properties
     */
    static void trackLog(EventProperties properties, Calendar timestamp) {

        com.teltevik.analytics.models.Context metaData = dynamicPropertiesEvaluator.getEventMetaDataProperties();

        if (properties == null) {
            properties = new EventProperties();
        }

        // Log payloads carry no event-data context or session id, and they are counted as tracks.
        Log track = new Log(properties, timestamp, metaData);
        enqueue(track);
        statistics.updateTracks(1);
    }

    /**
     * Reports an analytic track
     * @param properties
     */
    static void trackError(TeltevikConfiguration.Verbosity severity, EventProperties properties, Calendar timestamp) {

        com.teltevik.analytics.models.Context metaData = dynamicPropertiesEvaluator.getEventMetaDataProperties();

        if (properties == null) {
            properties = new EventProperties();
        }

        // Severity is recorded by its enum name through toString; error payloads are also counted
        // as tracks.
        com.teltevik.analytics.models.Error track = new com.teltevik.analytics.models.Error(severity.toString(), properties, timestamp, metaData);
        enqueue(track);
        statistics.updateTracks(1);
    }


    /**
     * Reports an analytic screen
     * @param screen
     * @param properties
     * @param timestamp
     */
    static void screen(String screen, EventProperties properties, Calendar timestamp) {
        // A null or empty screen name throws before any payload is built.
        if (screen == null || screen.length() == 0) {
            throw new IllegalArgumentException(
                    "analytics-android #screen must be initialized with a valid screen name.");
        }

        com.teltevik.analytics.models.Context context = dynamicPropertiesEvaluator.getEventMetaDataProperties();

        if (properties == null) {
            properties = new EventProperties();
        }

        Screen screenAction = new Screen(screen, properties, timestamp, context);
        enqueue(screenAction);
        statistics.updateScreens(1);
    }

    /**
     * Reports an analytic timing
     * @param duration
     * @param properties
     * @param timestamp
     */
    static void timing(long duration, EventProperties properties, Calendar timestamp) {
        com.teltevik.analytics.models.Context context = dynamicPropertiesEvaluator.getEventMetaDataProperties();

        if (properties == null) {
            properties = new EventProperties();
        }

        Timing timing = new Timing(duration, properties, timestamp, context);
        enqueue(timing);
        statistics.updateTiming(1);
    }

    /**
     * Reports an analytic alias
     * @param oldId
     * @param newId
     * @param timestamp
     */
    static void alias(String oldId, String newId, Calendar timestamp) {
        // Both ids are checked before metadata is fetched; either one null or empty throws.
        if (oldId == null || oldId.length() == 0) {
            throw new IllegalArgumentException(
                    "analytics-android #alias must be initialized with a valid from id.");
        }

        if (newId == null || newId.length() == 0) {
            throw new IllegalArgumentException(
                    "analytics-android #alias must be initialized with a valid to id.");
        }

        com.teltevik.analytics.models.Context context = dynamicPropertiesEvaluator.getEventMetaDataProperties();

        Alias alias = new Alias(oldId, newId, timestamp, context);
        enqueue(alias);
        statistics.updateAlias(1);
    }

    /**
     * Was the reporter already initialized?
     * @return true  if initialized, false otherwise
     */
    static boolean isInitialized() {
        return initialized;
    }

    /**
     * Starts a new session.
     */
    static void startNewSession() {
        // While analytics is disabled the previous session id is kept, or null if none was ever
        // set.
        if (!TeltevikPrivateConfig.getInstance().isAnalyticsDisabled()) {
            sessionId = UUID.randomUUID().toString();
        }
    }

    private static void enqueue(BasePayload payload) {
        try {
            // The dump with indent 4 only goes to the log; a JSONException there is printed and
            // the event is still serialized and sent.
            if (TeltevikPrivateConfig.getInstance().printAnalyticsToLogs) {
                com.teltevik.Log.i("TeltevikAnalyticsReporter", payload.toString(4));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Serialization runs synchronously on the caller's thread; the service receives only this
        // string, under the extra named event.
        String payloadString = serializer.serialize(payload);

        // Each event starts the service with its own Intent carrying the Enqueue action.
        Intent i = new Intent(sContext, TeltevikAnalyticsService.class);
        i.setAction("Enqueue");
        i.putExtra("event", payloadString);
        sContext.startService(i);
    }

    private static String getSessionId() {
        return sessionId;
    }



}
