/*
 * Handles one poll of a segmentation result, with retries spaced half a second apart on
 * mainHandler. Each response or error increments the shared counter resultReqIndex[0]. Failed
 * responses and results without data are retried until the counter reaches maxCount[0], and then
 * the callback gets null. A result that carries data ends polling: code 0 delivers the data, and
 * any other code delivers null.
 */
package com.elrebex.base.manager;

import android.os.Handler;

import com.elrebex.base.Callback;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.model.AISegmentResult;

class SegmentResultListener extends ApiListener<BaseResponse<AISegmentResult>> {
    private final SegmentResultRunnable runnable;
    Handler mainHandler;
    int[] resultReqIndex;
    int[] maxCount;
    Callback.OnComplete1<AISegmentResult.AISegmentData> callback;
    String[] taskId;
    SegmentResultListener(SegmentResultRunnable runnable, Handler mainHandler, int[] maxCount, Callback.OnComplete1<AISegmentResult.AISegmentData> callback, int[] resultReqIndex, String[] taskId) {
        this.runnable = runnable;
        this.mainHandler = mainHandler;
        this.maxCount = maxCount;
        this.callback = callback;
        this.resultReqIndex = resultReqIndex;
        this.taskId = taskId;
    }

    @Override
    public void onCompleted() {
        super.onCompleted();
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        // With maxCount[0] of 5 and the counter at 0, the fifth error raises it to 5 and stops
        // retrying.
        resultReqIndex[0]++;
        if (resultReqIndex[0] >= maxCount[0]) {
            if (callback != null) {
                callback.onComplete(null);
            }
        }
        else {
            // Reuses the shared arrays so the next round continues this round's count and task id.
            mainHandler.postDelayed(new SegmentResultRunnable(runnable.manager, taskId, resultReqIndex, callback, maxCount, mainHandler), 500);
        }
    }

    @Override
    public void onResponse(BaseResponse<AISegmentResult> response) {
        resultReqIndex[0]++;
        if (response == null || !response.isSucceed()) {
            if (resultReqIndex[0] >= maxCount[0]) {
                if (callback != null) {
                    callback.onComplete(null);
                }
            } else {
                mainHandler.postDelayed(new SegmentResultRunnable(runnable.manager, taskId, resultReqIndex, callback, maxCount, mainHandler), 500);
            }
        }
        else {
            // The presence of data, not the code, decides whether the task is done; the code is
            // only consulted once data has arrived.
            if (response.getResult().data != null) {
                if (response.getResult().code == 0) {
                    if (callback != null) {
                        callback.onComplete(response.getResult().data);
                    }
                } else  {
                    // Data with a non-zero code is a final failure and is not retried.
                    if (callback != null) {
                        callback.onComplete(null);
                    }
                }
            } else {
                // No data yet means the task is still running, so it follows the same limit check
                // as a failed request.
                if (resultReqIndex[0] >= maxCount[0]) {
                    if (callback != null) {
                        callback.onComplete(null);
                    }
                } else {
                    mainHandler.postDelayed(new SegmentResultRunnable(runnable.manager, taskId, resultReqIndex, callback, maxCount, mainHandler), 500);
                }
            }
        }
    }

}
