/*
 * Builds the JSON object describing where a batch comes from: the SDK version, the installation
 * id, then nested app, device, os and screen objects and the default locale. Every part except the
 * installation id is read fresh from the context, Build and the display on each call; Installation
 * caches the id.
 */
package com.teltevik.analytics.info;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.teltevik.data.Installation;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Describes the installation, app, device and system a batch of payloads comes from.
 */
public class InfoManager {

    public JSONObject buildV3(Context context) throws JSONException {
        JSONObject info = new JSONObject();
        info.put("sdkVersion", "1.72");
        // Creates the id file on first use and throws a RuntimeException if it can't be written or
        // read.
        info.put("installationId", Installation.id(context));

        JSONObject app = new JSONObject();
        app.put("packageName", context.getPackageName());
        // On NameNotFoundException the app object lacks versionName and versionCode.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            app.put("versionName", packageInfo.versionName);
            app.put("versionCode", packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // The package name alone still tells the app
        }
        info.put("app", app);

        JSONObject device = new JSONObject();
        device.put("manufacturer", Build.MANUFACTURER);
        device.put("model", Build.MODEL);
        info.put("device", device);

        JSONObject os = new JSONObject();
        os.put("name", "Android");
        os.put("version", Build.VERSION.RELEASE);
        os.put("sdk", Build.VERSION.SDK_INT);
        info.put("os", os);

        // Width and height are in pixels; density is the scale against 160 dpi, so a 320 dpi
        // screen gives 2.0.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        JSONObject screen = new JSONObject();
        screen.put("width", metrics.widthPixels);
        screen.put("height", metrics.heightPixels);
        screen.put("density", metrics.density);
        info.put("screen", screen);

        // Written in Locale.toString form, such as en_US.
        info.put("locale", Locale.getDefault().toString());
        return info;
    }
}
