/*
 * Routes the app's analytics, timing and error reports to Google Analytics, the Teltevik analytics
 * reporter and ErrorReporter. forceInit must run first: it starts sThread, and nearly every report
 * method builds its event and then posts it as a NonThrowingRunnable to that thread's handler, so
 * delivery happens off the caller's thread. Each event is filtered by comparing enum ordinals in
 * TeltevikPrivateConfig: an event passes when the configured threshold's ordinal is not greater
 * than the event's verbosity. Statistical timing samples are summed in two static maps that are
 * only touched inside posted runnables, and are reported as averages once per configured interval.
 */
package com.teltevik.analytics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.teltevik.AssetType;
import com.teltevik.BugsnagReporter;
import com.teltevik.ITeltevikImageSpan;
import com.teltevik.IconData;
import com.teltevik.Log;
import com.teltevik.analytics.models.EventProperties;
import com.teltevik.analytics.utils.ContextualEventData;
import com.teltevik.analytics.utils.LooperThreadWithHandler;
import com.teltevik.billing.TeltevikCreditsStoreActivity;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.Phrase;
import com.teltevik.quick.action.ContextualPopupCreationContext;
import com.teltevik.quick.action.ContextualPopupStateHolder;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * All members are static, so every caller shares the one worker thread and the one set of
 * statistical sums.
 */
public class AnalyticsReporter {

	/**
	 * Each constant carries the string reported under the "action" key; some differ from the
	 * constant name, for example messageSent reports "message sent" and sentExternalContent
	 * reports "external content".
	 */
	public enum PhrasesEventAction{
		suggested("suggested"), 
		tapped("tapped"), 
		selected("selected"), 
		sent("sent"), 
		messageSent("message sent"), 
		sentExternalContent("external content"), 
		switched("switched"), 
		backspaceDelete("backspaceDelete"),
		popupDelete("popupDelete"),
		displayInfo("displayInfo"),
		displayExternalInfo("displayExternalInfo");
		
		private final String eventReportName;
		
		private PhrasesEventAction(String eventReportName) {
			this.eventReportName = eventReportName;
		}
		
		public String getEventReportName() {
			return eventReportName;
		}
	}
	
	/**
	 * For phraseClicked and cancelled, the constant's name is reported as the action via toString,
	 * so renaming a constant changes the reported value; opened is reported as a screen instead.
	 */
	public enum EditTextTutorialAction{
		opened,
		cancelled,
		phraseClicked
	}
	
	/**
	 * Actions are reported by constant name via toString; openedStore becomes a screen view, and
	 * creditsPurchased passes a looser verbosity gate than the rest.
	 */
	public enum StoreEventAction{
		finishedConsumptionFlow,
		startConsumptionFlowFromInventoryQuery,
		startPurchseCredits,
		creditsPurchased,
		startConsumptionFlowAfterPurchase,
		openedStore,
		launchingStore,
		unlockIcon,
		userCancelled
	}
	
	/**
	 * Stored as the enum object under "externalDataType", and only when the accompanying
	 * externalData string is non-empty.
	 */
	public enum ExternalDataType{
		openApp,
		openGooglePlay,
		openGooglePlayBrowser,
		openWebsiteInBrowser
	}
	
	private static final String TAG = "TeltevikAnalyticsReporte";
	
	/**
	 * Keyed by category concatenated directly with name, with no separator; a key is removed each
	 * time its averages are reported, so it only holds the open window.
	 */
	private static Map<String, Pair<Integer, Pair<Long, Integer>>> sStatisticalEvents = new HashMap<String, Pair<Integer, Pair<Long, Integer>>>(); // <number of samples, <sum of duration, sum of labels>>
	/**
	 * Start of the current reporting window per key; unlike the sums, the entry is kept and reset
	 * after a report, not removed.
	 */
	private static Map<String, Long> sStatisticalEventsLastReportTime = new HashMap<String, Long>(); 
	
	/**
	 * Stays null until forceInit runs, so any method that posts to its handler must not be called
	 * before that.
	 */
	private static LooperThreadWithHandler sThread;
	
	/**
	 * Initialization order matters: GA first, then the worker thread, then the two reporters that
	 * may fail on their own.
	 */
	public static void forceInit(Context applicationContext, Context realApplicationContext){
		
		// Outside any try, so an exception here leaves sThread unset and stops the rest of
		// initialization.
		GoogleAnalyticsReporter.forceInit(applicationContext);
		
		// Started before the Teltevik reporter is initialized, so the thread exists even if that
		// initialization throws.
		sThread = new LooperThreadWithHandler("TeltevikAnalyticsThread");
		sThread.start();
		
		// Each of the two remaining steps has its own try, so a failure in one does not skip the
		// other; failures are only logged.
		try {
			TeltevikAnalyticsReporter.initialize(applicationContext);
		} catch (Throwable ex) {
			Log.eToGaOnly(true, TAG, "Caught exception while initializing Teltevik analytics", ex);
		}
		
		try {
			ErrorReporter.setReporter(new BugsnagReporter(realApplicationContext));
		} catch (Throwable ex) {
			Log.eToGaOnly(true, TAG, "Caught exception while initializing ErrorReporter", ex);
		}
	}
	
	/**
	 * True only when both the GA reporter and the Teltevik reporter report themselves initialized;
	 * ErrorReporter is not checked.
	 */
	public static boolean isInitialized(){
		return GoogleAnalyticsReporter.isInitialized() && TeltevikAnalyticsReporter.isInitialized();
	}
	
	/**
	 * Runs synchronously on the caller's thread, notifying GA before the Teltevik reporter.
	 */
	public static void reportNewSession(){
		GoogleAnalyticsReporter.reportNewSession();
		TeltevikAnalyticsReporter.startNewSession();
	}
	
	/**
	 * Measures elapsed time from startTime and hands it on, but only computes it when at least one
	 * of the two timing thresholds lets this verbosity through.
	 */
	public static void ReportTiming(TeltevikConfiguration.Verbosity verbosity, final long startTime, final String category, final String name, final String labelValueString, final String tag, final String labelName){
		// The config ordinal is a threshold: an event passes when its verbosity ordinal is at
		// least the configured one. Passing either the GA or the Teltevik threshold is enough to go
		// on.
		if (TeltevikPrivateConfig.getInstance().gaTimingEventsVerbosity.ordinal() <= verbosity.ordinal() || TeltevikPrivateConfig.getInstance().timingEventsVerbosity.ordinal() <= verbosity.ordinal()){
			// Example: startTime taken 250 ms before this line gives measuredTime 250.
			long measuredTime = System.currentTimeMillis() - startTime;
			ReportTimingNoCalc(verbosity, measuredTime, category, name, labelValueString, tag, labelName);
		}
	}
	
	/**
	 * Takes an already measured duration; the same threshold check is repeated here because
	 * callers can reach this method directly.
	 */
	public static void ReportTimingNoCalc(final TeltevikConfiguration.Verbosity verbosity, final long measuredTime, final String category, final String name, final String labelValueString, final String tag, final String labelName){
		if (TeltevikPrivateConfig.getInstance().gaTimingEventsVerbosity.ordinal() <= verbosity.ordinal() || TeltevikPrivateConfig.getInstance().timingEventsVerbosity.ordinal() <= verbosity.ordinal()){
			
			// All work, including the statistical map updates, happens on the worker thread, which
			// keeps the two static maps on one thread.
			sThread.handler().post(new NonThrowingRunnable(TAG, "reportTiming", "category: " + category) {

				@Override
				public void innerRun() {
					
					// Unlike the other reporters, the timestamp is taken when the runnable runs,
					// not when the method is called.
					Calendar timestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					if (verbosity == TeltevikConfiguration.Verbosity.Statistical){
						// Statistical events are measured together, in a defined interval:
						int labelValue = 0;
						
						try {
							// A label that is not an integer is logged and the sample is dropped
							// before any map changes, so it does not count towards the averages.
							labelValue = Integer.parseInt(labelValueString);
						} catch (NumberFormatException ex) {
							Log.e(true, TAG, "Number format exception on statistical timing event. Category: " + category + " Name: " + name + " Label: " + labelValueString, ex);
							return;
						}
						
						// Example: category "db" with name "load" gives key "dbload".
						String key = category + name;
						Pair<Integer, Pair<Long, Integer>> sums = sStatisticalEvents.get(key);
						if (sums == null){
							Pair<Long, Integer> newSumValues = new Pair<Long, Integer>(0L, 0);
							sums = new Pair<Integer, Pair<Long, Integer>>(0, newSumValues);
							sStatisticalEvents.put(key, sums);
						}
						
						// The current sample is included before deciding, so a report averages
						// over every sample in the window, this one included.
						int numberOfSamples = sums.first + 1;
						Pair<Long, Integer> sumValues = sums.second;
						long timeSum = sumValues.first + measuredTime;
						int valueSum = sumValues.second + labelValue;
						
						Long lastReportTime = sStatisticalEventsLastReportTime.get(key);
						long now = System.currentTimeMillis();
						// The first sample for a key opens the window at now, so its delta is 0
						// and it is always accumulated, never reported alone.
						if (lastReportTime == null){
							lastReportTime = now;
							sStatisticalEventsLastReportTime.put(key, now);
						}
						
						long reportTimeDelta = now - lastReportTime.longValue();
						
						// Reporting only happens when a sample arrives after the interval; nothing
						// flushes a window on a timer. Example: samples 100 ms/label 3 and 200
						// ms/label 4 are stored, then 300 ms/label 5 arrives late: 3 samples, time
						// 600/3 = 200, label 12/3 = 4.
						if (reportTimeDelta > TeltevikPrivateConfig.getInstance().statisticalEventsInterval){
							// Report sums
							GoogleAnalyticsReporter.ReportTiming(verbosity, timeSum / numberOfSamples , category, name, String.valueOf(valueSum / numberOfSamples));
							if (TeltevikPrivateConfig.getInstance().timingEventsVerbosity.ordinal() <= verbosity.ordinal()) {
								EventProperties props = new EventProperties();
								props.put("category", category);
								props.put("name", name);
								props.put("label", valueSum / numberOfSamples);
								TeltevikAnalyticsReporter.timing(timeSum / numberOfSamples, props, timestamp);	
							}
							// Resets the window start and drops the sums, so the next sample
							// begins a fresh count from zero.
							sStatisticalEventsLastReportTime.put(key, now);
							sStatisticalEvents.remove(key);
						} else {
							// Accumulate 
							Pair<Long, Integer> newSumValues = new Pair<Long, Integer>(timeSum, valueSum);
							Pair<Integer, Pair<Long, Integer>> newSums = new Pair<Integer, Pair<Long,Integer>>(numberOfSamples, newSumValues);
							sStatisticalEvents.put(key, newSums);
						}
					} else {
						// Report immediately
						GoogleAnalyticsReporter.ReportTiming(verbosity, measuredTime, category, name, labelValueString);
						if (TeltevikPrivateConfig.getInstance().timingEventsVerbosity.ordinal() <= verbosity.ordinal()){
						EventProperties props = new EventProperties();
						props.put("category", category);
						props.put("name", name);
						props.put("label", labelValueString);
						TeltevikAnalyticsReporter.timing(measuredTime, props, timestamp);
						}
					}
					
					// Logged for every sample that got past label parsing, whether it was reported
					// or only accumulated.
					Log.v(tag, category + " -- " + name + " time: " + measuredTime + " " + labelName +  ": " + labelValueString);
				}
			});
		}
	}
	
	/**
	 * Events at Info verbosity are dropped before posting when the configured threshold is
	 * stricter than Info.
	 */
	public static void reportOnDemandIconSelectedlEvent(final ContextualEventData contextualEventData){
		
		if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > TeltevikConfiguration.Verbosity.Info.ordinal()){
			return;
		}
		
		// Taken on the caller's thread so the event time is the call time, not the time the worker
		// runs it.
		final Calendar timestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		sThread.handler().post(new NonThrowingRunnable(TAG, "reportPhrasesEvent", "action: " + contextualEventData.action.getEventReportName()) {
			
			@Override
			public void innerRun() {
				EventProperties props = new EventProperties();
				
				props.put("category", "contextual");
				props.put("action", contextualEventData.action.getEventReportName());
				props.put("message_id", contextualEventData.messageId);
				
				IconData[] icons = contextualEventData.icons;
				// Only the first icon is described; with a null or empty icons array the
				// properties are built but nothing is tracked.
				if (icons != null && icons.length > 0){
					IconData interactedAsset = icons[0];
					
					props.put("asset_type", interactedAsset.assetType.toString());
					props.put("provider_name", interactedAsset.assetProvider.toString());
					props.put("content_id", EventReporterCommonMedhods.extractAssetId(interactedAsset));
					
					props.put("category_name", contextualEventData.tabName);
					props.put("page_index", contextualEventData.pageNumber);
					props.put("page_index_put_of", contextualEventData.outOf);
					
					TeltevikAnalyticsReporter.track(props, timestamp);
					
				}
				
			}
		});
	}
	
	/**
	 * No verbosity check happens here; filtering, if any, is left to ContextualEventReporter.
	 */
	public static void reportContextualEvent(final ContextualEventData contextualEventData){
		
		sThread.handler().post(new NonThrowingRunnable(TAG, "reportPhrasesEvent", "action: " + contextualEventData.action.getEventReportName()) {
			
			@Override
			public void innerRun() {
				ContextualEventReporter.reportContextualEvent(contextualEventData);
			}
		});
	}
	
	/**
	 * Builds one "contextual" event whose keys depend on the action; most positional fields are
	 * only sent for selected.
	 */
	public static void reportPhrasesEvent(final PhrasesEventAction action, final UUID messageId, final Phrase phrase, final IconData[] icons, 
			final boolean wasUnlocked, final IconData previousIcon, final boolean isFromGenious, 
			final String tabName, final int tabNumber, final String FamilyName, final int familyNumber, final int pageNumber, 
			final int position, final int outOf, 
			final int row, final int column, final int numRows, final int numColumns,
			final int serialNumberInMessage, final String externalData, final ExternalDataType externalDataType,
			final ITeltevikImageSpan.ImageSpanMetadata imageSpanMetadata) {
		if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > TeltevikConfiguration.Verbosity.Info.ordinal()){
			return;
		}
		
		final Calendar timestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		sThread.handler().post(new NonThrowingRunnable(TAG, "reportPhrasesEvent", "action: " + action) {
			
			@Override
			public void innerRun() {
				EventProperties props = new EventProperties();
				// The message id is left out for displayInfo and whenever the config disables
				// sending message ids.
				if (action != PhrasesEventAction.displayInfo && !TeltevikPrivateConfig.getInstance().doNotSendMessageIdInAnalytics){
					props.put("message_id", messageId);	
				}
				props.put("category", "contextual");
				props.put("action", action.getEventReportName());
				
				if (phrase != null){
					props.put("phraseName", phrase .getName());
					props.put("partToReplace", phrase.getPartToReplace());
				}
				
				if (icons != null && icons.length > 0){
					// Icon ids keep the array's order and length; a null entry becomes -1, so
					// {iconA, null} yields {iconA.id, -1}.
					Long[] iconIds = new Long[icons.length];
					for (int i = 0; i < icons.length; i++){
						IconData icon = icons[i];
						if (icon != null){
						iconIds[i] = (long) icon.id;
						} else {
							iconIds[i] = -1L;
						}
					}
					props.put("iconNames", iconIds);
				}
				
				if (previousIcon != null){
					props.put("prevIconName", previousIcon.id);
				}

				// isFromGenious is only sent alongside span metadata, and only when that metadata
				// says the icon came from the Teltevik keyboard.
				if(null != imageSpanMetadata) {
					props.put("iconSelectionOrigin", imageSpanMetadata.iconSelectionOrigin);
					props.put("assetProvider", imageSpanMetadata.assetProvider);
					props.put("assetType", imageSpanMetadata.assetType);

					if(imageSpanMetadata.isFromTeltevikKeyboard()) {
						props.put("isFromGenious", isFromGenious);
					}
				}

				// Grid position, tab and family fields are sent for selected only; null tab or
				// family names are left out rather than sent.
				if (action == PhrasesEventAction.selected){
					props.put("position", position);
					props.put("outOf", outOf);
					
					props.put("row", row);
					props.put("column", column);
					props.put("numRows", numRows);
					props.put("numColumns", numColumns);
					
					if (tabName != null){
						props.put("tabName", tabName);
					}
					props.put("tabNumber", tabNumber);
					if (FamilyName != null){
						props.put("FamilyName", FamilyName);
					}
					props.put("familyNumber", familyNumber);
					props.put("pageNumber", pageNumber);
				}

				// isAnimated is only sent when exactly one icon is present.
				if(null != icons && icons.length == 1) {
					IconData icon = icons[0];
					props.put("isAnimated", icon.isAnimated());
				}
				
				props.put("serialNumberInMessage", serialNumberInMessage);
				
				// wasUnlocked is sent for every action except tapped and suggested.
				if (action != PhrasesEventAction.tapped && action != PhrasesEventAction.suggested){
					props.put("wasUnlocked", wasUnlocked);
				}
				// An empty or null externalData leaves out both external keys, even if
				// externalDataType is set.
				if (!TextUtils.isEmpty(externalData)){
					props.put("externalData", externalData);
					props.put("externalDataType", externalDataType);
				}
				
				TeltevikAnalyticsReporter.track(props, timestamp);
			}
		});
	}

	/**
	 * Reports an icon sent in a message under category "Icons"; emoji icons also get their text
	 * and a code point form.
	 */
	public static void reportIconNotSelectedThroughTeltevikSent(final IconData icon, final int serialNumberInMessage, final UUID messageId, final ITeltevikImageSpan.ImageSpanMetadata imageSpanMetadata){
		if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > TeltevikConfiguration.Verbosity.Info.ordinal()){
			return;
		}
		
		final Calendar timestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		sThread.handler().post(new NonThrowingRunnable(TAG, "reportUncoveredEmoji", "action: emojiKeyword") {
			
			@Override
			public void innerRun() {
				EventProperties props = new EventProperties();
				// Uses the key "msgid", not "message_id" as in the contextual events.
				if (!TeltevikPrivateConfig.getInstance().doNotSendMessageIdInAnalytics){
					props.put("msgid", messageId);
				}
				props.put("category", "Icons");
				props.put("action", "sentIcon");
				
				if(null != imageSpanMetadata) {
					props.put("iconSelectionOrigin", imageSpanMetadata.iconSelectionOrigin);
					props.put("assetProvider", imageSpanMetadata.assetProvider);
					props.put("assetType", imageSpanMetadata.assetType);
				}
				
				if (icon != null){
					props.put("iconID", icon.id);
					props.put("isEmoji", icon.isEmoji());
					if (icon.isEmoji()){
						String unicodeRepresentation = icon.getUnicodeRepresentation();
						props.put("emojiUnicode", unicodeRepresentation);
						
						// Code points become lowercase hex joined by "-": U+2764 then U+FE0F gives
						// "2764-fe0f"; a null representation gives an empty string.
						String escapedUnicodeRepresentation = "";
						if (unicodeRepresentation != null){
						    int length = unicodeRepresentation.length();
						    int offset = 0;
						    while (offset < length) {
								int codepoint = unicodeRepresentation.codePointAt(offset);
								if (offset > 0){
									escapedUnicodeRepresentation += "-";
								}
								
								escapedUnicodeRepresentation += Integer.toHexString(codepoint);
								// Advances by two chars for a supplementary code point, so a
								// surrogate pair yields one hex value, for example "1f600".
								offset += Character.charCount(codepoint);
						    }
						}
						props.put("escapedUnicodeRepresentation", escapedUnicodeRepresentation);
					}
				}
				props.put("serialNumberInMessage", serialNumberInMessage);
				TeltevikAnalyticsReporter.track(props, timestamp);
			}
		});
	}
	
	/**
	 * GA always receives the change; the Teltevik "configuration" event is only sent when Info
	 * verbosity passes.
	 */
	public static void reportUserConfigChanged(final String action, final String propertyName, final Object oldValue, final Object newValue){
		
		// Sent to Google Analytics before the verbosity check, so GA gets the change even when
		// Teltevik analytics filters it out.
		GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, "User config Changed", propertyName, "Old value: " + oldValue + ". New value: " + newValue, 0);
		
		if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > TeltevikConfiguration.Verbosity.Info.ordinal()){
			return;
		}
		
		EventProperties props = new EventProperties();
		// A null old value is reported as "Not set"; the new value is sent as given, null
		// included.
		props.put("old value", oldValue != null ? oldValue : "Not set");
		props.put("new value", newValue);
		reportConfiguration(action, props);
	}
	
	/**
	 * Gated at Verbose rather than Info, like the version reports that follow.
	 */
	public static void reportRequestBackendSync(final long intervalFromLastSuccessfulAlarm, boolean fromAlarm){
		if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > TeltevikConfiguration.Verbosity.Verbose.ordinal()){
			return;
		}
		
		EventProperties props = new EventProperties();
		props.put("intervalFromLastSuccessfulAlarm", intervalFromLastSuccessfulAlarm);
		// An interval of exactly 0 is taken to mean no earlier successful alarm, so firstTime is
		// true.
		props.put("firstTime", intervalFromLastSuccessfulAlarm == 0);
		props.put("fromalarm", fromAlarm);
		reportStatistics("Request backend sync", props);
	}
	
	/**
	 * Sent under category "Statistics" with the two version strings as given.
	 */
	public static void reportUpdatedKeywordsVersion(final String from, final String to){
		if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > TeltevikConfiguration.Verbosity.Verbose.ordinal()){
			return;
		}
		
		EventProperties props = new EventProperties();
		props.put("from", from);
		props.put("to", to);
		reportStatistics("Updated keywords version", props);
	}
	
	/**
	 * Same shape as the keywords version report, with its own action name.
	 */
	public static void reportUpdatedConfigVersion(final String from, final String to){
		if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > TeltevikConfiguration.Verbosity.Verbose.ordinal()){
			return;
		}
		
		EventProperties props = new EventProperties();
		props.put("from", from);
		props.put("to", to);
		reportStatistics("Updated config version", props);
	}
	
	/**
	 * Goes through reportLog, so it ends in trackLog rather than track.
	 */
	public static void reportFinishedProcessingKeywordsVersion(final String oldVer, final String newVer){
		if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > TeltevikConfiguration.Verbosity.Verbose.ordinal()){
			return;
		}
		
		EventProperties props = new EventProperties();
		props.put("oldVer", oldVer);
		props.put("newVer", newVer);
		reportLog("Finished processing keywords version", props);
	}

	/**
	 * Needs both the heartbeat switch and Info verbosity; the event has no properties besides
	 * category and action.
	 */
	public static void reportAppStillInstalled(final long appInstallTime, final long now){
		if (!TeltevikPrivateConfig.getInstance().sendHeartbeatEvent){
			return;
		}
		if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > TeltevikConfiguration.Verbosity.Info.ordinal()){
			return;
		}
		
		
		EventProperties props = new EventProperties();
		reportApplication("app installed", props);
	}

	/**
	 * Same shape as the keywords report, sent through trackLog under its own action name.
	 */
	public static void reportFinishedProcessingConfigVersion(final String oldVer, final String newVer){
		if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > TeltevikConfiguration.Verbosity.Verbose.ordinal()){
			return;
		}
		
		
		EventProperties props = new EventProperties();
		props.put("oldVer", oldVer);
		props.put("newVer", newVer);
		reportLog("Finished processing config version", props);
	}

	/**
	 * Reports a sent message under the contextual category with the messageSent report name.
	 */
	public static void reportMessageSentEvent(final UUID messageId, final String text) {
		// Read once on the caller's thread; the runnable uses this same instance for its privacy
		// flags.
		final TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
		if (config.analyticsEventsVerbosity.ordinal() > TeltevikConfiguration.Verbosity.Info.ordinal()){
			return;
		}
		
		final Calendar timestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		sThread.handler().post(new NonThrowingRunnable(TAG, "reportMessagingEvent", "text: " + text) {
			
			@Override
			public void innerRun() {
				EventProperties props = new EventProperties();
				if (!config.doNotSendMessageIdInAnalytics){
					props.put("message_id", messageId);	
				}
				props.put("action", PhrasesEventAction.messageSent.getEventReportName());
				props.put("category", "contextual");
				// Always sent as "unknown".
				props.put("keyboard_language", "unknown");
				
				// The text is left out when null or when the config disables sending message text.
				if (text != null && !config.doNotSendMessagesInAnalytics) {
					props.put("text", text);
				}
				
				TeltevikAnalyticsReporter.track(props, timestamp);
			}
		});
	}
	
	/**
	 * No check happens before posting; the runnable decides between a screen and a tracked event
	 * and gates each on its own threshold.
	 */
	public static void reportEditTextTutorialEvent(final EditTextTutorialAction action, final UUID messageId, final Phrase phrase, final int tutorialNumber) {
		
		final Calendar timestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		sThread.handler().post(new NonThrowingRunnable(TAG, "reportEditTextTutorialEvent", "action: " + action) {
			
			@Override
			public void innerRun() {
				EventProperties props = new EventProperties();
				if (!TeltevikPrivateConfig.getInstance().doNotSendMessageIdInAnalytics){
					props.put("msgid", messageId);
				}
				props.put("category", "EditText Tutorial");
				props.put("tutorialNumber", tutorialNumber);
				
				if (phrase != null){
					props.put("phraseName", phrase .getName());
					props.put("partToReplace", phrase.getPartToReplace());
				}
				
				if (action == EditTextTutorialAction.opened){
					// The GA view is sent before the screen-verbosity check, so GA sees it even
					// when the Teltevik screen event is filtered.
					GoogleAnalyticsReporter.reportView("Tutorial number: " + tutorialNumber);
					
					if (TeltevikPrivateConfig.getInstance().screenEventsVerbosity.ordinal() > TeltevikConfiguration.Verbosity.Info.ordinal()){
						return;
					}
					
					TeltevikAnalyticsReporter.screen("Edit text tutorial", props, timestamp);					
				} else {
					
					if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > TeltevikConfiguration.Verbosity.Info.ordinal()){
						return;
					}
					props.put("action", action.toString());
					TeltevikAnalyticsReporter.track(props, timestamp);
				}
				
			}
		});
	}
	
	/**
	 * openedStore becomes a screen view with a subset of the fields; every other action becomes a
	 * tracked event carrying purchase details.
	 */
	public static void reportStoreEvent(final StoreEventAction action, final String storeSessionId, final int remainingCredits, final int newCredits, final int amount, 
			final boolean openedFollowingTryingToUnlockIcon, final String iconTryingToUnlock, final String source, 
			final String sku, final TeltevikCreditsStoreActivity.Price price, final String paymentMethod) {
		
		final Calendar timestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		sThread.handler().post(new NonThrowingRunnable(TAG, "reportStoreEvent", "action:" + action) {
			
			@Override
			public void innerRun() {
				EventProperties props = new EventProperties();
				// Opening the store is reported as a screen view.
				if (action == StoreEventAction.openedStore){
					
					// GA gets this view before and regardless of the screen threshold; the suffix
					// depends on openedFollowingTryingToUnlockIcon.
					GoogleAnalyticsReporter.reportView("Teltevik Credits Store " + (openedFollowingTryingToUnlockIcon ? " (following trying to unlock icon)" : "following click on store balance"));
					
					if (TeltevikPrivateConfig.getInstance().screenEventsVerbosity.ordinal() > TeltevikConfiguration.Verbosity.Info.ordinal()){
						return;
					}
					
					props.put("storeSessionId", storeSessionId);
					props.put("category", "Store");
					props.put("remainingCredits", remainingCredits);
					props.put("openedFollowingTryingToUnlockIcon", openedFollowingTryingToUnlockIcon);
					props.put("iconTryingToUnlock", iconTryingToUnlock);
					props.put("source", source);
					props.put("paymentMethod", paymentMethod);
					
					TeltevikAnalyticsReporter.screen("Teltevik Credits Store", props, timestamp);

				} else {
					// Two gates: creditsPurchased needs only the Billing threshold, while every
					// other action must pass both Billing and Info.
					if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > TeltevikConfiguration.Verbosity.Billing.ordinal()){
						return;
					}
					if (action != StoreEventAction.creditsPurchased && TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > TeltevikConfiguration.Verbosity.Info.ordinal()){
						return;
					}
					
					props.put("action", action.toString());
					
					props.put("sku", sku);
					
					// Price keys are left out when no price is given.
					if (price != null) {
						props.put("price", price.readablePrice);
						props.put("priceAmount", price.priceAmount);
						props.put("priceCurrency", price.priceCurrency);
					}
					
					props.put("newCredits", newCredits);
					props.put("amount", amount);
					props.put("storeSessionId", storeSessionId);
					props.put("category", "Store");
					props.put("remainingCredits", remainingCredits);
					props.put("openedFollowingTryingToUnlockIcon", openedFollowingTryingToUnlockIcon);
					props.put("iconTryingToUnlock", iconTryingToUnlock);
					props.put("source", source);
					
					TeltevikAnalyticsReporter.track(props, timestamp);
				}
				
			}
		});
	}
	
	/**
	 * Posts a "configuration" category event; the caller's properties object is used as is, not
	 * copied.
	 */
	private static void reportConfiguration(final String action, EventProperties properties) {
		final Calendar timestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		// A null argument is replaced so the runnable always has an object to write into.
		if (properties == null){
			properties = new EventProperties();
		}
		
		final EventProperties props = properties;
		
		sThread.handler().post(new NonThrowingRunnable(TAG, "reportConfiguration", "Action: " + action) {
			
			@Override
			public void innerRun() {
				// These keys are written into the caller's object on the worker thread, after this
				// method has returned, and overwrite any existing category or action.
				props.put("category", "configuration");
				props.put("action", action);
				TeltevikAnalyticsReporter.track(props, timestamp);
			}
		});
	}
	
	/**
	 * Same pattern as reportConfiguration, but with category "Statistics".
	 */
	private static void reportStatistics(final String action, EventProperties properties) {
		final Calendar timestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		if (properties == null){
			properties = new EventProperties();
		}
		
		final EventProperties props = properties;
		
		sThread.handler().post(new NonThrowingRunnable(TAG, "reportStatistics", "Action: " + action) {
			
			@Override
			public void innerRun() {
				props.put("category", "Statistics");
				props.put("action", action);
				TeltevikAnalyticsReporter.track(props, timestamp);
			}
		});
	}
	
	/**
	 * Reports a page view of the icons screen: GA always gets a view, and the Teltevik screen
	 * "IOD" is subject to the screen threshold.
	 */
	public static void reportIconsOnDemandScreenView(final AssetType assetType, final String categoryName, final int categoryNumber, 
			final String familyName, final int familyNumber, final int pageNumber){
		final Calendar timestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		sThread.handler().post(new NonThrowingRunnable(TAG, "reportIconsOnDemandScreenView", "tabName: " + categoryName) {
			
			@Override
			public void innerRun() {
				// Example: asset type X, category "Food", family "Fruit", page 2 gives
				// "TeltevikEmoticonsButton--X--Food--Fruit--2".
				String screenView = "TeltevikEmoticonsButton--" + assetType.toString() + "--" + categoryName + "--" + familyName + "--" + pageNumber;
				GoogleAnalyticsReporter.reportView(screenView);
				
				if (TeltevikPrivateConfig.getInstance().screenEventsVerbosity.ordinal() > TeltevikConfiguration.Verbosity.Info.ordinal()){
					return;
				}
				
				EventProperties props = new EventProperties();
				props.put("tabName", categoryName);
				props.put("tabNumber", categoryNumber);
				props.put("familyName", familyName);
				props.put("familyNumber", familyNumber);
				props.put("pageNumber", pageNumber);
				props.put("assetCode", assetType.getAssetCode());
				
				TeltevikAnalyticsReporter.screen("IOD", props, timestamp);
			}
		});
	}
	
	/**
	 * Unlike the other reporters, error delivery is decided on the worker thread. The Teltevik
	 * server, GA and the crash reporter each have their own switches and thresholds.
	 */
	public static void reportError(final TeltevikConfiguration.Verbosity severity, final String tag, final String message, final Throwable error, final boolean toGaOnly){
// Taken at call time; every delivery decision is made later in the runnable.
final Calendar timestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		sThread.handler().post(new NonThrowingRunnable(TAG, "reportError", message, true) {
			
			@Override
			public void innerRun() {
				
				// Only logs to logcat; the report still goes ahead.
				if (!isInitialized()){
					// We should prevent this from happening:
					android.util.Log.e(TAG, "Report error event called before Teltevik was initialized!! Error: " + message);
				}
				
				// With toGaOnly set, the error goes neither to the Teltevik server nor to
				// ErrorReporter.
				boolean sendToTeltevik = !toGaOnly && TeltevikPrivateConfig.getInstance().sendErrorsToTeltevikServer 
						&& TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() <= severity.ordinal();
				// GA is not affected by toGaOnly, only by its own switch and threshold.
				boolean sendToGoogleAnalytics = TeltevikPrivateConfig.getInstance().sendErrorsToGoogleAnalytics
						&& TeltevikPrivateConfig.getInstance().googleAnalyticsEventsVerbosity.ordinal() <= severity.ordinal();
				
				if (sendToTeltevik || sendToGoogleAnalytics){
					// Without a Throwable these stay empty, which gives GA empty exception and
					// stack sections.
					String stackTrace = "";
					String exceptionMessage = "";
					// Without a Throwable, GA gets empty exception and stack sections, and the
					// Teltevik event omits both keys.
					if (error != null){
						stackTrace = Log.getStackTraceString(error);
						exceptionMessage = error.toString();
					}

					if(sendToGoogleAnalytics) {
						// GA receives the message, then the exception's toString, then the stack
						// trace, each under its own heading and separated by blank lines.
						String finalMessage = message + "\n\nException message: \n" + exceptionMessage + "\n\nStack trace: \n" + stackTrace;
						GoogleAnalyticsReporter.reportEvent(severity, severity.toString(), tag, finalMessage, 0);
					}
					if (sendToTeltevik){
						EventProperties props = new EventProperties();
						props.put("category", "Errors");
						props.put("tag", tag);
						props.put("msg", message);
						if (error != null){
							props.put("exceptionMessage", exceptionMessage);
							props.put("stackTrace", stackTrace);
						}
						
						TeltevikAnalyticsReporter.trackError(severity, props, timestamp);
					}	
				}
				
				// ErrorReporter has its own threshold and does not depend on the two send switches
				// above.
				if (!toGaOnly && TeltevikPrivateConfig.getInstance().errorHandlingVerbosity.ordinal() <= severity.ordinal()){
					ErrorReporter.notify(tag, message, error);				
				}
				
				
			}
		});
	}
	
	/**
	 * Same pattern as reportConfiguration, with category "application".
	 */
	private static void reportApplication(final String action, EventProperties properties) {
		final Calendar timestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		if (properties == null){
			properties = new EventProperties();
		}
		
		final EventProperties props = properties;
		
		sThread.handler().post(new NonThrowingRunnable(TAG, "reportApplication", "Action: " + action) {
			
			@Override
			public void innerRun() {
				props.put("category", "application");
				props.put("action", action);
				TeltevikAnalyticsReporter.track(props, timestamp);
			}
		});
	}
	
	/**
	 * Category "Statistics" like reportStatistics, but delivered through trackLog.
	 */
	private static void reportLog(final String action, EventProperties properties) {
		final Calendar timestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		if (properties == null){
			properties = new EventProperties();
		}
		
		final EventProperties props = properties;
		
		sThread.handler().post(new NonThrowingRunnable(TAG, "reportLog", "Action: " + action) {
			
			@Override
			public void innerRun() {
				props.put("category", "Statistics");
				props.put("action", action);
				TeltevikAnalyticsReporter.trackLog(props, timestamp);
			}
		});
	}
	
	/**
	 * No screen check here; only the Info analytics threshold applies. Records a swipe from one
	 * asset type and position to another.
	 */
	public static void reportPopupScroll(final AssetType newAssetType, final int position, final AssetType oldAssetType, 
			final int oldPos, final ContextualPopupCreationContext creationContext) {
		
		if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > TeltevikConfiguration.Verbosity.Info.ordinal()){
			return;
		}
		
		final Calendar timestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

		sThread.handler().post(new NonThrowingRunnable(TAG, "reportPopupScrollEvent", "action: scroll") {

			@Override
			public void innerRun() {
				EventProperties props = new EventProperties();

				if (!TeltevikPrivateConfig.getInstance().doNotSendMessageIdInAnalytics){
					props.put("msgid", creationContext.messageId);
				}
				props.put("category", "Popup");
				props.put("action", "scroll");
				props.put("toAssetType", newAssetType);
				props.put("fromAssetType", oldAssetType);
				props.put("toPosition", position);
				props.put("fromPosition", oldPos);
				props.put("iconSelectionOrigin", creationContext.selectionOrigin );
				if (creationContext.phrase != null){
					props.put("phraseName", creationContext.phrase .getName());
					props.put("partToReplace", creationContext.phrase.getPartToReplace());
				}

				TeltevikAnalyticsReporter.track(props, timestamp);
			}
		});
	}
	
	/**
	 * Same gating and message id rule as reportPopupScroll, with action "revealMore".
	 */
	public static void reportRevealMoreInPopup(final AssetType assetType, final int position, 
			final ContextualPopupCreationContext creationContext) {
		
		if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > TeltevikConfiguration.Verbosity.Info.ordinal()){
			return;
		}
		
		final Calendar timestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

		sThread.handler().post(new NonThrowingRunnable(TAG, "reportPopupScrollEvent", "action: scroll") {

			@Override
			public void innerRun() {
				EventProperties props = new EventProperties();

				if (!TeltevikPrivateConfig.getInstance().doNotSendMessageIdInAnalytics){
					props.put("msgid", creationContext.messageId);
				}
				props.put("category", "Popup");
				props.put("action", "revealMore");
				props.put("assetType", assetType);
				props.put("position", position);
				props.put("iconSelectionOrigin", creationContext.selectionOrigin );
				if (creationContext.phrase != null){
					props.put("phraseName", creationContext.phrase .getName());
					props.put("partToReplace", creationContext.phrase.getPartToReplace());
				}

				TeltevikAnalyticsReporter.track(props, timestamp);
			}
		});
	}
	
	/**
	 * Has no verbosity check of its own; it hands ContextualPopupStateReporter the state and the
	 * time the runnable runs.
	 */
	public static void reportScreenEvent(final ContextualPopupStateHolder popupStateHolder){
		
		// Built on the caller's thread, so the runnable reads this new instance rather than the
		// object the caller holds.
		final ContextualPopupStateHolder stateHolderCopy = new ContextualPopupStateHolder(popupStateHolder);
		
		sThread.handler().post(new NonThrowingRunnable(TAG, "reportPopupScrollEvent", "action: scroll") {

			@Override
			public void innerRun() {
				// The time passed is taken on the worker thread when the runnable runs.
				ContextualPopupStateReporter.reportScreenEvent(stateHolderCopy, System.currentTimeMillis());			
			}
		});
	}
}
