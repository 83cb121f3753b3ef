/*
 * Handles each reply while polling for an edited photo. A failed reply or a transport error ends
 * the poll with code -3. An empty imgUrl either schedules a new PhotoEditingResultRunnable one
 * second later or, once the shared request limit is reached, ends with "timeout". A present imgUrl
 * is loaded with Glide into a PhotoEditingResultTarget that delivers the bitmap. The counter, task
 * id and limit arrays are shared with every runnable and listener of the same poll.
 */
package com.elrebex.base.manager;

import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.Callback;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.model.HandleImageResult;
import com.bumptech.glide.Glide;

class PhotoEditingResultListener extends ApiListener<BaseResponse<HandleImageResult>> {
    final PhotoEditingResultRunnable runnable;
    final int[] resultReqIndex;
    final String[] taskId;
    final Callback.OnComplete3<String, Integer, Integer> progressCb;
    final Callback.OnComplete4<Integer, Integer, String, Bitmap> completeCb;
    final int[] resultReqMaxCount;
    /**
     * Handler that queues the next poll, always with a fixed one-second delay.
     */
    final Handler mainHandler;

    PhotoEditingResultListener(PhotoEditingResultRunnable runnable, Handler mainHandler, int[] resultReqMaxCount, Callback.OnComplete4<Integer, Integer, String, Bitmap> completeCb, Callback.OnComplete3<String, Integer, Integer> progressCb, int[] resultReqIndex, String[] taskId) {
        this.runnable = runnable;
        this.resultReqIndex = resultReqIndex;
        this.taskId = taskId;
        this.progressCb = progressCb;
        this.completeCb = completeCb;
        this.resultReqMaxCount = resultReqMaxCount;
        this.mainHandler = mainHandler;
    }

    @Override
    public void onCompleted() {
        super.onCompleted();
    }

    @Override
    public void onError(Throwable error) {
        super.onError(error);
        completeCb.onComplete(-3, -100, "network error", null);
    }

    @Override
    public void onResponse(BaseResponse<HandleImageResult> response) {
        //请求进度次数+1
        (resultReqIndex[0])++;
        if (response == null || !response.isSucceed()) {
            // Passes the server's ret and error message through; a null reply gives -100 and no
            // message.
            completeCb.onComplete(-3, response != null ? response.getRet() : -100, response != null ? response.getErrorMsg() : null, null);
            return;
        }

        if (progressCb != null) {
            // Reports the server's current and total step for this task before deciding whether to
            // continue.
            progressCb.onComplete(taskId[0], response.getCurrentSeq(), response.getSeqTotal());
        }

        if (TextUtils.isEmpty(response.getResult().imgUrl)) {
            //如果没有imgUrl,并且已经进行了最大次数的请求
            if (resultReqIndex[0] >= resultReqMaxCount[0]) {
                completeCb.onComplete(-3, response.getRet(), "timeout", null);
                return;
            }

            //如果没有imgUrl,并且还没有进行最大次数的请求则继续请求
            mainHandler.postDelayed(new PhotoEditingResultRunnable(runnable.manager, taskId, resultReqIndex, progressCb, completeCb, resultReqMaxCount, mainHandler), 1000);

        } else {
            // The image is fetched with the application context, so the load is not tied to any
            // screen's lifecycle; success or failure is reported later by the target, not here.
            Glide.with(BaseApplication.getDefaultApplication())
                    .asBitmap()
                    .load(response.getResult().imgUrl)
                    .into(new PhotoEditingResultTarget(this, response));
        }
    }
}
