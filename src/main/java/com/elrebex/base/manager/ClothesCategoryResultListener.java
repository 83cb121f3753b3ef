/*
 * Handles each reply while polling for a clothes category. A reply with a non-empty category ends
 * the poll with code 0 and that category. A failed reply or a transport error ends it with -3.
 * Otherwise a fresh ClothesCategoryResultRunnable is posted one second later to ask again. The
 * counter, task id and limit are one-element arrays shared by reference with every runnable and
 * listener of the same poll, so the count keeps rising across rounds.
 */
package com.elrebex.base.manager;

import android.os.Handler;
import android.text.TextUtils;

import com.elrebex.base.Callback;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.model.AIClothesCategoryResult;

class ClothesCategoryResultListener extends ApiListener<BaseResponse<AIClothesCategoryResult>> {
    final ClothesCategoryResultRunnable runnable;
    /**
     * Shared count of replies received so far, compared against resultReqMaxCount[0] to decide
     * when to stop polling.
     */
    final int[] resultReqIndex;
    final String[] taskId;
    final Handler mainHandler;
    final int[] resultReqMaxCount;
    final Callback.OnComplete3<Integer, Integer, String> completeCb;
    final Callback.OnComplete3<String, Integer, Integer> progressCb;

    ClothesCategoryResultListener(ClothesCategoryResultRunnable runnable, Handler mainHandler, int[] resultReqMaxCount, Callback.OnComplete3<Integer, Integer, String> completeCb, Callback.OnComplete3<String, Integer, Integer> progressCb, int[] resultReqIndex, String[] taskId) {
        this.runnable = runnable;
        this.resultReqIndex = resultReqIndex;
        this.taskId = taskId;
        this.mainHandler = mainHandler;
        this.resultReqMaxCount = resultReqMaxCount;
        this.completeCb = completeCb;
        this.progressCb = progressCb;
    }

    @Override
    public void onCompleted() {
        super.onCompleted();
    }

    @Override
    public void onError(Throwable error) {
        super.onError(error);
        // A transport error has no server code, so ret is reported as -100.
        this.completeCb.onComplete(-3, -100, null);
    }

    @Override
    public void onResponse(BaseResponse<AIClothesCategoryResult> response) {
        //请求进度次数+1
        (resultReqIndex[0])++;
        if (response == null || !response.isSucceed()) {
            // -100 marks a missing reply; otherwise the server's own ret code is passed on.
            this.completeCb.onComplete(-3, response != null ? response.getRet() : -100, null);
            return;
        }

        if (progressCb != null) {
            progressCb.onComplete(taskId[0], response.getCurrentSeq(), response.getSeqTotal());
        }

        if (!TextUtils.isEmpty(response.getResult().category)) {
            completeCb.onComplete(0, 0, response.getResult().category);
        } else {
            // The index was raised before this check, so with a limit of 3 the third empty reply
            // (index 3) ends polling and no fourth request is made.
            if (resultReqIndex[0] >= resultReqMaxCount[0]) {
                this.completeCb.onComplete(-3, response.getRet(), null);
                return;
            }

            //如果没有category,并且还没有进行最大次数的请求则继续请求
            mainHandler.postDelayed(new ClothesCategoryResultRunnable(runnable.manager, taskId, resultReqIndex, progressCb, completeCb, resultReqMaxCount, mainHandler), 1000);
        }
    }
}
