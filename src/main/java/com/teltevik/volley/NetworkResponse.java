package com.teltevik.volley;

import java.util.Collections;
import java.util.Map;

/**
 * Data and headers returned from {@link Network#performRequest(Request)}.
 */
public class NetworkResponse {
    /**
     * Creates a new network response.
     * @param statusCode the HTTP status code
     * @param data Response body
     * @param headers Headers returned with this response, or null for none
     * @param notModified True if the server returned a 304 and the data was already in cache
     */
    public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers,
            boolean notModified, final String url) {
        this.statusCode = statusCode;
        this.data = data;
        this.headers = headers;
        this.notModified = notModified;
        this.url = url;
    }

    /**
     * Convenience constructors assume status 200 and notModified false. This one uses an empty
     * header map instead of null.
     */
    public NetworkResponse(byte[] data, final String fileUrl) {
        this(200, data, Collections.<String, String>emptyMap(), false, fileUrl);
    }

    public NetworkResponse(byte[] data, Map<String, String> headers, final String fileUrl) {
        this(200, data, headers, false, fileUrl);
    }

    /** The HTTP status code. */
    public final int statusCode;

    /** Raw data from this response. */
    public final byte[] data;

    /** Response headers. */
    public final Map<String, String> headers;

    /** True if the server returned a 304 (Not Modified). */
    public final boolean notModified;

    /**
     * Unlike the other fields, url is not final and can be reassigned after construction.
     */
    public String url;
}
