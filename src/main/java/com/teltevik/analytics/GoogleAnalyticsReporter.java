/*
 * Wraps one shared Google Analytics tracker in static methods that send timings, views, events,
 * exceptions and custom dimensions. forceInit must run first: it applies the dispatch period and
 * debug flag from TeltevikPrivateConfig, creates the tracker for the configured id, starts a
 * session, sets custom dimensions from the package version, then dispatches. Each send method
 * checks a verbosity threshold or the disabled flag from TeltevikPrivateConfig before touching the
 * tracker, and onConfigChange reruns forceInit.
 */
package com.teltevik.analytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.teltevik.Log;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikPrivateConfig;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.Locale;

public class GoogleAnalyticsReporter{
    private static final String TAG = "GoogleAnalyticsReporter";
    /**
     * Null until forceInit assigns it, so the send methods need forceInit to have run first;
     * isInitialized reports this.
     */
    private static Tracker sGaTracker;

    /**
     * A timing is sent only when the configured threshold's ordinal is at or below the given
     * level's ordinal. For example, threshold ordinal 2 with level ordinal 1 sends nothing.
     */
    @SuppressLint("NewApi")
    static void ReportTiming(TeltevikConfiguration.Verbosity verbocity, long measuredTime, String timingCategory, String name, String label) {
        if(TeltevikPrivateConfig.getInstance().gaTimingEventsVerbosity.ordinal() <= verbocity.ordinal()) {
            sGaTracker.sendTiming(timingCategory, measuredTime, name, label);
        }
    }

    static void reportView(String viewName) {
        // Views have no level of their own and are always compared as Info.
        if(TeltevikPrivateConfig.getInstance().gaScreenEventsVerbosity.ordinal() <= TeltevikConfiguration.Verbosity.Info.ordinal()){
            sGaTracker.sendView(viewName);
        }
    }

    static void reportNewSession(){
        // Pending hits are dispatched before the session-start flag is set, so hits queued earlier
        // go out first.
        if(!TeltevikPrivateConfig.getInstance().isGoogleAnalyticsDisabled()){
            dispatchGaEvents();
            sGaTracker.setStartSession(true); // Starts a new session.
        }

    }

    static void reportException(String description, Boolean fatal) {
        // Exceptions are gated by the general events threshold, compared as Error.
        if(TeltevikPrivateConfig.getInstance().googleAnalyticsEventsVerbosity.ordinal() <= TeltevikConfiguration.Verbosity.Error.ordinal()){

            sGaTracker.sendException(description,fatal);
        }
    }

    public static void reportEvent(TeltevikConfiguration.Verbosity verbocity, String category, String action, String label, long value) {
        if(TeltevikPrivateConfig.getInstance().googleAnalyticsEventsVerbosity.ordinal() <= verbocity.ordinal()) {
            sGaTracker.sendEvent(category, action, label, value);
        }
    }

    static void dispatchGaEvents(){
        if(!TeltevikPrivateConfig.getInstance().isGoogleAnalyticsDisabled()){
            GAServiceManager.getInstance().dispatch();
        }
    }

    public static void forceInit(Context context) {
        String gaid = TeltevikPrivateConfig.getInstance().googleAnalyticsId;
        Log.i(TAG, "Calling init of GoogleAnalyticsReporter. New google analytics id is: " + gaid);
        GoogleAnalytics ga = GoogleAnalytics.getInstance(context);
        GAServiceManager gaServiceManager = GAServiceManager.getInstance();
        // The dispatch period is set before the tracker is created, and it is applied again on
        // every forceInit call.
        gaServiceManager.setDispatchPeriod(TeltevikPrivateConfig.getInstance().gaDispatchPeriod);
        ga.setDebug(TeltevikPrivateConfig.getInstance().gaDebug);

        sGaTracker = ga.getTracker(gaid);
        PackageInfo packageInfo = null;
        PackageManager packageManager = context.getPackageManager();
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // On failure packageInfo stays null, and the version fields below fall back to 0 and
            // "Unknown".
            Log.e(true, TAG, "Could not get package name", e);
        }

        // Starting a new session
        GoogleAnalyticsReporter.reportNewSession();

        int versionCode = packageInfo == null ? 0 : packageInfo.versionCode;
        String versionName = packageInfo == null ? "Unknown" : packageInfo.versionName;

        // Custom Dimension 01 is used for "TeltevikVersion X Application Version X Application Instance Version Code"
        int dimKey = 1;
        // With versionName "2.0" and versionCode 15, this gives "1.72X2.0X15".
        String format = String.format(Locale.US, "%sX%sX%d", "1.72", versionName, versionCode);
        GoogleAnalyticsReporter.reportCustomDimention(dimKey, format);

        // Custom Dimension 02 is used for "Teltevik Version"
        GoogleAnalyticsReporter.reportCustomDimention(2, String.format(Locale.US, "%s", "1.72"));

        // Custom Dimension 03 is used for "Application Instance Version Code"
        GoogleAnalyticsReporter.reportCustomDimention(3, String.format(Locale.US, "%d", versionCode));

        // Custom Dimension 06 is used for "Application Instance Config Version"
        GoogleAnalyticsReporter.reportCustomDimention(6, TeltevikPrivateConfig.getInstance().version + "x" + TeltevikPrivateConfig.getInstance().versionName);

        // Custom Dimension 07 is used for "Application Instance Id"
        GoogleAnalyticsReporter.reportCustomDimention(7, TeltevikPrivateConfig.getInstance().appId);

        // Sends the session start and the dimension values now instead of waiting for the dispatch
        // period.
        dispatchGaEvents();
    }

    static boolean isInitialized() {
        return sGaTracker != null;
    }

    public static void reportCustomDimention(int index ,String value){
        // Returns before the tracker is touched, so while analytics is disabled, dimensions are
        // dropped rather than stored.
        if (TeltevikPrivateConfig.getInstance().isGoogleAnalyticsDisabled()) {
            return;
        }

        sGaTracker.setCustomDimension(index,value);
    }


    /**
     * This rebuilds the tracker from the new configuration and starts a new session. The newConfig
     * argument itself is not read; values come from TeltevikPrivateConfig.getInstance().
     */
    public static void onConfigChange(TeltevikPrivateConfig newConfig, final Context context) {
        // Reinitialize on config change so the configured google analytics id is used.
        forceInit(context);

    }

}
