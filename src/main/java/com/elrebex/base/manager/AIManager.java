/*
 * Runs remote AI image jobs through Api (expand, filter, photo editing, watermark removal, clothes
 * category, clothes masks and replace), uploads local bitmaps, and holds bitmaps and settings that
 * screens hand to one another. Each job method first checks its input. It then submits a task and
 * reports the returned task ID and sequence numbers to the progress callback. One second later it
 * posts a result runnable on the main looper, sharing one-element arrays for task ID, poll index
 * and poll cap. Each upload method writes the bitmap to a UUID-named cache file, uploads it and
 * reports the server URL. It deletes the cache file whenever the server answers or errors. The
 * cancel methods send a request by task ID and ignore the reply.
 */
package com.elrebex.base.manager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.elrebex.base.Callback;
import com.elrebex.base.R;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.model.AIPhotoEditingReferenceImageContent;
import com.elrebex.base.model.AIPhotoEditingTemplateContent;
import com.elrebex.base.model.AIUploadResult;
import com.elrebex.base.model.HandleTaskID;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.ImageUtil;
import com.elrebex.base.util.PathUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class AIManager {
    /**
     * Lazily created by getInstance; all job, upload and holder methods are instance methods on
     * this one object.
     */
    private static AIManager mInstance;

    // ai抠图的缓存图片
    private Bitmap mAIFilterBitmap = null;
    /**
     * Stored together with mAIFilterBitmap by setAIFilterBitmap. The upload methods take a flag
     * like this to pick the cache path and save format, so the bitmap and its flag should be read
     * together.
     */
    private boolean mAIFilterBitmapHasAlpha = false;

    // ai扩图的缓存图片
    private Bitmap mAIExpandBitmap = null;
    /**
     * Set only together with mAIExpandBitmap in setAIExpandBitmap, so the pair stays consistent.
     */
    private boolean mAIExpandBitmapHasAlpha = false;

    // ai换物的原始图片
    private Bitmap mAIReplaceBitmap = null;
    /**
     * Set only together with mAIReplaceBitmap in setAIReplaceBitmap.
     */
    private boolean mAIReplaceBitmapHasAlpha = false;

    // ai换物的蒙版图片
    private Bitmap mAIReplaceMaskBitmap = null;

    // ai换物的参考图片，换物的时候需要上传
    private Bitmap mAIReplaceReferenceBitmap = null;
    /**
     * Set only together with mAIReplaceReferenceBitmap. The reference image may be absent, and
     * uploadAIReplaceMultiImages treats a null reference bitmap as optional.
     */
    private boolean mAIReplaceReferenceBitmapHasAlpha = false;

    // ai修图模版
    private AIPhotoEditingTemplateContent mAIPhotoEditingPreviewTemplate;
    /**
     * Stored by reference: setAIPhotoEditingReferenceImageContentList assigns the caller's list,
     * so later changes to that list show through the getter.
     */
    private List<AIPhotoEditingReferenceImageContent> mAIPhotoEditingReferenceImageContentList;
    /**
     * First of two reference-image slots; bitmap, alpha flag and URL of both slots are written at
     * once by setAIPhotoEditingReferenceImages.
     */
    private Bitmap mAIPhotoEditingReferenceImage1 = null;
    private boolean mAIPhotoEditingReferenceImageHasAlpha1 = false;
    private String mAIPhotoEditingReferenceImageUrl1 = null;
    /**
     * Second reference-image slot, overwritten in the same call as the first, so passing null here
     * clears it.
     */
    private Bitmap mAIPhotoEditingReferenceImage2 = null;
    private boolean mAIPhotoEditingReferenceImageHasAlpha2 = false;
    private String mAIPhotoEditingReferenceImageUrl2 = null;

    /**
     * Double-checked lazy creation: the outer null test skips the lock once the instance exists,
     * and the inner test stops two threads that both passed the outer test from each creating one.
     */
    public static AIManager getInstance() {
        if (mInstance == null) {
            synchronized (AIManager.class) {
                if (mInstance == null) {
                    mInstance = new AIManager();
                }
            }
        }
        return mInstance;
    }


    /**
     * ai扩图取消
     * @param taskID
     */
    public void cancelAIExpand(String taskID){
        // A null or empty task ID returns before any request is made, so calling this before a
        // task ID has arrived is harmless.
        if (TextUtils.isEmpty(taskID) == true) {
            return ;
        }

        // The response body is ignored and errors go only to the ApiListener base class; the
        // caller gets no signal whether the cancel reached the server.
        Api.getInstance().cancelAIExpandTask(taskID).subscribe(new ApiListener<BaseResponse>() {
            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
            }

            // Deliberately empty: the outcome of a cancel is not reported anywhere.
            @Override
            public void onResponse(BaseResponse response) {

            }
        });
    }

    /**
     * ai图片抠图取消
     */
    public void cancelAIFilter(String taskID){
        // Same guard as the other cancel methods: no task ID, no request.
        if (TextUtils.isEmpty(taskID) == true) {
            return ;
        }

        // Fire-and-forget, like cancelAIExpand; nothing is returned to the caller.
        Api.getInstance().cancelAIFilterTask(taskID).subscribe(new ApiListener<BaseResponse>() {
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

            }
        });
    }

    /**
     * ai修图取消
     * @param taskID
     */
    public void cancelAIPhotoEditing(String taskID){
        // Skips the request when no task ID is known yet.
        if (TextUtils.isEmpty(taskID) == true) {
            return ;
        }

        // Reply and errors are dropped after the ApiListener base handles them.
        Api.getInstance().cancelAIPhotoEditingTask(taskID).subscribe(new ApiListener<BaseResponse>() {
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

            }
        });
    }

    /**
     * ai去水印取消
     * @param taskID
     */
    public void cancelAIRemoveWatermark(String taskID){
        // Skips the request when the task ID is null or empty.
        if (TextUtils.isEmpty(taskID) == true) {
            return ;
        }
        // Result is ignored; a failed cancel is not surfaced.
        Api.getInstance().cancelAIRemoveWaterTask(taskID).subscribe(new ApiListener<BaseResponse>() {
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

            }
        });
    }

    /**
     * ai换物取消
     * @param taskID
     */
    public void cancelAIReplace(String taskID){
        // Skips the request when the task ID is null or empty.
        if (TextUtils.isEmpty(taskID) == true) {
            return ;
        }

        // Same fire-and-forget pattern as the other cancel methods.
        Api.getInstance().cancelAIReplaceTask(taskID).subscribe(new ApiListener<BaseResponse>() {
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

            }
        });
    }

    /**
     * 上传图片进行AI扩图处理
     *
     * @param expandUrl
     * @param expandWidth
     * @param expandHeight
     * @param expandLeft
     * @param expandRight
     * @param expandTop
     * @param expandBottom
     * @param expandMode
     * @param requestProgressCb
     * @param requestResultCb
     */
    public void doAIExpand(String expandUrl, int expandWidth, int expandHeight, int expandLeft, int expandRight, int expandTop, int expandBottom, int expandMode, Callback.OnComplete3<String, Integer, Integer> requestProgressCb, Callback.OnComplete4<Integer, Integer, String, Bitmap> requestResultCb) {

        // With no result callback there is nowhere to report an outcome, so no task is submitted
        // at all.
        if (requestResultCb == null) {
            return;
        }

        // Bad input is reported synchronously as (-1, -1, null, null). For example, expandWidth 0
        // with a valid URL never reaches the network.
        if (TextUtils.isEmpty(expandUrl) == true || expandWidth <= 0 || expandHeight <= 0) {
            //参数错误
            requestResultCb.onComplete(-1, -1, null, null);
            return;
        }


        // Cap on result polls. It is copied into requestResultCodeMaxCount so the result runnable
        // can read it, and change it, through the shared array.
        int waitRequestResultMaxCount = 180;
        // Values the anonymous listener and the result runnable must share and mutate are kept in
        // one-element arrays, because captured locals must be effectively final.
        int waitRequestResultIndex[] = {0};
        int requestResultCodeMaxCount[] = {waitRequestResultMaxCount};
        String taskID[] = {null};
        // Bound to the main looper, so the delayed result runnable runs on the UI thread whatever
        // thread delivers the Api response.
        Handler handler = new Handler(Looper.getMainLooper());

        // Submits the task. The edge offsets and mode are passed through unchecked; only URL,
        // width and height are validated above.
        Api.getInstance().doAIExpand(expandUrl, expandWidth, expandHeight, expandLeft, expandRight, expandTop, expandBottom, expandMode, false).subscribe(new ApiListener<BaseResponse<HandleTaskID>>() {
            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                // A transport failure is reported as (-2, -100, "network error", null), which
                // tells it apart from a server-side rejection that carries the server's own ret
                // code.
                super.onError(e);
                //网络问题
                requestResultCb.onComplete(-2, -100, "network error", null);
            }

            @Override
            public void onResponse(BaseResponse<HandleTaskID> resp) {
                // Success requires all four checks. For example, a reply with isSucceed true but
                // an empty taskId goes to the else branch and reports -2 with resp.getRet() and
                // its error message.
                if(resp != null && resp.isSucceed() && resp.getResult() != null && TextUtils.isEmpty(resp.getResult().taskId) == false){
                    //2.获取任务ID成功，通知UI进度变更
                    taskID[0] = resp.getResult().taskId;
                    if(requestProgressCb != null){
                        // The first progress report carries the new task ID plus the sequence
                        // values from this submit response, before any polling starts.
                        requestProgressCb.onComplete(taskID[0], resp.getCurrentSeq(), resp.getSeqTotal());
                    }
                    //1秒后请求对应的任务结果
                    handler.postDelayed(new ExpandResultRunnable(AIManager.this, taskID, waitRequestResultIndex, requestProgressCb,  requestResultCb, requestResultCodeMaxCount, handler), 1000L);

                }else{
                    //3.失败，回调失败结果
                    requestResultCb.onComplete(-2, resp.getRet(), resp.getErrorMsg(), null);
                }
            }
        });
    }


    /**
     * 抠像进行AI抠图处理
     *
     * @param filterUrl
     * @param filterType
     * @param requestProgressCb
     * @param requestResultCb
     */
    public void doAIFilter(String filterUrl, int filterType, Callback.OnComplete3<String, Integer, Integer> requestProgressCb, Callback.OnComplete4<Integer, Integer, String, Bitmap> requestResultCb) {
        // No result callback means nothing is submitted.
        if (requestResultCb == null) {
            return;
        }

        // Only the URL is validated; filterType is passed through as given.
        if (TextUtils.isEmpty(filterUrl) == true) {
            //参数错误
            requestResultCb.onComplete(-1, -1, null, null);
            return;
        }
        // Same poll cap and shared-array setup as doAIExpand.
        int waitRequestResultMaxCount = 180;
        int waitRequestResultIndex[] = {0};
        int requestResultCodeMaxCount[] = {waitRequestResultMaxCount};
        String taskID[] = {null};
        Handler handler = new Handler(Looper.getMainLooper());

        // Submits the filter task; failures below use the same -2 codes as the other job methods.
        Api.getInstance().doAIFilter(filterUrl, filterType, false).subscribe(new ApiListener<BaseResponse<HandleTaskID>>() {
            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                //网络问题
                requestResultCb.onComplete(-2, -100, "network error", null);
            }

            @Override
            public void onResponse(BaseResponse<HandleTaskID> resp) {
                // The task ID is accepted only if the reply succeeded and carries a non-empty
                // taskId; otherwise the server's ret and message are reported.
                if(resp != null && resp.isSucceed() && resp.getResult() != null && TextUtils.isEmpty(resp.getResult().taskId) == false){
                    //2.获取任务ID成功，通知UI进度变更
                    taskID[0] = resp.getResult().taskId;
                    if(requestProgressCb != null){
                        requestProgressCb.onComplete(taskID[0], resp.getCurrentSeq(), resp.getSeqTotal());
                    }
                    //1秒后请求对应的任务结果
                    handler.postDelayed(new FilterResultRunnable(AIManager.this, taskID, waitRequestResultIndex, requestProgressCb,  requestResultCb, requestResultCodeMaxCount, handler), 1000L);

                }else{
                    //3.失败，回调失败结果
                    requestResultCb.onComplete(-2, resp.getRet(), resp.getErrorMsg(), null);
                }
            }
        });
    }

    /**
     * ai修图处理
     * @param inputUrl
     * @param prompt
     * @param referenceUrl
     * @param width
     * @param height
     * @param requestProgressCb
     * @param requestResultCb
     */
    public void doAIPhotoEditing(String inputUrl, String prompt, String referenceUrl, int width, int height, Callback.OnComplete3<String, Integer, Integer> requestProgressCb, Callback.OnComplete4<Integer, Integer, String, Bitmap> requestResultCb){
        // No result callback means nothing is submitted.
        if (requestResultCb == null) {
            return;
        }

        // prompt and referenceUrl are not checked and may be null or empty; only the input URL and
        // a positive width and height are required.
        if (TextUtils.isEmpty(inputUrl) == true || width <= 0 || height <= 0) {
            //参数错误
            requestResultCb.onComplete(-1, -1, null, null);
            return;
        }


        // Same poll cap and shared-state arrays as the other job methods.
        int waitRequestResultMaxCount = 180;
        int waitRequestResultIndex[] = {0};
        int requestResultCodeMaxCount[] = {waitRequestResultMaxCount};
        String taskID[] = {null};
        Handler handler = new Handler(Looper.getMainLooper());



        // Submits the editing task with the optional prompt and reference URL as given.
        Api.getInstance().doAIPhotoEditing(inputUrl, prompt, referenceUrl, width, height, false).subscribe(new ApiListener<BaseResponse<HandleTaskID>>() {
            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                //网络问题
                requestResultCb.onComplete(-2, -100, "network error", null);
            }

            @Override
            public void onResponse(BaseResponse<HandleTaskID> resp) {
                // On success the progress callback receives the task ID and
                // FixedResultRunnable-style polling begins after one second through
                // PhotoEditingResultRunnable; otherwise -2 with the server ret.
                if(resp != null && resp.isSucceed() && resp.getResult() != null && TextUtils.isEmpty(resp.getResult().taskId) == false){
                    //2.获取任务ID成功，通知UI进度变更
                    taskID[0] = resp.getResult().taskId;
                    if(requestProgressCb != null){
                        requestProgressCb.onComplete(taskID[0], resp.getCurrentSeq(), resp.getSeqTotal());
                    }
                    //1秒后请求对应的任务结果
                    handler.postDelayed(new PhotoEditingResultRunnable(AIManager.this, taskID, waitRequestResultIndex, requestProgressCb,  requestResultCb, requestResultCodeMaxCount, handler), 1000L);

                }else{
                    //3.失败，回调失败结果
                    requestResultCb.onComplete(-2, resp.getRet(), resp.getErrorMsg(), null);
                }
            }
        });


    }

    /**
     * 去水印处理
     * @param bitmap
     * @param hasAlpha
     * @param requestProgressCb
     * @param requestResultCb
     */
    public void doAIRemoveWatermark(Bitmap bitmap, boolean hasAlpha , Callback.OnComplete3<String, Integer, Integer> requestProgressCb, Callback.OnComplete4<Integer, Integer, String, Bitmap> requestResultCb){
        // No result callback means no cache file is written and nothing is uploaded.
        if (requestResultCb == null) {
            return;
        }

        // A null bitmap is reported as a parameter error, synchronously.
        if (bitmap == null) {
            //参数错误
            requestResultCb.onComplete(-1, -1, null, null);
            return;
        }

        // A random UUID gives each call its own cache file, so concurrent calls never overwrite
        // one another's upload source.
        String filePath = PathUtil.getCacheImagePath(UUID.randomUUID().toString(), hasAlpha);
        final String finalUrl = filePath;
        // A failed save is reported with the same (-1, -1) code as bad input, and no upload is
        // attempted.
        boolean ret = ImageUtil.saveBitmapToPath(bitmap, filePath, hasAlpha);
        if (ret == false) {
            //参数错误
            requestResultCb.onComplete(-1, -1, null, null);
            return;
        }

        // Same poll cap and shared-state arrays as the other job methods.
        int waitRequestResultMaxCount = 180;
        int waitRequestResultIndex[] = {0};
        int requestResultCodeMaxCount[] = {waitRequestResultMaxCount};
        String taskID[] = {null};
        Handler handler = new Handler(Looper.getMainLooper());

        //上传图片并创建去水印任务，成功后轮询查询任务状态
        Api.getInstance().uploadAndAIRemoveWatermark(filePath).subscribe(new ApiListener<BaseResponse<HandleTaskID>>() {
            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            // The error is reported first, then the local cache file is removed, since the upload
            // will not be retried from it.
            @Override
            public void onError(Throwable e) {
                super.onError(e);

                //网络问题
                requestResultCb.onComplete(-2, -100, "network error", null);

                //删除缓存图片
                FileUtil.deleteDirOrFile(finalUrl);
            }

            @Override
            public void onResponse(BaseResponse<HandleTaskID> resp) {
                // Same success test as the URL-based jobs. The cache file is deleted after both
                // branches, because once the server has answered, polling works by task ID and the
                // local copy is not used again.
                if(resp != null && resp.isSucceed() && resp.getResult() != null && TextUtils.isEmpty(resp.getResult().taskId) == false){
                    //2.获取任务ID成功，通知UI进度变更
                    taskID[0] = resp.getResult().taskId;
                    if(requestProgressCb != null){
                        requestProgressCb.onComplete(taskID[0], resp.getCurrentSeq(), resp.getSeqTotal());
                    }
                    //1秒后请求对应的任务结果
                    handler.postDelayed(new RemoveWatermarkResultRunnable(AIManager.this, taskID, waitRequestResultIndex, requestProgressCb,  requestResultCb, requestResultCodeMaxCount, handler), 1000L);

                }else{
                    //3.失败，回调失败结果
                    requestResultCb.onComplete(-2, resp.getRet(), resp.getErrorMsg(), null);
                }

                //删除缓存图片
                FileUtil.deleteDirOrFile(finalUrl);
            }
        });
    }


    /**
     * 服饰分类
     * @param inputUrl 输入图片
     * @param requestProgressCb
     * @param requestResultCb
     */
    public void getAIClothesCategory(String inputUrl,  Callback.OnComplete3<String, Integer, Integer> requestProgressCb, Callback.OnComplete3<Integer, Integer, String> requestResultCb) {

        // No result callback means nothing is submitted.
        if (requestResultCb == null) {
            return;
        }

        // The result callback has three arguments and no bitmap, so bad input is (-1, -1, null).
        if (TextUtils.isEmpty(inputUrl) == true) {
            //1.参数错误
            requestResultCb.onComplete(-1, -1, null);
            return;
        }

        // Lower poll cap than the image jobs, which use 180.
        int waitRequestResultMaxCount = 60;
        int waitRequestResultIndex[] = {0};
        int requestResultCodeMaxCount[] = {waitRequestResultMaxCount};
        String taskID[] = {null};
        Handler handler = new Handler(Looper.getMainLooper());

        // Submits the category task for the already uploaded image URL.
        Api.getInstance().doAIClothesCategory(inputUrl).subscribe(new ApiListener<BaseResponse<HandleTaskID>>() {

            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                // Unlike the image jobs, the network error passes no message string, only (-2,
                // -100, null).
                super.onError(e);
                //网络问题
                requestResultCb.onComplete(-2, -100, null);
            }

            @Override
            public void onResponse(BaseResponse<HandleTaskID> resp) {
                // Success passes the task ID to ClothesCategoryResultRunnable after one second;
                // failure reports -2 with the server ret and a null string.
                if(resp != null && resp.isSucceed() && resp.getResult() != null && TextUtils.isEmpty(resp.getResult().taskId) == false){
                    //2.获取任务ID成功，通知UI进度变更
                    taskID[0] = resp.getResult().taskId;
                    if(requestProgressCb != null){
                        requestProgressCb.onComplete(taskID[0], resp.getCurrentSeq(), resp.getSeqTotal());
                    }
                    //1秒后请求对应的任务结果
                    handler.postDelayed(new ClothesCategoryResultRunnable(AIManager.this, taskID, waitRequestResultIndex, requestProgressCb,  requestResultCb, requestResultCodeMaxCount, handler), 1000L);

                }else{
                    //3.失败，回调失败结果
                    requestResultCb.onComplete(-2, resp.getRet(), null);
                }
            }
        });

    }

    /**
     * 上传服饰识别图片，并返回处理结果
     * @param bitmap
     * @param hasAlpha
     * @param requestResultCb  参数：成功/失败，成功的话为服务器图片Url
     */
    public void uploadAIClothesImage(Bitmap bitmap, boolean hasAlpha, Callback.OnComplete2<Boolean, String> requestResultCb){
        // No result callback means no file is written.
        if (requestResultCb == null) {
            return;
        }

        // Failures here always report (false, null), whether the input was bad, the save failed or
        // the network failed.
        if (bitmap == null) {
            //1.参数错误，提示上传出错
            requestResultCb.onComplete(false, null);
            return;
        }

        // UUID-named cache file, unique per call.
        String filePath = PathUtil.getCacheImagePath(UUID.randomUUID().toString(), hasAlpha);
        final String finalUrl = filePath;
        boolean ret = ImageUtil.saveBitmapToPath(bitmap, filePath, hasAlpha);
        if (ret == false) {
            //1.参数错误，提示上传出错
            requestResultCb.onComplete(false, null);
            return;
        }

        // Uses the same Api upload call as uploadAIReplaceSingleImage, so clothes images go to the
        // same upload endpoint as replace images.
        Api.getInstance().uploadAIReplaceImage(filePath).subscribe(new ApiListener<BaseResponse<AIUploadResult>>() {
            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);

                //网络问题
                requestResultCb.onComplete(false, null);
                //移除缓存的图片
                FileUtil.deleteDirOrFile(finalUrl);
            }

            @Override
            public void onResponse(BaseResponse<AIUploadResult> resp) {
                // The URL stays null unless the reply succeeded and has a result.
                // TextUtils.isEmpty then treats both null and an empty imgUrl as failure.
                String url = (resp != null && resp.isSucceed() && resp.getResult() != null) ? resp.getResult().imgUrl : null;
                if(TextUtils.isEmpty(url) == false){
                    requestResultCb.onComplete(true, url);
                }else{
                    requestResultCb.onComplete(false, null);
                }
                //移除缓存的图片
                FileUtil.deleteDirOrFile(finalUrl);
            }
        });
    }


    /**
     * 获取所有服饰图片的蒙版图
     * @param inputUrl 输入图片
     * @param requestProgressCb
     * @param requestResultCb
     */
    public void getAllAIClothesMasks(String inputUrl,  Callback.OnComplete3<String, Integer, Integer> requestProgressCb, Callback.OnComplete5<Integer, Integer, String ,String, String> requestResultCb) {

        // No result callback means nothing is submitted.
        if (requestResultCb == null) {
            return;
        }

        // Bad input is reported as (-1, -1) with all three strings null.
        if (TextUtils.isEmpty(inputUrl) == true) {
            //1.参数错误
            requestResultCb.onComplete(-1, -1, null, null, null);
            return;
        }

        // Same lower cap as getAIClothesCategory.
        int waitRequestResultMaxCount = 60;
        int waitRequestResultIndex[] = {0};
        int requestResultCodeMaxCount[] = {waitRequestResultMaxCount};
        String taskID[] = {null};
        Handler handler = new Handler(Looper.getMainLooper());

        // Submits the mask task for the already uploaded image URL.
        Api.getInstance().doAllAIClothesMasks(inputUrl).subscribe(new ApiListener<BaseResponse<HandleTaskID>>() {

            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                //网络问题
                requestResultCb.onComplete(-2, -100, null, null, null);
            }

            @Override
            public void onResponse(BaseResponse<HandleTaskID> resp) {
                // Success hands the task ID to ClothesMaskResultRunnable; failure fills the three
                // string slots with null.
                if(resp != null && resp.isSucceed() && resp.getResult() != null && TextUtils.isEmpty(resp.getResult().taskId) == false){
                    //2.获取任务ID成功，通知UI进度变更
                    taskID[0] = resp.getResult().taskId;
                    if(requestProgressCb != null){
                        requestProgressCb.onComplete(taskID[0], resp.getCurrentSeq(), resp.getSeqTotal());
                    }
                    //1秒后请求对应的任务结果
                    handler.postDelayed(new ClothesMaskResultRunnable(AIManager.this, taskID, waitRequestResultIndex, requestProgressCb,  requestResultCb, requestResultCodeMaxCount, handler), 1000L);

                }else{
                    //3.失败，回调失败结果
                    requestResultCb.onComplete(-2, resp.getRet(), null, null, null);
                }
            }
        });

    }

    /**
     * AI换物处理
     * @param requestProgressCb
     * @param requestResultCb
     */
    public void doAIReplace(String inputUrl, String maskUrl, String referenceImageUrl, String prompt, Callback.OnComplete3<String, Integer, Integer> requestProgressCb, Callback.OnComplete4<Integer, Integer, String, Bitmap> requestResultCb){
        // No result callback means nothing is submitted.
        if (requestResultCb == null) {
            return;
        }

        // Input and mask URLs are required. referenceImageUrl and prompt are optional and passed
        // through even when null.
        if (TextUtils.isEmpty(inputUrl) == true || TextUtils.isEmpty(maskUrl) == true) {
            //参数错误
            requestResultCb.onComplete(-1, -1, null, null);
            return;
        }


        // Same poll cap and shared-state arrays as the other image jobs.
        int waitRequestResultMaxCount = 180;
        int waitRequestResultIndex[] = {0};
        int requestResultCodeMaxCount[] = {waitRequestResultMaxCount};
        String taskID[] = {null};
        Handler handler = new Handler(Looper.getMainLooper());



        // Submits the replace task using URLs returned earlier by the upload methods.
        Api.getInstance().doAIReplace(inputUrl, maskUrl,referenceImageUrl,prompt, false).subscribe(new ApiListener<BaseResponse<HandleTaskID>>() {
            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                //网络问题
                requestResultCb.onComplete(-2, -100, "network error", null);
            }

            @Override
            public void onResponse(BaseResponse<HandleTaskID> resp) {
                // Success starts ReplaceResultRunnable after one second; failure reports -2 with
                // the server ret and message.
                if(resp != null && resp.isSucceed() && resp.getResult() != null && TextUtils.isEmpty(resp.getResult().taskId) == false){
                    //2.获取任务ID成功，通知UI进度变更
                    taskID[0] = resp.getResult().taskId;
                    if(requestProgressCb != null){
                        requestProgressCb.onComplete(taskID[0], resp.getCurrentSeq(), resp.getSeqTotal());
                    }
                    //1秒后请求对应的任务结果
                    handler.postDelayed(new ReplaceResultRunnable(AIManager.this, taskID, waitRequestResultIndex, requestProgressCb,  requestResultCb, requestResultCodeMaxCount, handler), 1000L);

                }else{
                    //3.失败，回调失败结果
                    requestResultCb.onComplete(-2, resp.getRet(), resp.getErrorMsg(), null);
                }
            }
        });


    }

    /**
     * Writes the bitmap to a UUID-named cache file and uploads it through the replace upload call.
     * It reports (true, url) only when the server returns a non-empty image URL, and (false, null)
     * in every other case. Bad input or a failed save reports synchronously, before any network
     * call.
     */
    public void uploadAIReplaceSingleImage(Bitmap bitmap, boolean hasAlpha, Callback.OnComplete2<Boolean, String> requestResultCb){
        if (requestResultCb == null) {
            return;
        }

        if (bitmap == null) {
            //1.参数错误，提示上传出错
            requestResultCb.onComplete(false, null);
            return;
        }

        String filePath = PathUtil.getCacheImagePath(UUID.randomUUID().toString(), hasAlpha);
        final String finalUrl = filePath;
        boolean ret = ImageUtil.saveBitmapToPath(bitmap, filePath, hasAlpha);
        if (ret == false) {
            //1.参数错误，提示上传出错
            requestResultCb.onComplete(false, null);
            return;
        }

        // The cache file is deleted in both onError and onResponse, so it is removed whichever way
        // the server answers.
        Api.getInstance().uploadAIReplaceImage(filePath).subscribe(new ApiListener<BaseResponse<AIUploadResult>>() {
            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);

                //网络问题
                requestResultCb.onComplete(false, null);
                //移除缓存的图片
                FileUtil.deleteDirOrFile(finalUrl);
            }

            @Override
            public void onResponse(BaseResponse<AIUploadResult> resp) {
                // An empty or missing imgUrl counts as failure, same rule as the other upload
                // methods.
                String url = (resp != null && resp.isSucceed() && resp.getResult() != null) ? resp.getResult().imgUrl : null;
                if(TextUtils.isEmpty(url) == false){
                    requestResultCb.onComplete(true, url);
                }else{
                    requestResultCb.onComplete(false, null);
                }
                //移除缓存的图片
                FileUtil.deleteDirOrFile(finalUrl);
            }
        });
    }

    /**
     * Uploads the input, the mask and, if present, the reference bitmap in parallel through
     * uploadAIReplaceSingleImage. It calls requestResultCb once, after every started upload has
     * reported. The callback gets true only if all uploads succeeded, plus the three URLs; a
     * failed or absent image leaves its URL null.
     */
    public void uploadAIReplaceMultiImages(Bitmap inputBitmap, boolean inputHasAlpha, Bitmap maskBitmap, Bitmap referenceImageBitmap, boolean referenceImageHasAlpha, Callback.OnComplete4<Boolean, String, String, String> requestResultCb) {
        if (requestResultCb == null) {
            return;
        }

        // The input and mask are required; the reference image is optional.
        if (inputBitmap == null || maskBitmap == null) {
            //1.参数错误，提示上传出错
            requestResultCb.onComplete(false, null, null, null);
            return;
        }

        // Each upload fills its own slot, so the final callback can report all URLs in a fixed
        // order whatever order the uploads finish in.
        final String[] inputImageUrl = {null};
        final String[] maskImageUrl = {null};
        final String[] referenceImageImageUrl = {null};

        // Two uploads always; a third when a reference bitmap is given.
        int needUploadImageCount = 2;
        if(referenceImageBitmap != null) {
            needUploadImageCount++;
        }

        final int uploadImageTotalCount = needUploadImageCount;
        // Counts finished uploads; each inner callback increments it once.
        final int[] toUploadImageCount = {0};

        // Starts true and only ever flips to false, so a single failed upload makes the overall
        // result false.
        final boolean[] uploadResult = {true};

        // Uploads are not chained, so they may finish in any order. A synchronous failure, such as
        // a failed save, still counts toward the total.
        uploadAIReplaceSingleImage(inputBitmap, inputHasAlpha, new Callback.OnComplete2<Boolean, String>() {
            @Override
            public void onComplete(Boolean success, String imgUrl) {
                if(success == false){
                    uploadResult[0] = false;
                }
                toUploadImageCount[0]++;
                inputImageUrl[0] = imgUrl;

                // Only the last finisher fires the result. For example, with a reference image the
                // total is 3: after input and mask report, the count is 2 and nothing fires; when
                // the reference reports, the count reaches 3 and the callback gets all three URLs.
                if(toUploadImageCount[0] >= uploadImageTotalCount){
                    requestResultCb.onComplete(uploadResult[0], inputImageUrl[0], maskImageUrl[0], referenceImageImageUrl[0]);
                }
            }
        });

        // The mask is always uploaded with hasAlpha false, whatever the mask bitmap holds.
        uploadAIReplaceSingleImage(maskBitmap, false, new Callback.OnComplete2<Boolean, String>() {
            @Override
            public void onComplete(Boolean success, String imgUrl) {
                if(success == false){
                    uploadResult[0] = false;
                }
                toUploadImageCount[0]++;
                maskImageUrl[0] = imgUrl;

                if(toUploadImageCount[0] >= uploadImageTotalCount){
                    requestResultCb.onComplete(uploadResult[0], inputImageUrl[0], maskImageUrl[0], referenceImageImageUrl[0]);
                }
            }
        });

        // Without a reference bitmap no third upload is started, and the total stays 2 so the
        // first two callbacks can complete the set.
        if (referenceImageBitmap != null) {
            uploadAIReplaceSingleImage(referenceImageBitmap, referenceImageHasAlpha, new Callback.OnComplete2<Boolean, String>() {
                @Override
                public void onComplete(Boolean success, String imgUrl) {
                    if(success == false){
                        uploadResult[0] = false;
                    }
                    toUploadImageCount[0]++;
                    referenceImageImageUrl[0] = imgUrl;

                    if(toUploadImageCount[0] >= uploadImageTotalCount){
                        requestResultCb.onComplete(uploadResult[0], inputImageUrl[0], maskImageUrl[0], referenceImageImageUrl[0]);
                    }
                }
            });
        }
    }

    /**
     * Same write, upload, report and delete flow as uploadAIReplaceSingleImage, but through the
     * expand upload call.
     */
    public void uploadAIExpandImage(Bitmap bitmap, boolean hasAlpha, Callback.OnComplete2<Boolean, String> requestResultCb){
        if (requestResultCb == null) {
            return;
        }

        if (bitmap == null) {
            //1.参数错误，提示上传出错
            requestResultCb.onComplete(false, null);
            return;
        }

        String filePath = PathUtil.getCacheImagePath(UUID.randomUUID().toString(), hasAlpha);
        final String finalUrl = filePath;
        boolean ret = ImageUtil.saveBitmapToPath(bitmap, filePath, hasAlpha);
        if (ret == false) {
            //1.参数错误，提示上传出错
            requestResultCb.onComplete(false, null);
            return;
        }

        // Reports (true, url) only for a non-empty returned URL; the cache file is deleted on both
        // error and response.
        Api.getInstance().uploadAIExpandImage(filePath).subscribe(new ApiListener<BaseResponse<AIUploadResult>>() {
            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);

                //网络问题
                requestResultCb.onComplete(false, null);
                //移除缓存的图片
                FileUtil.deleteDirOrFile(finalUrl);
            }

            @Override
            public void onResponse(BaseResponse<AIUploadResult> resp) {
                String url = (resp != null && resp.isSucceed() && resp.getResult() != null) ? resp.getResult().imgUrl : null;
                if(TextUtils.isEmpty(url) == false){
                    requestResultCb.onComplete(true, url);
                }else{
                    requestResultCb.onComplete(false, null);
                }
                //移除缓存的图片
                FileUtil.deleteDirOrFile(finalUrl);
            }
        });
    }


    /**
     * Same write, upload, report and delete flow, through the photo-editing upload call.
     */
    public void uploadAIPhotoEditingImage(Bitmap bitmap, boolean hasAlpha, Callback.OnComplete2<Boolean, String> requestResultCb){
        if (requestResultCb == null) {
            return;
        }

        if (bitmap == null) {
            //1.参数错误，提示上传出错
            requestResultCb.onComplete(false, null);
            return;
        }

        String filePath = PathUtil.getCacheImagePath(UUID.randomUUID().toString(), hasAlpha);
        final String finalUrl = filePath;
        boolean ret = ImageUtil.saveBitmapToPath(bitmap, filePath, hasAlpha);
        if (ret == false) {
            //1.参数错误，提示上传出错
            requestResultCb.onComplete(false, null);
            return;
        }

        //上传图片，返回服务器图片地址
        Api.getInstance().uploadAIPhotoEditingImage(filePath).subscribe(new ApiListener<BaseResponse<AIUploadResult>>() {
            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);

                //网络问题
                requestResultCb.onComplete(false, null);
                //移除缓存的图片
                FileUtil.deleteDirOrFile(finalUrl);
            }

            @Override
            public void onResponse(BaseResponse<AIUploadResult> resp) {
                // Null unless the reply succeeded with a result; an empty string also counts as
                // failure below.
                String url = (resp != null && resp.isSucceed() && resp.getResult() != null) ? resp.getResult().imgUrl : null;//上传后的图片地址
                if(TextUtils.isEmpty(url) == false){
                    requestResultCb.onComplete(true, url);
                }else{
                    requestResultCb.onComplete(false, null);
                }
                //移除缓存的图片
                FileUtil.deleteDirOrFile(finalUrl);
            }
        });

    }

    /**
     * Same write, upload, report and delete flow, through the filter upload call.
     */
    public void uploadAIFilterImage(Bitmap bitmap, boolean hasAlpha, Callback.OnComplete2<Boolean, String> requestResultCb){
        if (requestResultCb == null) {
            return;
        }

        if (bitmap == null) {
            //1.参数错误，提示上传出错
            requestResultCb.onComplete(false, null);
            return;
        }

        String filePath = PathUtil.getCacheImagePath(UUID.randomUUID().toString(), hasAlpha);
        final String finalUrl = filePath;
        boolean ret = ImageUtil.saveBitmapToPath(bitmap, filePath, hasAlpha);
        if (ret == false) {
            //1.参数错误，提示上传出错
            requestResultCb.onComplete(false, null);
            return;
        }

        //上传图片，返回服务器图片地址
        Api.getInstance().uploadAIFilterImage(filePath).subscribe(new ApiListener<BaseResponse<AIUploadResult>>() {
            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);

                //网络问题
                requestResultCb.onComplete(false, null);
                //移除缓存的图片
                FileUtil.deleteDirOrFile(finalUrl);
            }

            @Override
            public void onResponse(BaseResponse<AIUploadResult> resp) {
                // Null unless the reply succeeded with a result; isEmpty then rejects both null
                // and an empty URL.
                String url = (resp != null && resp.isSucceed() && resp.getResult() != null) ? resp.getResult().imgUrl : null;//上传后的图片地址
                if(TextUtils.isEmpty(url) == false){
                    requestResultCb.onComplete(true, url);
                }else{
                    requestResultCb.onComplete(false, null);
                }
                //移除缓存的图片
                FileUtil.deleteDirOrFile(finalUrl);
            }
        });

    }

    //----------------------------------------------AI编辑调用----------------------------------------------//
    public void setAIFilterBitmap(Bitmap bitmap, boolean hasAlpha){
        // Holds the caller's bitmap by reference. The flag is stored with it, so set both in one
        // call rather than separately.
        mAIFilterBitmap = bitmap;
        mAIFilterBitmapHasAlpha = hasAlpha;
    }

    /**
     * Returns whatever was last set, or null if nothing was set since the instance was created.
     */
    public Bitmap getAIFilterBitmap(){
        return mAIFilterBitmap;
    }

    /**
     * Meaningful only alongside the bitmap from getAIFilterBitmap.
     */
    public boolean getAIFilterBitmapHasAlpha(){
        return mAIFilterBitmapHasAlpha;
    }

    /**
     * Stores bitmap and alpha flag together for the expand screen.
     */
    public void setAIExpandBitmap(Bitmap bitmap, boolean hasAlpha){
        mAIExpandBitmap = bitmap;
        mAIExpandBitmapHasAlpha = hasAlpha;
    }

    /**
     * Null until setAIExpandBitmap has been called.
     */
    public Bitmap getAIExpandBitmap(){
        return mAIExpandBitmap;
    }

    /**
     * Paired with the bitmap from getAIExpandBitmap.
     */
    public boolean getAIExpandBitmapHasAlpha(){
        return mAIExpandBitmapHasAlpha;
    }

    /**
     * Stores the replace source bitmap and its flag together.
     */
    public void setAIReplaceBitmap(Bitmap bitmap, boolean hasAlpha){
        mAIReplaceBitmap = bitmap;
        mAIReplaceBitmapHasAlpha = hasAlpha;
    }

    /**
     * Null until setAIReplaceBitmap has been called.
     */
    public Bitmap getAIReplaceBitmap(){
        return mAIReplaceBitmap;
    }

    /**
     * Paired with the bitmap from getAIReplaceBitmap.
     */
    public boolean getAIReplaceBitmapHasAlpha(){
        return mAIReplaceBitmapHasAlpha;
    }

    /**
     * The mask has no alpha flag, which matches uploadAIReplaceMultiImages always uploading the
     * mask with hasAlpha false.
     */
    public void setAIReplaceMaskBitmap(Bitmap bitmap){
        mAIReplaceMaskBitmap = bitmap;
    }

    /**
     * Null until a mask has been set.
     */
    public Bitmap getAIReplaceMaskBitmap(){
        return mAIReplaceMaskBitmap;
    }

    /**
     * Passing null clears the optional reference image.
     */
    public void setAIReplaceReferenceBitmap(Bitmap bitmap, boolean hasAlpha){
        mAIReplaceReferenceBitmap = bitmap;
        mAIReplaceReferenceBitmapHasAlpha = hasAlpha;
    }

    /**
     * Null when no reference image was chosen.
     */
    public Bitmap getAIReplaceReferenceBitmap(){
        return mAIReplaceReferenceBitmap;
    }

    /**
     * Paired with the bitmap from getAIReplaceReferenceBitmap.
     */
    public boolean getAIReplaceReferenceBitmapHasAlpha(){
        return mAIReplaceReferenceBitmapHasAlpha;
    }



    /**
     * Stores the template object by reference; null clears it.
     */
    public void setAIPhotoEditingPreviewTemplate(AIPhotoEditingTemplateContent aiPhotoEditingTemplateContent){
        mAIPhotoEditingPreviewTemplate = aiPhotoEditingTemplateContent;
    }

    /**
     * Null until a template has been set.
     */
    public AIPhotoEditingTemplateContent getAIPhotoEditingPreviewTemplate(){
        return mAIPhotoEditingPreviewTemplate;
    }

    /**
     * Keeps the caller's list itself, not a copy.
     */
    public void setAIPhotoEditingReferenceImageContentList(List<AIPhotoEditingReferenceImageContent> list){
        mAIPhotoEditingReferenceImageContentList = list;
    }

    /**
     * Returns the same list instance that was set, or null.
     */
    public List<AIPhotoEditingReferenceImageContent> getAIPhotoEditingReferenceImageContentList(){
        return mAIPhotoEditingReferenceImageContentList;
    }

    /**
     * All six values are replaced at once. For example, setting only slot 1 means passing null and
     * false for slot 2, which clears whatever it held.
     */
    public void setAIPhotoEditingReferenceImages(Bitmap bitmap1, boolean hasAlpha1, String ImageUrl1, Bitmap bitmap2, boolean hasAlpha2, String ImageUrl2){
        mAIPhotoEditingReferenceImage1 = bitmap1;
        mAIPhotoEditingReferenceImageHasAlpha1 = hasAlpha1;
        mAIPhotoEditingReferenceImageUrl1 = ImageUrl1;
        mAIPhotoEditingReferenceImage2 = bitmap2;
        mAIPhotoEditingReferenceImageHasAlpha2 = hasAlpha2;
        mAIPhotoEditingReferenceImageUrl2 = ImageUrl2;
    }

    /**
     * Slot 1 getters return the values from the last setAIPhotoEditingReferenceImages call.
     */
    public Bitmap getAIPhotoEditingReferenceImage1(){
        return mAIPhotoEditingReferenceImage1;
    }

    public boolean getAIPhotoEditingReferenceImageHasAlpha1(){
        return mAIPhotoEditingReferenceImageHasAlpha1;
    }

    public String getAIPhotoEditingReferenceImageUrl1(){
        return mAIPhotoEditingReferenceImageUrl1;
    }

    /**
     * Slot 2 getters, likewise.
     */
    public Bitmap getAIPhotoEditingReferenceImage2(){
        return mAIPhotoEditingReferenceImage2;
    }

    public boolean getAIPhotoEditingReferenceImageHasAlpha2(){
        return mAIPhotoEditingReferenceImageHasAlpha2;
    }

    public String getAIPhotoEditingReferenceImageUrl2(){
        return mAIPhotoEditingReferenceImageUrl2;
    }

    /**
     * Builds a fresh list of 17 two-element entries, each holding a title and a description read
     * from the activity's string resources, so the text follows the current locale.
     */
    public List<List<String>> getAIPhotoEditingSamplePromptList(Activity activity) {
        // A new list is built on every call, so callers may modify the outer list freely. The
        // inner Arrays.asList pairs are fixed-size.
        List<List<String>> list = new ArrayList<>();
        list.add(Arrays.asList(activity.getString(R.string.ai_photo_editing_prompt_title1), activity.getString(R.string.ai_photo_editing_prompt_desc1)));
        list.add(Arrays.asList(activity.getString(R.string.ai_photo_editing_prompt_title2), activity.getString(R.string.ai_photo_editing_prompt_desc2)));
        list.add(Arrays.asList(activity.getString(R.string.ai_photo_editing_prompt_title3), activity.getString(R.string.ai_photo_editing_prompt_desc3)));
        list.add(Arrays.asList(activity.getString(R.string.ai_photo_editing_prompt_title4), activity.getString(R.string.ai_photo_editing_prompt_desc4)));
        list.add(Arrays.asList(activity.getString(R.string.ai_photo_editing_prompt_title5), activity.getString(R.string.ai_photo_editing_prompt_desc5)));
        list.add(Arrays.asList(activity.getString(R.string.ai_photo_editing_prompt_title6), activity.getString(R.string.ai_photo_editing_prompt_desc6)));
        list.add(Arrays.asList(activity.getString(R.string.ai_photo_editing_prompt_title7), activity.getString(R.string.ai_photo_editing_prompt_desc7)));
        list.add(Arrays.asList(activity.getString(R.string.ai_photo_editing_prompt_title8), activity.getString(R.string.ai_photo_editing_prompt_desc8)));
        list.add(Arrays.asList(activity.getString(R.string.ai_photo_editing_prompt_title9), activity.getString(R.string.ai_photo_editing_prompt_desc9)));
        list.add(Arrays.asList(activity.getString(R.string.ai_photo_editing_prompt_title10), activity.getString(R.string.ai_photo_editing_prompt_desc10)));
        list.add(Arrays.asList(activity.getString(R.string.ai_photo_editing_prompt_title11), activity.getString(R.string.ai_photo_editing_prompt_desc11)));
        list.add(Arrays.asList(activity.getString(R.string.ai_photo_editing_prompt_title12), activity.getString(R.string.ai_photo_editing_prompt_desc12)));
        list.add(Arrays.asList(activity.getString(R.string.ai_photo_editing_prompt_title13), activity.getString(R.string.ai_photo_editing_prompt_desc13)));
        list.add(Arrays.asList(activity.getString(R.string.ai_photo_editing_prompt_title14), activity.getString(R.string.ai_photo_editing_prompt_desc14)));
        list.add(Arrays.asList(activity.getString(R.string.ai_photo_editing_prompt_title15), activity.getString(R.string.ai_photo_editing_prompt_desc15)));
        list.add(Arrays.asList(activity.getString(R.string.ai_photo_editing_prompt_title16), activity.getString(R.string.ai_photo_editing_prompt_desc16)));
        list.add(Arrays.asList(activity.getString(R.string.ai_photo_editing_prompt_title17), activity.getString(R.string.ai_photo_editing_prompt_desc17)));

        return list;
    }

    /**
     * Picks one of 11 localized prompt strings at random on each call.
     */
    public String getAIReplaceRandomPrompt(Activity activity){
        List<String> list = new ArrayList<>();
        list.add(activity.getString(R.string.ai_replace_random_prompt1));
        list.add(activity.getString(R.string.ai_replace_random_prompt2));
        list.add(activity.getString(R.string.ai_replace_random_prompt3));
        list.add(activity.getString(R.string.ai_replace_random_prompt4));
        list.add(activity.getString(R.string.ai_replace_random_prompt5));
        list.add(activity.getString(R.string.ai_replace_random_prompt6));
        list.add(activity.getString(R.string.ai_replace_random_prompt7));
        list.add(activity.getString(R.string.ai_replace_random_prompt8));
        list.add(activity.getString(R.string.ai_replace_random_prompt9));
        list.add(activity.getString(R.string.ai_replace_random_prompt10));
        list.add(activity.getString(R.string.ai_replace_random_prompt11));

        // Math.random returns a value in [0, 1). Times 11 that is below 11, and the cast truncates
        // it, so for example 0.95 gives 10.45, which becomes index 10.
        int randomIndex = (int)(Math.random() * list.size());
        // Clamp that keeps the index on the last element if the product ever reaches the list
        // size.
        if(randomIndex >= list.size()){
            randomIndex = list.size() - 1;
        }

        return list.get(randomIndex);
    }
    //----------------------------------------------AI编辑调用----------------------------------------------//

}
