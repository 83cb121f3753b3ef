/*
 * Polls the matting task in taskID[0] once per second. When the server reports code 0, it
 * downloads the mask image and combines it natively with the source bitmap into a new ARGB_8888
 * bitmap. Each retry posts a fresh instance to mainHandler that shares the counter and maximum
 * arrays, so attempts accumulate, and transport errors also retry until the budget is spent. Every
 * terminal failure calls cb with (-100, null).
 */
package com.elrebex.base.manager;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.Callback;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.model.HandleImageResult;
import com.elrebex.base.nativecode.NativeImageUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

//轮询抠图结果，成功后将蒙版应用到原图
class MattingResultRunnable implements Runnable {
    final MattingManager mattingManager;
    /**
     * These shared one-element holders let retries see the same task id and counter.
     */
    final String[] taskID;
    final int[] resultReqIndex;
    final Bitmap bitmap;
    final Callback.OnComplete2 cb;
    final int[] resultReqMaxCount;
    final Handler mainHandler;

    MattingResultRunnable(MattingManager manager, String[] taskIdHolder, int[] reqIndexHolder, Bitmap srcBitmap, Callback.OnComplete2 callback, int[] reqMaxCountHolder, Handler handler) {
        this.mattingManager = manager;
        this.taskID = taskIdHolder;
        this.resultReqIndex = reqIndexHolder;
        this.bitmap = srcBitmap;
        this.cb = callback;
        this.resultReqMaxCount = reqMaxCountHolder;
        this.mainHandler = handler;
    }

    public void run() {
        Api.getInstance().getMattingImageResult(this.taskID[0], "").subscribe(new ApiListener<BaseResponse<HandleImageResult>>() {
            public void onError(Throwable ex) {
                super.onError(ex);
                // Errors count as attempts here, so a maximum of 3 allows three failed requests
                // before -100 is reported.
                resultReqIndex[0]++;
                if (resultReqIndex[0] >= resultReqMaxCount[0]) {
                    cb.onComplete(-100, null);
                } else {
                    mainHandler.postDelayed(new MattingResultRunnable(mattingManager, taskID, resultReqIndex, bitmap, cb, resultReqMaxCount, mainHandler), 1000);
                }
            }

            public void onResponse(BaseResponse<HandleImageResult> response) {
                Integer resultCode;
                resultReqIndex[0]++;
                // A missing or rejected response, or a negative result code, is treated as not
                // ready yet and retried.
                if (response == null || !response.isSucceed() || response.getResult() == null || response.getResult().code < 0) {
                    if (resultReqIndex[0] >= resultReqMaxCount[0]) {
                        resultCode = -100;
                    } else {
                        mainHandler.postDelayed(new MattingResultRunnable(mattingManager, taskID, resultReqIndex, bitmap, cb, resultReqMaxCount, mainHandler), 1000);
                        return;
                    }
                } else if (response.getResult().code == 0) {
                    // Code 0 means the mask URL is ready; positive codes fall to the else branch
                    // and fail at once.
                    Glide.with(BaseApplication.getDefaultApplication()).asBitmap().load(response.getResult().imageUrl).into(new CustomTarget<Bitmap>() {
                        public void onLoadCleared(@Nullable Drawable drawable) {
                        }

                        // A failed mask download ends with -100; it is not retried.
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            cb.onComplete(-100, null);
                        }

                        public void onResourceReady(@NonNull Bitmap maskBitmap, @Nullable Transition<? super Bitmap> transition) {
                            // The output matches the source size, not the mask's.
                            Bitmap resultBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                            if (!NativeImageUtils.applyMaskBitmap(bitmap, maskBitmap, resultBitmap)) {
                                // A native failure still reports code 0 but with a null bitmap, so
                                // callers must check the bitmap as well as the code.
                                resultBitmap = null;
                            }
                            cb.onComplete(0, resultBitmap);
                        }
                    });
                    // The callback comes later from Glide, so the shared report below is skipped.
                    return;
                } else {
                    resultCode = -100;
                }
                // This is the single exit for the exhausted-retry and positive-code cases.
                cb.onComplete(resultCode, null);
            }
        });
    }
}
