/*
 * Stands in for com.umeng.socialize.media.UMWeb (Umeng share SDK, not served by Maven Central).
 */
package com.umeng.socialize.media;

public class UMWeb extends BaseMediaObject
{
    private final String mUrl;

    public UMWeb(String url)
    {
        mUrl = url;
    }
}
