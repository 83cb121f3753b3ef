/*
 * Receives the Glide bitmap load started by ExpandResultListener and turns its outcome into the
 * task's final completion call. On success it passes the bitmap with code 0; on a load failure it
 * passes -3 and -20 with no bitmap.
 */
package com.elrebex.base.manager;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elrebex.base.api.BaseResponse;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

class ExpandResultTarget extends CustomTarget<Bitmap> {
    final ExpandResultListener listener;
    final BaseResponse response;

    ExpandResultTarget(ExpandResultListener listener, BaseResponse response) {
        this.listener = listener;
        this.response = response;
    }

    /**
     * There is nothing to release here, because the target keeps no reference to the bitmap.
     */
    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {

    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        super.onLoadFailed(errorDrawable);

        Integer errorCode = -3;
        // These codes are fixed and do not carry the server's ret value.
        listener.completeCb.onComplete(errorCode, -20, "load image failed", null);
    }

    @Override
    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
        Integer okCode = 0;
        if (response != null) {
            // The decoded bitmap goes straight to the caller with code 0 and an empty message.
            listener.completeCb.onComplete(okCode, 0, "", resource);
        } else {
            Integer errorCode = -3;
            listener.completeCb.onComplete(errorCode, -10, "image is null", null);
        }
    }
}
