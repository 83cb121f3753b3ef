/*
 * Receives Glide's load of a super-resolution result image and forwards the outcome to the
 * callback of the listener that started the load: the bitmap on success, null on failure.
 */
package com.elrebex.base.manager;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

class SuperResolutionBitmapTarget extends CustomTarget<Bitmap> {
    SuperResolutionResultListener listener;
    SuperResolutionBitmapTarget(SuperResolutionResultListener listener) {
        this.listener = listener;
    }
    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        // The callback is read from the listener only when Glide reports, and if it is null the
        // outcome is dropped.
        if (listener.callback != null) {
            listener.callback.onComplete(null);
        }
    }

    @Override
    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
        if (listener.callback != null) {
            listener.callback.onComplete(resource);
        }
    }

    /**
     * Nothing to release, since the bitmap goes straight to the callback and no reference is kept
     * here.
     */
    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {

    }
}
