/*
 * Runs one round of super-resolution polling by requesting the result for taskId[0] and
 * subscribing a SuperResolutionResultListener that shares this runnable's counter, limit, callback
 * and handler. Here, manager is only handed on, through the listener, to each retry's new
 * runnable.
 */
package com.elrebex.base.manager;

import android.graphics.Bitmap;
import android.os.Handler;

import com.elrebex.base.Callback;
import com.elrebex.base.api.Api;

// 获取超分结果
class SuperResolutionResultRunnable implements Runnable {
    final EditAssistManager manager;

    String[] taskId;
    int[] resultReqIndex;
    Handler mainHandler;
    Callback.OnComplete1<Bitmap> callback;
    int[] maxCount;
    SuperResolutionResultRunnable(EditAssistManager manager, String[] taskId, int[] resultReqIndex, Callback.OnComplete1<Bitmap> callback, int[] maxCount, Handler mainHandler) {
        this.manager = manager;
        this.taskId = taskId;
        this.resultReqIndex = resultReqIndex;
        this.callback = callback;
        this.maxCount = maxCount;
        this.mainHandler = mainHandler;
    }
    @Override
    public void run() {
        Api.getInstance().getSuperResolutionResult(taskId[0], "")
                .subscribe(new SuperResolutionResultListener(this, mainHandler, maxCount, callback, resultReqIndex, taskId));
    }
}
