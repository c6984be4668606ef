/*
 * Callback that only reports whether an image load succeeded or failed.
 */
package com.teltevik.volley.toolbox;

public interface IResponseListener
{
    void onSuccess();
    void onError();
}
