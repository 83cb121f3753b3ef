/*
 * Glide transformation that, when enabled, returns the bitmap from EditUtils.getWatermarkBitmap
 * for the chosen watermark type and otherwise returns the input unchanged. Both constructor values
 * are folded into the disk cache key, so enabled, disabled and differently typed results are
 * cached separately.
 */
package com.elrebex.base.glide;

import android.app.Activity;
import android.content.ContextWrapper;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.util.EditUtils;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

/**
 * 针对图片增加水印的glide处理
 */
public class GlideVipWaterMarkFormation extends BitmapTransformation {
    // 在实现功能时版本号需要+1，用来规避glide磁盘缓存机制的影响
    private static final int VERSION = 1;
    private static final String ID = BaseApplication.getDefaultApplication().getPackageName() + ".glide.GlideVipWaterMarkFormation" + VERSION;
    /**
     * 添加水印
     */
    private boolean drawWaterMark = false;

    private EditUtils.WATER_MARKER_TYPE watermarkType = EditUtils.WATER_MARKER_TYPE.NONE_MARKER;

    public GlideVipWaterMarkFormation(boolean addWaterMark, EditUtils.WATER_MARKER_TYPE type) {
        drawWaterMark = addWaterMark;
        watermarkType = type;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // 需要时加上水印，优先使用当前顶层Activity作为上下文
        if (drawWaterMark) {
            ContextWrapper defaultContext = BaseApplication.getDefaultApplication();
            // Prefers the top Activity as context and falls back to the application when none is
            // reported, so the call still has a context with no visible screen.
            Activity currentActivity = BaseApplication.getDefaultApplication().getTopActivity();
            if (currentActivity != null) {
                defaultContext = currentActivity;
            }
            return EditUtils.getWatermarkBitmap(defaultContext, toTransform,watermarkType);
        }

        return toTransform;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // Concatenates ID, the flag and the type's string form; the type is included even when
        // drawing is off, so a disabled instance with another type still gets a distinct key.
        messageDigest.update((ID + drawWaterMark + watermarkType).getBytes(Key.CHARSET));
    }
}
