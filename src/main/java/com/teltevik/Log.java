/*
 * Wraps android.util.Log so that each message is printed only when the configured log verbosity
 * allows it, and so that warnings, errors and wtf calls can also go to AnalyticsReporter. Each
 * level compares the ordinal of TeltevikPrivateConfig.getLogsVerbosity() with a fixed Verbosity
 * threshold and returns 0 when the print is skipped, otherwise the platform call's result.
 * Analytics reporting happens before and apart from that check, so a report is sent even when
 * local printing is off. forceInit must store a Context first, or reports are only printed locally
 * with a notice.
 */
package com.teltevik;

import android.annotation.SuppressLint;
import android.content.Context;

import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikConfiguration.Verbosity;
import com.teltevik.data.TeltevikPrivateConfig;

public class Log 
{
	/**
	 * Used only as an "initialized" flag: reportToAnalytics sends nothing while this is null.
	 */
	private static Context sContext;
	
	private static final String WARNING = "Warning";
	private static final String ERROR = "Error";
	private static final String ASSERT = "Assert";
	private static final String TAG = "Log";
	
    public static int v(String tag, String msg) 
    {
        // Prints when the configured verbosity's ordinal is no greater than Verbose's ordinal; the
        // other levels use the same test with their own threshold.
        if  (TeltevikPrivateConfig.getLogsVerbosity().ordinal() <= TeltevikConfiguration.Verbosity.Verbose.ordinal())
        {
        	return android.util.Log.v(tag, msg);
        }
        return 0;

    }
	
    public static int v(String tag, String msg, Throwable tr) 
    {
        if  (TeltevikPrivateConfig.getLogsVerbosity().ordinal() <= TeltevikConfiguration.Verbosity.Verbose.ordinal())
        {
        	return android.util.Log.v(tag, msg, tr);
        }
        return 0;
    }

    
    public static int d(String tag, String msg) 
    {
        if  (TeltevikPrivateConfig.getLogsVerbosity().ordinal() <= TeltevikConfiguration.Verbosity.Debug.ordinal())
        {
        	return android.util.Log.d(tag, msg);
        }
        return 0;
    }

    public static int d(String tag, String msg, Throwable tr) 
    {
			if  (TeltevikPrivateConfig.getLogsVerbosity().ordinal() <= TeltevikConfiguration.Verbosity.Debug.ordinal())
			{
				return android.util.Log.d(tag, msg, tr);
			}
			return 0;
    }

    public static int i(String tag, String msg) 
    {
			if  (TeltevikPrivateConfig.getLogsVerbosity().ordinal() <= TeltevikConfiguration.Verbosity.Info.ordinal())
			{
				return android.util.Log.i(tag, msg);
			}
			return 0;
    }

    public static int i(String tag, String msg, Throwable tr) 
    {
    	if  (TeltevikPrivateConfig.getLogsVerbosity().ordinal() <= TeltevikConfiguration.Verbosity.Info.ordinal())
    	{
    		return android.util.Log.i(tag, msg, tr);
    	}
    	return 0;
    }
    
    public static int w(boolean sendToAnalytics, String tag, String msg) 
    {
    	return w(sendToAnalytics, tag, msg, null);
    }
    
    public static int w(boolean sendToAnalytics, String tag, String msg, Throwable tr) 
    {
        // Reporting comes before the verbosity check, so with sendToAnalytics true the warning is
        // reported even when it is not printed.
        if (sendToAnalytics)
        {
        	reportToAnalytics(false, WARNING, tag, msg, tr);
        }
    	// Local printing of warnings uses the Info threshold, the same one that i() uses.
    	if  (TeltevikPrivateConfig.getLogsVerbosity().ordinal() <= TeltevikConfiguration.Verbosity.Info.ordinal())
    	{
    		return android.util.Log.w(tag, msg, tr);
    	}
    	
        
    	return 0;
    }
    
    /**
     * Same as w() except that toGaOnly is passed to the reporter as true rather than false.
     */
    public static int wToGaOnly(boolean sendToAnalytics, String tag, String msg, Throwable tr) 
    {
        if (sendToAnalytics)
        {
        	reportToAnalytics(true, WARNING, tag, msg, tr);
        }
    	if  (TeltevikPrivateConfig.getLogsVerbosity().ordinal() <= TeltevikConfiguration.Verbosity.Info.ordinal())
    	{
    		return android.util.Log.w(tag, msg, tr);
    	}
        
    	return 0;
    }
    
    public static boolean isLoggable(String tag, int level) 
    {
    	return android.util.Log.isLoggable(tag, level);
    }

    public static int w(boolean sendToAnalytics, String tag, Throwable tr) 
    {
        return w(sendToAnalytics, tag, "", tr);
    }

    public static int e(boolean sendToAnalytics, String tag, String msg) 
    {
    	return e(sendToAnalytics, tag, msg, null);
    }
    
    /**
     * Errors print when the configured ordinal is no greater than Error's ordinal, and are
     * reported first if sendToAnalytics is set.
     */
    public static int e(boolean sendToAnalytics, String tag, String msg, Throwable tr) 
    {
        if (sendToAnalytics)
        {
        	reportToAnalytics(false, ERROR, tag, msg, tr);
        }
        
    	if  (TeltevikPrivateConfig.getLogsVerbosity().ordinal() <= TeltevikConfiguration.Verbosity.Error.ordinal())
    	{
    		return android.util.Log.e(tag, msg, tr);
    	}
    	return 0;
    }
    
    public static int eToGaOnly(boolean sendToAnalytics, String tag, String msg, Throwable tr) 
    {
        if (sendToAnalytics)
        {
        	reportToAnalytics(true, ERROR, tag, msg, tr);
        }
        
    	if  (TeltevikPrivateConfig.getLogsVerbosity().ordinal() <= TeltevikConfiguration.Verbosity.Error.ordinal())
    	{
    		return android.util.Log.e(tag, msg, tr);
    	}
    	return 0;
    }

    public static int wtf(String tag, String msg)
    {
    	// A fresh Exception is passed so that the report and the printed message carry a stack
    	// trace from the caller.
    	return wtf(tag, msg, new Exception());
    }

    public static int wtf(String tag, Throwable tr) 
    {
        return wtf(tag, "", tr);
    }

    @SuppressLint("NewApi")
	public static int wtf(String tag, String msg, Throwable tr) 
    {        
    	// Unlike w() and e(), wtf always reports to analytics, with no flag to turn it off.
    	reportToAnalytics(false,ASSERT, tag, msg, tr);
        
        // android.util.Log.wtf exists only from API level 8 (FROYO), so older devices fall back to
        // Log.e at the same Error threshold.
        if (Utils.isAndroidVersionAtLeast(android.os.Build.VERSION_CODES.FROYO))
        {
            if  (TeltevikPrivateConfig.getLogsVerbosity().ordinal() <= TeltevikConfiguration.Verbosity.Error.ordinal())
            {
            return android.util.Log.wtf(tag, msg, tr);
            }
            return 0;
        }
        else
        {
            if  (TeltevikPrivateConfig.getLogsVerbosity().ordinal() <= TeltevikConfiguration.Verbosity.Error.ordinal())
            {
            return android.util.Log.e(tag, msg, tr);
            }
            return 0;
        }
    }
    
    public static String getStackTraceString(Throwable tr) 
    {
        return android.util.Log.getStackTraceString(tr);
    }    

    public static void forceInit(Context context)
	{
		sContext = context;
	}
    
    /**
     * Maps the severity string to a Verbosity and passes it to AnalyticsReporter. Both ASSERT and
     * ERROR map to Error, and WARNING maps to Warning. A null throwable is replaced with a new
     * Exception so that the reporter always receives a stack trace.
     */
    private static void reportToAnalytics(boolean toGaOnly, String severity, String tag, String msg, Throwable tr)
    {
    	if (sContext == null)
    	{
    		// Uses android.util.Log directly: calling this class's w(true, ...) here would
    		// re-enter this method while sContext is still null and never return.
    		android.util.Log.w(TAG, "Trying to send log to GA before the Log was initialized. " +
    				"Severity: " + severity + " tag: " + tag + " msg: " + msg, tr);
    	}
    	else
    	{
    		if (tr == null)
    		{
    			tr = new Exception();
    		}
    		
    		// Every branch below overwrites this starting value.
    		Verbosity verbosity = Verbosity.Verbose;
            if (severity.equalsIgnoreCase(ASSERT))
            {
            	verbosity = Verbosity.Error;
            }
            else if(severity.equalsIgnoreCase(WARNING))
            {
            	verbosity = Verbosity.Warning;
            }
            else if(severity.equalsIgnoreCase(ERROR))
            {
            	verbosity = Verbosity.Error;
            }
            else
            {
            	// This call re-enters reportToAnalytics with ERROR, which matches a known branch,
            	// so the recursion stops after one level.
            	Log.e(true, TAG, "severity doesn't equal one of the 3 allowed one");
            	verbosity = Verbosity.Error;
            }
            
	    	// If the reporter is not initialized, the report is dropped without any message.
	    	if (AnalyticsReporter.isInitialized())
	        {
	    		AnalyticsReporter.reportError(verbosity, tag, msg, tr, toGaOnly, false);
	        }
    	}
    }
}
