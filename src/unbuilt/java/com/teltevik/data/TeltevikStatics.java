package com.teltevik.data;

import android.content.Context;
import android.util.Log;

import com.teltevik.TeltevikNotInitializedException;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.blur.BlurRenderer;
import com.teltevik.emoticons.button.TeltevikRecentIconsManager;
import com.teltevik.service.manager.UpdateManager;
import com.teltevik.volley.toolbox.Volley;

/**
 * This class initializes application wide (static) objects with
 * the same life-time of the application.
 */
public class TeltevikStatics {

    private static final String TAG = "TeltevikStatics";

    /* Nullable */
    private static Context sApplicationContext = null;

    private static boolean sIsInitializing = false;

    /*
     * We have two different initializations, because when
     * the backend service is initializing the statics
     * it does not start for example the word replacement.
     */
    private static boolean sIsApplicationInit = false;
    private static boolean sIsServiceInit = false;

    /**
     * Throws if the application (or the service, when forService is true) was not initialized.
     */
    public static void makeSureTeltevikIsInitialized(boolean forService){
        // Throws TeltevikNotInitializedException, an unchecked exception from the caller's point of
        // view.
        if (!TeltevikStatics.isInit(forService)){
            throw new TeltevikNotInitializedException();
        }
    }

    public static void makeSureBackendSyncThreadIsRunning() {
        TeltevikBackendSyncChecker.makeSureRunning();
    }

    /**
     * Initializes the Teltevik statics. Components which are not needed by the
     * backend service are initialized only when forService is false.
     *
     * @throws IllegalArgumentException if the context instance is null
     */
    public synchronized static void init(Context context, Context activityContext, boolean forService){
        long initTimeStart = System.currentTimeMillis();
        // Checked before any static state is touched, so a null context leaves everything
        // uninitialized.
        if (context == null){
            throw new IllegalArgumentException("context is null");
        }

        // Each mode is checked on its own. The service-only flag is also set by an application
        // init, so a service init after it returns here.
        if (isInit(forService)){
            Log.i(TAG,"Not initializing Teltevik statics, because it is already initialized. Is service: " + forService);
            return;
        }

        sIsInitializing = true;

        // Stores the application context rather than the given one, so the static reference lives
        // as long as the application.
        sApplicationContext = context.getApplicationContext();

        // Shared components run only for the first init in the process, whichever mode it is. An
        // application init after a service init skips this block.
        if (!sIsApplicationInit && !sIsServiceInit){

        	/**
        	 * Override the default exception handler of the virtual machine
        	 * before initializing the other components
        	 */
	        Thread.UncaughtExceptionHandler exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
	        /**
	         * This line prevents us from setting the exception handler more than once
	         */
	        if (!(exceptionHandler instanceof TeltevikCustomExceptionHandler)){
	        	// The instanceof check keeps the handler from being installed twice.
	        	Thread.setDefaultUncaughtExceptionHandler(new TeltevikCustomExceptionHandler());
	        }

            TeltevikPrivateConfig.forceInit(context);
            com.teltevik.Log.forceInit(context);
            AnalyticsReporter.forceInit(context, activityContext);

            TeltevikStorageManager.forceInit(context);
        }

        // Application only components, not initialized for the backend service
        if (!sIsApplicationInit && !forService){

            TeltevikPhraseReplacementData.forceInit(context);

            TeltevikBackendSyncChecker.forceInit(context);

            // A renderscript failure is logged and does not stop the rest of initialization.
            try {
                BlurRenderer.initRenderScript(context);
            } catch (Throwable t){
                com.teltevik.Log.e(true, TAG, "Could not init renderscript", t);
            }


            TeltevikRecentIconsManager.forceInit(context);
            TeltevikStoreManager.forceInit(context);
            UpdateManager.startUpdates(context);
            TeltevikNetworkStateChecker.forceInit(context);
            Volley.forceInit(context);
        }


        // This must come after all components, so isInit only reports true once everything above
        // has run.
        setInit(forService);

        AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Info,
            initTimeStart, "Performance", "Initialization. Service:" + forService, "", "TeltevikStatics", "");

    }

    public static boolean isInit(boolean forService){
        if (forService){
            return sIsServiceInit;
        }

        return sIsApplicationInit;
    }

    /*
     * Set init for relevant fields, according to if the service was initialized or not.
     */
    private static void setInit(boolean forService){
        // Set in both modes, since an application init includes everything the service needs.
        sIsServiceInit = true;
        if (!forService){
            sIsApplicationInit = true;
        }

        sIsInitializing = false;
    }

    public static boolean isInitializing(){
        return sIsInitializing;
    }

    /**
     *
     * @return The application context, or null if init has not yet been called.
     */
    public static Context getApplicationContext(){
        return sApplicationContext;
    }
}
