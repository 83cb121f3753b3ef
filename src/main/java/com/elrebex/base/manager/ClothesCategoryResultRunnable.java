/*
 * Performs one poll for the clothes category of the task in taskId[0]. run() sends the request and
 * subscribes a ClothesCategoryResultListener built from the same shared arrays and callbacks,
 * which may post a new instance to mainHandler to poll again.
 */
package com.elrebex.base.manager;

import android.os.Handler;

import com.elrebex.base.Callback;
import com.elrebex.base.api.Api;

/**
 * 轮询请求衣服的分类信息
 */
class ClothesCategoryResultRunnable implements Runnable {
    /**
     * Not used by run() itself; it is only passed on to the next runnable that the listener posts.
     */
    final AIManager manager;
    final String[] taskId;
    final int[] resultReqIndex;
    final Callback.OnComplete3<String, Integer, Integer> progressCb;
    final Callback.OnComplete3<Integer, Integer, String> completeCb;
    final int[] resultReqMaxCount;
    final Handler mainHandler;

    ClothesCategoryResultRunnable(AIManager manager, String[] taskId, int[] resultReqIndex, Callback.OnComplete3<String, Integer, Integer> progressCb, Callback.OnComplete3<Integer, Integer, String> completeCb, int[] resultReqMaxCount, Handler mainHandler) {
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
        Api.getInstance().getAIClothesCategoryResult(taskId[0]).subscribe(new ClothesCategoryResultListener(this, mainHandler, resultReqMaxCount, completeCb, progressCb, resultReqIndex, taskId));
    }
}
