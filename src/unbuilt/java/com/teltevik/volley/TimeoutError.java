/*
 * A VolleyError subtype adding no members beyond its implicit no-argument constructor.
 */
package com.teltevik.volley;

@SuppressWarnings("serial")
public class TimeoutError extends VolleyError {
}
