/*
 * Runs one round of segmentation-result polling: it requests the result for taskId[0] and
 * subscribes a SegmentResultListener built from the same shared arrays, callback and handler, so
 * the listener can post a fresh copy of this runnable for the next round.
 */
package com.elrebex.base.manager;

import android.os.Handler;

import com.elrebex.base.Callback;
import com.elrebex.base.api.Api;
import com.elrebex.base.model.AISegmentResult;

// 获取抠图结果
class SegmentResultRunnable implements Runnable {
    final EditAssistManager manager;

    String[] taskId;
    int[] resultReqIndex;

    Handler mainHandler;
    Callback.OnComplete1<AISegmentResult.AISegmentData> callback;
    int[] maxCount;

    SegmentResultRunnable(EditAssistManager manager, String[] taskId, int[] resultReqIndex, Callback.OnComplete1<AISegmentResult.AISegmentData> callback, int[] maxCount, Handler mainHandler) {
        this.manager = manager;
        this.taskId = taskId;
        this.resultReqIndex = resultReqIndex;
        this.callback = callback;
        this.maxCount = maxCount;
        this.mainHandler = mainHandler;
    }
    @Override
    public void run() {
        // The two trailing arguments are constants, so every round sends the same query apart from
        // taskId[0].
        Api.getInstance().getAISegmentResult(taskId[0], 0, "")
                .subscribe(new SegmentResultListener(this, mainHandler, maxCount, callback, resultReqIndex, taskId));
    }
}
