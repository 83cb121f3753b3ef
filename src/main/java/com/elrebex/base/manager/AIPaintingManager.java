/*
 * A process-wide singleton for an AI painting feature. It keeps UI-shared state: the bitmap ready
 * to upload, the converted result bitmap and the template being previewed. It also wraps Api calls
 * to upload a reference image, submit and cancel batch painting tasks, and poll one task's result.
 * It reads the user's saved records from the LitePal database and prunes those whose image file is
 * gone. Results arrive through the supplied callbacks. Every method that takes a completion
 * callback returns at once, doing nothing, when that callback is null.
 */
package com.elrebex.base.manager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.elrebex.base.Callback;
import com.elrebex.base.R;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.model.AIPaintingRecord;
import com.elrebex.base.model.AIPaintingReferenceImage;
import com.elrebex.base.model.AIPaintingTemplateContent;
import com.elrebex.base.model.HandleTaskID;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.ImageUtil;
import com.elrebex.base.util.PathUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.litepal.LitePal;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class AIPaintingManager {
    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static AIPaintingManager mInstance;
    // 准备好上传的图片
    private Bitmap mReadyReferenceBitmap = null;
    // 转换完成的图片
    private Bitmap mResultReferenceBitmap = null;
    // 当前预览的模板
    private AIPaintingTemplateContent mPreviewTemplate;

    /**
     * The outer null check skips locking once the instance exists. The inner check stops two
     * threads that both passed the outer check from each creating an instance.
     */
    public static AIPaintingManager getInstance() {
        if (mInstance == null) {
            synchronized (AIPaintingManager.class) {
                if (mInstance == null) {
                    mInstance = new AIPaintingManager();
                }
            }
        }

        return mInstance;
    }

    /**
     * Mutates the caller's list in place. Each record whose imagePath no longer exists on disk is
     * removed from the list and its row is deleted from the database.
     */
    private void checkAndUpdateAIPaintingRecordList(List<AIPaintingRecord> recordList) {
        if (recordList == null || recordList.isEmpty()) {
            return;
        }

        // 删除不存在的文件对应的记录
        for (int i = 0; i < recordList.size(); i++) {
            AIPaintingRecord aiPaintingRecord = recordList.get(i);
            if (!FileUtil.isFileExist(aiPaintingRecord.imagePath)) {
                FileUtil.deleteDirOrFile(aiPaintingRecord.imagePath);
                aiPaintingRecord.deleteFromDB();
                // The index is stepped back after removal so the element that shifts into slot i
                // is still checked. For example, with [A, B, C] and B missing at i=1, C moves to
                // index 1, i becomes 0, and the loop increment brings it back to 1 to test C.
                recordList.remove(i);
                i--;
            }
        }
    }

    public void setPreviewTemplate(AIPaintingTemplateContent templateContent) {
        mPreviewTemplate = templateContent;
    }

    public AIPaintingTemplateContent getPreviewTemplate() {
        return mPreviewTemplate;
    }

    /**
     * 设置准备好上传的bitmap
     *
     * @param bitmap
     */
    public void setReadyReferenceBitmap(Bitmap bitmap) {
        mReadyReferenceBitmap = bitmap;
    }

    /**
     * 获取准备好上传的bitmap
     * @return
     */
    public Bitmap getReadyReferenceBitmap() {
        return mReadyReferenceBitmap;
    }

    /**
     * 设置转换完成后的bitmap
     *
     * @param bitmap
     */
    public void setResultReferenceBitmap(Bitmap bitmap) {
        mResultReferenceBitmap = bitmap;
    }

    /**
     * 获取转换完成后的bitmap
     *
     * @return
     */
    public Bitmap getResultReferenceBitmap() {
        return mResultReferenceBitmap;
    }

    /**
     * 上传AI绘画参考图片
     *
     * @param bitmap
     */
    public void uploadAIPaintingReferenceImage(Bitmap bitmap, boolean isPng, Callback.OnComplete2<Boolean, String> completeCb) {
        // Without a callback there is nobody to report to, so even the upload is skipped.
        if (completeCb == null) {
            return;
        }

        if (bitmap == null) {
            completeCb.onComplete(false, null);
            return;
        }

        // 先把bitmap保存到本地
        String inputPath = PathUtil.getCacheImagePath(UUID.randomUUID().toString(), isPng);
        if (!ImageUtil.saveBitmapToPath(bitmap, inputPath, isPng)) {
            completeCb.onComplete(false, null);
            return;
        }

        // The temporary cache file is deleted on both the error path and the response path, after
        // the callback has run.
        Api.getInstance().uploadAIPaintingReferenceImage(inputPath).subscribe(new ApiListener<BaseResponse<AIPaintingReferenceImage>>() {
            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                completeCb.onComplete(false, null);
                FileUtil.deleteDirOrFile(inputPath);
            }

            @Override
            public void onResponse(BaseResponse<AIPaintingReferenceImage> response) {
                String imageUrl = null;
                // Success requires a non-null response, isSucceed(), a non-null result and, below,
                // a non-empty referenceImageUrl. Any missing piece reports (false, null).
                if (response != null && response.isSucceed() && response.getResult() != null) {
                    imageUrl = response.getResult().referenceImageUrl;
                }

                if (!TextUtils.isEmpty(imageUrl)) {
                    completeCb.onComplete(true, imageUrl);
                } else {
                    completeCb.onComplete(false, null);
                }

                FileUtil.deleteDirOrFile(inputPath);
            }
        });
    }

    /**
     * 批量AI绘画
     *
     * @param content     描述
     * @param paramsJson  参数
     * @param seed        随机种子
     * @param count       创作数量
     * @param completeCb
     */
    public void batchDoAIPaintint(String content, String paramsJson, int type, float rate,
                                  int seed, int count, Callback.OnComplete2<Boolean, List<HandleTaskID>> completeCb) {
        if (completeCb == null) {
            return;
        }

        // At least one of the text description or the parameter JSON must be present. Only when
        // both are empty is the request rejected locally.
        if (TextUtils.isEmpty(content) && TextUtils.isEmpty(paramsJson)) {
            completeCb.onComplete(false, null);
            return;
        }

        // A zero or negative count fails immediately without contacting the server.
        if (count <= 0) {
            completeCb.onComplete(false, null);
            return;
        }

        Api.getInstance().batchDoAIPaintint(content, paramsJson, type, rate,
                seed, count).subscribe(new ApiListener<BaseResponse<List<HandleTaskID>>>() {
            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                completeCb.onComplete(false, null);
            }

            @Override
            public void onResponse(BaseResponse<List<HandleTaskID>> response) {
                // A successful response that carries an empty task list is still reported as a
                // failure, so callers only ever see true with at least one task ID.
                if (response != null && response.isSucceed() && response.getResult() != null && !response.getResult().isEmpty()) {
                    completeCb.onComplete(true, response.getResult());
                } else {
                    completeCb.onComplete(false, null);
                }
            }
        });
    }

    /**
     * 批量取消AI绘画
     *
     * @param hitIds
     */
    public void batchCancelAIPainting(List<String> hitIds) {
        // Cancellation is fire-and-forget: there is no callback, and errors are only passed to the
        // base listener.
        if (hitIds == null || hitIds.isEmpty()) {
            return;
        }

        Api.getInstance().batchCancelAIPaintingTasks(hitIds).subscribe(new ApiListener<BaseResponse>() {
            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
            }

            @Override
            public void onResponse(BaseResponse response) {
                // The raw response is only logged as JSON under the "TEST" tag; nothing else acts
                // on it.
                Log.i("TEST", new Gson().toJson(response));
            }
        });
    }

    /**
     * 定时请求结果
     *
     * @param taskId
     * @param completeCb
     */
    public void scheduleGetAIPaintingResult(String taskId, Callback.OnComplete3<String, Integer, Integer> progressCb, Callback.OnComplete5<Integer, Integer, String, String, Bitmap> completeCb) {
        if (completeCb == null) {
            return;
        }

        // An empty or null task ID reports -1 for both integer values, with null strings and
        // bitmap.
        if (TextUtils.isEmpty(taskId)) {
            completeCb.onComplete(-1, -1, null, null, null);
            return;
        }

        // One-element arrays are passed by reference, so the runnable and this method share the
        // same counter and limit cells across reposts.
        int[] resultReqIndex = new int[1];
        resultReqIndex[0] = 0;
        int[] resultReqMaxCount = new int[1];
        // 180 is handed to the runnable as its request limit, and the counter starts at 0.
        resultReqMaxCount[0] = 180;
        // The handler is bound to the main looper, so the runnable executes on the UI thread
        // whichever thread calls this. The first run is delayed by 1000 ms.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new AIPaintingResultRunnable(this, taskId, resultReqIndex, progressCb, completeCb, resultReqMaxCount, handler), 1000);
    }

    /**
     * 获取本地AI绘画记录
     *
     * @param completeCb
     */
    public void getAIPaintingListFromDB(long userId, Callback.OnComplete1<List<AIPaintingRecord>> completeCb) {
        if (completeCb == null) {
            return;
        }

        // The database query and file checks run on the io scheduler. The list, or null on any
        // exception, is delivered on the main thread.
        Observable.just(userId)
                .subscribeOn(Schedulers.io())
                .map(new Func1<Long, List<AIPaintingRecord>>() {
                    @Override
                    public List<AIPaintingRecord> call(Long userId) {
                        // Rows are ordered newest first by time and filtered by the user ID, which
                        // is bound as a string placeholder. Passing true to find asks LitePal to
                        // load associated models eagerly.
                        List<AIPaintingRecord> recordList = LitePal.order("time desc").where("userId=?", String.valueOf(userId)).find(AIPaintingRecord.class, true);
                        if (recordList != null && !recordList.isEmpty()) {
                            // Pruning runs on the io thread before delivery. Stale records
                            // therefore vanish from both the returned list and the database.
                            checkAndUpdateAIPaintingRecordList(recordList);
                        }
                        return recordList;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<AIPaintingRecord>>() {
                    @Override
                    public void call(List<AIPaintingRecord> aiPaintingRecords) {
                        completeCb.onComplete(aiPaintingRecords);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Errors yield null rather than an empty list, so callers can tell a
                        // failed query from a user with no records.
                        completeCb.onComplete(null);
                    }
                });
    }

    /**
     * 获取风格名字
     *
     * @param context
     * @param type
     * @return
     */
    public String getStyleName(Activity context, int type) {
        // Types 0 through 11 map to localized style names. Any other value returns an empty
        // string.
        String typeName = "";
        if (0 == type) {
            typeName = context.getString(R.string.deliberate_name);
        } else if (1 == type) {
            typeName = context.getString(R.string.anything_name);
        } else if (2 == type) {
            typeName = context.getString(R.string.guofeng_name);
        } else if (3 == type) {
            typeName = context.getString(R.string.chilloutmix_name);
        } else if (4 == type) {
            typeName = context.getString(R.string.comic_name);
        } else if (5 == type) {
            typeName = context.getString(R.string.pixar_name);
        } else if (6 == type) {
            typeName = context.getString(R.string.thirdD_name);
        } else if (7 == type) {
            typeName = context.getString(R.string.oil_name);
        } else if (8 == type) {
            typeName = context.getString(R.string.cg_name);
        } else if (9 == type) {
            typeName = context.getString(R.string.ghibli_name);
        } else if (10 == type) {
            typeName = context.getString(R.string.sc_name);
        } else if (11 == type) {
            typeName = context.getString(R.string.backroom_name);
        }

        return typeName;
    }

    /**
     * 获取随机提示语
     *
     * @param context
     * @return
     */
    public String getRandomPrompt(Activity context) {
        // The nine prompt resources are reloaded on every call. Adding a prompt only requires
        // another add here, since the index below scales with the list size.
        List<String> demoPrompts = new ArrayList<>();
        demoPrompts.add(context.getString(R.string.ai_painting_random_prompt1));
        demoPrompts.add(context.getString(R.string.ai_painting_random_prompt2));
        demoPrompts.add(context.getString(R.string.ai_painting_random_prompt3));
        demoPrompts.add(context.getString(R.string.ai_painting_random_prompt4));
        demoPrompts.add(context.getString(R.string.ai_painting_random_prompt5));
        demoPrompts.add(context.getString(R.string.ai_painting_random_prompt6));
        demoPrompts.add(context.getString(R.string.ai_painting_random_prompt7));
        demoPrompts.add(context.getString(R.string.ai_painting_random_prompt8));
        demoPrompts.add(context.getString(R.string.ai_painting_random_prompt9));

        // Math.random() is in [0, 1), so with 9 prompts the product is in [0, 9) and truncates to
        // 0..8. For example, 0.95 * 9 = 8.55 gives index 8.
        int position = (int) (Math.random() * demoPrompts.size());
        // Clamps the index to the last element so get never receives a value equal to the list
        // size.
        if (position >= demoPrompts.size()) {
            position = demoPrompts.size() - 1;
        }

        return demoPrompts.get(position);
    }
}
