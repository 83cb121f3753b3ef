/*
 * Runs one AI photo edit from up to two reference images and a prompt, then lets the user save,
 * re-run or report the result. launchActivity leaves the images with the AIManager singleton and
 * passes only the prompt and aspect ratio in the intent; onCreate reads both back. Once the first
 * image is a bitmap, it sizes the preview and starts doPhotoEditingImpl. That method uploads any
 * image that lacks a URL, then asks AIManager to edit it, reporting queue progress and the final
 * bitmap through two callbacks. mTaskId is live only between the first progress callback and
 * completion, which is what onDestroy uses to cancel a running task.
 */
package com.elrebex.base.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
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
import com.elrebex.base.ui.dialog.ImagePreviewDialog;
import com.elrebex.base.util.EditUtils;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.ImageUtil;
import com.elrebex.base.util.PathUtil;
import com.elrebex.base.util.PermissionUtil;
import com.elrebex.base.util.ProgressUtils;
import com.elrebex.base.util.QMUI.QMUIDisplayHelper;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.ToastUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Handles every click itself through onClick, matching on view ids.
 */
public class AIPhotoEditingGenerateActivity extends BaseFragmentActivity implements View.OnClickListener {

    private FrameLayout mContentLayout;
    private LinearLayout mFunctionContentLayout;
    private ImageView mPreviewImgView;
    private LinearLayout mProcessAnimLayout;
    private LottieAnimationView mProcessLottieView;
    private TextView mProcessDescTxtView;
    private EditText mPromptEt;
    private ImageView mCopyImgView;
    private ImageView mFeedbackImgView;

    /**
     * First reference image; when only its URL is known, onCreate loads it through Glide before
     * any editing starts.
     */
    private Bitmap mReferenceImage1;
    /**
     * Passed to the upload call together with the bitmap, so the upload can treat an image with
     * transparency differently.
     */
    private boolean mReferenceImageHasAlpha1;
    /**
     * An empty value means the image still has to be uploaded, and uploadAndSetReferenceImageUrls
     * fills it in.
     */
    private String mReferenceImageUrl1;

    private Bitmap mReferenceImage2;
    private boolean mReferenceImageHasAlpha2;
    private String mReferenceImageUrl2;

    /**
     * Latest generated bitmap; it stays null until an edit succeeds, and saveImpl and feedbackImpl
     * do nothing while it is null.
     */
    private Bitmap mPhotoEditingResultBitmap;
    /**
     * Set by the progress callback and cleared on completion, so a non-empty value marks a task
     * that onDestroy should cancel.
     */
    private String mTaskId;
    private String mPrompt;
    private int mTargetWidth;
    private int mTargetHeight;

    /**
     * Queue length fixed from the first positive total reported during a run; doPhotoEditingImpl
     * resets it to 0 before each run.
     */
    private int mQueueTotalNum;

    /**
     * Temporary folder for feedback images; it is unique per activity instance and deleted in
     * onDestroy.
     */
    private String mFeedbackImageRootPath;

    /**
     * Bitmaps do not travel in the intent; they are stored in AIManager, and onCreate reads them
     * back from there, so that call must come before startActivity.
     */
    public static void launchActivity(Context context, Bitmap referenceImage1, boolean referenceImageHasAlpha1, String referenceImageUrl1, Bitmap referenceImage2,
                                      boolean referenceImageHasAlpha2, String referenceImageUrl2, String prompt, float targetRatio) {
        AIManager.getInstance().setAIPhotoEditingReferenceImages(referenceImage1, referenceImageHasAlpha1, referenceImageUrl1, referenceImage2, referenceImageHasAlpha2,
                referenceImageUrl2);

        Intent intent = new Intent(context, AIPhotoEditingGenerateActivity.class);
        intent.putExtra("EXTRA_AI_PHOTO_EDITING_PROMPT", prompt);
        intent.putExtra("EXTRA_AI_PHOTO_EDITING_TARGET_RATIO", targetRatio);
        context.startActivity(intent);
    }

    @Override
    protected boolean isHandleStateBar() {
        return true;
    }

    @Override
    protected int getStateBarColor() {
        return Color.WHITE;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_photo_editing_generate);

        mContentLayout = findViewById(R.id.flayout_content);
        mFunctionContentLayout = findViewById(R.id.llayout_function_content);
        mPreviewImgView = findViewById(R.id.imgv_preview);
        mProcessAnimLayout = findViewById(R.id.llayout_anim);
        mProcessLottieView = findViewById(R.id.lottiev_anim);
        mProcessDescTxtView = findViewById(R.id.txt_anim_desc);
        mPromptEt = findViewById(R.id.et_prompt);
        mCopyImgView = findViewById(R.id.imgv_copy);
        mFeedbackImgView = findViewById(R.id.imgv_feedback);
        findViewById(R.id.imgv_back).setOnClickListener(this);
        findViewById(R.id.imgv_reference_image).setOnClickListener(this);
        findViewById(R.id.llayout_remake).setOnClickListener(this);
        findViewById(R.id.llayout_save).setOnClickListener(this);
        mCopyImgView.setOnClickListener(this);
        mFeedbackImgView.setOnClickListener(this);

        mReferenceImage1 = AIManager.getInstance().getAIPhotoEditingReferenceImage1();
        mReferenceImageHasAlpha1 = AIManager.getInstance().getAIPhotoEditingReferenceImageHasAlpha1();
        mReferenceImageUrl1 = AIManager.getInstance().getAIPhotoEditingReferenceImageUrl1();

        mReferenceImage2 = AIManager.getInstance().getAIPhotoEditingReferenceImage2();
        mReferenceImageHasAlpha2 = AIManager.getInstance().getAIPhotoEditingReferenceImageHasAlpha2();
        mReferenceImageUrl2 = AIManager.getInstance().getAIPhotoEditingReferenceImageUrl2();

        // Default 1600x1600 target. The longer side stays 1600 and the other side is scaled by the
        // ratio and truncated: ratio 1.5 gives 1600x1066, ratio 0.75 gives 1200x1600, and ratio
        // 1.0 takes the else branch and stays 1600x1600.
        mPrompt = "";
        mTargetWidth = 1600;
        mTargetHeight = 1600;
        if (getIntent() != null) {
            mPrompt = getIntent().getStringExtra("EXTRA_AI_PHOTO_EDITING_PROMPT");
            float targetRatio = getIntent().getFloatExtra("EXTRA_AI_PHOTO_EDITING_TARGET_RATIO", 1.0f);
            if (targetRatio > 1.0f) {
                mTargetHeight = (int) (mTargetWidth / targetRatio);
            } else {
                mTargetWidth = (int) (mTargetHeight * targetRatio);
            }
        }
        // 提示词只读：关闭焦点和光标
        mPromptEt.setFocusable(false);
        mPromptEt.setClickable(true);
        mPromptEt.setCursorVisible(false);
        if (!TextUtils.isEmpty(mPrompt)) {
            mCopyImgView.setEnabled(true);
            mPromptEt.setText(mPrompt);
        } else {
            mCopyImgView.setEnabled(false);
        }
        // A random UUID keeps feedback files from different instances apart.
        mFeedbackImageRootPath = PathUtil.getImageTempPath(UUID.randomUUID().toString());

        // With neither a bitmap nor a URL for the first image, nothing is started, and the screen
        // stays without a preview or a progress animation.
        if (mReferenceImage1 == null && TextUtils.isEmpty(mReferenceImageUrl1)) {
            return;
        }

        if (mReferenceImage1 != null) {
            prepareAndDoPhotoEditing();
            return;
        }

        if (!TextUtils.isEmpty(mReferenceImageUrl1)) {
            // Both caches are skipped, so the reference image is always fetched fresh. Editing
            // starts only after the bitmap arrives in onResourceReady.
            Glide.with(this)
                    .asBitmap()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .load(mReferenceImageUrl1)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }

                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            if (resource == null) {
                                return;
                            }

                            mReferenceImage1 = resource;
                            prepareAndDoPhotoEditing();
                        }
                    });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels only a task that is still running; the completion callback clears mTaskId, so a
        // finished task is never cancelled.
        if (!TextUtils.isEmpty(mTaskId)) {
            AIManager.getInstance().cancelAIPhotoEditing(mTaskId);
        }
        FileUtil.deleteDirOrFile(mFeedbackImageRootPath);
    }

    @Override
    public void onEventReceive(int type, Intent intent) {
        super.onEventReceive(type, intent);
        // An event of type 3 shows the function bar that doPhotoEditingImpl hid at the start of a
        // run.
        if (ReceiverAction.ACTION_USER_INFO_CHANGED == type) {
            mFunctionContentLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean grantedResult = PermissionUtil.checkPermissionsGrantResults(permissions, grantResults);
        // 10170 is the request code that both save paths in onClick pass when asking for media
        // write permission. A grant resumes the save that was cut off; a denial does nothing.
        if (Const.PERMISSION_ASK_CODE_FOR_PHOTO_SAVE_ALBUM == requestCode && grantedResult) {
            saveImpl();
        }
    }

    /**
     * Fits the target aspect ratio into the free area: 93% of the screen width, and the screen
     * height minus the status bar, the nav bar and 300dp. Example: free area 1000x1200 (ratio
     * 0.83) with target 1600x1066 (ratio 1.5). The target is wider, so the width stays 1000 and
     * the height becomes 1066/1600*1000 = 666.
     */
    private void prepareAndDoPhotoEditing() {
        float maxPreviewWidth = ScreenUtil.getRawScreenWidth(this) * 0.93f;
        float maxPreviewHeight = ScreenUtil.getRawScreenHeight(this) - QMUIDisplayHelper.getStatusBarHeight(this) - QMUIDisplayHelper.getNavMenuHeight(this) - ScreenUtil.dp2px(300.0f);
        float displayRatio = maxPreviewWidth / maxPreviewHeight;
        float targetRatio = mTargetWidth / (float) mTargetHeight;
        if (displayRatio < targetRatio) {
            maxPreviewHeight = (float) mTargetHeight / mTargetWidth * maxPreviewWidth;
        } else {
            maxPreviewWidth = targetRatio * maxPreviewHeight;
        }

        // Casts to LinearLayout.LayoutParams, so the layout must keep mContentLayout as a direct
        // child of a LinearLayout.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mContentLayout.getLayoutParams();
        layoutParams.width = (int) maxPreviewWidth;
        layoutParams.height = (int) maxPreviewHeight;
        mContentLayout.setLayoutParams(layoutParams);

        doPhotoEditingImpl();
    }

    /**
     * Also serves the remake button: it shows the first reference image again, hides the function
     * bar and feedback icon, and restarts the animation before each run.
     */
    private void doPhotoEditingImpl() {
        mPreviewImgView.setImageBitmap(mReferenceImage1);
        mFunctionContentLayout.setVisibility(View.INVISIBLE);
        mFeedbackImgView.setVisibility(View.GONE);

        mQueueTotalNum = 0;
        mProcessAnimLayout.setVisibility(View.VISIBLE);
        mProcessLottieView.playAnimation();
        mProcessDescTxtView.setVisibility(View.INVISIBLE);

        Callback.OnComplete3<String, Integer, Integer> progressCb = new Callback.OnComplete3<String, Integer, Integer>() {
            @Override
            public void onComplete(String taskId, Integer order, Integer total) {
                mTaskId = taskId;
                // An order of 0 or less updates only mTaskId and leaves the text as it was.
                // Example: the first callback has order 5 and total 8, so the total is fixed at 8.
                // A later callback with order 3 and total 6 then shows 3 of 8, and order 1 shows
                // the processing text.
                if (order > 0) {
                    // 记录首次返回的排队总数
                    if (mQueueTotalNum == 0 && total > 0) {
                        mQueueTotalNum = total;
                    }
                    // 排队中
                    mProcessDescTxtView.setVisibility(View.VISIBLE);
                    if (order > 1 && mQueueTotalNum > 1) {
                        mProcessDescTxtView.setText(String.format(getString(R.string.queue_progress_desc_format), order, mQueueTotalNum));
                    } else {
                        mProcessDescTxtView.setText(R.string.processing);
                    }
                }
            }
        };
        Callback.OnComplete4<Integer, Integer, String, Bitmap> completeCb = new Callback.OnComplete4<Integer, Integer, String, Bitmap>() {
            @Override
            public void onComplete(Integer code, Integer apiCode, String message, Bitmap bitmap) {
                // Runs for both success and failure, so the animation always stops before the
                // result is handled.
                mProcessAnimLayout.setVisibility(View.GONE);
                mProcessLottieView.cancelAnimation();

                if (bitmap != null) {
                    mPhotoEditingResultBitmap = bitmap;
                    mPreviewImgView.setImageBitmap(bitmap);
                    mFeedbackImgView.setVisibility(View.VISIBLE);
                } else {
                    // Only code -3 with apiCode -1 and a non-empty message shows the server text;
                    // every other failure, including the local -10/-10 case, shows a generic text
                    // with both codes.
                    if (-3 == code && -1 == apiCode && !TextUtils.isEmpty(message)) {
                        ToastUtil.showShort(message);
                    } else {
                        String errorMsg = String.format("AIPhotoEditing failed, code:%d, apiCode:%d", code, apiCode);
                        ToastUtil.showShort(errorMsg);
                    }
                }

                // Cleared after completion so that onDestroy does not cancel a task that has
                // already ended.
                mTaskId = null;

                //  更新用户信息
                UserManager.getInstance().updateUserInfo();
            }
        };

        uploadAndSetReferenceImageUrls(new Callback.OnComplete0() {
            @Override
            public void onComplete() {
                // If the first image still has no URL after the upload step, no request is sent
                // and completion is reported at once with -10/-10.
                if (!TextUtils.isEmpty(mReferenceImageUrl1)) {
                    AIManager.getInstance().doAIPhotoEditing(mReferenceImageUrl1, mReferenceImageUrl2, mPrompt, mTargetWidth, mTargetHeight, progressCb, completeCb);
                } else {
                    completeCb.onComplete(-10, -10, null, null);
                }
            }
        });
    }

    /**
     * Users without VIP save a copy carrying the small watermark, while mPhotoEditingResultBitmap
     * itself stays as it was, so a later save or feedback starts from the unmarked bitmap.
     */
    private void saveImpl() {
        if (mPhotoEditingResultBitmap == null) {
            return;
        }

        Bitmap resultBitmap = mPhotoEditingResultBitmap;
        if (!UserManager.getInstance().isVip()) {
            resultBitmap = EditUtils.getWatermarkBitmap(AIPhotoEditingGenerateActivity.this, resultBitmap, EditUtils.WATER_MARKER_TYPE.SMALL_MARKER);
        }

        // 保存
        ProgressUtils.showLoadingDialog(this, getString(R.string.saving), 1);
        ImageUtil.saveBitmapToAlbumAsync(AIPhotoEditingGenerateActivity.this, resultBitmap, false, 100, new Callback.OnComplete1<Boolean>() {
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

    private void feedbackImpl() {
        if (mPhotoEditingResultBitmap == null) {
            return;
        }

        ArrayList<String> imagePathList = new ArrayList<>();
        // The file name is the root path with a random UUID and .jpg appended. FeedbackActivity is
        // launched only if that write succeeded, because otherwise the list stays empty.
        String imagePath = mFeedbackImageRootPath + UUID.randomUUID().toString() + ".jpg";
        if (ImageUtil.saveBitmapToPath(mPhotoEditingResultBitmap, imagePath, false)) {
            imagePathList.add(imagePath);
        }

        if (!imagePathList.isEmpty()) {
            FeedbackActivity.launchActivity(this, getString(R.string.report_ai_image_violations), imagePathList);
        }
    }

    /**
     * Calls completeCb exactly once after every needed upload has answered, or at once when none
     * is needed. Example: if only the second image lacks a URL, uploadTotal is 1, and the second
     * upload's callback finishes the step.
     */
    private void uploadAndSetReferenceImageUrls(final Callback.OnComplete0 completeCb) {
        // 需要进行上传的任务总数
        int uploadTotal = 0;
        if (TextUtils.isEmpty(mReferenceImageUrl1) && mReferenceImage1 != null) {
            uploadTotal++;
        }
        if (TextUtils.isEmpty(mReferenceImageUrl2) && mReferenceImage2 != null) {
            uploadTotal++;
        }

        // 没有任务要进行上传，直接回调结束
        if (uploadTotal <= 0) {
            completeCb.onComplete();
            return;
        }

        final int finalUploadTotal = uploadTotal;
        // A one-element array lets both anonymous callbacks share and change one counter; plain
        // locals must be effectively final.
        final int[] uploadIndex = {0};
        if (TextUtils.isEmpty(mReferenceImageUrl1) && mReferenceImage1 != null) {
            AIManager.getInstance().uploadAIPhotoEditingImage(mReferenceImage1, mReferenceImageHasAlpha1, new Callback.OnComplete2<Boolean, String>() {
                @Override
                public void onComplete(Boolean success, String url) {
                    uploadIndex[0]++;
                    // Stores whatever URL the upload returns whether or not success is set; an
                    // empty result makes doPhotoEditingImpl report -10/-10.
                    mReferenceImageUrl1 = url;
                    if (uploadIndex[0] >= finalUploadTotal) {
                        completeCb.onComplete();
                    }
                }
            });
        }

        if (TextUtils.isEmpty(mReferenceImageUrl2) && mReferenceImage2 != null) {
            AIManager.getInstance().uploadAIPhotoEditingImage(mReferenceImage2, mReferenceImageHasAlpha2, new Callback.OnComplete2<Boolean, String>() {
                @Override
                public void onComplete(Boolean success, String url) {
                    uploadIndex[0]++;
                    mReferenceImageUrl2 = url;
                    if (uploadIndex[0] >= finalUploadTotal) {
                        completeCb.onComplete();
                    }
                }
            });
        }
    }

    /**
     * Closes the screen directly; onDestroy then cancels any running task.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.imgv_back == id) {
            finish();
        } else if (R.id.imgv_reference_image == id) {
            // Previews only the URLs that are known, in order, starting at the first; nothing
            // opens if neither image has a URL yet.
            List<String> referenceImageList = new ArrayList<>();
            if (!TextUtils.isEmpty(mReferenceImageUrl1)) {
                referenceImageList.add(mReferenceImageUrl1);
            }
            if (!TextUtils.isEmpty(mReferenceImageUrl2)) {
                referenceImageList.add(mReferenceImageUrl2);
            }
            if (!referenceImageList.isEmpty()) {
                ImagePreviewDialog.showDialog(getSupportFragmentManager(), "", referenceImageList, 0, false,
                        false);
            }
        } else if (R.id.imgv_copy == id) {
            // Reads the text field, which onCreate filled from mPrompt and made read-only.
            String prompt = mPromptEt.getText().toString();
            if (!TextUtils.isEmpty(prompt)) {
                ClipboardManager clipboardManager = ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE));
                ClipData clipData = ClipData.newPlainText("Label",prompt);
                clipboardManager.setPrimaryClip(clipData);
                ToastUtil.showShort(R.string.copy_success);
            }
        } else if (R.id.llayout_remake == id) {
            // 重做
            if (UserManager.getInstance().isVip()) {
                doPhotoEditingImpl();
            } else {
                UserInfo userInfo = UserManager.getInstance().getUserInfo();
                if (userInfo == null || userInfo.fileDownload <= 0) {
                    AIQuotaPromptDialog.showDialog(getSupportFragmentManager());
                } else {
                    doPhotoEditingImpl();
                }
            }
        } else if (R.id.llayout_save == id) {
            // 保存
            if (!UserManager.getInstance().isVip()) {
                DesignSavePromptDialog.showDialog(getSupportFragmentManager(), new DesignSavePromptDialog.OnDesignSavePromptListener() {
                    @Override
                    public void onSaveDesignClick() {
                        if (PermissionUtil.lackMediaWritePermission()) {
                            PermissionUtil.requestMediaWritePermission(AIPhotoEditingGenerateActivity.this, Const.PERMISSION_ASK_CODE_FOR_PHOTO_SAVE_ALBUM);
                            return;
                        }

                        saveImpl();
                    }
                });
            } else {
                if (PermissionUtil.lackMediaWritePermission()) {
                    PermissionUtil.requestMediaWritePermission(AIPhotoEditingGenerateActivity.this, Const.PERMISSION_ASK_CODE_FOR_PHOTO_SAVE_ALBUM);
                    return;
                }

                saveImpl();
            }
        }  else if (R.id.imgv_feedback == id) {
            // 图片反馈
            feedbackImpl();
        }
    }
}
