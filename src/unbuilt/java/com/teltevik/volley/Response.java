package com.teltevik.volley;

/**
 * Encapsulates a parsed response for delivery.
 *
 * @param <T> Parsed type of this response
 */
public class Response<T> {

    /**
     * Callback interface for delivering parsed responses.
     */
    public interface Listener<T> {
        /** Called when a response is received. */
        public void onResponse(T response);
    }

    /**
     * Callback interface for delivering error responses.
     */
    public interface ErrorListener {
        /**
         * Callback method that an error has been occurred with the
         * provided error code and optional user-readable message.
         */
        public void onErrorResponse(VolleyError error);
    }

    /** Returns a successful response containing the parsed result. */
    public static <T> Response<T> success(T result, Cache.Entry cacheEntry, byte[] rawData) {
        // Successful responses made here always carry the raw bytes alongside the parsed result.
        return new Response<T>(result, cacheEntry, rawData);
    }

    /**
     * Returns a failed response containing the given error code and an optional
     * localized message displayed to the user.
     */
    public static <T> Response<T> error(VolleyError error) {
        return new Response<T>(error);
    }

    /** Parsed response, or null in the case of error. */
    public final T result;
    
    /** Whether this is an intermediate response */
    public boolean intermediate = false;

    /** Cache metadata for this response, or null in the case of error. */
    public final Cache.Entry cacheEntry;

    /** Detailed error information, or null on success. */
    public final VolleyError error;
    
    /** The raw data of the response*/
    private byte[] rawdata;

    /** Returns whether this response is considered successful. */
    public boolean isSuccess() {
        // Success depends only on error being null, so a success whose result is null still counts
        // as successful.
        return error == null;
    }


    /**
     * This constructor leaves rawdata null.
     */
    private Response(T result, Cache.Entry cacheEntry) {
        this.result = result;
        this.cacheEntry = cacheEntry;
        this.error = null;
    }
    
    private Response(T result, Cache.Entry cacheEntry, byte[] rawData) {
        this.result = result;
        this.cacheEntry = cacheEntry;
        this.rawdata = rawData;
        this.error = null;
    }

    /**
     * Error responses always have a null result, a null cache entry and null raw data.
     */
    private Response(VolleyError error) {
        this.result = null;
        this.cacheEntry = null;
        this.error = error;
    }
}
