/*
 * Runs one poll of the expand result endpoint for the task ID in taskID[0]. It subscribes an
 * ExpandResultListener that receives this runnable and the same shared arrays. That listener posts
 * a new instance of this class when another poll is needed, so the chain keeps its state only in
 * those arrays.
 */
package com.elrebex.base.manager;

import android.os.Handler;

import com.elrebex.base.Callback;
import com.elrebex.base.api.Api;

class ExpandResultRunnable implements Runnable
{
    final AIManager manager;
    final String[] taskID;
    final int[] resultReqIndex;
    final Callback.OnComplete3 progressCb;
    final Callback.OnComplete4 completeCb;
    // 结果请求总次数
    final int[] resultReqMaxCount;
    final Handler mainHandler;

    ExpandResultRunnable(AIManager manager, String[] taskID, int[] resultReqIndex, Callback.OnComplete3 progressCb,
                         Callback.OnComplete4 completeCb, int[] resultReqMaxCount, Handler mainHandler) {
        this.manager = manager;
        this.taskID = taskID;
        this.resultReqIndex = resultReqIndex;
        this.progressCb = progressCb;
        this.completeCb = completeCb;
        this.resultReqMaxCount = resultReqMaxCount;
        this.mainHandler = mainHandler;
    }

    @Override
    public void run() {
        // taskID[0] is read when the poll runs, not when the runnable is built.
        Api.getInstance().getAIExpandResult(taskID[0])
                .subscribe(new ExpandResultListener(this, mainHandler, resultReqMaxCount, completeCb, progressCb, resultReqIndex, taskID));
    }
}
