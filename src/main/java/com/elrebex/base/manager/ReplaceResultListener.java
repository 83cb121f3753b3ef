/*
 * Handles one poll for a replace task's result. Each response bumps a shared attempt counter and
 * reports progress. Once the result has an image URL, Glide loads it into a ReplaceResultTarget,
 * which makes the final completion call. Otherwise a fresh ReplaceResultRunnable is posted one
 * second later, until the attempt limit is reached. Task ID, counter and limit are one-element
 * arrays shared by every runnable and listener in the chain.
 */
package com.elrebex.base.manager;

import android.os.Handler;
import android.text.TextUtils;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.Callback;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.model.HandleImageResult;
import com.bumptech.glide.Glide;

class ReplaceResultListener extends ApiListener<BaseResponse<HandleImageResult>>
{
    final ReplaceResultRunnable runnable;
    final Handler mainHandler;
    // 结果请求总次数
    final int[] resultReqMaxCount;
    final Callback.OnComplete4 completeCb;
    final Callback.OnComplete3 progressCb;
    /**
     * Attempts so far; raised once per response and never in onError.
     */
    final int[] resultReqIndex;
    final String[] taskID;

    ReplaceResultListener(ReplaceResultRunnable runnable, Handler mainHandler, int[] resultReqMaxCount,
                                Callback.OnComplete4 completeCb, Callback.OnComplete3 progressCb, int[] resultReqIndex, String[] taskID) {
        this.runnable = runnable;
        this.mainHandler = mainHandler;
        this.resultReqMaxCount = resultReqMaxCount;
        this.completeCb = completeCb;
        this.progressCb = progressCb;
        this.resultReqIndex = resultReqIndex;
        this.taskID = taskID;
    }

    @Override
    public void onCompleted() {
        super.onCompleted();
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);

        Integer errorCode = -3;
        // A transport failure ends the chain with "network error", and no retry is posted.
        completeCb.onComplete(errorCode, -100, "network error", null);
    }

    @Override
    public void onResponse(BaseResponse<HandleImageResult> response) {
        // The counter is raised before any check, so the limit test counts this attempt.
        resultReqIndex[0]++;

        Integer errorCode = -3;
        if(response == null || !response.isSucceed()) {
            completeCb.onComplete(errorCode, response.getRet(), response.getErrorMsg(), null);
            return;
        }

        // Progress is optional; it gets the task ID plus the server's current and total sequence
        // numbers.
        if(progressCb != null) {
            progressCb.onComplete(taskID[0], response.getCurrentSeq(), response.getSeqTotal());
        }

        // The target reports completion after Glide has decoded the image.
        if(!TextUtils.isEmpty(response.getResult().imgUrl)) {
            Glide.with(BaseApplication.getDefaultApplication())
                    .asBitmap()
                    .load(response.getResult().imgUrl)
                    .into(new ReplaceResultTarget(this, response));
        } else {
            // 若结果请求次数已用完，请求失败
            if(resultReqIndex[0] >= resultReqMaxCount[0]) {
                completeCb.onComplete(errorCode, response.getRet(), "timeout", null);
                return;
            }

            // The new runnable shares these arrays, so the counter keeps climbing across polls.
            mainHandler.postDelayed(new ReplaceResultRunnable(runnable.manager, taskID, resultReqIndex, progressCb, completeCb, resultReqMaxCount, mainHandler), 1_000);
        }
    }
}
