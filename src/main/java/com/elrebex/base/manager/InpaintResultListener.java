/*
 * Handles one poll of an inpainting result and decides whether to retry, give up or fetch the
 * image. Every error, failed response or not-ready code bumps the shared counter
 * resultReqIndex[0]. It then either posts a fresh InpaintResultRunnable on mainHandler after one
 * second or, once the counter reaches maxCount[0], reports null. Code 0 hands the returned
 * imageUrl to Glide, whose InpaintResultTarget receives the callback.
 */
package com.elrebex.base.manager;

import android.graphics.Bitmap;
import android.os.Handler;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.Callback;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.model.HandleImageResult;
import com.bumptech.glide.Glide;

class InpaintResultListener extends ApiListener<BaseResponse<HandleImageResult>> {
    private final InpaintResultRunnable runnable;
    Handler mainHandler;
    Callback.OnComplete1<Bitmap> callback;
    /**
     * These one-element arrays are shared with the runnable that created this listener and with
     * every later retry, so the count and task id carry over from one poll round to the next.
     */
    int[] maxCount;
    int[] resultReqIndex;
    String[] taskId;

    InpaintResultListener(InpaintResultRunnable runnable, Handler mainHandler, int[] maxCount, Callback.OnComplete1<Bitmap> callback, int[] resultReqIndex, String[] taskId) {
        this.runnable = runnable;
        this.mainHandler = mainHandler;
        this.maxCount = maxCount;
        this.callback = callback;
        this.resultReqIndex = resultReqIndex;
        this.taskId = taskId;
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        // Errors count as attempts too: with maxCount[0] of 3 and the counter at 0, the third
        // failed round raises it to 3 and reports null instead of retrying.
        resultReqIndex[0]++;
        if (resultReqIndex[0] >= maxCount[0]) {
            if (callback != null) {
                callback.onComplete(null);
            }
        }
        else {
            // The new runnable reuses the same arrays, so its listener keeps counting from the
            // current value.
            mainHandler.postDelayed(new InpaintResultRunnable(runnable.manager, taskId, resultReqIndex, callback, maxCount, mainHandler), 1000);
        }
    }

    @Override
    public void onResponse(BaseResponse<HandleImageResult> response) {
        resultReqIndex[0]++;

        if (response == null || !response.isSucceed() || response.getResult() == null) {
            if (resultReqIndex[0] >= maxCount[0]) {
                if (callback != null) {
                    callback.onComplete(null);
                }
            } else {
                mainHandler.postDelayed(new InpaintResultRunnable(runnable.manager, taskId, resultReqIndex, callback, maxCount, mainHandler), 1000);
            }
        } else {
            // A negative code is treated as not finished yet and goes through the same limit check
            // as a failed response.
            if (response.getResult().code < 0) {
                if (resultReqIndex[0] >= maxCount[0]) {
                    if (callback != null) {
                        callback.onComplete(null);
                    }
                } else {
                    mainHandler.postDelayed(new InpaintResultRunnable(runnable.manager, taskId, resultReqIndex, callback, maxCount, mainHandler), 1000);
                }
            } else if (response.getResult().code == 0) {
                //获取结果图片，成功
                Glide.with(BaseApplication.getDefaultApplication())
                        .asBitmap()
                        .load(response.getResult().imageUrl)
                        .into(new InpaintResultTarget(callback));
            } else {
                // Any positive code ends polling at once with null, however many attempts remain.
                if (callback != null) {
                    callback.onComplete(null);
                }
            }
        }
    }

}
