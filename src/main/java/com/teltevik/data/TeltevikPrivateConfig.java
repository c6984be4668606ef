/*
 * Holds the SDK settings as public fields that Gson fills from a configuration JSON, with one
 * instance published through a volatile static field. forceInit stores the application context and
 * loads an instance. It uses the downloaded file when that parses to a non-null object, and
 * otherwise the raw resource bundled with the SDK. getInstance is null until forceInit or
 * setNewInstance runs, and instance methods such as isLowMemoryDevice read the static context, so
 * forceInit must come first.
 */
package com.teltevik.data;

import android.app.ActivityManager;
import android.content.Context;

import com.google.gson.Gson;
import com.teltevik.R;
import com.teltevik.Utils;
import com.teltevik.data.TeltevikConfiguration.Verbosity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;

/**
 * The SDK's configuration. Its values come from the configuration JSON that the back end serves,
 * keys named as the fields: the downloaded file when one is stored, else the default shipped as
 * res/raw/teltevik_config.
 */
public class TeltevikPrivateConfig {

	public enum SuggestionMode { Manual, AutoDisplaySuggestions, AutoReplacePhrases }

	public enum IconEncodingMethod { Url, Invisible }

	public String version;
	public String versionName;
	public String appId;
	public String baseApiUrl;
	public String upgradeUrl;
	public String upgradeMessage;

	public Verbosity logsVerbosity;
	public Verbosity analyticsEventsVerbosity;
	public Verbosity airbreakVerbosity;
	public Verbosity screenEventsVerbosity;
	public Verbosity timingEventsVerbosity;
	public Verbosity googleAnalyticsEventsVerbosity;
	public Verbosity gaScreenEventsVerbosity;
	public Verbosity gaTimingEventsVerbosity;
	public String googleAnalyticsId;
	public int gaDispatchPeriod;
	public boolean gaDebug;
	public boolean sendErrorsToTeltevikServer;
	public boolean sendErrorsToGoogleAnalytics;
	public boolean compressAnalytics;
	public int analyticsMaxEventsBeforeFlush;
	public int emptyAnalyticsFlushIntervalsBeforeKillingService;
	public long flushTimeout;
	public long statisticalEventsInterval;
	public String s3StorageClass;
	public String s3Acl;
	public String analyticsS3Address;
	public long analyticsFlushInterval;
	public boolean restrictDataUsage;
	public long analyticsFlushIntervalRestricted;
	public String errorHandlingEndpoint;
	public String errorHandlingAPIKey;

	public long backendSyncRequestInterval;
	public long intervalBetweenBackendSyncMillis;
	public boolean disableBackgroundThread;
	public boolean tryUsingExternalStorageForIconCaching;

	public SuggestionMode suggestionMode;
	public IconEncodingMethod iconEncodingMethod;
	public int maxWordsInPhrase;
	public int maxNumberOfIconsInSuggestionPopup;
	public int maxIconsInRecentsTab;
	public int wordHighlightColor;
	public boolean isImeFlagNoExtractUiForced;
	public boolean useEditTextTutorial;
	public int maxTimesToShowTutorial;
	public int numberOfWordsRequiredToShowTutorialAgain;
	public int iconInEditTextWidth;
	public int iconInEditTextHeight;
	public int iconInTextViewWidth;
	public int iconInTextViewHeight;
	public int iconInSuggestionPopupWidth;
	public int iconInSuggestionPopupHeight;
	public boolean useSmallerIconsInIconsOnDemendPopup;
	public boolean shouldAutoReplaceEmoticonsInTextView;
	public String[] autoReplaceEmoticonShortcutsInTextView;
	public String[] autoReplaceIgnoreWords;
	public String autoReplaceEmoticonsInTextViewDefaultIconsFamily;

	public boolean creditsStoreEnabled;
	public int creditsStoreInitialCredits;
	public String appPublicKeyForCreditsStore;
	public String creditsSku100;
	public String creditsSku250;
	public String creditsSku500;
	public String creditsSku1000;
	public String creditsSku2000;
	public String creditsSku3000;
	public float lockedIconAlpha;
	/** The price of an icon that iconPricesInCredits does not name. */
	public int iconPriceInCredits;
	/** Prices of single icons, by icon id. */
	public Map<String, Integer> iconPricesInCredits;

	/**
	 * Volatile, so readers on other threads see a newly published instance with the fields it was
	 * built with, without locking.
	 */
	private static volatile TeltevikPrivateConfig sInstance;
	/**
	 * The application context rather than the one passed in, so this static field holds no
	 * activity.
	 */
	private static Context sContext;

	public static TeltevikPrivateConfig getInstance() {
		return sInstance;
	}

	/**
	 * Keeps the application context and loads the configuration.
	 */
	public static synchronized void forceInit(Context context) {
		sContext = context.getApplicationContext();
		// The new instance is published only after it loads, so if createNewInstance throws, the
		// previous instance stays.
		setNewInstance(createNewInstance());
	}

	public static void setNewInstance(TeltevikPrivateConfig config) {
		sInstance = config;
	}

	/**
	 * Reads the stored downloaded configuration, falling back to the default shipped with the SDK when
	 * none is stored or it can't be read.
	 */
	public static TeltevikPrivateConfig createNewInstance() {
		File stored = new File(TeltevikStorageManager.getConfigFilePath(sContext));
		if (stored.isFile()) {
			try {
				// Gson returns null for an empty file, which falls through to the default; any
				// exception, such as malformed JSON, is logged and also falls back.
				TeltevikPrivateConfig config = parse(new FileInputStream(stored));
				if (config != null) {
					return config;
				}
			} catch (Exception e) {
				com.teltevik.Log.e(true, "TeltevikPrivateConfig", "Could not read the stored configuration, using the default", e);
			}
		}
		try {
			// The bundled default has no fallback: an IOException becomes IllegalStateException,
			// and Gson's unchecked parse errors pass through.
			return parse(sContext.getResources().openRawResource(R.raw.teltevik_config));
		} catch (IOException e) {
			throw new IllegalStateException("Could not read the default configuration", e);
		}
	}

	private static TeltevikPrivateConfig parse(InputStream in) throws IOException {
		// Closing the reader also closes the stream, even when Gson throws.
		try (Reader reader = new InputStreamReader(in, "UTF-8")) {
			// Fields absent from the JSON keep Java defaults (null, 0, false), and enum values
			// must match constant names such as Manual or Url.
			return new Gson().fromJson(reader, TeltevikPrivateConfig.class);
		}
	}

	/**
	 * The verbosity of the SDK's logs; before a configuration is loaded, everything from Info up.
	 */
	public static Verbosity getLogsVerbosity() {
		// Reads the volatile field once, so the null check and the return see the same instance.
		TeltevikPrivateConfig config = sInstance;
		return (config == null || config.logsVerbosity == null) ? Verbosity.Info : config.logsVerbosity;
	}

	public int getIconPriceInCredits(String iconId) {
		Integer price = iconPricesInCredits == null ? null : iconPricesInCredits.get(iconId);
		// With iconPricesInCredits {"a": 5} and iconPriceInCredits 10, icon "a" costs 5 and "b"
		// costs 10; a null map gives 10 for every icon.
		return price == null ? iconPriceInCredits : price;
	}

	public boolean isLowMemoryDevice() {
		ActivityManager manager = (ActivityManager) sContext.getSystemService(Context.ACTIVITY_SERVICE);
		// isLowRamDevice was added in API level 19, so the version check and the null check come
		// first; either failing gives false.
		return Utils.isAndroidVersionAtLeast(19) && manager != null && manager.isLowRamDevice();
	}

	public boolean isAnalyticsDisabled() {
		// Only Off disables; a null verbosity from a config without the key leaves analytics on.
		return analyticsEventsVerbosity == Verbosity.Off;
	}

	public boolean isGoogleAnalyticsDisabled() {
		// An id that Utils.isStringEmpty finds empty also disables it, whatever the verbosity.
		return googleAnalyticsEventsVerbosity == Verbosity.Off || Utils.isStringEmpty(googleAnalyticsId);
	}
}
