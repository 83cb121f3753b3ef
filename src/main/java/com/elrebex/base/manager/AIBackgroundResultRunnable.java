/*
 * Polls the AI background result for one task once per second until an image appears or the
 * attempt budget runs out, then loads the first image with Glide and reports it. Each poll posts a
 * fresh copy of itself to mainHandler. All copies share the one-element arrays for task id,
 * request counter and maximum, so the count carries across attempts. completeCb receives stage,
 * code, task id, image URL, bitmap and an unsafe flag; stage 0 with code 0 is success, and -3 is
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

class AIBackgroundResultRunnable implements Runnable {
    final AIBackgroundManager manager;
    /**
     * These are one-element arrays so every rescheduled copy reads and updates the same task id
     * and counter.
     */
    final String[] taskID;
    final int[] resultReqIndex;
    final Callback.OnComplete3 progressCb;
    final Callback.OnComplete6 completeCb;
    final int[] resultReqMaxCount;
    final Handler mainHandler;

    AIBackgroundResultRunnable(final AIBackgroundManager manager1, final String[] taskID1, final int[] resultReqIndex1, final Callback.OnComplete3 progressCb1, final Callback.OnComplete6 completeCb1, final int[] resultReqMaxCount1, final Handler mainHandler1) {
        manager = manager1;
        taskID = taskID1;
        resultReqIndex = resultReqIndex1;
        progressCb = progressCb1;
        completeCb = completeCb1;
        resultReqMaxCount = resultReqMaxCount1;
        mainHandler = mainHandler1;
    }

    @Override
    public void run() {
        Api.getInstance().getAIBackgroundResult(taskID[0]).subscribe(new ApiListener<BaseResponse<AIPaintingResult>>() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // A transport error ends polling at once with code -100 and no task id; the
                // counter is not advanced.
                completeCb.onComplete(-3, -100, null, null, null, false);
            }

            @Override
            public void onResponse(BaseResponse<AIPaintingResult> response) {
                // Every failure path below reports stage -3.
                Integer stage = -3;
                // Only responses that arrive are counted, and the count happens before any outcome
                // is decided.
                resultReqIndex[0]++;
                if (response == null || !response.isSucceed()) {
                    // A rejected response stops polling and passes on the server's ret code.
                    completeCb.onComplete(stage, response.getRet(), taskID[0], null, null, false);
                    return;
                }

                if (progressCb != null) {
                    // Progress is reported on every accepted response, even those with no image
                    // yet.
                    progressCb.onComplete(taskID[0], response.getCurrentSeq(), response.getSeqTotal());
                }

                if (response.getResult().data == null || response.getResult().data.result_images == null || response.getResult().data.result_images.isEmpty()) {
                    // Polling continues while the counter is below the maximum. If the counter
                    // starts at 0 and the maximum is 3, the first two empty responses reschedule
                    // after 1000 ms and the third reports failure, so at most 3 requests are made.
                    if (resultReqIndex[0] < resultReqMaxCount[0]) {
                        // 继续轮询请求结果
                        mainHandler.postDelayed(new AIBackgroundResultRunnable(manager, taskID, resultReqIndex,
                               progressCb, completeCb, resultReqMaxCount, mainHandler),
                                1000);
                    } else {
                        // The budget is spent without an image, so this reports failure with the
                        // server's ret code.
                        completeCb.onComplete(stage, response.getRet(), taskID[0], null, null, false);
                    }
                    return;
                }

                // Only the first result image is used.
                String imageUrl = response.getResult().data.result_images.get(0).imageUrl;
                if (TextUtils.isEmpty(imageUrl)) {
                    // An empty URL is reported as -20, the same code as a failed image load.
                    completeCb.onComplete(stage, -20, taskID[0], null, null, false);
                    return;
                }

                // 异步加载图片
                Glide.with(BaseApplication.getDefaultApplication())
                        .asBitmap()
                        .load(imageUrl)
                        .into(new CustomTarget<Bitmap>() {

                            // The decoded bitmap goes straight to the caller with the URL. The
                            // unsafe flag is true when isUnsafe is positive.
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                if (response == null) {
                                    completeCb.onComplete(stage, -10, taskID[0], null, null, false);
                                } else {
                                    completeCb.onComplete(0, 0, taskID[0], imageUrl, resource, response.getResult().data.result_images.get(0).isUnsafe > 0);
                                }
                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                                // A failed download reports -20 and is not retried.
                                completeCb.onComplete(stage, -20, taskID[0], null, null, false);
                            }

                            // The target keeps no reference to the bitmap, so there is nothing to
                            // release when Glide clears it.
                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {

                            }
                        });
            }
        });
    }
}
