/*
 * Holds the images and layout data that editing screens pass to one another, kept in one lazily
 * created shared instance, and runs the server AI jobs for them: segmentation, inpainting,
 * portrait matting and super-resolution. Most jobs follow one pattern. If needed, the bitmap is
 * first written to a cache file; a start request then returns a task id, and a Runnable on the
 * main looper polls for the result once a second, stopping after its 60th pending answer. A
 * finished result image is downloaded with Glide. Once a job has started, every failure reaches
 * the caller's callback as null. Cached fields change only through the setters, which replace
 * whole groups of related values at once.
 */
package com.elrebex.base.manager;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.Callback;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.edit.model.CanvasTransform;
import com.elrebex.base.model.AISegmentResult;
import com.elrebex.base.model.AISuperResolutionResult;
import com.elrebex.base.model.AIUploadResult;
import com.elrebex.base.model.DesignContent;
import com.elrebex.base.model.HandleImageResult;
import com.elrebex.base.model.HandleTaskID;
import com.elrebex.base.model.ImageDetail;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.ImageUtil;
import com.elrebex.base.util.PathUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.List;
import java.util.UUID;

/**
 * Single shared store reached through getInstance; a bitmap placed here stays referenced until a
 * setter overwrites it.
 */
public class EditAssistManager
{
    /**
     * Bitmap handed to a tool screen; setApplyToolBitmap ignores null, so once set it can be
     * replaced but not cleared.
     */
    private Bitmap mApplyToolBitmap = null;
    /**
     * Boxed flag paired with mApplyToolBitmap; getApplyToolBitmapHasAlpha unboxes it, and it
     * starts as false and the setter stores only primitive values into it.
     */
    private Boolean mApplyToolBitmapHasAlpha = false;

    // 编辑主编辑区域主图，用于多个编辑功能相互传递图片，一般是裁图和抠图，去背，重绘和补洞的输入和结果图像
    private Bitmap mEditBitmap = null;
    /**
     * Whether mEditBitmap carries transparency; written only in the same setEditBitmap call as the
     * bitmap, so the pair stays in step.
     */
    private boolean mEditBitmapHasAlpha = false;

    // 编辑主要结果图片，用于记录保存历史时的图片
    private Bitmap mEditResultBitmap = null;

    // 编辑主编辑区域主图抠图结果蒙版，用于隐藏抠图主体对象
    private Bitmap mEditMaskBitmap = null;
    // 编辑主编辑区域主图抠图完成时的画布信息
    private CanvasTransform mEditTransform = null;
    // 编辑主编辑区域主图抠图完成时的画布尺寸信息
    private int[] mEditStageSize = null;

    // 编辑主编辑区域主图抠图结果蒙版，用于隐藏抠图主体对象
    private Bitmap mEditRestoreMaskBitmap = null;
    // 编辑主编辑区域主图抠图完成时的画布信息
    private CanvasTransform mEditRestoreTransform = null;
    // 编辑主编辑区域主图抠图完成时的画布尺寸信息
    private int[] mEditRestoreStageSize = null;

    // AI重绘图片并保存参数
    private Bitmap mInpaintBitmap = null;
    /**
     * Alpha flag for mInpaintBitmap, written together with it by setInpaintBitmap.
     */
    private boolean mInpaintBitmapHasAlpha = false;
    private Bitmap mInpaintResultBitmap = null;

    // AI补洞功能图片
    private Bitmap mRestoreBitmap = null;
    /**
     * Alpha flag for mRestoreBitmap, written together with it by setRestoreBitmap.
     */
    private boolean mRestoreBitmapHasAlpha = false;

    // 抠图存在问题，需要细化结果图片：原图，有蒙版的效果图，最终抠图结果图片
    private Bitmap mMaskRefineBitmap = null;
    /**
     * The source image, this flag and the mask preview are written together by
     * setMaskRefineBitmap, while the result bitmap is written on its own by
     * setMaskRefineResultBitmap.
     */
    private boolean mMaskRefineBitmapHasAlpha = false;
    private Bitmap mMaskRefineMaskBitmap = null;
    private Bitmap mMaskRefineResultBitmap = null;

    // AI二维/三维效果需要用到的图片数据
    private Bitmap mEditDimensionSubjectBitmap = null;
    /**
     * Subject bitmap, this flag, the placement rectangle and the rotation are all overwritten in
     * one setEditDimensionSubjectBitmap call.
     */
    private boolean mEditDimensionSubjectBitmapHasAlpha = false;
    private Rect mEditDimensionSubjectRt = null;
    private float mEditDimensionSubjectRotate = 0f;
    /**
     * Source image size and crop area, replaced on its own through
     * setEditDimensionOriginalImageInfo.
     */
    private EditDiminsionOriginalImageInfo mEditDiminsionOriginalImageInfo;
    /**
     * Output size, subject rectangle and rotation after the effect, written as one group by
     * setEditDimensionResultInfo.
     */
    private Size mEditDimensionResultSize = null;
    private Rect mEditDimensionResultSubjectRt = null;
    private float mEditDimensionResultSubjectRotate = 0f;

    // 已选择的设计的图片列表
    private List<ImageDetail> mSelectImageDetailList = null;
    // 用于设计画饭查看的设计内容
    private DesignContent mContentForShowDetail = null;

    /**
     * Lazily created shared instance, read and written only inside getInstance.
     */
    private static EditAssistManager mInstance;
    /**
     * Double-checked creation: the outer null test skips the class lock once the instance exists,
     * and the inner test stops two threads that both saw null before the lock from each building
     * an instance.
     */
    public static EditAssistManager getInstance(){
        if (mInstance == null){
            synchronized (EditAssistManager.class){
                if (mInstance == null){
                    mInstance = new EditAssistManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Starts a server segmentation job for an image id and polls for its result. The callback gets
     * the segmentation data, or null on a request error, a non-zero code, status 3, or a pending
     * answer to the 60th poll. An empty uuid returns at once without calling the callback, so a
     * caller waiting on it must check the id first. hasEdge is passed unchanged to the start
     * request and to every poll.
     */
    public void doAISegment(String uuid, int hasEdge, Callback.OnComplete1<AISegmentResult.AISegmentData> callback){
        if(TextUtils.isEmpty(uuid)){
            return;
        }

        // 保存分割id
        final String[] taskId = {null};
        // One-element arrays serve as mutable holders because the local Runnable class below can
        // capture only effectively final locals; the task id is filled in when the start request
        // answers.
        final int[] resultReqIndex = {0};

        // 请求结果runnable
        final int[] resultReqMaxCount = {60};
        // Polls are posted to the main looper, so each run, and the request it issues, starts on
        // the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        // Each poll is a new instance, scheduled only from a pending answer one second after it
        // arrives, so two polls of the same job never run at once.
        class RequestResultRunnable implements Runnable {
            @Override
            public void run() {
                // Post-increment counts this poll before the request is made: with a limit of 60,
                // runs 1 to 60 see 0 to 59 and go ahead, leaving the counter at 60 after the 60th
                // poll.
                if(resultReqIndex[0]++ >= resultReqMaxCount[0]){
                    if(callback != null){
                        // 超时结束
                        callback.onComplete(null);
                    }
                    return;
                }

                // Polls by task id with an empty request id, the reverse of
                // getSampleAISegmentResult, which sends an empty task id and a request id.
                Api.getInstance().getAISegmentResult(taskId[0], hasEdge, "").subscribe(new ApiListener<BaseResponse<AISegmentResult>>() {
                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        if(callback != null){
                            callback.onComplete(null);
                        }
                    }

                    @Override
                    public void onResponse(BaseResponse<AISegmentResult> response) {
                        // Checks run in a fixed order: transport success, then result code, then
                        // status 2 (pending), then status 3 (failed); any other status counts as
                        // finished and its data is delivered.
                        if(response != null && response.isSucceed()) {
                            // 存在异常code错误
                            if(response.getResult().code != 0){
                                // 正常返回，请求结果不正常，直接失败
                                if(callback != null){
                                    callback.onComplete(null);
                                }
                                return;
                            }

                            // 请求结果pending，需要再次请求
                            if(response.getResult().status == 2){
                                // 请求结果超时
                                if(resultReqIndex[0] >= resultReqMaxCount[0]){
                                    // Example: the 60th poll has already raised the counter to 60,
                                    // so a pending answer to it ends here with null instead of
                                    // scheduling a 61st; polling therefore lasts about a minute
                                    // plus request time.
                                    if(callback != null){
                                        // 超时结束
                                        callback.onComplete(null);
                                    }
                                    return;
                                }

                                // 继续请求
                                handler.postDelayed(new RequestResultRunnable(), 1000);

                                // 返回函数
                                return;
                            }

                            // 返回结果为失败
                            if(response.getResult().status == 3){
                                if(callback != null){
                                    callback.onComplete(null);
                                }
                                return;
                            }

                            // Segmentation keeps its status on the result itself, while the
                            // inpaint and super-resolution polls read it from result.data.
                            AISegmentResult.AISegmentData aiSegmentData = response.getResult().data;
                            if(callback != null){
                                callback.onComplete(aiSegmentData);
                            }
                        }else{
                            // 数据请求错误
                            if(callback != null){
                                callback.onComplete(null);
                            }
                        }
                    }
                });
            }
        }

        // Only a successful response that carries a non-empty task id starts polling, and the
        // first poll runs one second later.
        Api.getInstance().doAISegment(uuid, hasEdge).subscribe(new ApiListener<BaseResponse<HandleTaskID>>() {
            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if(callback != null){
                    // 请求出错直接结束
                    callback.onComplete(null);
                }
            }

            @Override
            public void onResponse(BaseResponse<HandleTaskID> response) {
                // A null response, an unsuccessful one, a missing result or an empty task id ends
                // the job with null before any poll is scheduled.
                if(response == null || !response.isSucceed() || response.getResult() == null || TextUtils.isEmpty(response.getResult().taskId)){
                    // 任务启动失败直接结束
                    if(callback != null){
                        // 请求出错直接结束
                        callback.onComplete(null);
                    }
                    return;
                }

                // Stored before the first poll is posted, so run always reads a filled-in id.
                taskId[0] = response.getResult().taskId;

                // 开始获取结果
                handler.postDelayed(new RequestResultRunnable(), 1000);
            }
        });
    }

    // 图片重绘
    public boolean doImageInpainting(Bitmap bitmap, boolean hasAlpha, Bitmap scribbleBitmap, Callback.OnComplete1<Bitmap> callback){
        // Returns false at once, without calling the callback, when either bitmap is missing or
        // their sizes differ; for example, a 1024x768 image with a 1024x767 scribble is rejected.
        // True means the job was submitted, and the bitmap or null will arrive through the
        // callback.
        if(bitmap == null || scribbleBitmap == null || bitmap.getWidth() != scribbleBitmap.getWidth() || bitmap.getHeight() != scribbleBitmap.getHeight()){
            return false;
        }
        // 保存背景图从bitmap到缓存目录
        String saveInputImagePath = PathUtil.getCacheImagePath(UUID.randomUUID().toString(), hasAlpha);
        // The input keeps the caller's alpha choice for both the cache file name and the encoding,
        // while the scribble mask below is always saved with alpha off.
        if(!ImageUtil.saveBitmapToPath(bitmap, saveInputImagePath, hasAlpha)){
            return false;
        }

        // 保存涂鸦图片从bitmap到缓存目录
        String saveMaskPath = PathUtil.getCacheImagePath(UUID.randomUUID().toString(), false);
        if(!ImageUtil.saveBitmapToPath(scribbleBitmap, saveMaskPath, false)){
            // The input file has already been written at this point, so it is deleted before
            // returning false and not left in the cache.
            FileUtil.deleteDirOrFile(saveInputImagePath);
            return false;
        }

        // 保存任务id
        final String[] taskId = {null};

        // Same holder arrays and 60-poll limit as doAISegment: the counter reaches 60 on the 60th
        // poll, and a pending answer after that ends with null.
        final int[] resultReqIndex = {0};
        // 请求结果runnable
        final int[] resultReqMaxCount = {60};
        Handler handler = new Handler(Looper.getMainLooper());
        class RequestResultRunnable implements Runnable {
            @Override
            public void run() {
                if(resultReqIndex[0]++ >= resultReqMaxCount[0]){
                    if(callback != null){
                        // 超时结束
                        callback.onComplete(null);
                    }
                    return;
                }
                // Polls by task id alone; the status is read from result.data, and any status
                // other than 2 or 3 is taken as finished.
                Api.getInstance().getInpaintImageResult(taskId[0]).subscribe(new ApiListener<BaseResponse<HandleImageResult>>() {
                    @Override
                    public void onResponse(BaseResponse<HandleImageResult> response) {
                        // Order of checks: transport success, result code, pending, failed. Only a
                        // response that passes all four has its result_image downloaded by Glide
                        // into an InpaintResultTarget, which hands the bitmap or null to the
                        // callback. The application context ties the download to the app's
                        // lifetime rather than to a screen.
                        if(response != null && response.isSucceed()){
                            // 存在异常code错误
                            if(response.getResult().code != 0){
                                // 正常返回，请求结果不正常，直接失败
                                if(callback != null){
                                    callback.onComplete(null);
                                }
                                return;
                            }

                            // 请求结果pending，需要再次请求
                            if(response.getResult().data.status == 2){
                                // 请求结果超时
                                if(resultReqIndex[0] >= resultReqMaxCount[0]){
                                    if(callback != null){
                                        // 超时结束
                                        callback.onComplete(null);
                                    }
                                    return;
                                }

                                // 继续请求
                                handler.postDelayed(new RequestResultRunnable(), 1000);

                                // 返回函数
                                return;
                            }


                            // 返回结果为失败
                            if(response.getResult().data.status == 3){
                                if(callback != null){
                                    callback.onComplete(null);
                                }
                                return;
                            }

                            // 下载结果图片文件并返回
                            Glide.with(BaseApplication.getDefaultApplication())
                                    .asBitmap()
                                    .load(response.getResult().data.result_image)
                                    .into(new InpaintResultTarget(callback));
                        } else {
                            // 数据请求错误
                            if(callback != null){
                                callback.onComplete(null);
                            }
                        }
                    }

                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        if(callback != null){
                            callback.onComplete(null);
                        }
                    }
                });
            }
        }


        // 请求AI修复的结果
        Api.getInstance().uploadAndInpaintImage(saveInputImagePath, saveMaskPath).subscribe(new ApiListener<BaseResponse<HandleTaskID>>() {

            // The two temp files are deleted in onCompleted and in onError alike, so they are
            // removed whichever way the upload request ends; the polling that follows does not
            // read them.
            @Override
            public void onCompleted() {
                super.onCompleted();
                // 删除文件
                FileUtil.deleteDirOrFile(saveInputImagePath);
                FileUtil.deleteDirOrFile(saveMaskPath);
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // 删除文件
                FileUtil.deleteDirOrFile(saveInputImagePath);
                FileUtil.deleteDirOrFile(saveMaskPath);
                if(callback != null){
                    // 请求出错直接结束
                    callback.onComplete(null);
                }
            }

            @Override
            public void onResponse(BaseResponse<HandleTaskID> response) {
                // Only a successful response with a non-empty task id starts polling, and the
                // first poll runs one second later.
                if(response == null
                        || !response.isSucceed()
                        || response.getResult() == null
                        || TextUtils.isEmpty(response.getResult().taskId)){
                    // 任务启动失败直接结束
                    if(callback != null){
                        // 请求出错直接结束
                        callback.onComplete(null);
                    }
                    return;
                }

                taskId[0] = response.getResult().taskId;

                // 开始获取结果
                handler.postDelayed(new RequestResultRunnable(), 1000);
            }
        });
        // Reached as soon as the request is subscribed; the bitmap result arrives later through
        // the callback.
        return true;
    }

    // 肖像抠图并对齐
    public boolean doPortraitMattingAndAlign(Bitmap bitmap, int returnFace, Callback.OnComplete2<Bitmap, CanvasTransform> callback){
        // Only a null bitmap is rejected at once (returns false, callback not called); returnFace
        // is passed unchanged to the upload.
        if(bitmap == null){
            return false;
        }

        // 如果图片过大，对图片进行缩放，最长边不能超过1500
        Bitmap scaleBitmap = bitmap;
        // If either side exceeds 1500, ImageUtil.resizeBitmap is called with a 1500x1500 bound; a
        // 3000x2000 photo goes through it, while a 1500x1500 one is sent as is. The server then
        // receives scaleBitmap, not the caller's bitmap.
        if (bitmap.getWidth() > 1500 || bitmap.getHeight() > 1500){
            scaleBitmap = ImageUtil.resizeBitmap(bitmap, 1500, 1500);
        }

        // 保存背景图从bitmap到缓存目录
        String saveInputImagePath = PathUtil.getCacheImagePath(UUID.randomUUID().toString(), false);
        // Saved with the alpha flag off whatever the source is; a failed save returns false before
        // any request is sent.
        if(!ImageUtil.saveBitmapToPath(scaleBitmap, saveInputImagePath, false)){
            return false;
        }

        // A single request both uploads and processes the image: there is no task id and no
        // polling, and the answer carries the result image and the placement values directly.
        Api.getInstance().uploadAndPortraitImage(saveInputImagePath, returnFace).subscribe(new ApiListener<BaseResponse<HandleImageResult>>() {
            @Override
            public void onResponse(BaseResponse<HandleImageResult> response) {
                // A null result or a non-zero code goes to the else branch, which ends with (null,
                // null).
                if(response != null && response.isSucceed() && response.getResult() != null && response.getResult().code ==0){
                    Glide.with(BaseApplication.getDefaultApplication())
                            .asBitmap()
                            .load(response.getResult().data.result_image)
                            .into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                    super.onLoadFailed(errorDrawable);
                                    if(callback != null){
                                        callback.onComplete(null, null);
                                    }
                                }

                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                    if(resource != null){
                                        // Builds the placement from the response: trans_x and
                                        // trans_y become left and top, and the one scale value
                                        // fills both scaleX and scaleY, so the returned transform
                                        // always scales evenly.
                                        CanvasTransform tmpTransform = new CanvasTransform();
                                        tmpTransform.left = response.getResult().data.trans_x;
                                        tmpTransform.top = response.getResult().data.trans_y;
                                        tmpTransform.scaleX = response.getResult().data.scale;
                                        tmpTransform.scaleY = response.getResult().data.scale;
                                        // 返回结果
                                        if(callback != null){
                                            callback.onComplete(resource, tmpTransform);
                                        }
                                    } else {
                                        if(callback != null){
                                            callback.onComplete(null, null);
                                        }
                                    }
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {

                                }
                            });
                } else {
                    if(callback != null){
                        callback.onComplete(null, null);
                    }
                }
            }

            // As in doImageInpainting, the temp file is removed in onCompleted and onError rather
            // than in onResponse.
            @Override
            public void onCompleted() {
                super.onCompleted();
                // 删除文件
                FileUtil.deleteDirOrFile(saveInputImagePath);
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // 删除文件
                FileUtil.deleteDirOrFile(saveInputImagePath);
                if(callback != null){
                    // 请求出错直接结束
                    callback.onComplete(null, null);
                }
            }
        });

        // True only means the request was submitted; the bitmap and transform arrive later
        // together.
        return true;
    }

    // 图片超分
    public void doSuperResolution(String uuid, Callback.OnComplete1<Bitmap> callback){
        // An empty id returns at once without calling the callback. Otherwise the job starts a
        // task, stores its id and polls once a second on the main looper, ending with null after a
        // pending answer to the 60th poll, or with the upsampled bitmap.
        if(TextUtils.isEmpty(uuid)){
            return;
        }

        // 保存任务id
        final String[] taskId = {null};

        // 请求结果runnable
        final int[] resultReqIndex = {0};
        final int[] resultReqMaxCount = {60};

        final Handler handler = new Handler(Looper.getMainLooper());
        class RequestResultRunnable implements Runnable {
            @Override
            public void run() {
                // Guard on the poll count; in practice the pending branch below stops the loop
                // first, at the 60th poll.
                if(resultReqIndex[0]++ >= resultReqMaxCount[0]){
                    if(callback != null){
                        // 超时结束
                        callback.onComplete(null);
                    }
                    return;
                }

                Api.getInstance().getSuperResolutionResult(taskId[0], "").subscribe(new ApiListener<BaseResponse<AISuperResolutionResult>>() {
                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        if(callback != null){
                            // 请求出错直接结束
                            callback.onComplete(null);
                        }
                    }

                    @Override
                    public void onResponse(BaseResponse<AISuperResolutionResult> response) {
                        // Here a failed transport is handled first and returns, so the checks
                        // after it run only on a successful response.
                        if(response == null
                                || !response.isSucceed()){
                            // 数据请求错误
                            if(callback != null){
                                callback.onComplete(null);
                            }
                            return;
                        }

                        // 存在异常code错误
                        if(response.getResult().code != 0){
                            // 正常返回，请求结果不正常，直接失败
                            if(callback != null){
                                callback.onComplete(null);
                            }
                            return;
                        }

                        // 请求结果pending，需要再次请求
                        if(response.getResult().data.status == 2){
                            // 请求结果超时
                            if(resultReqIndex[0] >= resultReqMaxCount[0]){
                                // A pending answer to the 60th poll finds the counter already at
                                // 60 and ends with null instead of scheduling another poll.
                                if(callback != null){
                                    // 超时结束
                                    callback.onComplete(null);
                                }
                                return;
                            }

                            // 继续请求
                            handler.postDelayed(new RequestResultRunnable(), 1000);

                            // 返回函数
                            return;
                        }


                        // 返回结果为失败
                        if(response.getResult().data.status == 3){
                            if(callback != null){
                                callback.onComplete(null);
                            }
                            return;
                        }

                        // 下载结果图片文件并返回
                        Glide.with(BaseApplication.getDefaultApplication())
                                .asBitmap()
                                .load(response.getResult().data.upsample_image)
                                .into(new CustomTarget<Bitmap>() {
                                    // The upsample_image URL is loaded by Glide: a load failure
                                    // reports null, and success hands the bitmap over unchanged.
                                    @Override
                                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                        super.onLoadFailed(errorDrawable);
                                        if(callback != null){
                                            callback.onComplete(null);
                                        }
                                    }

                                    @Override
                                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                        if(callback != null){
                                            callback.onComplete(resource);
                                        }
                                    }

                                    @Override
                                    public void onLoadCleared(@Nullable Drawable placeholder) {

                                    }
                                });
                    }
                });
            }
        }

        // Start request; the task id it returns is stored before the first poll is posted one
        // second later.
        Api.getInstance().doSuperResolution(uuid).subscribe(new ApiListener<BaseResponse<HandleTaskID>>() {
            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if(callback != null){
                    // 请求出错直接结束
                    callback.onComplete(null);
                }
            }

            @Override
            public void onResponse(BaseResponse<HandleTaskID> response) {
                if(response == null || !response.isSucceed() || response.getResult() == null || TextUtils.isEmpty(response.getResult().taskId)){
                    // 任务启动失败直接结束
                    if(callback != null){
                        // 请求出错直接结束
                        callback.onComplete(null);
                    }
                    return;
                }

                taskId[0] = response.getResult().taskId;

                // 开始获取结果
                handler.postDelayed(new RequestResultRunnable(), 1000);
            }
        });
    }

    /**
     * Plain accessors follow. Each returns the stored reference without copying, so the bitmaps,
     * rects, arrays and lists read here are the same objects the setters received.
     */
    public Bitmap getApplyToolBitmap() {
        return mApplyToolBitmap;
    }

    public boolean getApplyToolBitmapHasAlpha() {
        return mApplyToolBitmapHasAlpha;
    }

    public DesignContent getDesignContentForShowDetail() {
        return mContentForShowDetail;
    }

    public Bitmap getEditBitmap() {
        return mEditBitmap;
    }

    public boolean getEditBitmapHasAlpha() {
        return mEditBitmapHasAlpha;
    }

    public EditDiminsionOriginalImageInfo getEditDimensionOriginalImageInfo() {
        return mEditDiminsionOriginalImageInfo;
    }

    public Size getEditDimensionResultSize() {
        return mEditDimensionResultSize;
    }

    public float getEditDimensionResultSubjectRotate() {
        return mEditDimensionResultSubjectRotate;
    }

    public Rect getEditDimensionResultSubjectRt() {
        return mEditDimensionResultSubjectRt;
    }

    public Bitmap getEditDimensionSubjectBitmap() {
        return mEditDimensionSubjectBitmap;
    }

    public boolean getEditDimensionSubjectBitmapHasAlpha() {
        return mEditDimensionSubjectBitmapHasAlpha;
    }

    public float getEditDimensionSubjectRotate() {
        return mEditDimensionSubjectRotate;
    }

    public Rect getEditDimensionSubjectRt() {
        return mEditDimensionSubjectRt;
    }

    public Bitmap getEditMaskBitmap() {
        return mEditMaskBitmap;
    }

    public Bitmap getEditRestoreMaskBitmap() {
        return mEditRestoreMaskBitmap;
    }

    /**
     * Returns the stored array itself, so writing into it changes the cached stage size for every
     * later reader.
     */
    public int[] getEditRestoreStageSize() {
        return mEditRestoreStageSize;
    }

    public CanvasTransform getEditRestoreTransform() {
        return mEditRestoreTransform;
    }

    public Bitmap getEditResultBitmap() {
        return mEditResultBitmap;
    }

    public int[] getEditStageSize() {
        return mEditStageSize;
    }

    public CanvasTransform getEditTransform() {
        return mEditTransform;
    }

    public Bitmap getInpaintBitmap() {
        return mInpaintBitmap;
    }

    public boolean getInpaintBitmapHasAlpha() {
        return mInpaintBitmapHasAlpha;
    }

    public Bitmap getMaskRefineBitmap() {
        return mMaskRefineBitmap;
    }

    public Bitmap getMaskRefineMaskBitmap() {
        return mMaskRefineMaskBitmap;
    }

    public Bitmap getMaskRefineResultBitmap() {
        return mMaskRefineResultBitmap;
    }

    public Bitmap getRestoreBitmap() {
        return mRestoreBitmap;
    }

    public boolean getRestoreBitmapHasAlpha() {
        return mRestoreBitmapHasAlpha;
    }

    /**
     * Fetches a segmentation result once by request id, with an empty task id and no polling. The
     * callback gets the data only when the response succeeded, carries data and has code 0;
     * otherwise it gets null. An empty requestId returns without calling the callback.
     */
    public void getSampleAISegmentResult(int hasEdge, String requestId, Callback.OnComplete1<AISegmentResult.AISegmentData> callback) {
        if(TextUtils.isEmpty(requestId)){
            return;
        }
        Api.getInstance().getAISegmentResult("", hasEdge, requestId).subscribe(new ApiListener<BaseResponse<AISegmentResult>>() {
            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if(callback != null){
                    // 请求出错直接结束
                    callback.onComplete(null);
                }
            }

            @Override
            public void onResponse(BaseResponse<AISegmentResult> response) {
                if(response == null || !response.isSucceed()) {
                    // 数据请求错误
                    if(callback != null){
                        callback.onComplete(null);
                    }
                    return;
                }
                // 存在异常数据错误
                if(response.getResult().data == null){
                    // Data presence is checked before the code, so a response that passes must
                    // have both.
                    if(callback != null){
                        callback.onComplete(null);
                    }
                    return;
                }
                // 存在异常code错误
                if(response.getResult().code != 0){
                    // 正常返回，请求结果不正常，直接失败
                    if(callback != null){
                        callback.onComplete(null);
                    }
                    return;
                }
                if(callback != null){
                    callback.onComplete(response.getResult().data);
                }
            }
        });
    }

    public List<ImageDetail> getSelectImageDetailList() {
        return mSelectImageDetailList;
    }

    /**
     * Getter for the alpha flag stored by setMaskRefineBitmap.
     */
    public boolean gettMaskRefineBitmapHasAlpha() {
        return mMaskRefineBitmapHasAlpha;
    }

    /**
     * A null bitmap is ignored and the previous bitmap and flag are kept, unlike most setters
     * here, which store null as given.
     */
    public void setApplyToolBitmap(Bitmap applyToolBitmap, boolean hasAlpha) {
        if(applyToolBitmap == null){
            return;
        }
        mApplyToolBitmap = applyToolBitmap;
        mApplyToolBitmapHasAlpha = hasAlpha;
    }

    public void setDesignContentForShowDetail(DesignContent designContentForShowDetail) {
        mContentForShowDetail = designContentForShowDetail;
    }

    /**
     * Mask, canvas transform and stage size are replaced as one group; passing nulls clears all
     * three.
     */
    public void setEditAuxInfos(Bitmap editMaskBitmap, CanvasTransform editTransform, int[] editStageSize){
        mEditMaskBitmap = editMaskBitmap;
        mEditTransform = editTransform;
        mEditStageSize = editStageSize;
    }

    /**
     * Ignores null like setApplyToolBitmap, so this method never clears the edit bitmap or its
     * alpha flag.
     */
    public void setEditBitmap(Bitmap editBitmap, boolean hasAlpha) {
        if(editBitmap == null){
            return;
        }
        mEditBitmap = editBitmap;
        mEditBitmapHasAlpha = hasAlpha;
    }

    public void setEditDimensionOriginalImageInfo(EditDiminsionOriginalImageInfo editDimensionOriginalImageInfo) {
        mEditDiminsionOriginalImageInfo = editDimensionOriginalImageInfo;
    }

    /**
     * Stores references, not copies: later changes the caller makes to subjectRt show up here.
     */
    public void setEditDimensionResultInfo(Size resultSize, Rect subjectRt, float subjectRotate){
        mEditDimensionResultSize = resultSize;
        mEditDimensionResultSubjectRt = subjectRt;
        mEditDimensionResultSubjectRotate = subjectRotate;
    }

    /**
     * All four subject values are overwritten together, null included.
     */
    public void setEditDimensionSubjectBitmap(Bitmap editDimensionSubjectBitmap, boolean editDimensionSubjectBitmapHasAlpha, Rect rt, float rotate) {
        mEditDimensionSubjectBitmap = editDimensionSubjectBitmap;
        mEditDimensionSubjectBitmapHasAlpha = editDimensionSubjectBitmapHasAlpha;
        mEditDimensionSubjectRt = rt;
        mEditDimensionSubjectRotate = rotate;
    }

    /**
     * Restore mask, transform and stage size are replaced as one group, independently of the
     * values set by setEditAuxInfos.
     */
    public void setEditRestoreAuxInfos(Bitmap editRestoreMaskBitmap, CanvasTransform editRestoreTransform, int[] editRestoreStageSize){
        mEditRestoreMaskBitmap = editRestoreMaskBitmap;
        mEditRestoreTransform = editRestoreTransform;
        mEditRestoreStageSize = editRestoreStageSize;
    }

    public void setEditResultBitmap(Bitmap bitmap){
        mEditResultBitmap = bitmap;
    }

    /**
     * Stores the bitmap and its flag together; a null bitmap is stored as null.
     */
    public void setInpaintBitmap(Bitmap inpaintBitmap, boolean hasAlpha){
        mInpaintBitmap = inpaintBitmap;
        mInpaintBitmapHasAlpha = hasAlpha;
    }

    /**
     * Leaves mMaskRefineResultBitmap untouched; that value is set separately.
     */
    public void setMaskRefineBitmap(Bitmap maskRefineBitmap, boolean maskRefineBitmapHasAlpha, Bitmap maskRefineMaskBitmap) {
        mMaskRefineBitmap = maskRefineBitmap;
        mMaskRefineBitmapHasAlpha = maskRefineBitmapHasAlpha;
        mMaskRefineMaskBitmap = maskRefineMaskBitmap;
    }

    public void setMaskRefineResultBitmap(Bitmap maskRefineResultBitmap) {
        mMaskRefineResultBitmap = maskRefineResultBitmap;
    }

    public void setRestoreBitmap(Bitmap restoreBitmap, boolean hasAlpha){
        mRestoreBitmap = restoreBitmap;
        mRestoreBitmapHasAlpha = hasAlpha;
    }

    /**
     * Keeps the caller's list object, so later changes to that list are visible through
     * getSelectImageDetailList.
     */
    public void setSelectImageDetailList(List<ImageDetail> selectImageDetailList) {
        mSelectImageDetailList = selectImageDetailList;
    }

    /**
     * Writes the bitmap to a cache file with alpha off and uploads it. The callback receives the
     * returned image URL, or null when the bitmap is null, the save fails, the request errors, or
     * the response lacks a result. Early failures also report null instead of returning silently.
     */
    public void uploadSegmentImage(Bitmap bitmap, Callback.OnComplete1<String> callback) {
        if(bitmap == null){
            if(callback != null){
                callback.onComplete(null);
            }
            return;
        }
        // 保存背景图从bitmap到缓存目录
        String saveImagePath = PathUtil.getCacheImagePath(UUID.randomUUID().toString(), false);
        if(!ImageUtil.saveBitmapToPath(bitmap, saveImagePath, false)){
            if(callback != null){
                callback.onComplete(null);
            }
            return;
        }

        Api.getInstance().uploadAISegmentImage(saveImagePath).subscribe(new ApiListener<BaseResponse<AIUploadResult>>() {
            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if(callback != null){
                    // 请求出错直接结束
                    callback.onComplete(null);
                }
                // The temp file is deleted after the callback runs, in both the error and response
                // paths; onCompleted does no cleanup here.
                FileUtil.deleteDirOrFile(saveImagePath);
            }

            @Override
            public void onResponse(BaseResponse<AIUploadResult> response) {
                // Stays null unless the response succeeded with a result, and can still be null if
                // that result carries no imgUrl.
                String imgUrl = null;
                if(response != null && response.isSucceed() && response.getResult() != null){
                    imgUrl = response.getResult().imgUrl;
                }
                if(callback != null){
                    callback.onComplete(imgUrl);
                }
                FileUtil.deleteDirOrFile(saveImagePath);
            }
        });
    }

    /**
     * Same flow as uploadSegmentImage, except that images over 3000 pixels on a side are scaled
     * down first and the alpha flag is kept for the cache file.
     */
    public void uploadSuperResolutionImage(Bitmap bitmap, boolean hasAlpha, Callback.OnComplete1<String> callback) {
        if(bitmap == null){
            if(callback != null){
                callback.onComplete(null);
            }
            return;
        }

        // 超分服务的限制是3000*3000,超出的图片需要等比缩放到符合尺寸才能上传到API
        Bitmap scaleBitmap = null;
        // If either side exceeds 3000, each factor is 3000 divided by that side, and the smaller
        // one is used for both axes so the aspect ratio holds. Example: 6000x2000 gives 0.5 and
        // 1.5, so 0.5 is used and 3000x1000 is uploaded; 4000x3500 gives 0.75 and about 0.857, so
        // 3000x2625. Images with both sides at most 3000 keep factor 1.
        float scaleX = bitmap.getWidth() > 3000 || bitmap.getHeight() > 3000 ? 3000f / bitmap.getWidth() : 1f;
        float scaleY = bitmap.getWidth() > 3000 || bitmap.getHeight() > 3000 ? 3000f / bitmap.getHeight() : 1f;
        scaleX = Math.min(scaleX, scaleY);
        scaleY = scaleX;
        // The factor equals the literal 1f exactly when neither side exceeds 3000, because
        // otherwise the smaller factor is below 1.
        if(scaleX != 1){
            scaleBitmap = ImageUtil.scaleBitmap(bitmap, scaleX, scaleY);
        } else {
            scaleBitmap = bitmap;
        }

        // 保存背景图从bitmap到缓存目录
        String saveImagePath = PathUtil.getCacheImagePath(UUID.randomUUID().toString(), hasAlpha);
        // The alpha flag chooses both the cache file name and how the file is saved.
        if(!ImageUtil.saveBitmapToPath(scaleBitmap, saveImagePath, hasAlpha)){
            if(callback != null){
                callback.onComplete(null);
            }
            return;
        }

        Api.getInstance().uploadSuperResolutionImage(saveImagePath).subscribe(new ApiListener<BaseResponse<AIUploadResult>>() {
            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if(callback != null){
                    // 请求出错直接结束
                    callback.onComplete(null);
                }
                // Cleanup runs after the callback on both paths, as in uploadSegmentImage.
                FileUtil.deleteDirOrFile(saveImagePath);
            }

            @Override
            public void onResponse(BaseResponse<AIUploadResult> response) {
                String imgUrl = null;
                if(response != null && response.isSucceed() && response.getResult() != null){
                    imgUrl = response.getResult().imgUrl;
                }
                if(callback != null){
                    callback.onComplete(imgUrl);
                }
                FileUtil.deleteDirOrFile(saveImagePath);
            }
        });
    }

    /**
     * Plain mutable holder stored through setEditDimensionOriginalImageInfo; callers fill its
     * public fields directly.
     */
    public static class EditDiminsionOriginalImageInfo{
        // 原始图片尺寸
        public int width;
        public int height;
        // 二维效果3d模型上显示区域
        public Rect cropArea;
    }
}
