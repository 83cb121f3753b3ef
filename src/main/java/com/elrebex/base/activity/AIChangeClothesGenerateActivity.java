/*
 * Runs one AI clothes-replacement job on an input photo, a mask and a reference image, then lets
 * the user retry, save or report the result. launchActivity stores the three bitmaps in the
 * AIManager singleton and passes any already uploaded image URLs as intent extras. onCreate reads
 * both back and, when all three bitmaps exist, sizes the preview box and starts doReplaceImpl.
 * doReplaceImpl uploads whichever images lack a URL, then calls doAIReplace with a progress
 * callback that records the task id and queue position, and a completion callback that shows the
 * result or an error. onDestroy cancels a task still in flight and deletes the feedback image
 * directory.
 */
package com.elrebex.base.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieAnimationView;
import com.elrebex.base.Callback;
import com.elrebex.base.R;
import com.elrebex.base.ReceiverAction;
import com.elrebex.base.manager.AIManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.model.UserInfo;
import com.elrebex.base.ui.dialog.AIQuotaPromptDialog;
import com.elrebex.base.ui.dialog.DesignSavePromptDialog;
import com.elrebex.base.util.EditUtils;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.ImageUtil;
import com.elrebex.base.util.PathUtil;
import com.elrebex.base.util.PermissionUtil;
import com.elrebex.base.util.ProgressUtils;
import com.elrebex.base.util.QMUI.QMUIDisplayHelper;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.ToastUtil;

import java.util.ArrayList;
import java.util.UUID;

/**
 * mTaskId is shared by three places: the progress callback sets it, the completion callback clears
 * it, and onDestroy cancels the job while it is still set.
 */
public class AIChangeClothesGenerateActivity extends BaseFragmentActivity implements View.OnClickListener
{
    /**
     * Each URL extra is put only when non-empty, so a missing extra reads back as null in
     * onCreate, and doReplaceImpl then treats that image as needing an upload.
     */
    private static final String EXTRA_AI_ORIGIN_IMAGE_URL = "EXTRA_AI_ORIGIN_IMAGE_URL";
    private static final String EXTRA_AI_MASK_IMAGE_URL = "EXTRA_AI_MASK_IMAGE_URL";
    private static final String EXTRA_AI_REFERENCE_IMAGE_URL = "EXTRA_AI_REFERENCE_IMAGE_URL";
    /**
     * Matched in onRequestPermissionsResult so that saving resumes once media write permission is
     * granted.
     */
    private static final int REQUEST_CODE_PERMISSION_SAVE_DESIGN = 10170;

    private FrameLayout mContentLayout;
    private ImageView mPreviewImgView;
    private LinearLayout mProcessAnimLayout;
    private LottieAnimationView mProcessLottieView;
    private TextView mProcessDescTxtView;
    private LinearLayout mRemakeAndSaveLayout;
    private ImageView mFeedbackImgView;
    private Bitmap mInputBitmap;
    /**
     * Decides the saved file format: it is passed to saveBitmapToAlbumAsync and picks .png over
     * .jpg for the feedback file, even though the saved image is the generated result.
     */
    private boolean mInputBitmapHasAlpha;
    private Bitmap mMaskBitmap;
    private Bitmap mReferenceBitmap;
    private boolean mReferenceBitmapHasAlpha;
    /**
     * Set only when the completion callback delivers a non-null bitmap; saveImpl and feedbackImpl
     * return early while it is null.
     */
    private Bitmap mReplaceResultBitmap;
    /**
     * Made unique per activity instance with a random UUID; feedback files are written under this
     * prefix, and onDestroy deletes it.
     */
    private String mFeedbackImageRootPath;
    /**
     * For each of these three URLs, null or empty means the image must be uploaded; a successful
     * upload stores its URL here, so a later remake skips that upload.
     */
    private String mInputImageUrl;
    private String mMaskImageUrl;
    private String mReferenceImageUrl;
    /**
     * Non-null only between the first progress report of a job and its completion.
     */
    private String mTaskId;
    /**
     * Holds the first positive queue total reported during the current run; doReplaceImpl resets
     * it to 0, so the denominator in the queue text stays fixed for the whole run.
     */
    private int mQueueTotalNum;

    @Override
    protected int getStateBarColor()
    {
        return Color.WHITE;
    }

    @Override
    protected boolean isHandleStateBar()
    {
        return true;
    }

    /**
     * Returns without launching when inputBitmap is null. Mask and reference may still be null
     * here, but onCreate then starts no job and leaves only an empty screen.
     */
    public static void launchActivity(Context context,
                                      Bitmap inputBitmap, boolean inputBitmapHasAlpha, String originImageUrl,
                                      Bitmap maskBitmap, String maskImageUrl,
                                      Bitmap referenceBitmap, boolean referenceBitmapHasAlpha, String referenceImageUrl)
    {
        if (null == inputBitmap)
        {
            return;
        }

        // These must be stored before startActivity, because onCreate reads them back from the
        // same singleton rather than from the intent.
        AIManager.getInstance().setAIReplaceBitmap(inputBitmap, inputBitmapHasAlpha);
        AIManager.getInstance().setAIReplaceMaskBitmap(maskBitmap);
        AIManager.getInstance().setAIReplaceReferenceBitmap(referenceBitmap, referenceBitmapHasAlpha);

        Intent intent = new Intent(context, AIChangeClothesGenerateActivity.class);

        if (!TextUtils.isEmpty(originImageUrl))
        {
            intent.putExtra(EXTRA_AI_ORIGIN_IMAGE_URL, originImageUrl);
        }

        if (!TextUtils.isEmpty(maskImageUrl))
        {
            intent.putExtra(EXTRA_AI_MASK_IMAGE_URL, maskImageUrl);
        }

        if (!TextUtils.isEmpty(referenceImageUrl))
        {
            intent.putExtra(EXTRA_AI_REFERENCE_IMAGE_URL, referenceImageUrl);
        }

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // 设置布局
        setContentView(R.layout.activity_ai_change_clothes_generate);

        mContentLayout = findViewById(R.id.flayout_content);
        mPreviewImgView = findViewById(R.id.imgv_preview);
        mProcessAnimLayout = findViewById(R.id.llayout_anim);
        mProcessLottieView = findViewById(R.id.lottiev_anim);
        mProcessDescTxtView = findViewById(R.id.txt_anim_desc);
        mRemakeAndSaveLayout = findViewById(R.id.llayout_remake_and_save);
        mFeedbackImgView = findViewById(R.id.imgv_feedback);

        // 设置点击监听器
        findViewById(R.id.imgv_back).setOnClickListener(this);
        findViewById(R.id.llayout_remake).setOnClickListener(this);
        findViewById(R.id.llayout_save).setOnClickListener(this);
        mFeedbackImgView.setOnClickListener(this);

        // 初始化数据
        mFeedbackImageRootPath = PathUtil.getImageTempPath(UUID.randomUUID().toString());
        mInputBitmap = AIManager.getInstance().getAIReplaceBitmap();
        mInputBitmapHasAlpha = AIManager.getInstance().getAIReplaceBitmapHasAlpha();
        mMaskBitmap = AIManager.getInstance().getAIReplaceMaskBitmap();
        mReferenceBitmap = AIManager.getInstance().getAIReplaceReferenceBitmap();
        mReferenceBitmapHasAlpha = AIManager.getInstance().getAIReplaceReferenceBitmapHasAlpha();

        if (null != getIntent())
        {
            mInputImageUrl = getIntent().getStringExtra(EXTRA_AI_ORIGIN_IMAGE_URL);
            mMaskImageUrl = getIntent().getStringExtra(EXTRA_AI_MASK_IMAGE_URL);
            mReferenceImageUrl = getIntent().getStringExtra(EXTRA_AI_REFERENCE_IMAGE_URL);
        }

        // A job starts only when all three bitmaps were handed over; otherwise no preview sizing
        // or generation happens.
        if (null != mInputBitmap && null != mMaskBitmap && null != mReferenceBitmap)
        {
            prepareAndDoReplace();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A non-empty id means the progress callback reported a job that has not completed yet, so
        // the server-side task is cancelled with the screen.
        if (!TextUtils.isEmpty(mTaskId))
        {
            AIManager.getInstance().cancelAIReplace(mTaskId);
        }

        // 删除意见反馈图片所在的目录
        FileUtil.deleteDirOrFile(mFeedbackImageRootPath);
    }

    @Override
    public void onEventReceive(int event, Intent intent)
    {
        super.onEventReceive(event, intent);

        // doReplaceImpl hides the remake and save buttons, and this is the only place in this
        // class that shows them again.
        if (ReceiverAction.ACTION_USER_INFO_CHANGED == event)
        {
            mRemakeAndSaveLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        if (R.id.imgv_back == id)
        {
            finish();
        }
        else if (R.id.llayout_remake == id)
        {
            // VIPs may retry freely. Other users need userInfo.fileDownload above zero; with 0 or
            // with no user info the quota dialog appears instead and no job starts.
            if (UserManager.getInstance().isVip())
            {
                doReplaceImpl();
            }
            else
            {
                UserInfo userInfo = UserManager.getInstance().getUserInfo();
                if (null != userInfo && userInfo.fileDownload > 0)
                {
                    doReplaceImpl();
                }
                else
                {
                    AIQuotaPromptDialog.showDialog(getSupportFragmentManager());
                }
            }
        }
        else if (R.id.llayout_save == id)
        {
            // Non-VIP users first see a prompt dialog, and only its save click continues. Both
            // paths then request media write permission when it is lacking, and saving resumes in
            // onRequestPermissionsResult.
            if (!UserManager.getInstance().isVip())
            {
                DesignSavePromptDialog.showDialog(getSupportFragmentManager(), new DesignSavePromptDialog.OnDesignSavePromptListener()
                {
                    @Override
                    public void onSaveDesignClick()
                    {
                        if (PermissionUtil.lackMediaWritePermission())
                        {
                            PermissionUtil.requestMediaWritePermission(AIChangeClothesGenerateActivity.this, REQUEST_CODE_PERMISSION_SAVE_DESIGN);
                        }
                        else
                        {
                            saveImpl();
                        }
                    }
                });
            }
            else
            {
                if (PermissionUtil.lackMediaWritePermission())
                {
                    PermissionUtil.requestMediaWritePermission(AIChangeClothesGenerateActivity.this, REQUEST_CODE_PERMISSION_SAVE_DESIGN);
                }
                else
                {
                    saveImpl();
                }
            }
        }
        else if (R.id.imgv_feedback == id)
        {
            feedbackImpl();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // saveImpl runs only when the request code matches and every requested permission was
        // granted; a denial does nothing.
        boolean allGranted = PermissionUtil.checkPermissionsGrantResults(permissions, grantResults);
        if (REQUEST_CODE_PERMISSION_SAVE_DESIGN == requestCode && allGranted)
        {
            saveImpl();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Finishes directly, and onDestroy then cancels any running task.
        finish();
    }

    private void prepareAndDoReplace()
    {
        if (null == mInputBitmap)
        {
            return;
        }

        // Fits the preview box to the input's aspect ratio inside 93% of the screen width and the
        // height left after the status bar, the navigation bar and 170dp. For example, with
        // 1000x1500 available (ratio 0.667) and an 800x600 input (ratio 1.333), width binds and
        // height becomes 600/800*1000 = 750, giving a 1000x750 box.
        float contentWidth = ScreenUtil.getRawScreenWidth(this) * 0.93f;
        float contentHeight = ScreenUtil.getRawScreenHeight(this) - QMUIDisplayHelper.getStatusBarHeight(this) - QMUIDisplayHelper.getNavMenuHeight(this) - ScreenUtil.dp2px(170);

        // If the input is narrower than the box, height binds instead: a 600x1200 input (ratio
        // 0.5) in a 1000x1500 space gives width 0.5*1500 = 750, so the box is 750x1500.
        if (mInputBitmap.getWidth() / (float)mInputBitmap.getHeight() < contentWidth / contentHeight)
        {
            contentWidth = mInputBitmap.getWidth() / (float) mInputBitmap.getHeight() * contentHeight;
        }
        else
        {
            contentHeight = mInputBitmap.getHeight() / (float) mInputBitmap.getWidth() * contentWidth;
        }

        // The cast requires the content layout's parent to be a LinearLayout.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)mContentLayout.getLayoutParams();
        layoutParams.width = (int)contentWidth;
        layoutParams.height = (int)contentHeight;
        mContentLayout.setLayoutParams(layoutParams);

        doReplaceImpl();
    }

    // 执行换衣服的核心逻辑
    private void doReplaceImpl()
    {
        // Resets the screen for a new run. It shows the original image again, hides the buttons
        // and the feedback icon, and restarts the animation; the queue text stays hidden until a
        // progress report arrives with a positive queueNum.
        mPreviewImgView.setImageBitmap(mInputBitmap);
        mRemakeAndSaveLayout.setVisibility(View.INVISIBLE);
        mFeedbackImgView.setVisibility(View.GONE);

        mQueueTotalNum = 0;
        mProcessAnimLayout.setVisibility(View.VISIBLE);
        mProcessLottieView.playAnimation();
        mProcessDescTxtView.setVisibility(View.INVISIBLE);

        Callback.OnComplete3<String, Integer, Integer> progressCb = new Callback.OnComplete3<String, Integer, Integer>()
        {
            @Override
            public void onComplete(String taskId, Integer queueNum, Integer queueTotalNum)
            {
                // The id is recorded on every report so that onDestroy can cancel the job; reports
                // with queueNum of 0 or less change nothing else.
                mTaskId = taskId;
                if (queueNum > 0)
                {
                    if (0 == mQueueTotalNum && queueTotalNum > 0)
                    {
                        mQueueTotalNum = queueTotalNum;
                    }

                    mProcessDescTxtView.setVisibility(View.VISIBLE);
                    // 如果队列数量大于1则显示队列排队数信息，否则显示正在生成中
                    if (queueNum > 1 && mQueueTotalNum > 1)
                    {
                        mProcessDescTxtView.setText(String.format(getString(R.string.queue_progress_desc_format), queueNum, mQueueTotalNum));
                    }
                    else
                    {
                        mProcessDescTxtView.setText(R.string.processing);
                    }
                }
            }
        };
        // Called by AIManager when a job ends, and directly with code -10 and apiCode -10 when any
        // upload fails, so every path ends here.
        Callback.OnComplete4<Integer, Integer, String, Bitmap> completeCb = new Callback.OnComplete4<Integer, Integer, String, Bitmap>()
        {
            @Override
            public void onComplete(Integer code, Integer apiCode, String taskId, Bitmap resultBitmap)
            {
                // 隐藏过程动画
                mProcessAnimLayout.setVisibility(View.GONE);
                mProcessLottieView.cancelAnimation();

                // A non-null bitmap means success. It is kept for save and feedback, and the
                // feedback icon appears only in this case.
                if (null != resultBitmap)
                {
                    // 显示结果图片
                    mReplaceResultBitmap = resultBitmap;
                    mPreviewImgView.setVisibility(View.VISIBLE);
                    mPreviewImgView.setImageBitmap(resultBitmap);

                    mFeedbackImgView.setVisibility(View.VISIBLE);
                }
                else if (-3 == code && -1 == apiCode && !TextUtils.isEmpty(taskId))
                {
                    // code = -3 && apiCode = -1 时直接提示返回的文案
                    ToastUtil.showShort(taskId);
                }
                else
                {
                    // Every other failure, including the -10 upload failure, shows both codes.
                    ToastUtil.showShort(String.format("AIChangeClothes failed, code:%d, apiCode:%d", code, apiCode));
                }

                // Cleared after every completion so onDestroy does not cancel a finished job. User
                // info is refreshed after every outcome, success or failure.
                mTaskId = null;
                // 重新更新用户信息
                UserManager.getInstance().updateUserInfo();
            }
        };
        // When all three URLs are known, for example on a remake after earlier uploads succeeded,
        // the job starts without uploading anything.
        if (!TextUtils.isEmpty(mInputImageUrl) && !TextUtils.isEmpty(mMaskImageUrl) && !TextUtils.isEmpty(mReferenceImageUrl))
        {
            AIManager.getInstance().doAIReplace(mInputImageUrl, mMaskImageUrl, mReferenceImageUrl, "", progressCb, completeCb);
        }
        else
        {
            // Counts the images that still need uploading. Each upload callback bumps a shared
            // counter, and the callback that brings it to this count either starts the job or
            // reports failure.
            int uploadCount = 0;
            if (TextUtils.isEmpty(mInputImageUrl))
            {
                uploadCount += 1;
            }

            if (TextUtils.isEmpty(mMaskImageUrl))
            {
                uploadCount += 1;
            }

            if (TextUtils.isEmpty(mReferenceImageUrl))
            {
                uploadCount += 1;
            }

            // Single-element arrays give the anonymous callbacks a counter and a flag they can
            // change. For example, with two uploads: the first fails, setting the flag at count 1;
            // the second succeeds at count 2, sees the flag and calls completeCb with -10.
            final int[] uploadCompleteCount = {0};
            final int finalUploadCount = uploadCount;
            // 任一上传失败，全部完成后按失败处理
            final boolean[] uploadFailed = {false};

            if (TextUtils.isEmpty(mInputImageUrl))
            {
                // On success the URL is stored before the count check, so a remake reuses it even
                // if another upload in the same run failed.
                AIManager.getInstance().uploadAIReplaceSingleImage(mInputBitmap, mInputBitmapHasAlpha, new Callback.OnComplete2<Boolean, String>()
                {
                    @Override
                    public void onComplete(Boolean succeed, String url)
                    {
                        uploadCompleteCount[0]++;
                        if (succeed)
                        {
                            mInputImageUrl = url;
                            // Only the last upload to finish, with no failure flagged, starts the
                            // job; earlier finishers just record their result.
                            if (uploadCompleteCount[0] >= finalUploadCount && !uploadFailed[0])
                            {
                                AIManager.getInstance().doAIReplace(mInputImageUrl, mMaskImageUrl, mReferenceImageUrl, "", progressCb, completeCb);
                            }
                            else if (uploadCompleteCount[0] >= finalUploadCount)
                            {
                                completeCb.onComplete(-10, -10, null, null);
                            }
                        }
                        else
                        {
                            uploadFailed[0] = true;
                            if (uploadCompleteCount[0] >= finalUploadCount)
                            {
                                completeCb.onComplete(-10, -10, null, null);
                            }
                        }
                    }
                });
            }

            if (TextUtils.isEmpty(mMaskImageUrl))
            {
                // The mask is always uploaded with hasAlpha false; otherwise it follows the same
                // counting rules as the input upload.
                AIManager.getInstance().uploadAIReplaceSingleImage(mMaskBitmap, false, new Callback.OnComplete2<Boolean, String>()
                {
                    @Override
                    public void onComplete(Boolean succeed, String url)
                    {
                        uploadCompleteCount[0]++;
                        if (succeed)
                        {
                            mMaskImageUrl = url;
                            if (uploadCompleteCount[0] >= finalUploadCount && !uploadFailed[0])
                            {
                                AIManager.getInstance().doAIReplace(mInputImageUrl, mMaskImageUrl, mReferenceImageUrl, "", progressCb, completeCb);
                            }
                            else if (uploadCompleteCount[0] >= finalUploadCount)
                            {
                                completeCb.onComplete(-10, -10, null, null);
                            }
                        }
                        else
                        {
                            uploadFailed[0] = true;
                            if (uploadCompleteCount[0] >= finalUploadCount)
                            {
                                completeCb.onComplete(-10, -10, null, null);
                            }
                        }
                    }
                });
            }

            if (TextUtils.isEmpty(mReferenceImageUrl))
            {
                // Same counting and failure rules as the other two uploads, using the reference's
                // own alpha flag.
                AIManager.getInstance().uploadAIReplaceSingleImage(mReferenceBitmap, mReferenceBitmapHasAlpha, new Callback.OnComplete2<Boolean, String>()
                {
                    @Override
                    public void onComplete(Boolean succeed, String url)
                    {
                        uploadCompleteCount[0]++;
                        if (succeed)
                        {
                            mReferenceImageUrl = url;
                            if (uploadCompleteCount[0] >= finalUploadCount && !uploadFailed[0])
                            {
                                AIManager.getInstance().doAIReplace(mInputImageUrl, mMaskImageUrl, mReferenceImageUrl, "", progressCb, completeCb);
                            }
                            else if (uploadCompleteCount[0] >= finalUploadCount)
                            {
                                completeCb.onComplete(-10, -10, null, null);
                            }
                        }
                        else
                        {
                            uploadFailed[0] = true;
                            if (uploadCompleteCount[0] >= finalUploadCount)
                            {
                                completeCb.onComplete(-10, -10, null, null);
                            }
                        }
                    }
                });
            }
        }
    }

    // 保存
    private void saveImpl()
    {
        // Nothing to save until a run has produced a result.
        if (mReplaceResultBitmap == null)
        {
            return;
        }

        // 如果不是VIP需要加上水印
        Bitmap bitmap = mReplaceResultBitmap;
        // Non-VIP saves get a small watermark, and the watermarked bitmap is what gets written to
        // the album.
        if (!UserManager.getInstance().isVip())
        {
            bitmap = EditUtils.getWatermarkBitmap(this, mReplaceResultBitmap, EditUtils.WATER_MARKER_TYPE.SMALL_MARKER);
        }

        // The loading dialog is dismissed in the async callback, which then shows a success or
        // failure toast.
        ProgressUtils.showLoadingDialog(this, getString(R.string.saving), 1);
        ImageUtil.saveBitmapToAlbumAsync(this, bitmap, mInputBitmapHasAlpha, 100, new Callback.OnComplete1<Boolean>()
        {
            @Override
            public void onComplete(Boolean result)
            {
                ProgressUtils.dismissLoadingDialog();
                if (result)
                {
                    ToastUtil.showShort(R.string.save_succeed);
                }
                else
                {
                    ToastUtil.showShort(R.string.save_failed);
                }
            }
        });
    }

    private void feedbackImpl()
    {
        if (null == mReplaceResultBitmap)
        {
            return;
        }

        // 保存图片到缓存目录
        ArrayList<String> feedbackImagePaths = new ArrayList<>();
        // Each report writes a new file with a random name under the per-instance prefix, using
        // .png when the input had alpha and .jpg otherwise.
        String filePath = mFeedbackImageRootPath + UUID.randomUUID().toString() + (mInputBitmapHasAlpha ? ".png" : ".jpg");
        boolean result = ImageUtil.saveBitmapToPath(mReplaceResultBitmap, filePath, mInputBitmapHasAlpha);
        if (result)
        {
            feedbackImagePaths.add(filePath);
        }

        // FeedbackActivity opens only if the file was written; a failed write does nothing and
        // shows no message.
        if (!feedbackImagePaths.isEmpty())
        {
            FeedbackActivity.launchActivity(AIChangeClothesGenerateActivity.this, getString(R.string.report_ai_image_violations), feedbackImagePaths);
        }
    }
}
