/*
 * Stands in for com.umeng.socialize.media.UMVideo (Umeng share SDK, not served by Maven Central).
 */
package com.umeng.socialize.media;

public class UMVideo extends BaseMediaObject
{
    private final String mUrl;

    public UMVideo(String url)
    {
        mUrl = url;
    }
}
