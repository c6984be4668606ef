/*
 * A VolleyError subtype that can carry the received NetworkResponse, or none.
 */
package com.teltevik.volley;

@SuppressWarnings("serial")
public class ServerError extends VolleyError {
    public ServerError(NetworkResponse networkResponse) {
        super(networkResponse);
    }

    public ServerError() {
        super();
    }
}
