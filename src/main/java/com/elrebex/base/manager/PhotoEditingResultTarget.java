/*
 * Receives the bitmap Glide loads from the edited photo's URL and turns the load outcome into the
 * final completion call of the photo editing poll, through the listener's completeCb.
 */
package com.elrebex.base.manager;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elrebex.base.api.BaseResponse;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

class PhotoEditingResultTarget extends CustomTarget<Bitmap> {
    final BaseResponse response;
    final PhotoEditingResultListener listener;

    PhotoEditingResultTarget(PhotoEditingResultListener listener, BaseResponse response) {
        this.response = response;
        this.listener = listener;
    }

    @Override
    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
        if (response != null) {
            // Success is reported with code 0, ret 0, an empty message and the loaded bitmap.
            listener.completeCb.onComplete(0, 0, "", resource);
        } else {
            listener.completeCb.onComplete(-3, -10, "image is null", null);
        }
    }

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {

    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        super.onLoadFailed(errorDrawable);
        // A failed image download uses ret -20, kept apart from the server and network codes.
        listener.completeCb.onComplete(-3, -20, "load image failed", null);
    }
}
