/*
 * Shows a picture's cutout (matting) and then hands the result on according to a usage code given
 * at launch. The two static launchers stage the input: one stores the bitmap in the MattingManager
 * singleton, the other passes sample URLs in the intent. onCreate reads the intent, gets the input
 * bitmap (from Glide or from MattingManager) and calls init, which sizes the preview and starts
 * mattingImageImpl. On success the result is shown, confirmed straight away by confirmResultImpl,
 * and the activity finishes. The mShowState field picks which bitmap the repair, confirm and
 * result-building paths use. Edits made in PhotoEditActivity come back through EditAssistManager
 * and set that field to the edit-result state.
 */
package com.elrebex.base.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.elrebex.base.Callback;
import com.elrebex.base.Const;
import com.elrebex.base.R;
import com.elrebex.base.ReceiverAction;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.edit.model.CanvasTransform;
import com.elrebex.base.manager.AIBackgroundManager;
import com.elrebex.base.manager.BroadcastReceiverManager;
import com.elrebex.base.manager.EditAssistManager;
import com.elrebex.base.manager.MattingManager;
import com.elrebex.base.model.AIBackgroundTemplateContent;
import com.elrebex.base.model.MattingResult;
import com.elrebex.base.nativecode.NativeImageUtils;
import com.elrebex.base.util.ImageUtil;
import com.elrebex.base.util.QMUI.QMUIDisplayHelper;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.StartUtil;
import com.elrebex.base.util.ToastUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public class PhotoMattingActivity extends BaseFragmentActivity implements View.OnClickListener
{
    /**
     * Mode codes. MODE_CLIP_ALPHA makes getMattingResultInfo also compute a crop rectangle around
     * the cutout; MODE_COMMON leaves it unset.
     */
    public static final int MODE_COMMON = 0;
    public static final int MODE_CLIP_ALPHA = 1;

    // 直接编辑
    public static final int USAGE_TYPE_EDIT = 100;
    // 用作新的素材
    public static final int USAGE_TYPE_MATERIAL = 101;
    // 用作AI背景
    public static final int USAGE_TYPE_AI_BACKGROUND = 102;

    /**
     * Tags for which bitmap the preview holds. They are only compared for equality, so their
     * values carry no other meaning.
     */
    private static final int SHOW_STATE_ORIGIN_IMAGE = 6;
    private static final int SHOW_STATE_MATTING_RESULT_IMAGE = 66;
    private static final int SHOW_STATE_EDIT_RESULT_IMAGE = 666;

    private FrameLayout mContentLayout;
    private ImageView mPreviewImgView;
    // 扫描动画
    private LottieAnimationView mScanLottieView;

    private TextView mRepairTxtView;
    private TextView mOriImageTxtView;
    private TextView mMattingTxtView;
    private ImageView mConfirmImgView;
    private ConstraintLayout mBottomBarLayout;

    /**
     * Input picture. Repair, the origin-image view and every downstream launcher read it, and a
     * null value stops init from doing anything.
     */
    private Bitmap mInputBitmap= null;
    private boolean mInputBitmapHasAlpha = false;
    /**
     * Set only by a successful matting callback. While it is null, the matting button starts a new
     * matting run instead of showing a result.
     */
    private Bitmap mMattingResultBitmap = null;
    // 编辑后的结果图
    private Bitmap mEditResultBitmap = null;

    /**
     * Both fields are overwritten in init from the intent extras, so the defaults apply only until
     * init runs.
     */
    private int mMode = MODE_COMMON;
    // 用途
    private int mUsage = USAGE_TYPE_EDIT;

    private String mSampleImageUrl;
    // result
    private String mSampleImageResultUrl;
    // 不同用途用法参数是不一样的
    private String mUsageParams = null;

    /**
     * Decides which bitmap repair and confirm act on, and is changed only through setShowState.
     */
    private int mShowState = SHOW_STATE_ORIGIN_IMAGE;


    /**
     * Does nothing for a null bitmap. The bitmap goes through the shared MattingManager instead of
     * the intent, and any earlier result info is cleared there so that no stale cutout is handed
     * on.
     */
    public static void launchActivity(Context context, Bitmap bitmap, boolean hasAlpha, int mode, int usage, String usageParams)
    {
        if(bitmap == null)
        {
            return;
        }

        MattingManager.getInstance().setMattingBitmap(bitmap, hasAlpha);
        MattingManager.getInstance().setMattingResultInfo(null);

        Intent intent = new Intent(context, PhotoMattingActivity.class);
        intent.putExtra("EXTRA_MODE", mode);
        intent.putExtra("EXTRA_USAGE", usage);
        // The params extra is omitted when empty, so onCreate reads it back as null.
        if(!TextUtils.isEmpty(usageParams))
        {
            intent.putExtra("EXTRA_PARAMS", usageParams);
        }
        context.startActivity(intent);
    }

    /**
     * Needs at least one of the two URLs. The image URL becomes the input, and the result URL
     * stands in for the matting run in mattingImageImpl.
     */
    public static void launchActivityWithSample(Context context, String sampleImageUrl, String sampleImageResultUrl, int mode, int usage, String usageParams)
    {
        if(TextUtils.isEmpty(sampleImageUrl) && TextUtils.isEmpty(sampleImageResultUrl))
        {
            return;
        }

        MattingManager.getInstance().setMattingResultInfo(null);

        Intent intent = new Intent(context, PhotoMattingActivity.class);
        intent.putExtra("EXTRA_IMAGE_URL", sampleImageUrl);
        intent.putExtra("EXTRA_RESULT_IMAGE_URL", sampleImageResultUrl);
        intent.putExtra("EXTRA_MODE", mode);
        intent.putExtra("EXTRA_USAGE", usage);
        if(!TextUtils.isEmpty(usageParams))
        {
            intent.putExtra("EXTRA_PARAMS", usageParams);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_matting);

        mContentLayout = findViewById(R.id.flayout_content);
        mPreviewImgView = findViewById(R.id.imgv_preview);
        mScanLottieView = findViewById(R.id.lottiev_anim_scan);
        mRepairTxtView = findViewById(R.id.txt_repair);
        mOriImageTxtView = findViewById(R.id.txt_origin_image);
        mMattingTxtView = findViewById(R.id.txt_matting);
        mConfirmImgView = findViewById(R.id.imgv_confirm);
        mBottomBarLayout = findViewById(R.id.clayout_bottombar);

        findViewById(R.id.imgv_back).setOnClickListener(this);
        mRepairTxtView.setOnClickListener(this);
        mOriImageTxtView.setOnClickListener(this);
        mMattingTxtView.setOnClickListener(this);
        mConfirmImgView.setOnClickListener(this);

        // Defaults apply when there is no intent, and each extra falls back to them when it is
        // absent.
        int mode = MODE_COMMON;
        int usage = USAGE_TYPE_EDIT;
        String usageParams = null;
        if(getIntent() != null)
        {
            mode = getIntent().getIntExtra("EXTRA_MODE", MODE_COMMON);
            usage = getIntent().getIntExtra("EXTRA_USAGE", USAGE_TYPE_EDIT);
            usageParams = getIntent().getStringExtra("EXTRA_PARAMS");

            mSampleImageUrl = getIntent().getStringExtra("EXTRA_IMAGE_URL");
            mSampleImageResultUrl = getIntent().getStringExtra("EXTRA_RESULT_IMAGE_URL");
        }

        if(!TextUtils.isEmpty(mSampleImageUrl))
        {
            // The locals above are reassigned, so effectively final copies are needed for the
            // anonymous Glide target to capture them.
            int finalMode = mode;
            int finalUsage = usage;
            String finalUsageParams = usageParams;
            // Memory and disk caches are both turned off, so each launch fetches the sample
            // picture fresh. init runs only when the picture arrives.
            Glide.with(this)
                    .asBitmap()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .load(mSampleImageUrl)
                    .into(new CustomTarget<Bitmap>()
                    {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition)
                        {
                            init(resource, false, finalMode, finalUsage, finalUsageParams);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder)
                        {

                        }
                    });
        }
        else
        {
            // With no sample URL, the input is the bitmap staged by launchActivity.
            init(MattingManager.getInstance().getMattingBitmap(), MattingManager.getInstance().getMattingBitmapHasAlpha(), mode, usage, usageParams);
        }
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Clears the restore mask, transform and stage size that repair passes to
        // PhotoEditActivity, so the next matting screen does not start from this screen's edit.
        EditAssistManager.getInstance().setEditRestoreAuxInfos(null, null, null);
    }

    /**
     * Fits the preview box to the picture's aspect ratio inside the free screen area, shows the
     * original and starts matting. A null bitmap (for example, nothing staged) leaves the screen
     * empty.
     */
    private void init(Bitmap bitmap, boolean hasAlpha, int mode, int usage, String usageParams)
    {
        if(bitmap == null)
        {
            return;
        }

        mInputBitmap = bitmap;
        mInputBitmapHasAlpha = hasAlpha;
        mMode = mode;
        mUsage = usage;
        mUsageParams = usageParams;

        // 按图片比例适配预览区域大小
        float maxWidth = ScreenUtil.getRawScreenWidth(this) - ScreenUtil.dp2px(15 * 2);
        // Height left after the status bar, the navigation bar and a fixed 256dp reserve. Width
        // loses 15dp on each side.
        float maxHeight = ScreenUtil.getRawScreenHeight(this) - QMUIDisplayHelper.getStatusBarHeight(this) - QMUIDisplayHelper.getNavMenuHeight(this) - ScreenUtil.dp2px(256);
        // The picture is narrower than the area, so height is kept and width is scaled down.
        // Otherwise width is kept. Example: area 990x1482 and picture 1000x2000 give ratio 0.5 <
        // 0.668, so the box is 741x1482.
        if(((float) mInputBitmap.getWidth() / mInputBitmap.getHeight()) < (maxWidth / maxHeight))
        {
            maxWidth = ((float) mInputBitmap.getWidth() / mInputBitmap.getHeight() * maxHeight);
        }
        else
        {
            maxHeight = ((float) mInputBitmap.getHeight() / mInputBitmap.getWidth() * maxWidth);
        }
        // The cast needs the content layout's parent to be a LinearLayout, or it throws
        // ClassCastException.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mContentLayout.getLayoutParams();
        layoutParams.width = (int) maxWidth;
        layoutParams.height = (int) maxHeight;
        mContentLayout.setLayoutParams(layoutParams);

        // 显示原图和按钮
        setShowState(SHOW_STATE_ORIGIN_IMAGE);

        mattingImageImpl();
    }

    /**
     * Swaps the preview bitmap and toggles the origin/matting buttons. The edit-result state
     * leaves the buttons as they were, and getMattingResultInfo depends on that to tell what the
     * edit was based on.
     */
    private void setShowState(int state)
    {
        mShowState = state;
        if(SHOW_STATE_ORIGIN_IMAGE == state)
        {
            if(mInputBitmap != null)
            {
                // Each bitmap is shown through ImageUtil.setTransparentLayer, not directly.
                mPreviewImgView.setImageBitmap(ImageUtil.setTransparentLayer(mInputBitmap));
            }

            mOriImageTxtView.setVisibility(View.GONE);
            mMattingTxtView.setVisibility(View.VISIBLE);
        }
        else if(SHOW_STATE_MATTING_RESULT_IMAGE == state)
        {
            if(mMattingResultBitmap != null)
            {
                mPreviewImgView.setImageBitmap(ImageUtil.setTransparentLayer(mMattingResultBitmap));
            }

            mOriImageTxtView.setVisibility(View.VISIBLE);
            mMattingTxtView.setVisibility(View.GONE);
        }
        else if(SHOW_STATE_EDIT_RESULT_IMAGE == state)
        {
            // 编辑后的结果图
            if(mEditResultBitmap != null)
            {
                mPreviewImgView.setImageBitmap(ImageUtil.setTransparentLayer(mEditResultBitmap));
            }
        }
    }

    /**
     * Plays the scan animation, then gets a result either from the sample result URL or from
     * MattingManager. Both sources report through the same callback.
     */
    private void mattingImageImpl()
    {
        mScanLottieView.setVisibility(View.VISIBLE);
        mScanLottieView.playAnimation();

        Callback.OnComplete2<Integer, Bitmap> complete = new Callback.OnComplete2<Integer, Bitmap>()
        {
            @Override
            public void onComplete(Integer errorCode, Bitmap mattingResultBitmap)
            {
                // 抠图结束
                mScanLottieView.cancelAnimation();
                mScanLottieView.setVisibility(View.GONE);

                // A nonzero code ends the screen after a toast. Code -2 shows the image-size
                // message, and every other code, including the -200 used for sample loads, shows
                // the generic failure.
                if(errorCode != 0)
                {
                    if(-2 == errorCode)
                    {
                        ToastUtil.showShort(R.string.image_size_not_match_request);
                    }
                    else
                    {
                        ToastUtil.showShort(getString(R.string.matting_failed));
                    }

                    finish();
                }
                else
                {
                    // Activity已销毁
                    if(isDestroyed())
                    {
                        return;
                    }

                    mMattingResultBitmap = mattingResultBitmap;
                    // 显示抠图结果
                    setShowState(SHOW_STATE_MATTING_RESULT_IMAGE);

                    // 直接确认结果
                    confirmResultImpl();
                    finish();

                }
            }
        };

        if(!TextUtils.isEmpty(mSampleImageResultUrl))
        {
            // The one-second delay lets the scan animation play before the precomputed sample
            // result arrives. The destroyed check guards Glide against a finished activity.
            new Handler().postDelayed(() -> {
                if(isDestroyed())
                {
                    return;
                }
                Glide.with(this)
                        .asBitmap()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .load(mSampleImageResultUrl)
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                if (resource != null) {
                                    complete.onComplete(0, resource);
                                } else {
                                    // Load failures map to -200, which takes the generic failure
                                    // branch of the callback.
                                    complete.onComplete(-200, null);
                                }
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {

                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                complete.onComplete(-200, null);
                            }
                        });
            }, 1000);
        }
        else
        {
            // 抠图显示结果图
            MattingManager.getInstance().doImageMatting(mInputBitmap, complete);
        }
    }

    /**
     * Also tells the photo edit screen to close before this one finishes. The system back key is
     * routed here as well.
     */
    private void onBackClick()
    {
        BroadcastReceiverManager.getInstance().sendEvent(new Intent(), ReceiverAction.ACTION_FINISH_PHOTO_EDIT_ACTIVITY);

        finish();
    }

    /**
     * Nothing happens when there is no result bitmap. Only the material usage closes this screen
     * from the confirm button; the other usages leave it open behind the screen they launch.
     */
    private void onConfirmClick()
    {
        if(!confirmResultImpl())
        {
            return;
        }

        if(USAGE_TYPE_MATERIAL == mUsage)
        {
            finish();
        }
    }


    /**
     * Builds the mask that PhotoEditActivity starts from. For the original or cutout view, the
     * shown bitmap is recoloured black by ImageUtil.setSolidColor. After a previous edit, the
     * saved mask, transform and stage size are reused so editing continues where it stopped.
     */
    private void onRepairImageClick()
    {
        if(mInputBitmap == null)
        {
            return;
        }

        // 根据当前显示状态准备编辑用的蒙版
        Bitmap bitmap = null;
        CanvasTransform transform = null;
        int[] stageSize = null;
        if(SHOW_STATE_ORIGIN_IMAGE == mShowState)
        {
            bitmap = ImageUtil.setSolidColor(mInputBitmap, Color.BLACK);
        }
        else if(SHOW_STATE_MATTING_RESULT_IMAGE == mShowState)
        {
            // If matting has not finished, the mask stays null and the editor is still opened with
            // the input.
            if(mMattingResultBitmap != null)
            {
                bitmap = ImageUtil.setSolidColor(mMattingResultBitmap, Color.BLACK);
            }
        }
        else if(SHOW_STATE_EDIT_RESULT_IMAGE == mShowState)
        {
            bitmap = EditAssistManager.getInstance().getEditRestoreMaskBitmap();
            transform = EditAssistManager.getInstance().getEditRestoreTransform();
            stageSize = EditAssistManager.getInstance().getEditRestoreStageSize();
        }

        // The edit outcome returns through onActivityResult with the same request code.
        PhotoEditActivity.launchActivityForResult(this, Const.REQUEST_CODE_PHOTO_EDIT, mInputBitmap, mInputBitmapHasAlpha, bitmap, transform, stageSize);
    }

    private void onOriginImageClick()
    {
        if(mInputBitmap != null)
        {
            setShowState(SHOW_STATE_ORIGIN_IMAGE);
        }
    }

    private void onMattingImageClick()
    {
        if(mMattingResultBitmap != null)
        {
            // 显示抠图结果
            setShowState(SHOW_STATE_MATTING_RESULT_IMAGE);
        }
        else
        {
            // 重新抠图
            mattingImageImpl();
        }
    }

    /**
     * Builds the result for the bitmap now shown and routes it by usage. It returns false only
     * when there is no bitmap. For an AI-background template it returns true before the template
     * request completes.
     */
    private boolean confirmResultImpl()
    {
        MattingResult mattingResultInfo = getMattingResultInfo();

        if(mattingResultInfo == null || mattingResultInfo.resultBitmap == null)
        {
            return false;
        }

        if(USAGE_TYPE_EDIT == mUsage)
        {
            long usageId = -1;
            // mUsageParams must hold a decimal long here, or Long.parseLong throws
            // NumberFormatException. When it is absent, the id stays -1.
            if(!TextUtils.isEmpty(mUsageParams))
            {
                usageId = Long.parseLong(mUsageParams);
            }

            MattingTemplateListActivity.launchActivity(this, mInputBitmap, mInputBitmapHasAlpha, mattingResultInfo, usageId);
        }
        else if(USAGE_TYPE_MATERIAL == mUsage)
        {
            // Material usage hands the result back through MattingManager. The broadcasts then
            // announce completion and close the picker and edit screens.
            MattingManager.getInstance().setMattingResultInfo(mattingResultInfo);

            BroadcastReceiverManager.getInstance().sendEvent(new Intent(), ReceiverAction.ACTION_PHOTO_MATTING_COMPLETED);
            BroadcastReceiverManager.getInstance().sendEvent(new Intent(), ReceiverAction.ACTION_FINISH_PHOTO_PICKER_ACTIVITY);
            BroadcastReceiverManager.getInstance().sendEvent(new Intent(), ReceiverAction.ACTION_FINISH_PHOTO_EDIT_ACTIVITY);
        }
        else if(USAGE_TYPE_AI_BACKGROUND == mUsage)
        {
            long templateId = -1;
            if(!TextUtils.isEmpty(mUsageParams))
            {
                templateId = Long.parseLong(mUsageParams);
            }

            // A positive template id skips template selection. The id -1 (no params) or any
            // non-positive value opens the template list instead.
            if(templateId > 0)
            {
                // 新建AI背景，直接跳转到AI背景制作页面，先请求模板详细信息
                Api.getInstance().getAIBackgroundTemplateDetail(templateId).subscribe(new ApiListener<BaseResponse<AIBackgroundTemplateContent>>()
                {
                    @Override
                    public void onCompleted()
                    {
                        super.onCompleted();
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        super.onError(e);
                    }

                    @Override
                    public void onResponse(BaseResponse<AIBackgroundTemplateContent> response)
                    {
                        // A failed or empty response does nothing, so the user stays on this
                        // screen without feedback.
                        if(response != null && response.isSucceed())
                        {
                            AIBackgroundTemplateContent templateInfo = response.getResult();
                            if(templateInfo != null)
                            {
                                int stageWidth = 1200;
                                int stageHeight = 1200;

                                // The subject is cut to cropArea, which is set only in
                                // MODE_CLIP_ALPHA when the contour search succeeds. It is then
                                // placed on a fixed 1200x1200 stage by AIBackgroundManager, which
                                // also uses whether the crop touches the bottom edge.
                                Bitmap cropSubjectBitmap = ImageUtil.getCropBitmap(mattingResultInfo.resultBitmap, mattingResultInfo.cropArea);

                                Rect subjectRt = AIBackgroundManager.getInstance().generateAIBackgroundSubjectRt(stageWidth, stageHeight, cropSubjectBitmap.getWidth(), cropSubjectBitmap.getHeight(), mattingResultInfo.cropAreaIsLayoutBottom());
                                AIBackgroundMakeActivity.launchActivity(PhotoMattingActivity.this, 1200, 1200, cropSubjectBitmap, subjectRt, 0.f, templateInfo.title, templateInfo.style, null, "", null, mInputBitmap, mInputBitmapHasAlpha, mattingResultInfo);
                            }
                        }
                    }
                });
            }
            else
            {
                // 选择AI背景模板分类
                AIBackgroundTemplateListActivity.launchActivity(this, mInputBitmap, mInputBitmapHasAlpha, mattingResultInfo);
            }
        }
        return true;
    }

    @Override
    public void onBackPressed()
    {
        onBackClick();
    }

    @Override
    public void onClick(View v)
    {
        // Dispatches by view id. The vip branch runs only if a listener for that id is set
        // somewhere.
        int id = v.getId();
        if(R.id.imgv_back == id)
        {
            onBackClick();
        }
        else if(R.id.txt_vip == id)
        {
            StartUtil.gotoVip(this);
        }
        else if(R.id.txt_repair == id)
        {
            onRepairImageClick();
        }
        else if(R.id.txt_origin_image == id)
        {
            onOriginImageClick();
        }
        else if(R.id.txt_matting == id)
        {
            onMattingImageClick();
        }
        else if(R.id.imgv_confirm == id)
        {
            onConfirmClick();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an accepted edit changes the preview. A cancelled edit, or a null edit bitmap,
        // keeps the current state.
        if(Const.REQUEST_CODE_PHOTO_EDIT == requestCode && RESULT_OK == resultCode)
        {
            // 编辑
            mEditResultBitmap = EditAssistManager.getInstance().getEditResultBitmap();
            if(mEditResultBitmap != null)
            {
                setShowState(SHOW_STATE_EDIT_RESULT_IMAGE);
            }
        }
    }

    /**
     * Chooses the bitmap for the current state and, in MODE_CLIP_ALPHA, the bounding box of its
     * contours. The original picture never gets a crop area.
     */
    private MattingResult getMattingResultInfo()
    {
        MattingResult mattingResultInfo = null;

        Bitmap bitmap = null;
        boolean needComputeCropArea = true;
        if(SHOW_STATE_ORIGIN_IMAGE == mShowState)
        {
            bitmap = mInputBitmap;
            needComputeCropArea = false;
        }
        else if(SHOW_STATE_MATTING_RESULT_IMAGE == mShowState)
        {
            bitmap = mMattingResultBitmap;
            // 求出抠图结果的裁切区域
            needComputeCropArea = true;
        }
        else if(SHOW_STATE_EDIT_RESULT_IMAGE == mShowState)
        {
            bitmap = mEditResultBitmap;
            // In the edit state the origin button is visible only if the state before editing was
            // the matting result. So a crop area is computed for edits of the cutout but not for
            // edits of the original.
            needComputeCropArea = (mOriImageTxtView.getVisibility() == View.VISIBLE);
        }


        if(bitmap != null)
        {
            mattingResultInfo = new MattingResult();
            mattingResultInfo.resultBitmap = bitmap;
            if(MODE_CLIP_ALPHA == mMode && needComputeCropArea)
            {
                // 求出抠图区域
                int[] roi = new int[]{0, 0, 0, 0};
                if(NativeImageUtils.getWholeCoutoursROI(mattingResultInfo.resultBitmap, roi))
                {
                    mattingResultInfo.cropArea = new Rect(roi[0], roi[1], roi[0] + roi[2], roi[1] + roi[3]);
                }
            }
        }

        return mattingResultInfo;
    }

    /**
     * Closes on the finish-matting broadcast. Event codes 0 and 8888 re-run onMattingImageClick,
     * which only re-shows an existing result and mattes again only when none exists.
     */
    @Override
    public void onEventReceive(int eventCode, Intent intent)
    {
        super.onEventReceive(eventCode, intent);
        if(ReceiverAction.ACTION_FINISH_PHOTO_MATTING_ACTIVITY == eventCode)
        {
            finish();
        }
        else if(0 == eventCode || 8888 == eventCode)
        {
            // 重新抠图
            onMattingImageClick();
        }
    }

    /**
     * Paints the status bar white, and isHandleStateBar below tells the base activity to apply
     * that colour.
     */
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
}
