/*
 * Declares a single callback that receives a tag, an event name and a throwable.
 */
package com.teltevik.analytics;

public interface Reporter {

        public void notify(String tag, String event, Throwable throwable);
}
