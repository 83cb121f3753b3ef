/*
 * Polls the AI painting result for a task once per second and reports progress each time. When an
 * image URL arrives, it loads the image with Glide and hands the bitmap to completeCb. Each retry
 * posts a new instance to mainHandler that shares the same counter and maximum arrays, so attempts
 * are counted across instances; the task id is a plain string carried along. completeCb receives
 * stage, code, task id, URL and bitmap; stage 0 with code 0 means success, and stage -3 means
 * failure.
 */
package com.elrebex.base.manager;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.Callback;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.model.AIPaintingResult;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

class AIPaintingResultRunnable implements Runnable {
    final AIPaintingManager manager;
    final String taskId;
    /**
     * These one-element arrays are shared by every rescheduled instance, so counter increments
     * persist across attempts.
     */
    final int[] resultReqIndex;
    final Callback.OnComplete3 progressCb;
    final Callback.OnComplete5 completeCb;
    final int[] resultReqMaxCount;
    final Handler mainHandler;

    AIPaintingResultRunnable(AIPaintingManager manager, String taskId, int[] resultReqIndex, Callback.OnComplete3 progressCb, Callback.OnComplete5 completeCb, int[] resultReqMaxCount, Handler mainHandler) {
        this.manager = manager;
        this.taskId = taskId;
        this.resultReqIndex = resultReqIndex;
        this.progressCb = progressCb;
        this.completeCb = completeCb;
        this.resultReqMaxCount = resultReqMaxCount;
        this.mainHandler = mainHandler;
    }

    @Override
    public void run() {
        Api.getInstance().getAIPaintingResult(taskId).subscribe(new ApiListener<BaseResponse<AIPaintingResult>>() {
            @Override
            public void onCompleted() {
                // This only delegates; completion of the stream carries no result.
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // A transport error ends polling immediately with -100 and no task id; it does not
                // count as an attempt.
                completeCb.onComplete(-3, -100, null, null, null);
            }

            @Override
            public void onResponse(BaseResponse<AIPaintingResult> response) {
                // 请求次数加一
                resultReqIndex[0] = resultReqIndex[0] + 1;
                // 请求成功
                if (response != null && response.isSucceed()) {
                    if (progressCb != null) {
                        // Progress arrives on every successful poll, before the result is checked.
                        progressCb.onComplete(taskId, response.getCurrentSeq(), response.getSeqTotal());
                    }
                    // 得到结果
                    if (response.getResult().data != null && response.getResult().data.result_images != null && !response.getResult().data.result_images.isEmpty()) {
                        // Only the first result image is used.
                        String imageUrl = response.getResult().data.result_images.get(0).imageUrl;
                        if (!TextUtils.isEmpty(imageUrl)) {
                            Glide.with(BaseApplication.getDefaultApplication())
                                    .asBitmap()
                                    .load(imageUrl)
                                    .into(new CustomTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                            if (response != null) {
                                                // Success reports stage 0 and code 0, with the URL
                                                // and the decoded bitmap.
                                                completeCb.onComplete(0, 0, taskId, imageUrl, resource);
                                            } else {
                                                completeCb.onComplete(-3, -10, taskId, null, null);
                                            }
                                        }

                                        // No reference to the bitmap is kept, so nothing is
                                        // released on clear.
                                        @Override
                                        public void onLoadCleared(@Nullable Drawable placeholder) {
                                        }

                                        @Override
                                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                            super.onLoadFailed(errorDrawable);
                                            // A failed download is final: it reports -20 and does
                                            // not retry.
                                            completeCb.onComplete(-3, -20, taskId, null, null);
                                        }
                                    });
                        } else {
                            // A first image with an empty URL is reported as -21, distinct from
                            // the -20 download failure.
                            completeCb.onComplete(-3, -21, taskId, null, null);
                        }
                    } else {
                        // The counter was already incremented, so with a maximum of 3 and a start
                        // of 0, the third empty response ends polling. That failure carries the
                        // server's ret code but a null task id.
                        if (resultReqIndex[0] >= resultReqMaxCount[0]) {
                            completeCb.onComplete(-3, response.getRet(), null, null, null);
                        } else {
                            // Schedules the next attempt 1000 ms later on the main handler,
                            // reusing the shared counter.
                            mainHandler.postDelayed(new AIPaintingResultRunnable(manager, taskId, resultReqIndex, progressCb, completeCb, resultReqMaxCount, mainHandler), 1000);
                        }
                    }
                } else {
                    // A rejected response ends polling with the server's ret code and the task id.
                    completeCb.onComplete(-3, response.getRet(), taskId, null, null);
                }
            }
        });
    }
}
