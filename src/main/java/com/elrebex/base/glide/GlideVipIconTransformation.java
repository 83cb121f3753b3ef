/*
 * Glide transformation that hands each bitmap to ImageUtil.getBrandInfoBitmap with the application
 * context, passing true only when the constructor flag equals 1. The flag is also appended to the
 * disk cache key, so cached results for different flags stay apart.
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
 * 增加vip标识的glide filter
 */
public class GlideVipIconTransformation extends BitmapTransformation {
    // 在实现功能时版本号需要+1，用来规避glide磁盘缓存机制的影响
    private static final int VERSION = 1;
    private static final String ID = BaseApplication.getDefaultApplication().getPackageName() + ".glide.GlideVipIconTransformation" + VERSION;

    /**
     * Only 1 counts as VIP; 0, 2 or -1 all take the false branch, yet each yields its own cache
     * key since the raw int is hashed.
     */
    private int isVipContent = 0;

    public GlideVipIconTransformation(int isVipContent) {
        this.isVipContent = isVipContent;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // 判断是否为vip内容加上标识
        if (isVipContent == 1) {
            return ImageUtil.getBrandInfoBitmap(BaseApplication.getDefaultApplication(), toTransform, true);
        } else {
            return ImageUtil.getBrandInfoBitmap(BaseApplication.getDefaultApplication(), toTransform, false);
        }
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update((ID + isVipContent).getBytes(Key.CHARSET));
    }
}
