package com.teltevik.volley.toolbox;

import com.teltevik.volley.AuthFailureError;

/**
 * An interface for retrieving and invalidating authentication tokens.
 */
public interface Authenticator {
    /**
     * Synchronously retrieves an authentication token.
     * @throws AuthFailureError If authentication did not succeed
     */
    public String getAuthToken() throws AuthFailureError;

    /**
     * Invalidates the provided auth token.
     */
    public void invalidateAuthToken(String mAuthToken);
}
