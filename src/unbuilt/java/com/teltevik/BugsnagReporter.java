/*
 * Sets up Bugsnag error reporting when constructed and then sends exceptions with extra metadata.
 * The constructor registers with the API key from the private config, sets the app version and, on
 * API 14 or later, forwards activity create, resume, pause and destroy events to Bugsnag. Each
 * notify call builds a MetaData holding the tag, the message and the device info JSON from
 * InfoManager. That JSON is first flattened into one level, with nested keys joined by "-".
 */
package com.teltevik;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.os.Bundle;

import com.teltevik.analytics.Reporter;
import com.teltevik.analytics.info.InfoManager;
import com.teltevik.bugsnag.MetaData;
import com.teltevik.bugsnag.android.Bugsnag;
import com.teltevik.data.TeltevikPrivateConfig;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class BugsnagReporter implements Reporter {

    protected static final String TAG = "TeltevikBygsnagReporter";
    private Context mContext;

    public BugsnagReporter(Context context) {
        Bugsnag.register(context, TeltevikPrivateConfig.getInstance().errorHandlingAPIKey);
        Bugsnag.setAppVersion(String.valueOf("2.3.09"));
        registerApplicationLifecycle(context);
        // Only the application context is kept, and notify uses it to build the info JSON; an
        // Activity or Service passed in is not referenced after construction.
        mContext = context.getApplicationContext();
    }

    @SuppressLint("NewApi")
    private void registerApplicationLifecycle(Context context) {
        // Lifecycle callbacks need API 14 or later; on older versions no activity events are
        // forwarded to Bugsnag.
        if (!Utils.isAndroidVersionAtLeast(14)) {
            return;
        }
        Application.ActivityLifecycleCallbacks lifeCycle = new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Bugsnag.onActivityResume(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Bugsnag.onActivityPause(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Bugsnag.onActivityDestroy(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Bugsnag.onActivityCreate(activity);
            }
        };

        // Only Application, Activity and Service contexts are handled; for any other Context type
        // no callbacks are registered.
        if (context instanceof Application) {
            Application application = (Application) context;
            application.registerActivityLifecycleCallbacks(lifeCycle);
        } else if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.getApplication().registerActivityLifecycleCallbacks(lifeCycle);
        } else if (context instanceof Service) {
            Service service = (Service) context;
            service.getApplication().registerActivityLifecycleCallbacks(lifeCycle);
        }

    }

    @Override
    public void notify(String tag, String message, Throwable exception) {
        MetaData additionalData = new MetaData();
        additionalData.addToTab("TAG", tag);
        additionalData.addToTab("Message", message);
        // The info JSON is rebuilt on every notify, so it reflects the state at the time of the
        // error.
        JSONObject info = new InfoManager().build(mContext);
        spreadInfo(info, additionalData);
        Bugsnag.notify(exception, additionalData);
    }

    /**
     * Each flattened key/value pair is added with addToTab, the same way as TAG and Message. A
     * value that fails to read is logged and skipped, and the remaining pairs are still added.
     */
    private void spreadInfo(JSONObject json, MetaData additionalData) {
        JSONObject object = flatten(json, null, "");
        Iterator<String> iter = object.keys();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            try {
                additionalData.addToTab(key, object.get(key));
            } catch (JSONException e) {
                Log.eToGaOnly(true, TAG, "Error adding info json", e);
            }
        }
    }

    /**
     * Recursively copies every non-object value into one flat JSONObject. For example
     * {"device":{"os":"x","ram":2},"app":"y"} becomes {"device-os":"x","device-ram":2,"app":"y"}.
     * A JSONArray is copied as a single value, not descended into. If two paths join to the same
     * key, the later put wins.
     */
    private static JSONObject flatten(JSONObject json, JSONObject flattenedJson, String prefix) {
        if (flattenedJson == null)
            flattenedJson = new JSONObject();
        Iterator<?> keys = json.keys();
        while (keys.hasNext()) {
            String tempKeyName;
            String key = (String) keys.next();
            // At the top level the prefix is empty, so keys keep their own names.
            if (prefix.equals(""))
                tempKeyName = key;
            else
                tempKeyName = prefix + "-" + key;
            try {
                // Recursion passes the same flattenedJson, so every level writes into one object
                // and the recursive return value can be ignored.
                if (json.get(key) instanceof JSONObject)
                    flatten(json.getJSONObject(key), flattenedJson, tempKeyName);
                else
                    flattenedJson.put(tempKeyName, json.get(key));
            } catch (JSONException e) {
                Log.eToGaOnly(true, TAG, "Error flattening info json", e);
            }
        }
        return flattenedJson;
    }

}
