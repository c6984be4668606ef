/*
 * A NetworkError subtype, built bare or wrapping the Throwable that caused it.
 */
package com.teltevik.volley;

@SuppressWarnings("serial")
public class NoConnectionError extends NetworkError {
    public NoConnectionError() {
        super();
    }

    public NoConnectionError(Throwable reason) {
        super(reason);
    }
}
