/*
 * Stands in for com.umeng.socialize.media.UMImage (Umeng share SDK, not served by Maven Central).
 */
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

public class UMImage extends BaseMediaObject
{
    private Bitmap mBitmap;
    private String mUrl;

    public UMImage(Context context, Bitmap bitmap)
    {
        mBitmap = bitmap;
    }

    public UMImage(Context context, String url)
    {
        mUrl = url;
    }
}
