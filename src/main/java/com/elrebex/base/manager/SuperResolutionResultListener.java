/*
 * Handles one poll of a super-resolution result, retrying every second on mainHandler. Each
 * response or error increments the shared counter resultReqIndex[0]. A failed or empty response
 * posts a new SuperResolutionResultRunnable until the counter reaches maxCount[0], after which the
 * callback gets null. A response with data finishes polling: a non-empty upsample_image URL is
 * loaded with Glide into a SuperResolutionBitmapTarget, and otherwise null is reported.
 */
package com.elrebex.base.manager;

import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.Callback;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.model.AISuperResolutionResult;
import com.bumptech.glide.Glide;

class SuperResolutionResultListener extends ApiListener<BaseResponse<AISuperResolutionResult>> {
    private final SuperResolutionResultRunnable runnable;
    Handler mainHandler;
    int[] resultReqIndex;
    int[] maxCount;
    Callback.OnComplete1<Bitmap> callback;
    String[] taskId;
    SuperResolutionResultListener(SuperResolutionResultRunnable runnable, Handler mainHandler, int[] maxCount, Callback.OnComplete1<Bitmap> callback, int[] resultReqIndex, String[] taskId) {
        this.runnable = runnable;
        this.mainHandler = mainHandler;
        this.maxCount = maxCount;
        this.callback = callback;
        this.resultReqIndex = resultReqIndex;
        this.taskId = taskId;
    }

    @Override
    public void onCompleted() {
        super.onCompleted();

    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        // With maxCount[0] of 2 and the counter at 0, the first error posts a retry and the second
        // reports null.
        resultReqIndex[0]++;
        if (resultReqIndex[0] >= maxCount[0]) {
            if (callback != null) {
                callback.onComplete(null);
            }
        }
        else {
            mainHandler.postDelayed(new SuperResolutionResultRunnable(runnable.manager, taskId, resultReqIndex, callback, maxCount, mainHandler), 1000);
        }
    }

    @Override
    public void onResponse(BaseResponse<AISuperResolutionResult> response) {
        resultReqIndex[0]++;

        // A missing response, result or data counts as not ready and is retried. Once data exists
        // the outcome is final, and the Glide target is given this listener so it can read
        // callback when the load ends.
        if (response == null || !response.isSucceed() || response.getResult() == null || response.getResult().data == null) {
            if (resultReqIndex[0] >= maxCount[0]) {
                if (callback != null) {
                    callback.onComplete(null);
                }
            } else {
                mainHandler.postDelayed(new SuperResolutionResultRunnable(runnable.manager, taskId, resultReqIndex, callback, maxCount, mainHandler), 1000);
            }
        }
        else {
            //需要判断图片是否成功
            if (!TextUtils.isEmpty(response.getResult().data.upsample_image)) {
                //获取结果图片，成功
                Glide.with(BaseApplication.getDefaultApplication())
                        .asBitmap()
                        .load(response.getResult().data.upsample_image)
                        .into(new SuperResolutionBitmapTarget(this));
            } else {
                // An empty image URL ends polling with null at once instead of retrying.
                if (callback != null) {
                    callback.onComplete(null);
                }
            }
        }
    }

}
