/*
 * Glide target that turns the downloaded inpaint result into one callback call: the bitmap on
 * success, null when loading fails, and no call when no callback was given.
 */
package com.elrebex.base.manager;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elrebex.base.Callback;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

// 下载重绘结果图片并通过回调返回
class InpaintResultTarget extends CustomTarget<Bitmap> {
    private final Callback.OnComplete1<Bitmap> cb;

    InpaintResultTarget(Callback.OnComplete1<Bitmap> cb) {
        this.cb = cb;
    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        if(cb != null){
            cb.onComplete(null);
        }
    }

    @Override
    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
        if(cb != null){
            cb.onComplete(resource);
        }
    }

    /**
     * Nothing to release: the bitmap is handed straight to the callback and is not kept here.
     */
    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {

    }
}
