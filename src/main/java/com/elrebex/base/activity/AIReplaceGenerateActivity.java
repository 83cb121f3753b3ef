/*
 * Shows one AI replace run for a single image. launchActivity parks the input, mask and reference
 * bitmaps in AIManager and puts the prompt in the intent; onCreate reads them back, sizes the
 * preview frame and starts generation. doReplaceImpl uploads the images once and caches their
 * URLs, then calls doAIReplace with a progress callback that shows the queue position and a
 * completion callback that shows the result or a toast. The result bitmap is then used by save,
 * which adds a watermark for non-VIP users, and by feedback, which writes it to a per-page temp
 * folder that onDestroy deletes.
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
import com.elrebex.base.Const;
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
 * AI图片替换预览确认页面
 */
public class AIReplaceGenerateActivity extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * Outer frame whose width and height prepareAndDoReplace sets to fit the input image's aspect
     * ratio before the first run.
     */
    private FrameLayout mContentLayout;
    private ImageView mPreviewImgView;
    // 生成过程动效
    private LinearLayout mProcessAnimLayout;
    private LottieAnimationView mProcessLottieView;
    private TextView mProcessDescTxtView;
    private LinearLayout mRemakeAndSaveLayout;
    private ImageView mFeedbackImgView;

    // 需要操作的文件输入
    private Bitmap mInputBitmap;
    /**
     * Whether the input has transparency; it picks PNG over JPG for the feedback file and is
     * passed to the upload and to the album save.
     */
    private boolean mInputBitmapHasAlpha;
    private Bitmap mMaskBitmap;
    private String mPrompt;
    private Bitmap mReferenceBitmap;
    private boolean mReferenceBitmapHasAlpha;

    /**
     * Remote URLs filled by the first successful upload; once the input and mask URLs are set,
     * later runs reuse them and skip uploading.
     */
    private String mInputImageUrl;
    private String mMaskImageUrl;
    private String mReferenceImageUrl;
    // 排队总数
    private int mQueueTotalNum;
    /**
     * Id of the running task, set on every progress callback and cleared on completion; a
     * non-empty value tells onDestroy there is a run to cancel.
     */
    private String mTaskId;
    /**
     * Last successful result; it stays null until a run succeeds, and save and feedback do nothing
     * while it is null. A failed rerun does not clear it.
     */
    private Bitmap mReplaceResultBitmap;

    // 反馈图文处理
    private String mFeedbackImageRootPath;

    /**
     * Puts the page back into its running state: preview reset to the input image, rerun/save row
     * and feedback icon hidden, queue total zeroed and animation started. A rerun therefore starts
     * from the same state as the first run.
     */
    private void doReplaceImpl() {
        mPreviewImgView.setImageBitmap(mInputBitmap);
        mRemakeAndSaveLayout.setVisibility(View.INVISIBLE);
        mFeedbackImgView.setVisibility(View.GONE);
        mQueueTotalNum = 0;
        mProcessAnimLayout.setVisibility(View.VISIBLE);
        mProcessLottieView.playAnimation();
        mProcessDescTxtView.setVisibility(View.INVISIBLE);

        // The first positive total seen is kept for the whole run, so the shown total stays fixed
        // while the position falls. For example, position 5 with total 8 shows the queue format
        // with 5 and 8, and position 1 switches to the processing text. Position 0 leaves the text
        // as it was.
        Callback.OnComplete3<String, Integer, Integer> progressCb = new Callback.OnComplete3<String, Integer, Integer>() {
            @Override
            public void onComplete(String taskId, Integer queuePosition, Integer queueTotal) {
                mTaskId = taskId;
                // 展示排队位置
                if (queuePosition > 0) {
                    if (mQueueTotalNum == 0 && queueTotal > 0) {
                        mQueueTotalNum = queueTotal;
                    }
                    mProcessDescTxtView.setVisibility(View.VISIBLE);
                    // 排队位置大于1，显示排队信息，否则显示正在处理信息
                    if (queuePosition > 1 && mQueueTotalNum > 1) {
                        mProcessDescTxtView.setText(String.format(getString(R.string.queue_progress_desc_format), queuePosition, mQueueTotalNum));
                    } else {
                        mProcessDescTxtView.setText(R.string.processing);
                    }
                }
            }
        };

        // Called once per run, on success or failure. A non-null bitmap becomes the new result and
        // shows the feedback icon; otherwise a toast reports the error. Either way the task id is
        // cleared and user info is refreshed so the free quota is current.
        Callback.OnComplete4<Integer, Integer, String, Bitmap> completeCb = new Callback.OnComplete4<Integer, Integer, String, Bitmap>() {
            @Override
            public void onComplete(Integer code, Integer apiCode, String message, Bitmap resultBitmap) {
                mProcessAnimLayout.setVisibility(View.GONE);
                mProcessLottieView.cancelAnimation();
                if (resultBitmap != null) {
                    mReplaceResultBitmap = resultBitmap;
                    mPreviewImgView.setVisibility(View.VISIBLE);
                    mPreviewImgView.setImageBitmap(resultBitmap);
                    mFeedbackImgView.setVisibility(View.VISIBLE);
                } else {
                    // Only the -3/-1 pair with a message shows the server text; every other pair,
                    // including the -10/-10 upload failure, gets the generic code toast.
                    if (-3 == code && -1 == apiCode && !TextUtils.isEmpty(message)) {
                        // 展示特定异常信息
                        ToastUtil.showShort(message);
                    } else {
                        ToastUtil.showShort(String.format("AIReplace failed, code:%d, apiCode:%d", code, apiCode));
                    }
                }
                mTaskId = null;
                // 更新用户信息，刷新免费额度
                UserManager.getInstance().updateUserInfo();
            }
        };

        // Uploads only when the input or mask URL is missing, which is the case on the first run;
        // both branches share the same two callbacks.
        if (TextUtils.isEmpty(mInputImageUrl) || TextUtils.isEmpty(mMaskImageUrl)) {
            // 上传输入、蒙版和参考图片
            AIManager.getInstance().uploadAIReplaceMultiImages(mInputBitmap, mInputBitmapHasAlpha, mMaskBitmap, mReferenceBitmap, mReferenceBitmapHasAlpha, new Callback.OnComplete4<Boolean, String, String, String>() {
                @Override
                public void onComplete(Boolean success, String inputUrl, String maskUrl, String referenceUrl) {
                    // On upload failure the completion callback is called directly, so the
                    // animation still stops and the generic toast shows.
                    if (success) {
                        mInputImageUrl = inputUrl;
                        mMaskImageUrl = maskUrl;
                        mReferenceImageUrl = referenceUrl;
                        AIManager.getInstance().doAIReplace(mInputImageUrl, mMaskImageUrl, mReferenceImageUrl, mPrompt, progressCb, completeCb);
                    } else {
                        // 上传失败
                        completeCb.onComplete(-10, -10, null, null);
                    }
                }
            });
        } else {
            AIManager.getInstance().doAIReplace(mInputImageUrl, mMaskImageUrl, mReferenceImageUrl, mPrompt, progressCb, completeCb);
        }
    }

    /**
     * Writes the current result under a random name in the page's temp folder and opens
     * FeedbackActivity with that single path; if the write fails, nothing opens.
     */
    private void feedbackImpl() {
        if (mReplaceResultBitmap == null) {
            return;
        }

        ArrayList<String> imagePaths = new ArrayList<>();
        // 保存原始AI效果图
        String aigcImagePath = mFeedbackImageRootPath + UUID.randomUUID().toString() + (mInputBitmapHasAlpha ? ".png" : ".jpg");
        if (ImageUtil.saveBitmapToPath(mReplaceResultBitmap, aigcImagePath, mInputBitmapHasAlpha)) {
            imagePaths.add(aigcImagePath);
        }

        if (!imagePaths.isEmpty()) {
            FeedbackActivity.launchActivity(this, getString(R.string.report_ai_image_violations), imagePaths);
        }
    }

    /**
     * Bitmaps travel through AIManager, not the intent, and must be set before startActivity
     * because onCreate reads them back from there. A null input launches nothing. The prompt extra
     * key must match the one read in onCreate.
     */
    public static void launchActivity(Context context, Bitmap bitmap, boolean hasAlpha, Bitmap maskImage, Bitmap referenceBitmap, boolean referenceBitmapHasAlpha, String prompt) {
        if (bitmap == null) {
            return;
        }

        AIManager.getInstance().setAIReplaceBitmap(bitmap, hasAlpha);
        AIManager.getInstance().setAIReplaceMaskBitmap(maskImage);
        AIManager.getInstance().setAIReplaceReferenceBitmap(referenceBitmap, referenceBitmapHasAlpha);

        Intent intent = new Intent(context, AIReplaceGenerateActivity.class);
        intent.putExtra("EXTRA_AI_PROMPT", prompt);
        context.startActivity(intent);
    }

    /**
     * Fits the content frame into 93% of the screen width and into the screen height minus the
     * status bar, navigation bar and 170dp, keeping the image's aspect ratio, then starts the run.
     */
    private void prepareAndDoReplace() {
        if (mInputBitmap == null) {
            return;
        }

        float frameWidth = ScreenUtil.getRawScreenWidth(this) * 0.93f;
        float frameHeight = ScreenUtil.getRawScreenHeight(this) - QMUIDisplayHelper.getStatusBarHeight(this) - QMUIDisplayHelper.getNavMenuHeight(this)
                - ScreenUtil.dp2px(170.0f);
        // 计算显示高宽
        if ((float) mInputBitmap.getWidth() / mInputBitmap.getHeight() < frameWidth / frameHeight) {
            float imgWidth = (float) mInputBitmap.getWidth() / mInputBitmap.getHeight() * frameHeight;
            frameWidth = imgWidth;
        } else {
            float imgHeight = (float) mInputBitmap.getHeight() / mInputBitmap.getWidth() * frameWidth;
            frameHeight = imgHeight;
        }

        LinearLayout.LayoutParams contentLayoutlParams = (LinearLayout.LayoutParams) mContentLayout.getLayoutParams();
        contentLayoutlParams.width = (int) frameWidth;
        contentLayoutlParams.height = (int) frameHeight;
        mContentLayout.setLayoutParams(contentLayoutlParams);

        doReplaceImpl();
    }

    /**
     * Non-VIP users save the bitmap returned by getWatermarkBitmap, while the field itself is not
     * reassigned, so feedback still uses the unmarked result. The album save runs asynchronously
     * at quality 100 behind a loading dialog that the callback dismisses.
     */
    private void saveImpl() {
        if (mReplaceResultBitmap == null) {
            return;
        }

        Bitmap resultBitmap = mReplaceResultBitmap;
        // 非VIP用户添加水印
        if (!UserManager.getInstance().isVip()) {
            resultBitmap = EditUtils.getWatermarkBitmap(this, mReplaceResultBitmap, EditUtils.WATER_MARKER_TYPE.SMALL_MARKER);
        }

        ProgressUtils.showLoadingDialog(this, getString(R.string.saving), 1);
        ImageUtil.saveBitmapToAlbumAsync(AIReplaceGenerateActivity.this, resultBitmap, mInputBitmapHasAlpha, 100, new Callback.OnComplete1<Boolean>() {
            @Override
            public void onComplete(Boolean success) {
                ProgressUtils.dismissLoadingDialog();
                if (success) {
                    ToastUtil.showShort(R.string.save_succeed);
                } else {
                    ToastUtil.showShort(R.string.save_failed);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (R.id.imgv_back == viewId) {
            finish();
        } else if (R.id.llayout_remake == viewId) {
            // A rerun is allowed for VIP users, or when fileDownload is above zero; a null user
            // info counts as no quota.
            if (UserManager.getInstance().isVip()) {
                doReplaceImpl();
            } else {
                // 检查免费次数是否用完
                UserInfo userInfo = UserManager.getInstance().getUserInfo();
                if (userInfo != null && userInfo.fileDownload > 0) {
                    doReplaceImpl();
                } else {
                    // 弹窗提示额度不足
                    AIQuotaPromptDialog.showDialog(getSupportFragmentManager());
                }
            }
        } else if (R.id.llayout_save == viewId) {
            if (!UserManager.getInstance().isVip()) {
                // Non-VIP users see the save prompt first, and saving only continues from its save
                // callback.
                DesignSavePromptDialog.showDialog(getSupportFragmentManager(), new DesignSavePromptDialog.OnDesignSavePromptListener() {
                    @Override
                    public void onSaveDesignClick() {
                        // Without media write permission the save waits: request code 10170 is
                        // matched in onRequestPermissionsResult, which calls saveImpl once the
                        // permission is granted.
                        if (PermissionUtil.lackMediaWritePermission()) {
                            PermissionUtil.requestMediaWritePermission(AIReplaceGenerateActivity.this, Const.PERMISSION_ASK_CODE_FOR_PHOTO_SAVE_ALBUM);
                            return;
                        }
                        saveImpl();
                    }
                });
            } else {
                if (PermissionUtil.lackMediaWritePermission()) {
                    PermissionUtil.requestMediaWritePermission(AIReplaceGenerateActivity.this, Const.PERMISSION_ASK_CODE_FOR_PHOTO_SAVE_ALBUM);
                    return;
                }
                saveImpl();
            }
        } else if (R.id.imgv_feedback == viewId) {
            feedbackImpl();
        }
    }

    @Override
    protected int getStateBarColor() {
        return Color.WHITE;
    }

    @Override
    protected boolean isHandleStateBar() {
        return true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_replace_generate);
        mContentLayout = findViewById(R.id.flayout_content);
        mPreviewImgView = findViewById(R.id.imgv_preview);
        mProcessAnimLayout = findViewById(R.id.llayout_anim);
        mProcessLottieView = findViewById(R.id.lottiev_anim);
        mProcessDescTxtView = findViewById(R.id.txt_anim_desc);
        mRemakeAndSaveLayout = findViewById(R.id.llayout_remake_and_save);
        mFeedbackImgView = findViewById(R.id.imgv_feedback);

        findViewById(R.id.imgv_back).setOnClickListener(this);
        findViewById(R.id.llayout_remake).setOnClickListener(this);
        findViewById(R.id.llayout_save).setOnClickListener(this);
        mFeedbackImgView.setOnClickListener(this);

        // 初始化反馈目录
        mFeedbackImageRootPath = PathUtil.getImageTempPath(UUID.randomUUID().toString());

        mInputBitmap = AIManager.getInstance().getAIReplaceBitmap();
        mInputBitmapHasAlpha = AIManager.getInstance().getAIReplaceBitmapHasAlpha();
        mMaskBitmap = AIManager.getInstance().getAIReplaceMaskBitmap();
        mReferenceBitmap = AIManager.getInstance().getAIReplaceReferenceBitmap();
        mReferenceBitmapHasAlpha = AIManager.getInstance().getAIReplaceReferenceBitmapHasAlpha();
        if (getIntent() != null) {
            mPrompt = getIntent().getStringExtra("EXTRA_AI_PROMPT");
        }

        // Needs the input and the mask, plus a reference image or a prompt; otherwise the page
        // stays open without starting a run.
        if (mInputBitmap == null || mMaskBitmap == null || (mReferenceBitmap == null && TextUtils.isEmpty(mPrompt))) {
            return;
        }

        prepareAndDoReplace();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a run still in progress. mTaskId is set only by progress callbacks, so nothing
        // is cancelled during the upload or after completion.
        if (!TextUtils.isEmpty(mTaskId)) {
            AIManager.getInstance().cancelAIReplace(mTaskId);
        }
        FileUtil.deleteDirOrFile(mFeedbackImageRootPath);
    }

    @Override
    public void onEventReceive(int event, Intent intent) {
        super.onEventReceive(event, intent);
        // 事件3：显示重新生成和保存按钮
        if (ReceiverAction.ACTION_USER_INFO_CHANGED == event) {
            mRemakeAndSaveLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean permissionGranted = PermissionUtil.checkPermissionsGrantResults(permissions, grantResults);
        // Only the save request resumes here; a denied permission leaves the page without saving.
        if (Const.PERMISSION_ASK_CODE_FOR_PHOTO_SAVE_ALBUM == requestCode && permissionGranted) {
            saveImpl();
        }
    }
}
