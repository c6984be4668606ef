package com.teltevik.volley;

/**
 * Interface for delivering parsed responses back to the main thread.
 */
public interface ResponseDelivery {
    /**
     * Parses a response from the network or cache and delivers it.
     */
    public void postResponse(Request<?> request, Response<?> response);

    /**
     * Same as postResponse, with an extra Runnable handed to the delivery.
     */
    public void postResponse(Request<?> request, Response<?> response, Runnable runnable);

    /**
     * Parses and delivers an error.
     */
    public void postError(Request<?> request, VolleyError error);
}
