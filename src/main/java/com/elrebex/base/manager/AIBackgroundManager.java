/*
 * Runs an AI background replacement job from on-device bitmaps. Helpers build a white-backed
 * cutout from an image and its mask, place a subject at a rectangle and rotation on a
 * background-sized canvas with a matching black-on-white mask, compose a preview over a reference
 * image, and compute a starting subject rectangle. uploadAndDoAIBackground uploads the input, mask
 * and optional reference through uploadAIBackgroundMultiImages, which fans out to
 * uploadAIBackgroundSingleImage. Once all uploads report back, doAIBackground submits the URLs and
 * posts an AIBackgroundResultRunnable on the main looper, sharing its counters and task id through
 * one-element arrays. The singleton also holds subject and reference state that callers set and
 * read.
 */
package com.elrebex.base.manager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.elrebex.base.Callback;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.model.AIBackgroundMakeDetail;
import com.elrebex.base.model.AIUploadResult;
import com.elrebex.base.model.HandleTaskID;
import com.elrebex.base.model.MattingResult;
import com.elrebex.base.nativecode.NativeImageUtils;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.ImageUtil;
import com.elrebex.base.util.PathUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Process-wide singleton. The setters store the references exactly as passed, and nothing here
 * reads the stored fields internally.
 */
public class AIBackgroundManager {
    /**
     * Created lazily by getInstance.
     */
    private static AIBackgroundManager mInstance;

    // 主体素材抠图结果Bitmap
    private Bitmap mSubjectBitmap;
    // 背景参考图Bitmap
    private Bitmap mReferenceBitmap = null;
    /**
     * Set together with mReferenceBitmap in setReferenceBitmap, so the flag always describes the
     * bitmap stored with it.
     */
    private boolean mReferenceBitmapHasAlpha = false;

    // 主体素材在背景中的矩形区域，坐标系为背景大小
    private Rect mSubjectRt;
    /**
     * Stored together with mSubjectRt by setSubjectRtAndRotate. It has the same form as the
     * subjectRotate parameters, which are degrees as Matrix.postRotate takes them.
     */
    private float mSubjectRotate;

    private AIBackgroundMakeDetail mMakeSucceedDetail;

    public static AIBackgroundManager getInstance() {
        // The outer check skips the lock once the instance exists. The inner check stops two
        // threads that both passed the first check from creating two instances.
        if (mInstance == null) {
            synchronized (AIBackgroundManager.class) {
                if (mInstance == null) {
                    mInstance = new AIBackgroundManager();
                }
            }
        }
        return mInstance;
    }

    public void cancelAIBackground(String taskId) {
        // A null or empty task id is ignored and no request is sent.
        if (TextUtils.isEmpty(taskId)) {
            return;
        }

        // Fire-and-forget: the cancel response and any error are not reported to the caller.
        Api.getInstance().cancelAIBackgroundTask(taskId).subscribe(new ApiListener<BaseResponse>() {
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
     * AI换背景
     *
     * @param inputImage
     * @param maskImage
     * @param refImage
     * @param prompt
     * @param tmpltId
     * @param progressCb
     * @param completeCb
     */
    public void doAIBackground(String inputImage, String maskImage, String refImage, String prompt, long tmpltId,
                               Callback.OnComplete3<String, Integer, Integer> progressCb,
                               Callback.OnComplete6<Integer, Integer, String, String, Bitmap, Boolean> completeCb) {
        // Without a completion callback there is nowhere to report, so no request is made.
        if (completeCb == null) {
            return;
        }

        // The first completion code is -1 for bad local input and -2 for request or upload
        // failures. The second code carries the server ret, or -1 / -100 when there is none.
        if (TextUtils.isEmpty(inputImage) || TextUtils.isEmpty(maskImage)) {
            completeCb.onComplete(-1, -1, null, null, null, false);
            return;
        }

        // 出图结果请求次数记录
        final int[] resultReqIndex = {0};
        // 默认每秒检查一次，3分钟后检查结束
        final int[] resultReqMaxCount = {180};
        // 任务ID
        final String[] taskID = {null};
        // Builds a Handler on the main looper, so every scheduled result check runs on the main
        // thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        Api.getInstance().doAIBackground(inputImage, maskImage, refImage, prompt, tmpltId)
                .subscribe(new ApiListener<BaseResponse<HandleTaskID>>() {
                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Network or transport failure is reported as (-2, -100) with no task id
                        // or bitmap.
                        completeCb.onComplete(-2, -100, null, null, null, false);
                    }

                    @Override
                    public void onResponse(BaseResponse<HandleTaskID> response) {
                        // Any missing piece (failed status, no result, or empty taskId) ends the
                        // job with -2 and the response's ret code.
                        if (response == null || !response.isSucceed() || response.getResult() == null || TextUtils.isEmpty(response.getResult().taskId)) {
                            completeCb.onComplete(-2, response.getRet(), null, null, null, false);
                            return;
                        }

                        // Written into the shared array rather than a local, so the polling
                        // runnable reads the same task id.
                        taskID[0] = response.getResult().taskId;
                        if (progressCb != null) {
                            // Reports the new task id together with the server's current and total
                            // sequence numbers.
                            progressCb.onComplete(taskID[0], response.getCurrentSeq(), response.getSeqTotal());
                        }

                        // The first result check runs one second after the task is accepted. The
                        // runnable gets this manager, the shared task id, counter and limit
                        // arrays, both callbacks and the handler, so it can reschedule itself.
                        mainHandler.postDelayed(new AIBackgroundResultRunnable(AIBackgroundManager.this, taskID, resultReqIndex,
                                progressCb, completeCb, resultReqMaxCount, mainHandler), 1000);
                    }
                });
    }

    /**
     * 生成主体素材抠图结果图
     */
    public Bitmap generateAIBackgroundDigOutBitmap(Bitmap inputBitmap, Bitmap maskBitmap) {
        // Both bitmaps are required, and null is returned otherwise.
        if (inputBitmap == null || maskBitmap == null) {
            return null;
        }

        // RGB_565 has no alpha channel. Anything transparent in the masked image ends up white
        // from the fill below.
        Bitmap digOutBitmap = Bitmap.createBitmap(inputBitmap.getWidth(), inputBitmap.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(digOutBitmap);
        // 设置背景颜色
        canvas.drawColor(0xFFFFFFFF);
        // 根据蒙版图抠出主体
        if (maskBitmap.getWidth() != inputBitmap.getWidth() || maskBitmap.getHeight() != inputBitmap.getHeight()){
            // The mask is resized to the input's size so the native dilate and mask calls see
            // matching dimensions.
            maskBitmap = ImageUtil.resizeBitmap(maskBitmap, inputBitmap.getWidth(), inputBitmap.getHeight());
        }

        // 扩大蒙版区域
        Bitmap dilatedMaskBitmap = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.RGB_565);
        // The dilation radius is 2% of the shorter mask side, but at least 1. A 1080x1920 mask
        // gives 21.6, so radius 21. A 40x40 mask gives 0.8, which truncates to 0 and is raised to
        // 1.
        NativeImageUtils.dilateBitmap(maskBitmap, dilatedMaskBitmap, Math.max(1, (int) (Math.min(maskBitmap.getWidth(), maskBitmap.getHeight()) * 0.02f)));

        Bitmap maskedBitmap = Bitmap.createBitmap(inputBitmap.getWidth(), inputBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        // The masked pixels are written into an ARGB_8888 buffer so areas outside the mask can be
        // transparent.
        boolean ret = NativeImageUtils.applyMaskBitmap(inputBitmap, dilatedMaskBitmap, maskedBitmap);
        if (!ret) {
            // If masking fails, the whole input image is drawn instead, so the result is never
            // blank.
            maskedBitmap = inputBitmap;
        }
        canvas.drawBitmap(maskedBitmap, 0, 0, null);

        return digOutBitmap;
    }

    /**
     * 生成EditDiminsion原始图信息
     */
    public EditAssistManager.EditDiminsionOriginalImageInfo generateAIBackgroundEditDiminsionOriginalImageInfo(MattingResult mattingResult) {
        // Needs a bitmap and a non-empty crop area, otherwise returns null.
        if (mattingResult == null || mattingResult.resultBitmap == null || mattingResult.cropArea == null || mattingResult.cropArea.isEmpty()) {
            return null;
        }

        float scaleRatio = 1;
        // The longer side is capped at 1600 while keeping the aspect ratio. For 3200x2400 the
        // ratio is min(0.5, 0.667) = 0.5, giving 1600x1200 and a crop (200,100,1000,900) of
        // (100,50,500,450). Int casts truncate every edge.
        if (mattingResult.resultBitmap.getWidth() > 1600.0f
                || mattingResult.resultBitmap.getHeight() > 1600.0f) {
            scaleRatio = Math.min(1600.0f / mattingResult.resultBitmap.getWidth(),
                    1600.0f / mattingResult.resultBitmap.getHeight());
        }

        EditAssistManager.EditDiminsionOriginalImageInfo info = new EditAssistManager.EditDiminsionOriginalImageInfo();
        info.width = (int) (mattingResult.resultBitmap.getWidth() * scaleRatio);
        info.height = (int) (mattingResult.resultBitmap.getHeight() * scaleRatio);
        info.cropArea = new Rect((int) (mattingResult.cropArea.left * scaleRatio), (int) (mattingResult.cropArea.top * scaleRatio),
                (int) (mattingResult.cropArea.right * scaleRatio), (int) (mattingResult.cropArea.bottom * scaleRatio));

        return info;
    }

    /**
     * 生成背景Bitmap列表
     *
     * @param subjectBitmap
     * @param subjectRt
     * @param subjectRotate
     * @param bgWidth
     * @param bgHeight
     * @return 第一个为物体粘贴Bitmap， 第二个为蒙版Bitmap
     */
    public List<Bitmap> generateAIBackgroundInputBitmaps(Bitmap subjectBitmap, Rect subjectRt, float subjectRotate, int bgWidth, int bgHeight) {
        // Returns null unless the subject, a non-empty rect and a positive background size are all
        // present.
        if (subjectBitmap == null || subjectRt == null || subjectRt.isEmpty() || bgWidth <= 0 || bgHeight <= 0) {
            return null;
        }

        // The list is in a fixed order: index 0 is the pasted subject image and index 1 is its
        // mask.
        List<Bitmap> resultList = new ArrayList<>();
        // 填充Bitmap
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        // The subject is scaled to the rect's size and then translated to the rect's top-left.
        // Using post-operations in this order keeps the translation unscaled. A 500x400 subject
        // placed into (100,200,350,400) is scaled 0.5 both ways and then moved to (100,200).
        Matrix matrix = new Matrix();
        float scaleX = (float) subjectRt.width() / subjectBitmap.getWidth();
        float scaleY = (float) subjectRt.height() / subjectBitmap.getHeight();
        matrix.postScale(scaleX, scaleY);
        matrix.postTranslate(subjectRt.left, subjectRt.top);
        // Rotation is applied last, around the rect's centre in background coordinates, so the
        // subject turns in place. A zero angle skips the call.
        if (subjectRotate != 0) {
            matrix.postRotate(subjectRotate, subjectRt.centerX(), subjectRt.centerY());
        }

        Bitmap subjectInputBitmap = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(subjectInputBitmap);
        // The white fill leaves everything outside the subject white in the paste image.
        canvas.drawColor(0xFFFFFFFF);
        canvas.drawBitmap(subjectBitmap, matrix, paint);
        resultList.add(subjectInputBitmap);

        // 蒙版Bitmap
        Bitmap maskBitmap = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.RGB_565);
        Canvas maskCanvas = new Canvas(maskBitmap);
        maskCanvas.drawColor(0xFFFFFFFF);
        // The mask draws a black-filled copy of the subject with the same matrix and paint as the
        // paste, so the black shape sits exactly where the subject was drawn, on white.
        Bitmap solidSubjectBitmap = ImageUtil.setSolidColor(subjectBitmap, 0xFF000000);
        maskCanvas.drawBitmap(solidSubjectBitmap, matrix, paint);
        resultList.add(maskBitmap);

        return resultList;
    }

    /**
     * 合成换背景预览Bitmap
     *
     * @param referenceBitmap
     * @param subjectBitmap
     * @param subjectRt
     * @param subjectRotate
     * @param shotScreenWidth
     * @param shotScreenHeight
     */
    public Bitmap generateAIBackgroundPreviewBitmap(Bitmap referenceBitmap, Bitmap subjectBitmap, Rect subjectRt, float subjectRotate, int shotScreenWidth, int shotScreenHeight) {
        // All inputs and a positive screen size are required, otherwise returns null.
        if (referenceBitmap == null || subjectBitmap == null || subjectRt == null || subjectRt.isEmpty() || shotScreenWidth <= 0 || shotScreenHeight <= 0) {
            return null;
        }

        // 生成新的subjectRt
        RectF subjectFRt = new RectF(subjectRt);
        // The rect is converted from screen coordinates to reference-bitmap coordinates using the
        // width ratio alone, applied to all four edges. With a screen 1080 wide and a reference
        // 2160 wide, the ratio is 2 and (100,200,300,500) becomes (200,400,600,1000).
        if (referenceBitmap.getWidth() != shotScreenWidth) {
            float ratio = (float) referenceBitmap.getWidth() / shotScreenWidth;
            subjectFRt.top *= ratio;
            subjectFRt.bottom *= ratio;
            subjectFRt.left *= ratio;
            subjectFRt.right *= ratio;
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        // The preview has the reference's size and config. The reference is drawn unscaled at the
        // origin as the backdrop.
        Bitmap previewBitmap = Bitmap.createBitmap(referenceBitmap.getWidth(), referenceBitmap.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(previewBitmap);
        canvas.drawBitmap(referenceBitmap, 0, 0, paint);


        // Same scale, translate and rotate order as generateAIBackgroundInputBitmaps, but in float
        // coordinates. Here the rotation is applied even when it is 0, which leaves the matrix
        // unchanged.
        Matrix matrix = new Matrix();
        float scaleX = subjectFRt.width() / subjectBitmap.getWidth();
        float scaleY = subjectFRt.height() / subjectBitmap.getHeight();
        matrix.postScale(scaleX, scaleY);
        matrix.postTranslate(subjectFRt.left, subjectFRt.top);
        matrix.postRotate(subjectRotate, subjectFRt.centerX(), subjectFRt.centerY());
        canvas.drawBitmap(subjectBitmap, matrix, paint);

        return previewBitmap;
    }


    /**
     * 生成物体的初始矩形
     *
     * @param shootWidth
     * @param shootHeight
     * @param digOutWidth
     * @param digOutHeight
     * @param alignBottom
     */
    public Rect generateAIBackgroundSubjectRt(int shootWidth, int shootHeight, int digOutWidth, int digOutHeight, Boolean alignBottom) {
        // Every dimension must be positive, otherwise returns null.
        if (shootWidth <= 0 || shootHeight <= 0 || digOutWidth <= 0 || digOutHeight <= 0) {
            return null;
        }

        // 创建物体的宽高
        float width = shootWidth * 0.7285f;
        float height = shootHeight * 0.5254f;
        if (digOutWidth < digOutHeight) {
            width = shootWidth * 0.5254f;
            height = shootHeight * 0.7285f;
        }

        Rect baseRect = new Rect();
        // The box is centred horizontally, with its vertical centre at 51.66% of the shoot height.
        // Continuing the example: left 135, top 507 (1033.2 - 525.4 truncated), right 863, bottom
        // 1557.
        baseRect.left = (int) ((shootWidth - width) / 2.0f);
        baseRect.top = (int) (shootHeight * 0.5166f - height / 2.0f);
        baseRect.right = (int) (baseRect.left + width);
        baseRect.bottom = (int) (baseRect.top + height);

        // 抠图结果图缩放到fitRect中
        float scaleRatio = Math.min(((float) baseRect.width()) / digOutWidth, ((float) baseRect.height()) / digOutHeight);
        Rect fitRect = new Rect();
        fitRect.left = (int) (baseRect.left + (baseRect.width() - digOutWidth * scaleRatio) / 2.0f);
        fitRect.top = (int) (baseRect.top + (baseRect.height() - digOutHeight * scaleRatio) / 2.0f);
        // Bottom alignment pins the subject to the bottom edge of the shoot area. In the example,
        // top becomes 2000 - 546 = 1454 and bottom becomes 2000.
        if (alignBottom) {
            fitRect.top = shootHeight - (int) (digOutHeight * scaleRatio);
        }
        fitRect.right = fitRect.left + (int) (digOutWidth * scaleRatio);
        fitRect.bottom = fitRect.top + (int) (digOutHeight * scaleRatio);

        return fitRect;
    }

    public Bitmap getSubjectBitmap() {
        return mSubjectBitmap;
    }

    public void setSubjectBitmap(Bitmap subjectBitmap) {
        this.mSubjectBitmap = subjectBitmap;
    }

    public Rect getSubjectRt() {
        return mSubjectRt;
    }

    /**
     * The rect and rotation are always replaced together, so a stored rotation always belongs to
     * the stored rect.
     */
    public void setSubjectRtAndRotate(Rect subjectRt, float rotate) {
        this.mSubjectRt = subjectRt;
        this.mSubjectRotate = rotate;
    }

    public float getSubjectRotate() {
        return mSubjectRotate;
    }

    public Bitmap getReferenceBitmap() {
        return mReferenceBitmap;
    }

    public boolean getReferenceBitmapHasAlpha() {
        return mReferenceBitmapHasAlpha;
    }

    public void setReferenceBitmap(Bitmap referenceBitmap, boolean hasAlpha) {
        this.mReferenceBitmap = referenceBitmap;
        this.mReferenceBitmapHasAlpha = hasAlpha;
    }

    public AIBackgroundMakeDetail getMakeSucceedDetail() {
        return mMakeSucceedDetail;
    }

    public void setMakeSucceedDetail(AIBackgroundMakeDetail detail) {
        this.mMakeSucceedDetail = detail;
    }

    /**
     * 上传多张图片图片
     *
     * @param inputImageBitmap
     * @param inputHasAlpha
     * @param maskBitmap
     * @param refImageBitmap
     * @param refHasAlpha
     * @param completeCb
     */
    public void uploadAIBackgroundMultiImages(Bitmap inputImageBitmap, boolean inputHasAlpha, Bitmap maskBitmap, Bitmap refImageBitmap, boolean refHasAlpha,
                                              Callback.OnComplete4<Boolean, String, String, String> completeCb) {
        // Without a callback nothing is uploaded.
        if (completeCb == null) {
            return;
        }

        // Input and mask are required. If either is missing, the callback reports failure with all
        // URLs null.
        if (inputImageBitmap == null || maskBitmap == null) {
            completeCb.onComplete(false, null, null, null);
            return;
        }

        final String[] inputImageUrl = {null};
        final String[] maskImageUrl = {null};
        final String[] referenceImageUrl = {null};
        // The number of uploads to wait for: 2 for input and mask, 3 when a reference is given.
        int part = 2;
        if (refImageBitmap != null) {
            part = 3;
        }

        // This counter and the combined success flag are shared by every upload callback. The
        // final callback fires when the count reaches the expected number, whatever order the
        // uploads finish in.
        final int[] part_index = {0};
        final boolean[] result = {true};

        {
            // 上传输入图片
            int finalPart = part;
            // The uploads start one after another without waiting. A failure detected before any
            // request (such as a failed save) calls back at once, inside this call.
            uploadAIBackgroundSingleImage(inputImageBitmap, inputHasAlpha, new Callback.OnComplete2<Boolean, String>() {
                @Override
                public void onComplete(Boolean rst, String s) {
                    if (!rst) {
                        // One failed upload makes the overall result false. URLs from uploads that
                        // succeeded are still passed on, and a failed one leaves null.
                        result[0] = false;
                    }

                    part_index[0]++;
                    // The URL is stored before the count check, so whichever callback arrives last
                    // sees every URL.
                    inputImageUrl[0] = s;
                    if (part_index[0] >= finalPart) {
                        completeCb.onComplete(result[0], inputImageUrl[0], maskImageUrl[0], referenceImageUrl[0]);
                    }
                }
            });
        }

        {
            // 上传输入的蒙版图片
            int finalPart = part;
            // The mask is always saved without alpha.
            uploadAIBackgroundSingleImage(maskBitmap, false, new Callback.OnComplete2<Boolean, String>() {
                @Override
                public void onComplete(Boolean rst, String s) {
                    if (!rst) {
                        result[0] = false;
                    }

                    part_index[0]++;
                    maskImageUrl[0] = s;
                    if (part_index[0] >= finalPart) {
                        completeCb.onComplete(result[0], inputImageUrl[0], maskImageUrl[0], referenceImageUrl[0]);
                    }
                }
            });
        }

        // The reference is uploaded only when present. Otherwise referenceImageUrl stays null in
        // the final callback.
        if (refImageBitmap != null) {
            // 上传参考图片
            int finalPart = part;
            uploadAIBackgroundSingleImage(refImageBitmap, refHasAlpha, new Callback.OnComplete2<Boolean, String>() {
                @Override
                public void onComplete(Boolean rst, String s) {
                    if (!rst) {
                        result[0] = false;
                    }

                    part_index[0]++;
                    referenceImageUrl[0] = s;
                    if (part_index[0] >= finalPart) {
                        completeCb.onComplete(result[0], inputImageUrl[0], maskImageUrl[0], referenceImageUrl[0]);
                    }
                }
            });
        }
    }

    /**
     * 上传单张图片
     *
     * @param imageBitmap
     * @param hasAlpha
     * @param completeCb
     */
    public void uploadAIBackgroundSingleImage(Bitmap imageBitmap, boolean hasAlpha,
                                              Callback.OnComplete2<Boolean, String> completeCb) {
        if (completeCb == null) {
            return;
        }

        // A null bitmap fails immediately with a null URL.
        if (imageBitmap == null) {
            completeCb.onComplete(false, null);
            return;
        }

        // 根据需要， 进行bitmap缩放
        float scaleRatio = 1;
        // The longer side is capped at 2000 while keeping the aspect ratio. 4000x3000 becomes
        // 2000x1500 at ratio 0.5. Exactly 2000x2000 is not scaled because the test is strict.
        if (imageBitmap.getWidth() > 2000
                || imageBitmap.getHeight() > 2000) {
            scaleRatio = Math.min(2000.0f / imageBitmap.getWidth(),
                    2000.0f / imageBitmap.getHeight());
        }

        // The caller's bitmap is uploaded as-is unless scaling was needed.
        Bitmap bitmapToUpload = imageBitmap;
        if (scaleRatio != 1) {
            bitmapToUpload = ImageUtil.scaleBitmap(imageBitmap, scaleRatio, scaleRatio);
        }

        // 保存Bitmap
        String inputImageFilePath = PathUtil.getCacheImagePath(UUID.randomUUID().toString(), hasAlpha);
        // A random UUID file name keeps parallel uploads from the same batch from overwriting each
        // other. The same hasAlpha flag goes to both the path helper and the saver.
        boolean rst = ImageUtil.saveBitmapToPath(bitmapToUpload, inputImageFilePath, hasAlpha);
        // If saving fails, no request is sent and the callback gets failure.
        if (!rst) {
            completeCb.onComplete(false, null);
            return;
        }

        Api.getInstance().uploadAIBackgroundImage(inputImageFilePath).subscribe(new ApiListener<BaseResponse<AIUploadResult>>() {
            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // The callback runs first, then the temporary file is removed. The success path
                // below deletes it the same way, so the cache file is removed on both outcomes.
                completeCb.onComplete(false, null);

                // 删除本地保存的图片文件
                FileUtil.deleteDirOrFile(inputImageFilePath);
            }

            @Override
            public void onResponse(BaseResponse<AIUploadResult> response) {
                String imageUrl = null;
                if (response != null && response.isSucceed() && response.getResult() != null) {
                    imageUrl = response.getResult().imageUrl;
                }

                // Success requires a succeeded response with a non-empty imageUrl. Anything else
                // reports false with a null URL.
                if (!TextUtils.isEmpty(imageUrl)) {
                    completeCb.onComplete(true, imageUrl);
                } else {
                    completeCb.onComplete(false, null);
                }

                // 删除本地保存的图片文件
                FileUtil.deleteDirOrFile(inputImageFilePath);
            }
        });
    }


    /**
     * 上传图片并执行AI换背景
     *
     * @param inputImageBitmap
     * @param maskImageBitmap
     * @param referenceImageBitmap
     * @param prompt
     * @param tmpltId
     * @param completeCb
     */
    public void uploadAndDoAIBackground(Bitmap inputImageBitmap, Bitmap maskImageBitmap, Bitmap referenceImageBitmap,
                                        String prompt, long tmpltId,
                                        Callback.OnComplete6<Integer, Integer, String, String, Bitmap, Boolean> completeCb) {
        if (completeCb == null) {
            return;
        }

        // Missing input or mask uses the same (-1, -1) code as doAIBackground.
        if (inputImageBitmap == null || maskImageBitmap == null) {
            completeCb.onComplete(-1, -1, null, null, null, false);
            return;
        }

        // Both the input and the reference are uploaded without alpha.
        uploadAIBackgroundMultiImages(inputImageBitmap, false, maskImageBitmap, referenceImageBitmap, false,
                new Callback.OnComplete4<Boolean, String, String, String>() {
                    @Override
                    public void onComplete(Boolean rst, String inputUrl, String maskUrl, String refUrl) {

                        // Success is judged only by the input and mask URLs. If the reference is
                        // absent or its upload fails, the job still continues with refUrl null.
                        // Missing URLs report (-2, -1).
                        if (TextUtils.isEmpty(inputUrl) || TextUtils.isEmpty(maskUrl)) {
                            completeCb.onComplete(-2, -1, null, null, null, false);
                            return;
                        }

                        // 上传图片成功， 再进行换背景接口请求
                        doAIBackground(inputUrl, maskUrl, refUrl, prompt, tmpltId, null,
                                completeCb);
                    }
                });
    }
}
