package com.teltevik.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.teltevik.TeltevikNotInitializedException;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.emoticons.button.TeltevikRecentIconsManager;
import com.teltevik.service.manager.UpdateManager;

/**
 * Static initialization class
 *
 */
public class TeltevikStatics {
    private static final String TAG = "TeltevikStatics";
    
    /**
     * Throws TeltevikNotInitializedException if teltevik has not yet been initialized in the application or service. 
     * The service should always pass true, all other classes should pass false
     */
    public static void makeSureTeltevikIsInitialized(boolean isBackendService) {
        if(!isInit(isBackendService)) {
            throw new TeltevikNotInitializedException();
        }
    }
    
    /**
     * Makes sure that Teltevik's background sync thread is running.
     */
    public static void makeSureBackendSyncThreadIsRunning() {
        TeltevikBackendSyncChecker.makeSureRunning();
    }
    
    /**
     * This is where inits should be in teltevik.
     * Will force inits of private config, logger and then init whoever else is needed
     */
    @SuppressLint("NewApi")
    public static synchronized void init(Context context, boolean isBackendService) {
        long startTime = System.currentTimeMillis();
        
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        
        //Nothing to do if already initialized for this mode
        if (isInit(isBackendService)) {
            Log.i(TAG, "Not initializing Teltevik statics, because it is already initialized. Is service: " + isBackendService);
            return;
        }
        
        // Cleared in setInit; if an init step throws, this stays true and neither init flag is
        // set.
        TeltevikStatics.sIsInitializing = true;
        
        // Keeps the application context rather than an Activity, since components hold it
        // statically.
        context = context.getApplicationContext(); //Use the application context
        
        // Shared bare-bones setup runs only once per process, whichever mode initializes first;
        // the application or service pass that comes later skips it.
        if (!sIsApplicationInit && !sIsServiceInit) {
            //Init the bare bones as they do not rely on any other
            if (Thread.getDefaultUncaughtExceptionHandler() instanceof TeltevikCustomExceptionHandler == false) {
                Thread.setDefaultUncaughtExceptionHandler(new TeltevikCustomExceptionHandler());
            }
            // Order matters: private config and logger come first because later inits depend on
            // them.
            TeltevikPrivateConfig.forceInit(context);
            com.teltevik.Log.forceInit(context);
            AnalyticsReporter.forceInit(context);
            TeltevikStorageManager.forceInit(context);
        }
        
        // Application-only components; the service pass never creates them, and a later
        // application init still runs them even when the service init came first.
        if (!sIsApplicationInit && !isBackendService) {
            TeltevikRecentIconsManager.forceInit(context);
            TeltevikStoreManager.forceInit(context);
            
            UpdateManager.startUpdates(context);
            
            
            TeltevikDrawablesCache.forceInit(context);
            TutorialsData.forceInit(context);
            TeltevikPhraseReplacementData.forceInit(context);
            TeltevikBackendClient.forceInit(context);
            // When the debug flag disables the background thread, the sync checker is never
            // started and server updates are not received.
            if (TeltevikPrivateConfig.getInstance().disableBackgroundThread) {
                com.teltevik.Log.w(true, TAG, "Running with the Teltevik background thread disabled - use this is only for debugging purposes as it prevents Teltevik from receiving server updates. DO NOT USE THIS IN PRODUCTION");
            } else {
                TeltevikBackendSyncChecker.forceInit(context);
            }
        }
        
        setInit(isBackendService);
        
        AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Info, startTime, "Performance", "Initialization. Service:" + isBackendService, "", TAG, "");
    }
    
    /**
     * The form the analytics service calls (from the later version, where activityContext went to
     * its analytics); here it initializes as init(context, forService).
     */
    public synchronized static void init(Context context, Context activityContext, boolean forService){
        init(context, forService);
    }

    /**
     * Returns true if Teltevik was initialized for the given mode (service or application)
     */
    public static boolean isInit(boolean isBackendService) {
        if (isBackendService) {
            return sIsServiceInit;
        } else {
            return sIsApplicationInit;
        }
    }
    
    private static void setInit(boolean isBackendService) {
        // Application init marks the service as initialized too, because it covers all the service
        // setup; service init alone leaves the application flag false.
        sIsServiceInit = true;
        if (!isBackendService) {
            sIsApplicationInit = true;
        }
        sIsInitializing = false;
    }
    private static boolean sIsServiceInit, sIsApplicationInit;
    
    public static boolean isInitializing() {
        return sIsInitializing;
    }
    
    private static boolean sIsInitializing;
    
    
}
