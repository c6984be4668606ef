package com.teltevik.analytics;

import android.content.Context;
import android.content.Intent;

import com.teltevik.analytics.db.IPayloadSerializer;
import com.teltevik.analytics.db.JsonPayloadSerializer;
import com.teltevik.analytics.info.Config;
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

/**
 * Teltevik analytics implementation.
 */
public class TeltevikAnalyticsReporter{
    private static boolean initialized;
    private static AnalyticsStatistics statistics;
    private static IPayloadSerializer serializer;
    private static Context sContext;
    private static DynamicPropertiesEvaluator dynamicPropertiesEvaluator;
    private static String sessionId;

    /**
     * Initialize the analytics platform component.
     * @param context The application context.
     */
    public static void initialize(Context context) {
        // Only the first call has any effect; later calls keep the first context and the first
        // session id.
        if (initialized) return;
        sContext = context;
        statistics = new AnalyticsStatistics();
        serializer = new JsonPayloadSerializer();
        // Evaluated on every call that passes a null context, so the session id and config read
        // here reflect the moment of the call, not of initialization.
        dynamicPropertiesEvaluator = new DynamicPropertiesEvaluator() {
            @Override
            public com.teltevik.analytics.models.Context getGlobalDynamicProperties() {
                com.teltevik.analytics.models.Context contextMap = new com.teltevik.analytics.models.Context();
                // This captures the initialize parameter rather than sContext; both hold the same
                // value because initialization happens once.
                contextMap.put(Config.getKey(), Config.get(context));
                contextMap.put("sessionId",getSessionId());

                return contextMap;
            }
        };

        // Must be set before startNewSession and before any public method runs, or
        // checkInitialized throws.
        initialized = true;
        // If analytics is disabled at this point, sessionId stays null and every payload carries a
        // null "sessionId" until startNewSession runs with analytics enabled.
        startNewSession();
    }

    /**
     * Identify lets you tie one of your users and their actions to a recognizable userId and traits.
     * @param userId
     */
    public static void identify(String userId) {
        identify(userId, null, null, null);
    }

    /**
     * Identify lets you tie one of your users and their actions to a recognizable userId and traits.
     * @param traits
     */
    public static void identify(Traits traits) {
        identify(null, traits, null, null);
    }

    /**
     * Identify lets you tie one of your users and their actions to a recognizable userId and traits.
     * @param userId
     * @param traits
     */
    public static void identify(String userId, Traits traits) {
        identify(userId, traits, null, null);
    }

    /**
     * Only the public overloads call this, so timestamp and context are always null here and the
     * global dynamic properties are always used.
     */
    private static void identify(String userId, Traits traits, Calendar timestamp, com.teltevik.analytics.models.Context context) {
        checkInitialized();
        // This check runs before the null traits default; a null userId is accepted only when
        // traits are given, as identify(Traits) does.
        if ((userId == null && traits == null) || (userId != null && userId.length() == 0))
            throw new IllegalArgumentException("analytics-android #identify must be initialized with a valid user id.");

        if (context == null) {
            context = dynamicPropertiesEvaluator.getGlobalDynamicProperties();
        }

        if (traits == null)
            traits = new Traits();

        Identify identify = new Identify(userId, traits, timestamp, context);
        // enqueue runs before the counter update, so a failure while serializing or starting the
        // service leaves the statistics unchanged.
        enqueue(identify);
        statistics.updateIdentifies(1);
    }

    /**
     * The track method is how you record any actions your users perform, along with any properties about the action that you’d like to save.
     * @param event
     */
    public static void track(EventProperties event) {
        track(event, null, null);
    }

    private static void track(EventProperties event, Calendar timestamp, com.teltevik.analytics.models.Context context) {
        checkInitialized();
        if (context == null) {
            context = dynamicPropertiesEvaluator.getGlobalDynamicProperties();
        }

        // A null event is replaced with an empty one so that a payload is still sent.
        if (event == null)
            event = new EventProperties();

        Track track = new Track(event, timestamp, context);
        enqueue(track);
        statistics.updateTracks(1);
    }

    /**
     * The track method is how you record any log messages you would like to later parse on the backend.
     * @param event
     */
    public static void trackLog(EventProperties event) {
        trackLog(event, null, null);
    }

    private static void trackLog(EventProperties event, Calendar timestamp, com.teltevik.analytics.models.Context context) {
        checkInitialized();
        if (context == null) {
            context = dynamicPropertiesEvaluator.getGlobalDynamicProperties();
        }

        if (event == null)
            event = new EventProperties();

        Log log = new Log(event, timestamp, context);
        enqueue(log);
        // Log payloads are counted as tracks; the statistics have no separate counter for them.
        statistics.updateTracks(1);
    }

    public static void trackError(TeltevikConfiguration.Verbosity verbosity, EventProperties event) {
        trackError(verbosity, event, null, null);
    }

    private static void trackError(TeltevikConfiguration.Verbosity verbosity, EventProperties event, Calendar timestamp, com.teltevik.analytics.models.Context context) {
        // verbosity is dereferenced by toString below, so a null verbosity throws
        // NullPointerException after the context has been built.
        checkInitialized();
        if (context == null) {
            context = dynamicPropertiesEvaluator.getGlobalDynamicProperties();
        }

        if (event == null)
            event = new EventProperties();

        com.teltevik.analytics.models.Error error = new com.teltevik.analytics.models.Error(verbosity.toString(), event, timestamp, context);
        enqueue(error);
        // Errors are also counted as tracks.
        statistics.updateTracks(1);
    }

    public static void screen(String screenName, EventProperties event) {
        screen(screenName, event, null, null);
    }

    private static void screen(String screenName, EventProperties event, Calendar timestamp, com.teltevik.analytics.models.Context context) {
        checkInitialized();
        // An empty or null screen name is rejected before any payload is built.
        if (screenName == null || screenName.length() == 0)
            throw new IllegalArgumentException("analytics-android #screen must be initialized with a valid screen name.");
        if (context == null) {
            context = dynamicPropertiesEvaluator.getGlobalDynamicProperties();
        }

        if (event == null)
            event = new EventProperties();

        Screen screen = new Screen(screenName, event, timestamp, context);
        enqueue(screen);
        statistics.updateScreens(1);
    }

    public static void timing(long duration, EventProperties event) {
        timing(duration, event,null,null);
    }

    private static void timing(long duration, EventProperties event, Calendar timestamp, com.teltevik.analytics.models.Context context) {
        checkInitialized();
        if (context == null) {
            context = dynamicPropertiesEvaluator.getGlobalDynamicProperties();
        }

        if (event == null)
            event = new EventProperties();

        Timing timing = new Timing(duration, event, timestamp, context);
        enqueue(timing);
        statistics.updateTiming(1);
    }

    /**
     * The alias method is an advanced method which lets you associate one of your identified users with a second identifying,
     * internal user id they possibly had before like a database id.
     * @param from the old id to alias from
     * @param to the new id
     */
    public static void alias(String from, String to) {
        alias(from, to, null, null);
    }

    private static void alias(String from, String to, Calendar timestamp, com.teltevik.analytics.models.Context context) {
        checkInitialized();
        if (from == null || from.length() == 0)
            throw new IllegalArgumentException("analytics-android #alias must be initialized with a valid from id.");
        if (to == null || to.length() == 0)
            throw new IllegalArgumentException("analytics-android #alias must be initialized with a valid to id.");
        if (context == null) {
            context = dynamicPropertiesEvaluator.getGlobalDynamicProperties();
        }

        Alias alias = new Alias(from, to, timestamp, context);
        enqueue(alias);
        statistics.updateAlias(1);
    }

    /**
     * The payload is serialized on the caller's thread and handed to the service as a string extra
     * under action "Enqueue"; each call starts the service once.
     */
    private static void enqueue(BasePayload payload) {
        String message = serializer.serialize(payload);

        Intent intent = new Intent(sContext, TeltevikAnalyticsService.class);
        intent.setAction("Enqueue");
        intent.putExtra("event", message);
        sContext.startService(intent);
    }

    private static void checkInitialized() {
        if (!initialized)
            throw new IllegalStateException("Please call Analytics.initialize before using the library.");
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * When statistics is null, this throws IllegalStateException before initialize has run.
     */
    public static AnalyticsStatistics getStatistics() {
        if (statistics == null) {
            checkInitialized();
        }
        return statistics;
    }

    /**
     * When analytics is disabled, the previous session id is kept, including null.
     */
    public static void startNewSession(){
        if(!TeltevikPrivateConfig.getInstance().isAnalyticsDisabled()){
            sessionId = UUID.randomUUID().toString();
        }
    }

    private static String getSessionId() {
        return sessionId;
    }


}
