/*
 * Rounds each corner of a Glide-loaded bitmap by its own radius, handing the drawing to
 * GlideTransformationUtils.roundedCorners. The four radii set in the constructor feed both the
 * drawing and the 16-byte block from getRadiusData. hashCode and updateDiskCacheKey both use that
 * block, so results with different radii are cached apart.
 */
package com.elrebex.base.glide;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.util.Util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * 自定义glide圆角裁剪
 */
public class GlideRoundCornerTransformation extends BitmapTransformation {
    /**
     * Written first into the disk cache key, ahead of the radii bytes.
     */
    private static final String ID = "com.bumptech.glide.load.resource.bitmap.CustomRoundedCorners";
    private static final byte[] ID_BYTES = ID.getBytes(Key.CHARSET);

    private int mTopLeftRadius;
    private int mTopRightRadius;
    private int mBottomRightRadius;
    private int mBottomLeftRadius;

    public GlideRoundCornerTransformation(int topLeft, int topRight, int bottomRight, int bottomLeft) {
        mTopLeftRadius = topLeft;
        mTopRightRadius = topRight;
        mBottomRightRadius = bottomRight;
        mBottomLeftRadius = bottomLeft;
    }

    /**
     * Packs the radii as 4-byte big-endian ints in top-left, top-right, bottom-right, bottom-left
     * order; radii 8,8,0,0 give 0,0,0,8,0,0,0,8 followed by eight zero bytes.
     */
    private byte[] getRadiusData() {
        return ByteBuffer.allocate(16)
                .putInt(mTopLeftRadius)
                .putInt(mTopRightRadius)
                .putInt(mBottomRightRadius)
                .putInt(mBottomLeftRadius)
                .array();
    }

    @Override
    public int hashCode() {
        return Util.hashCode(432621675, Util.hashCode(getRadiusData(), 17));
    }

    @Override
    protected Bitmap transform(
            @NonNull BitmapPool pool,
            @NonNull Bitmap toTransform,
            int outWidth,
            int outHeight) {
        // outWidth and outHeight are ignored, so the result keeps the source's size; at least one
        // radius must be above 0 or roundedCorners throws.
        return GlideTransformationUtils.roundedCorners(pool, toTransform, mTopLeftRadius, mTopRightRadius, mBottomRightRadius, mBottomLeftRadius);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
        messageDigest.update(getRadiusData());
    }
}
