/*
 * Turns a tag, a message and an optional throwable, together with values from
 * TeltevikPrivateConfig, into an XML notice. That notice is then passed to
 * TeltevikAnalyticsService in an enqueue-error intent. Both notify and the notice builder use the
 * context stored by forceInit, so forceInit must run first; isInit reports whether it has.
 */
package com.teltevik.analytics;

import android.content.Context;
import android.content.Intent;
import android.util.Xml;

import com.teltevik.analytics.service.TeltevikAnalyticsService;
import com.teltevik.data.TeltevikPrivateConfig;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Reports errors to the error handling endpoint as Airbrake notices (notifier API 2.3 XML). Each
 * notice is handed to TeltevikAnalyticsService, which stores it and sends it on its next flush.
 */
public class AirbreakReporter {

    /**
     * Held statically for the whole process, and kept exactly as given, without converting it to
     * the application context.
     */
    private static Context sContext;

    public static void forceInit(Context context) {
        sContext = context;
    }

    public static boolean isInit() {
        return sContext != null;
    }

    /**
     * The whole notice is built before the service is started, so an IOException from the
     * serializer means no intent is sent.
     */
    public static void notify(String tag, String message, Throwable error) throws IOException {
        Intent intent = new Intent(sContext, TeltevikAnalyticsService.class);
        intent.setAction(TeltevikAnalyticsService.ACTION_ENQUEUE_ERROR);
        intent.putExtra(TeltevikAnalyticsService.SERIALIZED_EVENT_KEY, buildNotice(tag, message, error));
        sContext.startService(intent);
    }

    private static String buildNotice(String tag, String message, Throwable error) throws IOException {
        // With no error given, a new Throwable captures the stack at this point, so the backtrace
        // shows the path through this class to the caller of notify.
        Throwable trace = error != null ? error : new Throwable();
        StringWriter writer = new StringWriter();
        XmlSerializer xml = Xml.newSerializer();
        xml.setOutput(writer);
        xml.startDocument("UTF-8", null);
        xml.startTag(null, "notice").attribute(null, "version", "2.3");
        text(xml, "api-key", TeltevikPrivateConfig.getInstance().errorHandlingAPIKey);
        xml.startTag(null, "notifier");
        text(xml, "name", "Teltevik Android SDK");
        text(xml, "version", "1.72");
        text(xml, "url", TeltevikPrivateConfig.getInstance().baseApiUrl);
        xml.endTag(null, "notifier");
        xml.startTag(null, "error");
        // The class element carries the exception's class, or the tag when no exception is given.
        text(xml, "class", error != null ? error.getClass().getName() : tag);
        // For example, the tag "Sync", the message "failed" and an IOException("timeout") give
        // "Sync: failed (java.io.IOException: timeout)".
        text(xml, "message", tag + ": " + message + (error != null ? " (" + error + ")" : ""));
        xml.startTag(null, "backtrace");
        for (StackTraceElement element : trace.getStackTrace()) {
            // The file name may be null, which String.valueOf writes as the text "null"; an
            // unknown line number is written exactly as the stack frame reports it.
            xml.startTag(null, "line").attribute(null, "method", element.getClassName() + "." + element.getMethodName())
                    .attribute(null, "file", String.valueOf(element.getFileName()))
                    .attribute(null, "number", String.valueOf(element.getLineNumber())).endTag(null, "line");
        }
        xml.endTag(null, "backtrace");
        xml.endTag(null, "error");
        xml.startTag(null, "request");
        // The request url element carries the app's package name, and the component element
        // carries the tag.
        text(xml, "url", sContext.getPackageName());
        text(xml, "component", tag);
        xml.endTag(null, "request");
        xml.startTag(null, "server-environment");
        text(xml, "environment-name", TeltevikPrivateConfig.getInstance().appId);
        text(xml, "app-version", TeltevikPrivateConfig.getInstance().version);
        xml.endTag(null, "server-environment");
        xml.endTag(null, "notice");
        xml.endDocument();
        return writer.toString();
    }

    private static void text(XmlSerializer xml, String name, String value) throws IOException {
        // A null value is written as an empty element rather than being passed to the serializer.
        xml.startTag(null, name).text(value == null ? "" : value).endTag(null, name);
    }
}
