/*
 * Starts one round of inpainting-result polling: run requests the result for taskId[0] and
 * subscribes an InpaintResultListener, which either schedules the next round or finishes the
 * callback.
 */
package com.elrebex.base.manager;

import android.graphics.Bitmap;
import android.os.Handler;

import com.elrebex.base.Callback;
import com.elrebex.base.api.Api;

// 获取擦除图片结果
class InpaintResultRunnable implements Runnable {
    final EditAssistManager manager;

    String[] taskId;
    int[] resultReqIndex;

    Handler mainHandler;
    Callback.OnComplete1<Bitmap> callback;
    int[] maxCount;
    InpaintResultRunnable(EditAssistManager manager, String[] taskId, int[] resultReqIndex, Callback.OnComplete1<Bitmap> callback, int[] maxCount, Handler mainHandler) {
        this.manager = manager;
        this.taskId = taskId;
        this.resultReqIndex = resultReqIndex;
        this.callback = callback;
        this.maxCount = maxCount;
        this.mainHandler = mainHandler;
    }
    @Override
    public void run() {
        // taskId[0] is read when the handler fires, so the request uses whatever the shared array
        // holds at that moment.
        Api.getInstance().getInpaintImageResult(taskId[0])
                .subscribe(new InpaintResultListener(this, mainHandler, maxCount, callback, resultReqIndex, taskId));
    }
}
