/*
 * Performs one poll for the photo editing result of the task in taskId[0]. run() issues the
 * request and subscribes a PhotoEditingResultListener that shares this runnable's arrays and
 * callbacks, and that listener posts a new runnable for each further round.
 */
package com.elrebex.base.manager;

import android.graphics.Bitmap;
import android.os.Handler;

import com.elrebex.base.Callback;
import com.elrebex.base.api.Api;

/**
 * 轮询请求进度的runnable
 */
class PhotoEditingResultRunnable implements Runnable {
    /**
     * Not used by run(); carried so the listener can build the next runnable with it.
     */
    final AIManager manager;
    final String[] taskId;
    final int[] resultReqIndex;
    final Callback.OnComplete3<String, Integer, Integer> progressCb;
    final Callback.OnComplete4<Integer, Integer, String, Bitmap> completeCb;
    final int[] resultReqMaxCount;
    final Handler mainHandler;

    PhotoEditingResultRunnable(AIManager manager, String[] taskId, int[] resultReqIndex, Callback.OnComplete3<String, Integer, Integer> progressCb, Callback.OnComplete4<Integer, Integer, String, Bitmap> completeCb, int[] resultReqMaxCount, Handler mainHandler) {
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
        Api.getInstance().getAIPhotoEditingResult(taskId[0]).subscribe(new PhotoEditingResultListener(this, mainHandler, resultReqMaxCount, completeCb, progressCb, resultReqIndex, taskId));
    }
}
