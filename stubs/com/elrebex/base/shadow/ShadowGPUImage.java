/*
 * Host stand-in for the offscreen render of jp.co.cyberagent.android.gpuimage.GPUImage (GPUImage 2.1.0 renders
 * with OpenGL ES, which the host JVM lacks, and its constructor refuses a device without GLES 2). A Robolectric
 * shadow named in robolectric.properties (`shadows=`, package in `instrumentedPackages=`): the filter is not
 * drawn, getBitmapWithFilterApplied() hands back a copy of the image.
 */
package com.elrebex.base.shadow;

import android.content.Context;
import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GPUImage.class)
public class ShadowGPUImage
{
    private Bitmap mImage;

    @Implementation
    protected void __constructor__(Context context)
    {
    }

    @Implementation
    protected void setFilter(GPUImageFilter filter)
    {
        // 主机上不绘制滤镜
    }

    @Implementation
    protected void setImage(Bitmap bitmap)
    {
        mImage = bitmap;
    }

    @Implementation
    protected Bitmap getBitmapWithFilterApplied()
    {
        return mImage == null ? null : mImage.copy(Bitmap.Config.ARGB_8888, true);
    }
}
