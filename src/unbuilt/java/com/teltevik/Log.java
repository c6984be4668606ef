/*
 * Wraps android.util.Log so that each call is filtered by the verbosity from
 * TeltevikPrivateConfig.getLogsVerbosity(), and so that warning, error and assert calls can also
 * be forwarded to AnalyticsReporter. Each level method compares the configured verbosity with a
 * fixed Verbosity constant. It writes only when the configured value compares at or below that
 * constant, and otherwise returns 0. Forwarding goes through reportToAnalytics, which needs
 * forceInit to have stored a Context first. Before that, a report only produces a local warning.
 */
package com.teltevik;

import android.annotation.SuppressLint;
import android.content.Context;

import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.data.TeltevikConfiguration.Verbosity;
import com.teltevik.data.TeltevikPrivateConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Log {

    private static final String WARNING = "Warning";
    private static final String ERROR = "Error";
    private static final String ASSERT = "Assert";
    private static final String TAG = "TeltevikLog";
    private static Context sContext;
    
    public static int v(String tag, String msg) {
    	// If the configured verbosity compares after Verbose, the message is dropped and 0 is
    	// returned instead of android.util.Log's result.
    	if (TeltevikPrivateConfig.getLogsVerbosity().compareTo(Verbosity.Verbose) <= 0) {
    		return android.util.Log.v(tag, msg);
    	}
    	
    	return 0;
    }

    public static int v(String tag, String msg, Throwable tr) {
    	if (TeltevikPrivateConfig.getLogsVerbosity().compareTo(Verbosity.Verbose) <= 0) {
    		return android.util.Log.v(tag, msg, tr);
    	}
    	
    	return 0;
    }

    public static int d(String tag, String msg) {
    	if (TeltevikPrivateConfig.getLogsVerbosity().compareTo(Verbosity.Debug) <= 0) {
    		return android.util.Log.d(tag, msg);
    	}
    	
    	return 0;
    }

    public static int d(String tag, String msg, Throwable tr) {
    	if (TeltevikPrivateConfig.getLogsVerbosity().compareTo(Verbosity.Debug) <= 0) {
    		return android.util.Log.d(tag, msg, tr);
    	}
    	
    	return 0;
    }

    public static int i(String tag, String msg) {
    	if (TeltevikPrivateConfig.getLogsVerbosity().compareTo(Verbosity.Info) <= 0) {
    		return android.util.Log.i(tag, msg);
    	}
    	
    	return 0;
    }

    public static int i(String tag, String msg, Throwable tr) {
    	if (TeltevikPrivateConfig.getLogsVerbosity().compareTo(Verbosity.Info) <= 0) {
    		return android.util.Log.i(tag, msg, tr);
    	}
    	
    	return 0;
    }

    public static int w(boolean sendToApky, String tag, String msg) {
        return w(sendToApky, tag, msg, null);
    }
    
    /**
     * The analytics report is sent before the verbosity check, so it goes out even when local
     * output is filtered.
     */
    public static int w(boolean sendToApky, String tag, String msg, Throwable tr) {
    	if (sendToApky) {
    		reportToAnalytics(false, WARNING, tag, msg, tr);
    	}
    	
    	if (TeltevikPrivateConfig.getLogsVerbosity().compareTo(Verbosity.Info) <= 0) {
    		return android.util.Log.w(tag, msg, tr);
    	}
    	
    	return 0;
    }

    /**
     * Same as w except that the reporter is told to send to GA only, via toGaOnly set to true.
     */
    public static int wToGaOnly(boolean sendToGa, String tag, String msg, Throwable tr) {
        if (sendToGa) {
            reportToAnalytics(true, WARNING, tag, msg, tr);
        }

        if (TeltevikPrivateConfig.getLogsVerbosity().compareTo(Verbosity.Info) <= 0) {
            return android.util.Log.w(tag, msg, tr);
        }

        return 0;
    }
    
    public static int w(boolean sendToTeltevik, String tag, Throwable tr) {
        return w(sendToTeltevik, tag, "", tr);
    }

    public static int e(boolean sendToTeltevik, String tag, String msg) {
        return e(sendToTeltevik, tag, msg, null);
    }
    
    public static int e(boolean sendToTeltevik, String tag, String msg, Throwable tr) {
    	// Reporting and logging both run inside the try, so a failure in either is caught, written
    	// under this class's own tag, and 0 is returned.
    	try {
    		if (sendToTeltevik) {
    			reportToAnalytics(false, ERROR, tag, msg, tr);
    		}
    		
    		if (TeltevikPrivateConfig.getLogsVerbosity().compareTo(Verbosity.Error) <= 0) {
    			return android.util.Log.e(tag, msg, tr);
    		}
    	} catch (Throwable ex) {
    		// Never crash because of reporting an error
    		android.util.Log.e(TAG, "Caught error while reporting an error", ex);
    	}
    	
    	return 0;
    }

    public static int eToGaOnly(boolean sendToGa, String tag, String msg, Throwable tr) {
        if (sendToGa) {
            reportToAnalytics(true, ERROR, tag, msg, tr);
        }

        if (TeltevikPrivateConfig.getLogsVerbosity().compareTo(Verbosity.Error) <= 0) {
            return android.util.Log.e(tag, msg, tr);
        }

        return 0;
    }

    public static int wtf(String tag, String msg) {
        // A fresh Exception gives the report a stack trace whose frames lead back to the code that
        // called wtf.
        return wtf(tag, msg, new Exception());
    }

    public static int wtf(String tag, Throwable tr) {
        return wtf(tag, "", tr);
    }

    @SuppressLint("NewApi")
    public static int wtf(String tag, String msg, Throwable tr) {
    	reportToAnalytics(false, ASSERT, tag, msg, tr);

        // Log.wtf is used only on API level 8 and above, behind a version check. Older versions
        // write through Log.e instead, with the same Error gate.
        if(Utils.isAndroidVersionAtLeast(8)) {
            if (TeltevikPrivateConfig.getLogsVerbosity().compareTo(Verbosity.Error) <= 0) {
                return android.util.Log.wtf(tag, msg, tr);
            }
        } else {
            if (TeltevikPrivateConfig.getLogsVerbosity().compareTo(Verbosity.Error) <= 0) {
                return android.util.Log.e(tag, msg, tr);
            }
        }

        return 0;
    }
    
    public static String getStackTraceString(Throwable tr) {
    	return android.util.Log.getStackTraceString(tr);
    }

    /**
     * Must run before any forwarded report can reach analytics; reportToAnalytics only checks this
     * field for null.
     */
    public static void forceInit(Context context) {
        Log.sContext = context;
    }
    
    private static void reportToAnalytics(boolean toGaOnly, String severity, String tag, String msg, Throwable tr) {
    	if (sContext == null) {
    		android.util.Log.w(TAG, "Trying to send log to GA before the Log was initialized. " +
                    "Severity: " + severity + " tag: " + tag + " msg: " + msg, tr);
    	} else {
            // When no throwable is given, one is created here so the report still carries a stack
            // trace.
            if (tr == null) {
                tr = new Exception();
                StackTraceElement[] stackTrace = tr.getStackTrace();
                List<StackTraceElement> stackTraceList = new ArrayList<StackTraceElement>(Arrays.asList(stackTrace));
                // Remove Log calls from stack trace
                for (StackTraceElement e : stackTrace) {
                    if (!e.getClassName().equals(Log.class.getCanonicalName())) {
                        break;
                    }

                    stackTraceList.remove(0);
                }

                tr.setStackTrace(stackTraceList.toArray(new StackTraceElement[stackTraceList.size()]));
            }

    		Verbosity verbosity;
    		// Assert and Error both map to Verbosity.Error, and Warning maps to Verbosity.Warning.
    		// Every caller in this class passes one of these three constants.
    		if (severity.equalsIgnoreCase(ASSERT)) {
    			verbosity = Verbosity.Error;
    		} else if (severity.equalsIgnoreCase(WARNING)) {
    			verbosity = Verbosity.Warning;
    		} else if (severity.equalsIgnoreCase(ERROR)) {
    			verbosity = Verbosity.Error;
    		} else { 
    			Log.e(true, TAG, "severity doesn't equal one of the 3 allowed one");
    			verbosity = Verbosity.Error;
    		}
    		// Even after forceInit, the report is dropped without any message if AnalyticsReporter
    		// has not been initialized.
    		if(AnalyticsReporter.isInitialized()) {
    			AnalyticsReporter.reportError(verbosity, tag, msg, tr, toGaOnly);
    		}
    	}    	
    }
}
