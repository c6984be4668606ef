/*
 * Checks, ignoring case, for ".gif" anywhere in a URL, not only at its end.
 */
package com.teltevik.volley.toolbox;

public class TeltevikImageUtil
{
    public static boolean isGif(String url)
    {
        String lowerCaseUrl = url.toLowerCase();
        return lowerCaseUrl.contains(".gif");
    }
}
