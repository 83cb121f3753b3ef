/*
 * Lets the user pick a server-provided AI style, send an image to be restyled, follow queue
 * progress, then compare, save to the album or report the result. The source image comes either as
 * a bitmap parked in AIManager by launchActivity or as a URL that onCreate loads with Glide, and
 * prepareImage caps its size and fits the preview frame to it. Pressing generate passes through
 * login and quota checks into generateImpl. generateImpl uploads the image once, caches the URL,
 * and calls doAIFilter with progress and completion callbacks that lock and unlock the screen.
 * mFilterStyleId is the chosen style, and mFilterResultStyleId is the style behind the current
 * result. onDestroy cancels a running task and deletes the feedback temp folder.
 */
package com.elrebex.base.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.elrebex.base.Callback;
import com.elrebex.base.Const;
import com.elrebex.base.R;
import com.elrebex.base.ReceiverAction;
import com.elrebex.base.adapter.AIPaintingStyleListAdapter;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseListResponse;
import com.elrebex.base.manager.AIManager;
import com.elrebex.base.manager.LoginManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.model.AIPaintingStyleDetail;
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
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One object serves as click listener for back, save, generate and feedback, as touch listener for
 * the compare button, and as the style adapter's item listener.
 */
public class AIFilterActivity extends BaseFragmentActivity implements View.OnClickListener, View.OnTouchListener, AIPaintingStyleListAdapter.OnAIPaintingStyleClickListener {
    private TextView mSaveTxtView;
    private FrameLayout mContentLayout;
    private ImageView mPreviewImgView;
    private ImageView mCompareImgView;
    private LinearLayout mProcessAnimLayout;
    private LottieAnimationView mProcessLottieView;
    private TextView mProcessDescTxtView;
    private RecyclerView mStyleListRecyView;
    private LinearLayout mGenerateLayout;
    private TextView mGenerateTxtView;
    private TextView mGenerateQuotaTxtView;
    private FrameLayout mDisableMaskLayout;
    private ImageView mFeedbackImgView;

    /**
     * -1 means no style was requested; the style list response then replaces it with the first
     * style.
     */
    private int mFilterStyleId;
    /**
     * Set only when a result bitmap arrives; updateGenerateButtonText compares it with
     * mFilterStyleId to choose the button label.
     */
    private int mFilterResultStyleId;
    private String mSampleImageUrl;
    /**
     * Source image after the 2000-pixel cap; it is uploaded, shown while processing and shown as
     * the before image during compare.
     */
    private Bitmap mFilterBitmap;
    private Bitmap mInputBitmap = null;
    private Bitmap mFilterResultBitmap;
    private boolean mInputBitmapHasAlpha = false;
    /**
     * Once an upload succeeds this URL is reused by every later generation, including ones with a
     * different style.
     */
    private String mFilterImageUrl;
    /**
     * Written by every progress callback and cleared on completion, so it is non-empty only while
     * a task runs; onDestroy cancels it then.
     */
    private String mTaskId;
    /**
     * The first positive queue total of the current run; generateImpl resets it to 0.
     */
    private int mQueueTotalNum;
    private AIPaintingStyleListAdapter mStyleListAdapter;
    /**
     * Per-instance temp folder named from a random UUID; feedback images are written under it and
     * removed in onDestroy.
     */
    private String mFeedbackImageRootPath;

    public static void launchActivity(Context context, Bitmap bitmap, boolean containsAlpha) {
        launchActivity(context, bitmap, containsAlpha, -1);
    }

    /**
     * The bitmap travels through the AIManager singleton rather than the Intent, and onCreate
     * reads it back; a null bitmap starts nothing.
     */
    public static void launchActivity(Context context, Bitmap bitmap, boolean containsAlpha, int filterStyleId) {
        if (bitmap == null) {
            return;
        }

        AIManager.getInstance().setAIFilterBitmap(bitmap, containsAlpha);
        Intent intent = new Intent(context, AIFilterActivity.class);
        intent.putExtra("EXTRA_PARAMS", filterStyleId);
        context.startActivity(intent);
    }

    public static void launchActivityWithSample(Context context, String imageUrl) {
        launchActivityWithSample(context, imageUrl, -1);
    }

    /**
     * The URL alone is sent; in onCreate a non-empty URL takes priority over any bitmap still held
     * by AIManager.
     */
    public static void launchActivityWithSample(Context context, String imageUrl, int filterStyleId) {
        if (TextUtils.isEmpty(imageUrl)) {
            return;
        }

        Intent intent = new Intent(context, AIFilterActivity.class);
        intent.putExtra("EXTRA_IMAGE_URL", imageUrl);
        intent.putExtra("EXTRA_PARAMS", filterStyleId);
        context.startActivity(intent);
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

        setContentView(R.layout.activity_ai_filter);
        mSaveTxtView = findViewById(R.id.txt_save);
        mContentLayout = findViewById(R.id.flayout_content);
        mPreviewImgView = findViewById(R.id.imgv_preview);
        mCompareImgView = findViewById(R.id.imgv_compare);
        mProcessAnimLayout = findViewById(R.id.llayout_anim);
        mProcessLottieView = findViewById(R.id.lottiev_anim);
        mProcessDescTxtView = findViewById(R.id.txt_anim_desc);
        mStyleListRecyView = findViewById(R.id.recyv_style_list);
        mGenerateLayout = findViewById(R.id.llayout_generate);
        mGenerateTxtView = findViewById(R.id.txt_generate);
        mGenerateQuotaTxtView = findViewById(R.id.txt_generate_quota);
        mDisableMaskLayout = findViewById(R.id.flayout_disable_mask);
        mFeedbackImgView = findViewById(R.id.imgv_feedback);

        findViewById(R.id.imgv_back).setOnClickListener(this);
        mSaveTxtView.setOnClickListener(this);
        mGenerateLayout.setOnClickListener(this);
        mCompareImgView.setOnTouchListener(this);
        mFeedbackImgView.setOnClickListener(this);

        // Save and compare stay disabled until a generation returns a bitmap; the completion
        // callback enables them.
        mSaveTxtView.setEnabled(false);
        mCompareImgView.setEnabled(false);

        mFilterStyleId = -1;
        if (getIntent() != null) {
            mFilterStyleId = getIntent().getIntExtra("EXTRA_PARAMS", -1);
        }
        // Runs after mFilterStyleId is read from the Intent so the style list response can
        // preselect that id.
        initStyleList();

        mFeedbackImageRootPath = PathUtil.getImageTempPath(UUID.randomUUID().toString());

        // 获取传进来的bitmap
        mInputBitmap = AIManager.getInstance().getAIFilterBitmap();
        mInputBitmapHasAlpha = AIManager.getInstance().getAIFilterBitmapHasAlpha();
        if (getIntent() != null) {
            mSampleImageUrl = getIntent().getStringExtra("EXTRA_IMAGE_URL");
        }

        // The sample URL wins over the input bitmap. Glide skips memory and disk caches, and
        // onLoadCleared does nothing, so mFilterBitmap keeps the loaded bitmap.
        if (!TextUtils.isEmpty(mSampleImageUrl)) {
            Glide.with(this)
                    .asBitmap()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .load(mSampleImageUrl)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            if (resource != null) {
                                // 填充图片数据
                                prepareImage(resource);
                            }
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });
        } else if (mInputBitmap != null) {
            // 填充图片数据
            prepareImage(mInputBitmap);
        }
    }

    /**
     * Null input is ignored, leaving mFilterBitmap unset, so generation and compare have no
     * source.
     */
    private void prepareImage(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        mFilterBitmap = bitmap;
        // Only downscales, keeping the aspect ratio: a 4000x3000 image gives scale min(0.5, 0.667)
        // = 0.5 and becomes 2000x1500; smaller images pass through unchanged.
        if (bitmap.getWidth() > 2000 || bitmap.getHeight() > 2000) {
            float scale = Math.min(2000f / mFilterBitmap.getWidth(), 2000f / mFilterBitmap.getHeight());
            mFilterBitmap = ImageUtil.scaleBitmap(bitmap, scale, scale);
        }

        // 适配显示图片
        float maxWidth = ScreenUtil.getRawScreenWidth(this) * 0.93f;
        // Height left after the status bar, the navigation menu and 370dp kept for the controls
        // below the preview.
        float maxHeight = ScreenUtil.getRawScreenHeight(this) - QMUIDisplayHelper.getStatusBarHeight(this) - QMUIDisplayHelper.getNavMenuHeight(this) - ScreenUtil.dp2px(370);
        float contentWidth;
        float contentHeight;
        // Aspect ratios decide which side fills. With a 1000x1200 box (ratio 0.833), a 2000x1500
        // image (1.333) fills the width and gives 1000x750, while a 1000x2000 image (0.5) fills
        // the height and gives 600x1200.
        if (((float)mFilterBitmap.getWidth() / mFilterBitmap.getHeight()) < (maxWidth / maxHeight)) {
            contentHeight = maxHeight;
            contentWidth = contentHeight * mFilterBitmap.getWidth() / mFilterBitmap.getHeight();
        } else {
            contentWidth = maxWidth;
            contentHeight = contentWidth * mFilterBitmap.getHeight() / mFilterBitmap.getWidth();
        }
        // The cast requires that the parent of mContentLayout is a LinearLayout; any other parent
        // throws ClassCastException.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mContentLayout.getLayoutParams();
        layoutParams.width = (int) contentWidth;
        layoutParams.height = (int) contentHeight;
        mContentLayout.setLayoutParams(layoutParams);
        mPreviewImgView.setImageBitmap(mFilterBitmap);
    }

    private void initStyleList() {
        mStyleListRecyView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mStyleListAdapter = new AIPaintingStyleListAdapter();
        mStyleListAdapter.setOnAIPaintingStyleClickListener(this);
        mStyleListRecyView.setAdapter(mStyleListAdapter);
        mStyleListRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                // 6dp left and right and 8dp top and bottom on each item, so neighbouring items
                // sit 12dp apart.
                outRect.set(ScreenUtil.dp2px(6), ScreenUtil.dp2px(8), ScreenUtil.dp2px(6), ScreenUtil.dp2px(8));
            }
        });

        // 请求风格列表
        Api.getInstance().getAIFilterStyleList()
                .subscribe(new ApiListener<BaseListResponse<AIPaintingStyleDetail>>() {
                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                    }

                    @Override
                    public void onResponse(BaseListResponse<AIPaintingStyleDetail> response) {
                        // onError and onCompleted only call super, so a failed, unsuccessful or
                        // empty response leaves the list empty and nothing selected.
                        if (response == null || !response.isSucceed()) {
                            return;
                        }

                        List<AIPaintingStyleDetail> styleDetailList = response.getResultList().getList();
                        if (styleDetailList == null || styleDetailList.isEmpty()) {
                            return;
                        }

                        // 设置数据列表
                        mStyleListAdapter.setStyleList(styleDetailList);
                        // 使用默认选中风格
                        if (-1 == mFilterStyleId) {
                            // The first style becomes the default only when no id came in the
                            // Intent.
                            mFilterStyleId = styleDetailList.get(0).styleId;
                        }
                        // When positionById gives -1, nothing is selected or scrolled, yet
                        // mFilterStyleId keeps the requested id, and that id is the one generation
                        // sends.
                        int stylePosition = mStyleListAdapter.positionById(mFilterStyleId);
                        if (stylePosition != -1) {
                            mStyleListAdapter.setSelectedPosition(stylePosition);
                            mStyleListRecyView.smoothScrollToPosition(stylePosition);
                        }
                    }
                });
    }

    /**
     * Logged-out users always see the plain generate label. Non-VIP users also see a remaining
     * count taken from fileDownload. VIP users see no count.
     */
    private void updateGenerateButtonText() {
        // 设置生成按钮字样
        if (UserManager.getInstance().isUserLogin()) {
            UserInfo userInfo = UserManager.getInstance().getUserInfo();
            int remainTimes = 0;
            if (userInfo != null) {
                remainTimes = UserManager.getInstance().isVip() ? userInfo.aiRemainTimes : userInfo.fileDownload;
            }

            // The label switches to remake when the selected style is the one that produced the
            // current result.
            String descText = getString((mFilterResultStyleId == mFilterStyleId) ? R.string.remake : R.string.generate_immediately);
            if (!UserManager.getInstance().isVip()) {
                mGenerateTxtView.setText(descText);
                mGenerateQuotaTxtView.setVisibility(View.VISIBLE);
                mGenerateQuotaTxtView.setText(String.format(getString(R.string.remaining_num_format), remainTimes));
            } else {
                mGenerateTxtView.setText(descText);
                mGenerateQuotaTxtView.setVisibility(View.GONE);
            }
        } else {
            mGenerateTxtView.setText(getString(R.string.generate_immediately));
            mGenerateQuotaTxtView.setVisibility(View.GONE);
        }
    }

    /**
     * VIP users always proceed whatever aiRemainTimes holds. A non-VIP user with a zero or
     * negative count gets the quota dialog, and so does one with no user info, because remainTimes
     * then stays 0.
     */
    private void checkQuotaAndStartGenerate() {
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        int remainTimes = 0;
        if (userInfo != null) {
            remainTimes = UserManager.getInstance().isVip() ? userInfo.aiRemainTimes : userInfo.fileDownload;
        }

        if (!UserManager.getInstance().isVip() && remainTimes <= 0) {
            // 弹出提示充值对话框
            AIQuotaPromptDialog.showDialog(getSupportFragmentManager());
        } else {
            // 生成图片
            generateImpl();
        }
    }

    private void generateImpl() {
        if (mFilterBitmap != null) {
            // The source is put back in the preview so an earlier result is not shown while the
            // new one is being made.
            mPreviewImgView.setImageBitmap(mFilterBitmap);
        }
        mSaveTxtView.setEnabled(false);
        mGenerateLayout.setEnabled(false);
        // The visible mask, together with disabled generate, save and compare, keeps a second run
        // from starting until completeCb releases them.
        mDisableMaskLayout.setVisibility(View.VISIBLE);
        mCompareImgView.setEnabled(false);
        mFeedbackImgView.setVisibility(View.INVISIBLE);

        mQueueTotalNum = 0;
        mProcessAnimLayout.setVisibility(View.VISIBLE);
        mProcessLottieView.playAnimation();
        mProcessDescTxtView.setVisibility(View.INVISIBLE);

        // 异步任务进度回调
        Callback.OnComplete3<String, Integer, Integer> progressCb = new Callback.OnComplete3<String, Integer, Integer>() {
            @Override
            public void onComplete(String taskId, Integer progress, Integer queueTotal) {
                // 保存图片任务id用于取消任务
                mTaskId = taskId;
                // Progress 0 changes nothing. Progress 1, or a queue total of 1 or less, shows the
                // processing text. Otherwise both numbers are shown: progress 3 with a total of 8
                // formats 3 and 8. The total stays fixed at its first positive value for the whole
                // run.
                if (progress > 0) {
                    if (mQueueTotalNum == 0 && queueTotal > 0) {
                        mQueueTotalNum = queueTotal;
                    }

                    mProcessDescTxtView.setVisibility(View.VISIBLE);
                    if (progress > 1 && mQueueTotalNum > 1) {
                        mProcessDescTxtView.setText(String.format(getString(R.string.queue_progress_desc_format), progress, mQueueTotalNum));
                    } else {
                        mProcessDescTxtView.setText(R.string.processing);
                    }
                }
            }
        };

        // 异步任务完成回调
        Callback.OnComplete4<Integer, Integer, String, Bitmap> completeCb = new Callback.OnComplete4<Integer, Integer, String, Bitmap>() {
            // Runs for success and failure alike. Generate is always re-enabled, but save, compare
            // and feedback are enabled only when a bitmap arrives.
            @Override
            public void onComplete(Integer code, Integer apiCode, String message, Bitmap bitmap) {
                // 取消动画
                mProcessAnimLayout.setVisibility(View.GONE);
                mProcessLottieView.cancelAnimation();

                if (bitmap != null) {
                    mFilterResultBitmap = bitmap;
                    mFilterResultStyleId = mFilterStyleId;
                    mPreviewImgView.setImageBitmap(bitmap);
                    mSaveTxtView.setEnabled(true);
                    mCompareImgView.setEnabled(true);
                    mFeedbackImgView.setVisibility(View.VISIBLE);
                } else {
                    // Only the pair -3 and -1 with a non-empty message shows the server text.
                    // Every other failure, including the -10 and -10 sent when the upload fails,
                    // shows both codes in the toast.
                    if (-3 == code && -1 == apiCode && !TextUtils.isEmpty(message)) {
                        ToastUtil.showShort(message);
                    } else {
                        ToastUtil.showShort(String.format("AIFilter failed, code:%d, apiCode:%d", code, apiCode));
                    }
                }

                mGenerateLayout.setEnabled(true);
                mDisableMaskLayout.setVisibility(View.GONE);

                // 重置任务id
                mTaskId = null;
                // 更新用户信息
                UserManager.getInstance().updateUserInfo();
            }
        };

        // The upload happens only while no URL is cached, so changing style and generating again
        // sends the same uploaded image.
        if (!TextUtils.isEmpty(mFilterImageUrl)) {
            AIManager.getInstance().doAIFilter(mFilterImageUrl, mFilterStyleId, progressCb, completeCb);
        } else {
            // 上传图片拿到图片地址
            AIManager.getInstance().uploadAIFilterImage(mFilterBitmap, mInputBitmapHasAlpha, new Callback.OnComplete2<Boolean, String>() {
                @Override
                public void onComplete(Boolean result, String url) {
                    if (result) {
                        mFilterImageUrl = url;
                        AIManager.getInstance().doAIFilter(mFilterImageUrl, mFilterStyleId, progressCb, completeCb);
                    } else {
                        // Upload failure goes through completeCb with a null bitmap, so the screen
                        // is restored exactly as for a failed server task.
                        completeCb.onComplete(-10, -10, null, null);
                    }
                }
            });
        }
    }

    /**
     * Only the saved copy gets the watermark; mFilterResultBitmap stays unmarked for compare and
     * feedback. The input's alpha flag selects the output format, with quality 100.
     */
    private void saveImpl() {
        if (mFilterResultBitmap == null) {
            return;
        }

        Bitmap saveBitmap = mFilterResultBitmap;
        // 非会员加上水印
        if (!UserManager.getInstance().isVip()) {
            saveBitmap = EditUtils.getWatermarkBitmap(this, mFilterResultBitmap, EditUtils.WATER_MARKER_TYPE.SMALL_MARKER);
        }

        // The loading dialog is dismissed in the callback on both success and failure.
        ProgressUtils.showLoadingDialog(this, getString(R.string.saving), 1);
        ImageUtil.saveBitmapToAlbumAsync(this, saveBitmap, mInputBitmapHasAlpha, 100, new Callback.OnComplete1<Boolean>() {
            @Override
            public void onComplete(Boolean result) {
                ProgressUtils.dismissLoadingDialog();
                if (result) {
                    ToastUtil.showShort(R.string.save_succeed);
                } else {
                    ToastUtil.showShort(R.string.save_failed);
                }
            }
        });
    }

    /**
     * The result is written under the temp folder as .png when the input had alpha and as .jpg
     * otherwise. FeedbackActivity opens only if the write succeeded; a failed write does nothing
     * visible.
     */
    private void feedbackImpl() {
        if (mFilterResultBitmap == null) {
            return;
        }

        ArrayList<String> imageList = new ArrayList<>();
        String imagePath = mFeedbackImageRootPath + UUID.randomUUID()
                .toString() + (mInputBitmapHasAlpha ? ".png" : ".jpg");

        if (ImageUtil.saveBitmapToPath(mFilterResultBitmap, imagePath, mInputBitmapHasAlpha)) {
            imageList.add(imagePath);
        }

        if (!imageList.isEmpty()) {
            FeedbackActivity.launchActivity(this, getString(R.string.report_ai_image_violations), imageList);
        }
    }

    /**
     * Refreshed on every return to the screen, so counts changed elsewhere, such as after login,
     * reach the quota check.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 更新用户信息
        if (UserManager.getInstance().isUserLogin()) {
            UserManager.getInstance().updateUserInfo();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!TextUtils.isEmpty(mTaskId)) {
            // 如果正在生成图片则取消生成任务
            AIManager.getInstance().cancelAIFilter(mTaskId);
        }
        // 清除生成的临时图片
        FileUtil.deleteDirOrFile(mFeedbackImageRootPath);
    }

    /**
     * Events 0, 5 and 2 all use up the flag that a logged-out generate click sets, but only event
     * 0 goes on to the quota check and generation; event 3 redraws the generate label.
     */
    @Override
    public void onEventReceive(int event, Intent intent) {
        super.onEventReceive(event, intent);
        switch (event) {
            case ReceiverAction.ACTION_USER_LOGIN:
            case ReceiverAction.ACTION_USER_LOGIN_CANCEL:
            case ReceiverAction.ACTION_USER_LOGIN_FAILED: {
                int loginResultFlag = LoginManager.getInstance().getLoginResultFlag();
                if (LoginManager.RESULT_FLAG_EXECUTE_AI_FILTER == loginResultFlag) {
                    if (event == ReceiverAction.ACTION_USER_LOGIN) {
                        // 判断登录的额度然后生成图片
                        checkQuotaAndStartGenerate();
                    }
                    // The flag is reset for any of the three events, so a later login event does
                    // not start generation again.
                    LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_NULL);
                }
            } break;
            case ReceiverAction.ACTION_USER_INFO_CHANGED: {
                updateGenerateButtonText();
            } break;
            default: break;
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes directly without calling super.
        finish();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (R.id.imgv_back == id) {
            finish();
        } else if (R.id.txt_save == id) {
            // 保存
            if (!UserManager.getInstance().isVip()) {
                // Non-VIP users see the save prompt first, and the permission check runs only if
                // they confirm in that dialog.
                DesignSavePromptDialog.showDialog(getSupportFragmentManager(), new DesignSavePromptDialog.OnDesignSavePromptListener() {
                    @Override
                    public void onSaveDesignClick() {
                        // 授权媒体写权限
                        if (PermissionUtil.lackMediaWritePermission()) {
                            // The same request code 10170 is checked in
                            // onRequestPermissionsResult, so saving resumes once permission is
                            // granted.
                            PermissionUtil.requestMediaWritePermission(AIFilterActivity.this, Const.PERMISSION_ASK_CODE_FOR_PHOTO_SAVE_ALBUM);
                            return;
                        }

                        saveImpl();
                    }
                });
            } else {
                // 授权媒体写权限
                if (PermissionUtil.lackMediaWritePermission()) {
                    PermissionUtil.requestMediaWritePermission(AIFilterActivity.this, Const.PERMISSION_ASK_CODE_FOR_PHOTO_SAVE_ALBUM);
                    return;
                }

                saveImpl();
            }
        } else if (R.id.imgv_feedback == id) {
            // 反馈图像违规
            feedbackImpl();
        } else if (R.id.llayout_generate == id) {
            // 已登录则检查额度后生成，未登录先登录
            if (UserManager.getInstance().isUserLogin()) {
                checkQuotaAndStartGenerate();
            } else {
                // The flag records the wish to generate across the login screen; onEventReceive
                // reads and clears it.
                LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_EXECUTE_AI_FILTER);
                LoginActivity.launchActivity(AIFilterActivity.this);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean granted = PermissionUtil.checkPermissionsGrantResults(permissions, grantResults);
        // Any other request code, or a refusal, leaves the image unsaved.
        if (Const.PERMISSION_ASK_CODE_FOR_PHOTO_SAVE_ALBUM == requestCode && granted) {
            // 保存图片到相册
            saveImpl();
        }
    }

    /**
     * Press and hold compares. ACTION_DOWN shows the source and ACTION_UP shows the result again.
     * Returning true consumes the gesture, so the up event reaches this view. Android calls a
     * touch listener only while the view is enabled, which happens after a result exists.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (view.getId() == R.id.imgv_compare) {
            switch (motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    if (mFilterBitmap != null) {
                        mPreviewImgView.setImageBitmap(mFilterBitmap);
                    }
                } break;
                case MotionEvent.ACTION_UP: {
                    if (mFilterResultBitmap != null) {
                        mPreviewImgView.setImageBitmap(mFilterResultBitmap);
                    }
                } break;
                default: break;
            }
            return true;
        }
        return false;
    }

    /**
     * Choosing a style only updates the selected id and the button label; generation starts only
     * from the generate button.
     */
    @Override
    public void onAIPaintingStyleItemClick(AIPaintingStyleDetail styleDetail) {
        if (styleDetail != null) {
            mFilterStyleId = styleDetail.styleId;
            updateGenerateButtonText();
        }
    }
}
