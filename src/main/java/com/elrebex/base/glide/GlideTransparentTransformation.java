/*
 * Glide transformation that, for bitmaps carrying alpha, returns the bitmap produced by
 * ImageUtil.setTransparentLayer and passes all others through unchanged. Its disk cache key holds
 * only ID, so every instance shares one key.
 */
package com.elrebex.base.glide;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.util.ImageUtil;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

/**
 * 针对透明图片的增加一层透明图层的glide处理
 */
public class GlideTransparentTransformation extends BitmapTransformation {
    // 在实现功能时版本号需要+1，用来规避glide磁盘缓存机制的影响
    private static final int VERSION = 1;
    /**
     * Built once at class load from the application's package name, so BaseApplication must
     * already hold a default application; bumping VERSION changes the key.
     */
    private static final String ID = BaseApplication.getDefaultApplication().getPackageName() + ".glide.GlideTransparentTransformation" + VERSION;

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // 对图片有透明信息的做透明图层处理
        if (toTransform.hasAlpha()) {
            // 加一层半透明保护层
            toTransform = ImageUtil.setTransparentLayer(toTransform);
        }

        return toTransform;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID.getBytes(Key.CHARSET));
    }
}
