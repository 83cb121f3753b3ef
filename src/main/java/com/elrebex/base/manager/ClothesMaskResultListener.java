/*
 * Handles one poll for a clothes-mask task's result and decides whether to finish or poll again.
 * Each response bumps a shared attempt counter and reports progress. If any of the full-, upper-
 * or lower-body URLs is set, all three go to the completion callback with code 0; otherwise a
 * fresh ClothesMaskResultRunnable is posted one second later, until the attempt limit is reached.
 * Task ID, counter and limit are one-element arrays shared by every poll in the chain.
 */
package com.elrebex.base.manager;

import android.os.Handler;
import android.text.TextUtils;

import com.elrebex.base.Callback;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.model.AIClothesMaskResult;

class ClothesMaskResultListener extends ApiListener<BaseResponse<AIClothesMaskResult>>
{
    final ClothesMaskResultRunnable runnable;
    final Handler mainHandler;
    // 结果请求总次数
    final int[] resultReqMaxCount;
    final Callback.OnComplete5 completeCb;
    final Callback.OnComplete3 progressCb;
    /**
     * Attempts made so far for this task; bumped once per response and never in onError.
     */
    final int[] resultReqIndex;
    final String[] taskID;

    ClothesMaskResultListener(ClothesMaskResultRunnable runnable, Handler mainHandler, int[] resultReqMaxCount,
                                     Callback.OnComplete5 completeCb, Callback.OnComplete3 progressCb, int[] resultReqIndex, String[] taskID) {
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

        // A transport failure ends the chain at once with -3 and -100, and no retry is posted.
        Integer errorCode = -3;
        completeCb.onComplete(errorCode, -100, null, null, null);
    }

    @Override
    public void onResponse(BaseResponse<AIClothesMaskResult> response) {
        resultReqIndex[0]++;

        Integer errorCode = -3;
        if(response == null || !response.isSucceed()) {
            completeCb.onComplete(errorCode, response.getRet(), null, null, null);
            return;
        }

        if(progressCb != null) {
            progressCb.onComplete(taskID[0], response.getCurrentSeq(), response.getSeqTotal());
        }

        // One non-empty URL is enough to finish; the empty ones are passed on as they are.
        if(!TextUtils.isEmpty(response.getResult().fullBodyUrl) ||
                !TextUtils.isEmpty(response.getResult().upperBodyUrl) ||
                !TextUtils.isEmpty(response.getResult().lowerBodyUrl)) {
            Integer okCode = 0;
            completeCb.onComplete(okCode, okCode, response.getResult().fullBodyUrl, response.getResult().upperBodyUrl, response.getResult().lowerBodyUrl);
        } else {
            // 若结果请求次数已用完，请求失败
            if(resultReqIndex[0] >= resultReqMaxCount[0]) {
                completeCb.onComplete(errorCode, response.getRet(), null, null, null);
                return;
            }

            // The new runnable gets the same arrays, so the counter keeps climbing from poll to
            // poll.
            mainHandler.postDelayed(new ClothesMaskResultRunnable(runnable.manager, taskID, resultReqIndex, progressCb, completeCb, resultReqMaxCount, mainHandler), 1_000);
        }
    }
}
