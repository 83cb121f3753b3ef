/*
 * Runs a photo cleanup screen. The user marks regions on a PhotoInpaintView with a brush or with
 * AI-detected persons, items or text, or asks for whole-image watermark removal, and
 * EditAssistManager or AIManager returns the processed bitmap. The source image comes either from
 * the EditAssistManager singleton or from a sample URL loaded with Glide. It is capped at 2048
 * pixels per side before initByMode picks the starting tool. Long requests lock the UI with mask
 * layouts and a Lottie overlay until their callbacks restore it. Login, quota and storage
 * permission are checked before removal and saving.
 */
package com.elrebex.base.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.elrebex.base.BaseApplication;
import com.elrebex.base.Callback;
import com.elrebex.base.Const;
import com.elrebex.base.R;
import com.elrebex.base.ReceiverAction;
import com.elrebex.base.manager.AIManager;
import com.elrebex.base.manager.AppConfigManager;
import com.elrebex.base.manager.BroadcastReceiverManager;
import com.elrebex.base.manager.EditAssistManager;
import com.elrebex.base.manager.LoginManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.model.AIInstanceSegmentContent;
import com.elrebex.base.model.AISegmentResult;
import com.elrebex.base.model.AITextSegmentContent;
import com.elrebex.base.model.UserInfo;
import com.elrebex.base.ui.PhotoInpaintView;
import com.elrebex.base.ui.dialog.AIQuotaPromptDialog;
import com.elrebex.base.ui.dialog.DesignSavePromptDialog;
import com.elrebex.base.ui.dialog.VipInviteDialog;
import com.elrebex.base.util.ConvertUtil;
import com.elrebex.base.util.EditUtils;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.ImageUtil;
import com.elrebex.base.util.PermissionUtil;
import com.elrebex.base.util.ProgressUtils;
import com.elrebex.base.util.ToastUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own click, touch, seek bar and PhotoInpaintView listener. Every callback below
 * therefore tells its sources apart by view id or by the view's current state, not by having
 * separate listener objects.
 */
public class PhotoInpaintActivity extends BaseFragmentActivity implements View.OnClickListener, View.OnTouchListener, PhotoInpaintView.OnPhotoInpaintListener, SeekBar.OnSeekBarChangeListener
{
    public static final int MODE_COMMON = 0;  // 普通擦除模式
    public static final int MODE_REMOVE_WATERMARK = 1;  // 去水印模式

    private ImageView mUndoImgView;
    private ImageView mRedoImgView;
    private TextView mSaveTxtView;

    private FrameLayout mTopBarMaskLayout;

    private PhotoInpaintView mInpaintCustomView;

    private LinearLayout mProcessAnimLayout;
    private LottieAnimationView mProcessLottieView;
    private TextView mProcessDescTxtView;

    private ImageView mCompareImgView;
    private LinearLayout mBottomBarLayout;
    private FrameLayout mBottomBarMaskLayout;

    private TextView mScribbleMarkTxtView;
    private TextView mPersonMarkTxtView;
    private TextView mTextMarkTxtView;
    private TextView mItemMarkTxtView;
    private TextView mRemoveWmkMarkTxtView;

    private LinearLayout mInpaintLayout;
    private ImageView mInpaintImgView;
    private TextView mInpaintTxtView;

    private LinearLayout mBrushAndEraserLayout;
    private FrameLayout mBrushLayout;
    private ImageView mBrushImgView;
    private FrameLayout mEraserLayout;
    private ImageView mEraserImgView;
    private SeekBar mThicknessSeekbar;
    /**
     * Last seek bar progress. onCreate starts it at 35 and onProgressChanged keeps it in step. It
     * reaches the view only after convertProgressToThickness turns it into a thickness.
     */
    private int mThicknessProgressValue = 0;
    private TextView mThicknessValueTextView;

    private LinearLayout mObjectFoundAndSelectLayout;
    private TextView mFoundObjectsPromptTxtView;
    private TextView mSelectAllObjectsTxtView;

    /**
     * Read from EXTRA_MODE in onCreate. It decides whether initByMode opens in brush mode or
     * starts watermark removal at once. It also decides which sample shortcut applies: stored
     * segment results in common mode, or a ready result image in removal mode.
     */
    private int mMode = MODE_COMMON;
    private String mSampleImageUrl; // 示例图的原始地址
    /**
     * Together with mSampleImageUrl, this turns on the sample branch in doInstanceSegment and
     * doTextSegment. That branch fetches stored segment results by this key instead of uploading
     * the bitmap.
     */
    private String mSampleImageUrlMD5;
    /**
     * Optional ready-made result for a sample. It is used only in MODE_REMOVE_WATERMARK, where
     * doRemoveWatermark loads it instead of calling AIManager.
     */
    private String mSampleImageResultUrl;
    /**
     * Passed to inpainting and album saving. It is always false for sample images; otherwise
     * onCreate copies it from EditAssistManager.
     */
    private boolean mInputBitmapHasAlpha = false;
    /**
     * URL returned by the first segmentation upload. Person, item and text requests share it, so
     * the bitmap is uploaded at most once per screen.
     */
    private String mSegmentImageUrl;

    /**
     * Id of the running watermark task. The queue callback sets it and the result callback clears
     * it; onDestroy cancels the task while this is still non-empty.
     */
    private String mRemoveWmkTaskId;

    /**
     * Denominator passed with the queue position into queue_progress_desc_format. It stays 0 until
     * a queue report carries a positive total.
     */
    private int mRemoveWmkQueueTotalNum;

    /**
     * Hands the bitmap over through the EditAssistManager singleton rather than in the intent, and
     * onCreate reads it back with getInpaintBitmap. A null bitmap starts nothing, and the caller
     * gets no signal of that.
     */
    public static void launchActivity(Context context, Bitmap bitmap, boolean hasAlpha, int mode)
    {
        if(bitmap == null) {
            return;
        }

        EditAssistManager.getInstance().setInpaintBitmap(bitmap, hasAlpha);
        Intent intent = new Intent(context, PhotoInpaintActivity.class);
        intent.putExtra("EXTRA_MODE", mode);
        context.startActivity(intent);
    }

    /**
     * Starts the screen on a remote sample image. The URL and its MD5 are both required, because
     * the MD5 keys the stored segment results. The result URL may be empty and matters only in
     * MODE_REMOVE_WATERMARK.
     */
    public static void launchActivityWithSample(Context context, String imageUrl, String md5, String resultImageUrl, int mode)
    {
        if(TextUtils.isEmpty(imageUrl) || TextUtils.isEmpty(md5)) {
            return;
        }

        Intent intent = new Intent(context, PhotoInpaintActivity.class);
        intent.putExtra("EXTRA_IMAGE_URL", imageUrl);
        intent.putExtra("EXTRA_MD5", md5);
        intent.putExtra("EXTRA_RESULT_IMAGE_URL", resultImageUrl);
        intent.putExtra("EXTRA_MODE", mode);
        context.startActivity(intent);
    }

    /**
     * Maps seek bar progress onto a brush thickness bounded by 0.04 and 0.2, using ConvertUtil.
     * Every onProgressChanged goes through here, including the programmatic setProgress(35) from
     * onCreate.
     */
    private int convertProgressToThickness(int progress)
    {
        final float minThickness = 0.04f;
        final float maxThickness = 0.2f;
        return ConvertUtil.convertProgressToThickness(minThickness, maxThickness, progress);
    }

    /**
     * Sends the current bitmap and the user's scribble mask to inpainting. All three bitmaps must
     * exist, so a click with nothing marked does nothing, even though the inpaint layout is always
     * clickable. Before the request it resets the view to its base display size and sizes the
     * overlay to match. It then masks both bars and disables touch so the image cannot change
     * mid-request. The callback undoes all of this on success and on failure alike.
     */
    private void onInpaintClick()
    {
        final Bitmap bitmap = mInpaintCustomView.getBitmap();
        final Bitmap scribbleBitmap = mInpaintCustomView.getScribbleBitmap();
        final Bitmap showBitmap = mInpaintCustomView.getShowBitmap();
        if(bitmap == null || scribbleBitmap == null || showBitmap == null) {
            return;
        }

        // Resetting the display size first makes the shown bitmap's size match what the user sees,
        // which the overlay size just below depends on.
        mInpaintCustomView.resumeShowSize();

        // The overlay takes the shown bitmap's pixel size. For example, a shown bitmap of 1080x810
        // gives a 1080x810 animation area covering the image.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)mProcessAnimLayout.getLayoutParams();
        layoutParams.width = showBitmap.getWidth();
        layoutParams.height = showBitmap.getHeight();

        mProcessAnimLayout.setVisibility(View.VISIBLE);
        mProcessLottieView.playAnimation();
        mProcessDescTxtView.setVisibility(View.INVISIBLE);
        mTopBarMaskLayout.setVisibility(View.VISIBLE);
        mBottomBarMaskLayout.setVisibility(View.VISIBLE);
        mInpaintCustomView.setTouchable(false);
        // The inpaint background goes grey for the duration of the request. Only a failure turns
        // it back; after success it stays grey until onInpaintUndoEnabled re-evaluates it.
        setInpaintEnabled(false);
        doInpaint(bitmap, mInputBitmapHasAlpha, scribbleBitmap, new Callback.OnComplete1<Bitmap>()
        {
            @Override
            public void onComplete(Bitmap bitmap)
            {
                mTopBarMaskLayout.setVisibility(View.GONE);
                mBottomBarMaskLayout.setVisibility(View.GONE);
                mInpaintCustomView.setTouchable(true);
                mProcessAnimLayout.setVisibility(View.GONE);
                mProcessLottieView.cancelAnimation();
                // A null result leaves the image as it was and re-colours the inpaint button, so
                // the same marks can be sent again.
                if(bitmap != null) {
                    mInpaintCustomView.setBitmap(bitmap);
                    // Save becomes enabled only after a successful result; onCreate starts it
                    // disabled.
                    setSaveEnabled(true);
                } else {
                    setInpaintEnabled(true);
                    ToastUtil.showShort(R.string.inpaint_failed);
                }
            }
        });
    }

    /**
     * Thin wrapper over EditAssistManager.doImageInpainting. With a null bitmap or mask it returns
     * without ever calling the callback. Callers must check first, as onInpaintClick does, or the
     * masks it raised would stay up.
     */
    private void doInpaint(Bitmap bitmap, boolean hasAlpha, Bitmap scribbleBitmap, Callback.OnComplete1<Bitmap> callback)
    {
        if (bitmap == null || scribbleBitmap == null) {
            return;
        }

        if (!EditAssistManager.getInstance().doImageInpainting(bitmap, hasAlpha, scribbleBitmap, callback)) {
            callback.onComplete(null);
        }
    }

    /**
     * Undo and redo only delegate to the view. Their button states come back through
     * onInpaintUndoEnabled and onInpaintRedoEnabled rather than being set here.
     */
    public void onUndoClick()
    {
        if(mInpaintCustomView != null) {
            mInpaintCustomView.undoInpaint();
        }
    }

    public void onRedoClick()
    {
        if(mInpaintCustomView != null) {
            mInpaintCustomView.redoInpaint();
        }
    }

    /**
     * Selects only the scribble tab and shows the brush and eraser panel. It calls onBrushClick,
     * so returning from any other tab always starts with the brush, not the eraser.
     */
    private void onScribbleMarkClick()
    {
        mScribbleMarkTxtView.setSelected(true);
        mPersonMarkTxtView.setSelected(false);
        mTextMarkTxtView.setSelected(false);
        mItemMarkTxtView.setSelected(false);
        mRemoveWmkMarkTxtView.setSelected(false);

        mBrushAndEraserLayout.setVisibility(View.VISIBLE);
        mObjectFoundAndSelectLayout.setVisibility(View.GONE);

        onBrushClick();

        if(mInpaintCustomView != null) {
            mInpaintCustomView.setScribbleEnable(true);
            // 1: 画笔模式
            mInpaintCustomView.setScribbleMode(1);
        }
    }

    /**
     * Whole-image watermark removal. Login is checked first, then quota, then the bitmaps, and
     * only then is the UI locked, so an early return never leaves the screen masked. The first
     * callback reports the task id and queue position while waiting; the second delivers the
     * result.
     */
    private void onRemoveWmkMarkClick()
    {
        // 未登录先跳转登录
        if(!UserManager.getInstance().isUserLogin()) {
            LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_EXECUTE_REMOVE_WATERMARK);
            LoginActivity.launchActivity(this);
            return;
        }

        // 检查去水印用量
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        int remainTimes = 0;
        if(userInfo != null) {
            // VIP users read aiRemainTimes and others read fileDownload. The count stays 0 when no
            // user info is cached.
            remainTimes = UserManager.getInstance().isVip() ? userInfo.aiRemainTimes : userInfo.fileDownload;
        }

        // 非VIP且剩余次数不足
        if(!UserManager.getInstance().isVip() && remainTimes <= 0) {
            // Only non-VIP users are stopped here. A VIP passes even with a zero count, and the
            // request still goes ahead.
            AIQuotaPromptDialog.showDialog(getSupportFragmentManager());
            return;
        }

        final Bitmap bitmap = mInpaintCustomView.getBitmap();
        final Bitmap showBitmap = mInpaintCustomView.getShowBitmap();
        if(bitmap == null || showBitmap == null) {
            return;
        }

        mInpaintCustomView.resumeShowSize();

        mScribbleMarkTxtView.setSelected(false);
        mPersonMarkTxtView.setSelected(false);
        mTextMarkTxtView.setSelected(false);
        mItemMarkTxtView.setSelected(false);
        mRemoveWmkMarkTxtView.setSelected(true);

        mBrushAndEraserLayout.setVisibility(View.GONE);
        mObjectFoundAndSelectLayout.setVisibility(View.GONE);

        // Must be reset before the request starts, because the queue callback captures a total
        // only while this is still 0.
        mRemoveWmkQueueTotalNum = 0;

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)mProcessAnimLayout.getLayoutParams();
        layoutParams.width = showBitmap.getWidth();
        layoutParams.height = showBitmap.getHeight();

        mProcessAnimLayout.setVisibility(View.VISIBLE);
        mProcessLottieView.playAnimation();
        mProcessDescTxtView.setVisibility(View.INVISIBLE);
        mTopBarMaskLayout.setVisibility(View.VISIBLE);
        mBottomBarMaskLayout.setVisibility(View.VISIBLE);
        // Touch stays off until the result callback; doRemoveWatermark runs that callback on every
        // path where it starts work.
        mInpaintCustomView.setTouchable(false);
        setInpaintEnabled(false);
        doRemoveWatermark(bitmap, mInputBitmapHasAlpha, mSampleImageResultUrl, new Callback.OnComplete3<String, Integer, Integer>()
        {
            @Override
            public void onComplete(String taskId, Integer queueIndex, Integer queueTotal)
            {
                // Stored on every report so onDestroy can cancel the task if the screen closes
                // while it is queued.
                mRemoveWmkTaskId = taskId;

                // 显示排队信息
                if(queueIndex > 0) {
                    // Only the first positive total is kept. Reports of (5, 12) and then (3, 9)
                    // both show against 12, so the denominator does not shrink as the queue
                    // advances.
                    if (mRemoveWmkQueueTotalNum == 0 && queueTotal > 0) {
                        mRemoveWmkQueueTotalNum = queueTotal;
                    }

                    // Reached only for a positive position. A report with position 0 leaves the
                    // description hidden, as it was set before the request.
                    mProcessDescTxtView.setVisibility(View.VISIBLE);
                    // Position 3 of 10 uses the format with 3 and the stored 10. Position 1, or a
                    // stored total of 1, shows the generic processing text instead.
                    if(queueIndex > 1 && mRemoveWmkQueueTotalNum > 1) {
                        mProcessDescTxtView.setText(String.format(getString(R.string.queue_progress_desc_format), queueIndex, mRemoveWmkQueueTotalNum));
                    } else {
                        mProcessDescTxtView.setText(R.string.processing);
                    }
                }
            }
        }, new Callback.OnComplete4<Integer, Integer, String, Bitmap>()
        {
            @Override
            public void onComplete(Integer code, Integer apiCode, String msg, Bitmap bitmap)
            {
                mTopBarMaskLayout.setVisibility(View.GONE);
                mBottomBarMaskLayout.setVisibility(View.GONE);
                mInpaintCustomView.setTouchable(true);
                mProcessAnimLayout.setVisibility(View.GONE);
                mProcessLottieView.cancelAnimation();
                // On success the removal tab is disabled, so the already processed image is not
                // sent again. On failure the two codes appear in the toast and the tab stays
                // usable.
                if(bitmap != null) {
                    mInpaintCustomView.setBitmap(bitmap);
                    setSaveEnabled(true);
                    mRemoveWmkMarkTxtView.setEnabled(false);
                } else {
                    setInpaintEnabled(true);
                    ToastUtil.showShort(String.format("Remove watermark failed, code:%d, apiCode:%d", code, apiCode));
                }

                // Cleared before switching tabs, so onDestroy does not try to cancel a finished
                // task.
                mRemoveWmkTaskId = null;

                // 去水印完成自动切换为线条模式
                onScribbleMarkClick();
            }
        });
    }

    /**
     * Picks the result source. In MODE_REMOVE_WATERMARK with a sample result URL, it loads that
     * image after one second and reports codes 0, 0, or -100, -100 if it fails; taskIdCallback is
     * never called there.
     * Otherwise it submits the bitmap to AIManager. With neither a sample result nor a bitmap, no
     * callback runs.
     */
    private void doRemoveWatermark(Bitmap bitmap, boolean hasAlpha, String sampleResultImageUrl, Callback.OnComplete3<String, Integer, Integer> taskIdCallback, Callback.OnComplete4<Integer, Integer, String, Bitmap> callback)
    {
        if(MODE_REMOVE_WATERMARK == mMode && !TextUtils.isEmpty(sampleResultImageUrl)) {
            // 延迟加载示例结果图
            new Handler().postDelayed(() -> {
                if(isDestroyed()) {
                    return;
                }
                // Memory and disk caches are both skipped, so each run fetches the image again.
                Glide.with(this)
                        .asBitmap()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .load(sampleResultImageUrl)
                        .into(new CustomTarget<Bitmap>()
                        {
                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder)
                            {

                            }

                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition)
                            {
                                if(resource != null) {
                                    callback.onComplete(0, 0, "", resource);
                                } else {
                                    // The failure paths report -100 for both codes, which the
                                    // removal callback then shows in its toast.
                                    callback.onComplete(-100, -100, "sample is null", null);
                                }
                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable)
                            {
                                callback.onComplete(-100, -100, "sample is null", null);
                            }
                        });
            }, 1000);
        } else if(bitmap != null){
            AIManager.getInstance().doAIRemoveWatermark(bitmap, mInputBitmapHasAlpha, taskIdCallback, callback);
        }
    }

    /**
     * Shows the found-objects panel and sets item selection mode. One instance segmentation
     * returns both persons and items and fills both lists in the view. Once the person or item tab
     * has loaded, the other is served without a request. A loading dialog covers the request; on
     * failure the panel stays visible and the scribble mode is not changed.
     */
    private void onItemMarkClick()
    {
        mScribbleMarkTxtView.setSelected(false);
        mPersonMarkTxtView.setSelected(false);
        mTextMarkTxtView.setSelected(false);
        mItemMarkTxtView.setSelected(true);
        mRemoveWmkMarkTxtView.setSelected(false);

        mBrushAndEraserLayout.setVisibility(View.GONE);
        mObjectFoundAndSelectLayout.setVisibility(View.VISIBLE);

        if(mInpaintCustomView.getItemSegmentList() == null) {
            ProgressUtils.showLoadingDialog(PhotoInpaintActivity.this, "", 1, true, false, -1, null);
            doInstanceSegment(new Callback.OnComplete2<List<AIInstanceSegmentContent>, List<AIInstanceSegmentContent>>()
            {
                @Override
                public void onComplete(List<AIInstanceSegmentContent> personList, List<AIInstanceSegmentContent> itemList)
                {
                    ProgressUtils.dismissLoadingDialog();
                    // Both lists must be non-null. doInstanceSegment sends nulls only together,
                    // after a failed upload or an empty response.
                    if(personList != null && itemList != null) {
                        if (mInpaintCustomView != null) {
                            mInpaintCustomView.setPersonSegmentList(personList);
                            mInpaintCustomView.setItemSegmentList(itemList);
                            mInpaintCustomView.setScribbleEnable(true);
                            // 4: 物品选择模式
                            mInpaintCustomView.setScribbleMode(4);
                        }

                        // The recount comes after the mode is set, because updateFoundObjectNum
                        // picks its list from the view's current scribble mode.
                        updateFoundObjectNum();
                    } else {
                        ToastUtil.showShort("(doAISegment) request failed");
                    }
                }
            });
        } else {
            if(mInpaintCustomView != null) {
                mInpaintCustomView.setScribbleEnable(true);
                mInpaintCustomView.setScribbleMode(4);
            }

            // Cached path: the lists are already in the view, so only the mode and the count
            // change.
            updateFoundObjectNum();
        }
    }

    /**
     * Same flow as the item tab. It differs only in which list it checks for caching and in the
     * mode it sets; whichever of the two tabs loads first fills both lists.
     */
    private void onPersonMarkClick()
    {
        mScribbleMarkTxtView.setSelected(false);
        mPersonMarkTxtView.setSelected(true);
        mTextMarkTxtView.setSelected(false);
        mItemMarkTxtView.setSelected(false);
        mRemoveWmkMarkTxtView.setSelected(false);

        mBrushAndEraserLayout.setVisibility(View.GONE);
        mObjectFoundAndSelectLayout.setVisibility(View.VISIBLE);

        if(mInpaintCustomView.getPersonSegmentList() == null) {
            ProgressUtils.showLoadingDialog(PhotoInpaintActivity.this, "", 1, true, false, -1, null);
            doInstanceSegment(new Callback.OnComplete2<List<AIInstanceSegmentContent>, List<AIInstanceSegmentContent>>()
            {
                @Override
                public void onComplete(List<AIInstanceSegmentContent> personList, List<AIInstanceSegmentContent> itemList)
                {
                    ProgressUtils.dismissLoadingDialog();
                    if(personList != null && itemList != null) {
                        if (mInpaintCustomView != null) {
                            mInpaintCustomView.setPersonSegmentList(personList);
                            mInpaintCustomView.setItemSegmentList(itemList);
                            mInpaintCustomView.setScribbleEnable(true);
                            // 3: 人物选择模式
                            mInpaintCustomView.setScribbleMode(3);
                        }

                        updateFoundObjectNum();
                    } else {
                        ToastUtil.showShort("(doAISegment) request failed");
                    }
                }
            });
        } else {
            if(mInpaintCustomView != null) {
                mInpaintCustomView.setScribbleEnable(true);
                mInpaintCustomView.setScribbleMode(3);
            }

            updateFoundObjectNum();
        }
    }

    /**
     * Uses a separate text segmentation and fills only the view's text list. It never reuses
     * person or item results, though it shares the uploaded image URL with them.
     */
    private void onTextMarkClick()
    {
        mScribbleMarkTxtView.setSelected(false);
        mPersonMarkTxtView.setSelected(false);
        mTextMarkTxtView.setSelected(true);
        mItemMarkTxtView.setSelected(false);
        mRemoveWmkMarkTxtView.setSelected(false);

        mBrushAndEraserLayout.setVisibility(View.GONE);
        mObjectFoundAndSelectLayout.setVisibility(View.VISIBLE);

        if(mInpaintCustomView.getTextSegmentList() == null) {
            ProgressUtils.showLoadingDialog(PhotoInpaintActivity.this, "", 1, true, false, -1, null);
            doTextSegment(new Callback.OnComplete1<List<AITextSegmentContent>>()
            {
                @Override
                public void onComplete(List<AITextSegmentContent> textSegmentList)
                {
                    ProgressUtils.dismissLoadingDialog();
                    // A null list means the upload or segmentation failed. An empty list still
                    // counts as success, and the panel then shows zero objects.
                    if(textSegmentList != null) {
                        if (mInpaintCustomView != null) {
                            mInpaintCustomView.setTextSegmentList(textSegmentList);
                            mInpaintCustomView.setScribbleEnable(true);
                            // 5: 文字选择模式
                            mInpaintCustomView.setScribbleMode(5);
                        }

                        updateFoundObjectNum();
                    } else {
                        ToastUtil.showShort("(doAISegment) request failed");
                    }
                }
            });
        } else {
            if(mInpaintCustomView != null) {
                mInpaintCustomView.setScribbleEnable(true);
                mInpaintCustomView.setScribbleMode(5);
            }

            updateFoundObjectNum();
        }
    }

    /**
     * Sets the selected state on both the frame and the icon, so the highlight covers the whole
     * button.
     */
    private void onBrushClick()
    {
        mBrushLayout.setSelected(true);
        mBrushImgView.setSelected(true);
        mEraserLayout.setSelected(false);
        mEraserImgView.setSelected(false);

        if(mInpaintCustomView != null) {
            mInpaintCustomView.setScribbleEnable(true);
            mInpaintCustomView.setScribbleMode(1);
        }
    }

    /**
     * Mirror of onBrushClick with the selected states swapped and the view switched to eraser
     * mode.
     */
    private void onEraserClick()
    {
        mBrushLayout.setSelected(false);
        mBrushImgView.setSelected(false);
        mEraserLayout.setSelected(true);
        mEraserImgView.setSelected(true);

        if(mInpaintCustomView != null) {
            mInpaintCustomView.setScribbleEnable(true);
            // 100: 橡皮擦模式
            mInpaintCustomView.setScribbleMode(100);
        }
    }

    /**
     * Marks every segment of the current list in one step. The button is shown only when
     * updateFoundObjectNum counts at least one segment not yet inpainted.
     */
    private void onSelectAllObjectsClick()
    {
        if(mInpaintCustomView != null) {
            mInpaintCustomView.scribbleAllSegmentsAndInvalidate();
        }
    }

    /**
     * Runs instance segmentation and splits the result by cls_name. Entries named "person" go to
     * the first list and all others to the second, so classes person, car, person give two persons
     * and one item. A null result is passed on as two nulls. The source is either stored sample
     * results after one second, or the current bitmap's upload.
     */
    private void doInstanceSegment(Callback.OnComplete2<List<AIInstanceSegmentContent>, List<AIInstanceSegmentContent>> callback)
    {
        Callback.OnComplete1<AISegmentResult.AISegmentData> aiSegmentCallback = new Callback.OnComplete1<AISegmentResult.AISegmentData>()
        {
            @Override
            public void onComplete(AISegmentResult.AISegmentData aiSegmentData)
            {
                if(aiSegmentData != null) {
                    List<AIInstanceSegmentContent> personSegmentList = new ArrayList<>();
                    List<AIInstanceSegmentContent> otherSegmentList = new ArrayList<>();
                    // instance_seg is iterated without a check, so non-null data is expected to
                    // carry this list.
                    for(AIInstanceSegmentContent instanceSegmentContent : aiSegmentData.instance_seg) {
                        if(TextUtils.equals(instanceSegmentContent.cls_name, "person")) {
                            personSegmentList.add(instanceSegmentContent);
                        } else {
                            otherSegmentList.add(instanceSegmentContent);
                        }
                    }

                    if(callback != null) {
                        callback.onComplete(personSegmentList, otherSegmentList);
                    }
                } else {
                    if(callback != null) {
                        callback.onComplete(null, null);
                    }
                }
            }
        };
        // 普通模式&&有传入结果MD5，1: 实例分割
        if(MODE_COMMON == mMode && !TextUtils.isEmpty(mSampleImageUrl) && !TextUtils.isEmpty(mSampleImageUrlMD5)) {
            // The sample branch uses only the MD5 key; no bitmap is uploaded here.
            new Handler().postDelayed(() -> EditAssistManager.getInstance().getSampleAISegmentResult(1, mSampleImageUrlMD5, aiSegmentCallback), 1000);
        } else {
            if(TextUtils.isEmpty(mSegmentImageUrl)) {
                // First request for this image: upload, remember the URL, then segment. An empty
                // URL ends the chain with nulls, so the caller still dismisses its loading dialog.
                EditAssistManager.getInstance().uploadSegmentImage(mInpaintCustomView.getBitmap(), new Callback.OnComplete1<String>()
                {
                    @Override
                    public void onComplete(String url)
                    {
                        if (!TextUtils.isEmpty(url)) {
                            mSegmentImageUrl = url;
                            EditAssistManager.getInstance().doAISegment(url, 1, aiSegmentCallback);
                        } else {
                            if (callback != null) {
                                callback.onComplete(null, null);
                            }
                        }
                    }
                });
            } else {
                // Later requests go straight to segmentation with the cached URL.
                EditAssistManager.getInstance().doAISegment(mSegmentImageUrl, 1, aiSegmentCallback);
            }
        }
    }

    /**
     * Same source choice and upload caching as doInstanceSegment, using type 2. text_seg is passed
     * straight through, and null data becomes a null list.
     */
    private void doTextSegment(Callback.OnComplete1<List<AITextSegmentContent>> callback)
    {
        Callback.OnComplete1<AISegmentResult.AISegmentData> aiSegmentCallback = new Callback.OnComplete1<AISegmentResult.AISegmentData>()
        {
            @Override
            public void onComplete(AISegmentResult.AISegmentData aiSegmentData)
            {
                // Unlike instance segmentation, no split is needed; the view takes the text list
                // as returned.
                List<AITextSegmentContent> textSegmentList = aiSegmentData != null ? aiSegmentData.text_seg : null;
                if(callback != null) {
                    callback.onComplete(textSegmentList);
                }
            }
        };

        // 普通模式&&有传入结果MD5，2: 文字分割
        if(MODE_COMMON == mMode && !TextUtils.isEmpty(mSampleImageUrl) && !TextUtils.isEmpty(mSampleImageUrlMD5)) {
            new Handler().postDelayed(() -> EditAssistManager.getInstance().getSampleAISegmentResult(2, mSampleImageUrlMD5, aiSegmentCallback), 1000);
        } else {
            if(TextUtils.isEmpty(mSegmentImageUrl)) {
                EditAssistManager.getInstance().uploadSegmentImage(mInpaintCustomView.getBitmap(), new Callback.OnComplete1<String>()
                {
                    @Override
                    public void onComplete(String url)
                    {
                        if (!TextUtils.isEmpty(url)) {
                            mSegmentImageUrl = url;
                            EditAssistManager.getInstance().doAISegment(url, 2, aiSegmentCallback);
                        } else {
                            if (callback != null) {
                                callback.onComplete(null);
                            }
                        }
                    }
                });
            } else {
                EditAssistManager.getInstance().doAISegment(mSegmentImageUrl, 2, aiSegmentCallback);
            }
        }
    }
    /**
     * Users who are not logged in go to login with a save flag, which onEventReceive acts on after
     * login. Non-VIP users first see a prompt dialog, and saving goes on only from its save
     * button. Both paths need media write permission. When it is missing they request it with code
     * 10170, which onRequestPermissionsResult matches to finish the save.
     */
    private void onSaveClick()
    {
        // 未登录先跳转登录
        if(!UserManager.getInstance().isUserLogin()) {
            LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_SAVE_PHOTO);
            LoginActivity.launchActivity(this);
        } else {
            if(!UserManager.getInstance().isVip()) {
                DesignSavePromptDialog.showDialog(getSupportFragmentManager(), new DesignSavePromptDialog.OnDesignSavePromptListener()
                {
                    @Override
                    public void onSaveDesignClick()
                    {
                        if(PermissionUtil.lackMediaWritePermission()) {
                            PermissionUtil.requestMediaWritePermission(PhotoInpaintActivity.this, Const.PERMISSION_ASK_CODE_FOR_PHOTO_SAVE_ALBUM);
                            return;
                        }

                        saveAlbumImpl();
                    }
                });
            } else {
                // 没权限
                if(PermissionUtil.lackMediaWritePermission()) {
                    PermissionUtil.requestMediaWritePermission(PhotoInpaintActivity.this, Const.PERMISSION_ASK_CODE_FOR_PHOTO_SAVE_ALBUM);
                    return;
                }

                saveAlbumImpl();
            }
        }
    }

    /**
     * Writes the view's current bitmap to the album. For non-VIP users a small watermark is added
     * at save time. The alpha flag and quality 100 go to ImageUtil. On success it sends event 66
     * and closes the screen; on failure the screen stays open for another try.
     */
    private void saveAlbumImpl()
    {
        Bitmap bitmap = mInpaintCustomView.getBitmap();
        if(bitmap == null) {
            return;
        }

        Bitmap savedBitmap;
        // The watermark check is repeated here because this method can also be reached from the
        // permission callback.
        if(!UserManager.getInstance().isVip()) {
            savedBitmap = EditUtils.getWatermarkBitmap(this, bitmap, EditUtils.WATER_MARKER_TYPE.SMALL_MARKER);
        } else {
            savedBitmap = bitmap;
        }

        ProgressUtils.showLoadingDialog(PhotoInpaintActivity.this, getString(R.string.saving), 1);
        ImageUtil.saveBitmapToAlbumAsync(this, savedBitmap, mInputBitmapHasAlpha, 100, new Callback.OnComplete1<Boolean>() {
            @Override
            public void onComplete(Boolean success) {
                ProgressUtils.dismissLoadingDialog();
                if (success) {
                    ToastUtil.showShort(R.string.image_save_album_succeed);
                    BroadcastReceiverManager.getInstance().sendEvent(new Intent(), ReceiverAction.ACTION_FINISH_PHOTO_PICKER_ACTIVITY);
                    finish();
                } else {
                    ToastUtil.showShort(R.string.save_failed);
                }
            }
        });
    }

    /**
     * Counts segments of the current selection mode that are not yet inpainted. For example, 5
     * detected persons with 2 of their ids in the inpainted list shows 3. Modes other than 3, 4
     * and 5 give 0, which also hides the select-all button.
     */
    private void updateFoundObjectNum()
    {
        if(mInpaintCustomView == null) {
            return;
        }

        int scribbleMode = mInpaintCustomView.getScribbleMode();
        List<PhotoInpaintView.SegmentInfo> segmentInfoList = null;
        if(3 == scribbleMode) {
            segmentInfoList = mInpaintCustomView.getPersonSegmentList();
        } else if(5 == scribbleMode) {
            segmentInfoList = mInpaintCustomView.getTextSegmentList();
        } else if(4 == scribbleMode) {
            segmentInfoList = mInpaintCustomView.getItemSegmentList();
        }

        int objectNum = 0;
        List<String> inpaintedSegmentIdList = mInpaintCustomView.getInpaintedSegmentList();
        if(segmentInfoList != null && !segmentInfoList.isEmpty()) {
            objectNum = segmentInfoList.size();
            for (PhotoInpaintView.SegmentInfo segmentInfo : segmentInfoList) {
                // Each segment can decrement the count at most once, so repeated ids in the
                // inpainted list cannot push the count below zero.
                if(inpaintedSegmentIdList != null && inpaintedSegmentIdList.contains(segmentInfo.id)) {
                    objectNum--;
                }
            }
        }

        if(mFoundObjectsPromptTxtView != null) {
            // The count is always written, even when it is 0, so the prompt never shows a stale
            // number from another tab.
            mFoundObjectsPromptTxtView.setText(String.format(getString(R.string.found_objects_format), objectNum));
        }

        if(mSelectAllObjectsTxtView != null) {
            mSelectAllObjectsTxtView.setVisibility(objectNum > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Runs only after the bitmap has been passed to the view, because the removal branch reads it.
     * In common mode the removal tab appears only when AppConfigManager enables it; removal mode
     * hides it entirely.
     */
    private void initByMode() {
        if(MODE_COMMON == mMode) {
            mRemoveWmkMarkTxtView.setVisibility(AppConfigManager.getInstance().enableAIRemoveWmk() ? View.VISIBLE : View.GONE);
            // 默认单击涂抹模式
            onScribbleMarkClick();
        } else if(MODE_REMOVE_WATERMARK == mMode) {
            mRemoveWmkMarkTxtView.setVisibility(View.GONE);
            // 去水印模式，直接执行去水印
            onRemoveWmkMarkClick();
        }
    }

    /**
     * Only swaps between the two background drawables. The layout stays clickable, so
     * onInpaintClick relies on its own bitmap checks.
     */
    private void setInpaintEnabled(boolean enabled)
    {
        if(enabled) {
            mInpaintLayout.setBackgroundResource(R.drawable.bg_rounded_corner_9dp_0795fd);
        } else {
            mInpaintLayout.setBackgroundResource(R.drawable.bg_rounded_corner_9dp_c8c8c8);
        }

    }

    /**
     * Save is the one control that is really disabled. It starts off and turns on after the first
     * successful inpaint or removal.
     */
    private void setSaveEnabled(boolean enabled)
    {
        mSaveTxtView.setEnabled(enabled);
    }

    /**
     * Binds views and listeners and starts with undo, redo, save and inpaint off. It prepares a
     * working directory, reads the launch extras, then loads the source bitmap and sets the
     * initial thickness. The bitmap and initByMode arrive later through view posts, so mode
     * handling never runs before the image is set.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo_inpaint);

        mUndoImgView = findViewById(R.id.imgv_undo);
        mRedoImgView = findViewById(R.id.imgv_redo);
        mSaveTxtView = findViewById(R.id.txt_save);

        mTopBarMaskLayout = findViewById(R.id.flayout_topbar_mask);

        mInpaintCustomView = findViewById(R.id.customv_inpaint_view);
        mProcessAnimLayout = findViewById(R.id.llayout_anim);
        mProcessLottieView = findViewById(R.id.lottiev_anim);
        mProcessDescTxtView = findViewById(R.id.txt_anim_desc);
        mCompareImgView = findViewById((R.id.imgv_compare));

        mBottomBarLayout = findViewById(R.id.llayout_bottombar);
        mBottomBarMaskLayout = findViewById(R.id.flayout_bottombar_mask);

        mScribbleMarkTxtView = findViewById(R.id.txt_scribble_mark);
        mPersonMarkTxtView = findViewById(R.id.txt_person_mark);
        mTextMarkTxtView = findViewById(R.id.txt_text_mark);
        mItemMarkTxtView = findViewById(R.id.txt_item_mark);
        mRemoveWmkMarkTxtView = findViewById(R.id.txt_remove_wmk_mark);

        mInpaintLayout = findViewById(R.id.llayout_inpaint);
        mInpaintImgView = findViewById(R.id.imgv_inpaint);
        mInpaintTxtView = findViewById(R.id.txt_inpaint);

        mBrushAndEraserLayout = findViewById(R.id.llayout_brush_and_eraser);
        mBrushLayout = findViewById(R.id.flayout_brush);
        mBrushImgView = findViewById(R.id.imgv_brush);
        mEraserLayout = findViewById(R.id.flayout_eraser);
        mEraserImgView = findViewById(R.id.imgv_eraser);
        mThicknessSeekbar = findViewById(R.id.sb_thickness);
        mThicknessValueTextView = findViewById(R.id.txt_thickness_value);

        mObjectFoundAndSelectLayout = findViewById(R.id.llayout_object_found_and_select);
        mFoundObjectsPromptTxtView = findViewById(R.id.txt_found_objects_prompt);
        mSelectAllObjectsTxtView = findViewById(R.id.txt_select_all_objects);

        findViewById(R.id.imgv_back).setOnClickListener(this);
        mUndoImgView.setOnClickListener(this);
        mRedoImgView.setOnClickListener(this);
        mSaveTxtView.setOnClickListener(this);

        mScribbleMarkTxtView.setOnClickListener(this);
        mPersonMarkTxtView.setOnClickListener(this);
        mTextMarkTxtView.setOnClickListener(this);
        mItemMarkTxtView.setOnClickListener(this);
        mRemoveWmkMarkTxtView.setOnClickListener(this);

        mInpaintLayout.setOnClickListener(this);
        mBrushLayout.setOnClickListener(this);
        mEraserLayout.setOnClickListener(this);
        mThicknessSeekbar.setOnSeekBarChangeListener(this);

        mSelectAllObjectsTxtView.setOnClickListener(this);

        mCompareImgView.setOnTouchListener(this);

        mUndoImgView.setEnabled(false);
        mRedoImgView.setEnabled(false);
        setSaveEnabled(false);
        setInpaintEnabled(false);

        // 设置工作目录
        String rootPath = Const.FILE_ROOT_PATH + "image_inpaint/";
        // The view keeps its working files here. onDestroy deletes this directory, so nothing
        // carries over between sessions.
        File rootDir = new File(rootPath);
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }
        mInpaintCustomView.setRootPath(rootPath);

        // Registered before any bitmap is set, so undo, redo and compare updates from the first
        // load reach this activity.
        mInpaintCustomView.setOnPhotoInpaintListener(this);

        // 读取启动参数
        if(getIntent() != null) {
            // Missing extras fall back to MODE_COMMON and null URLs, which selects the bitmap
            // handed over by launchActivity.
            mMode = getIntent().getIntExtra("EXTRA_MODE", MODE_COMMON);
            mSampleImageUrl = getIntent().getStringExtra("EXTRA_IMAGE_URL");
            mSampleImageUrlMD5 = getIntent().getStringExtra("EXTRA_MD5");
            mSampleImageResultUrl = getIntent().getStringExtra("EXTRA_RESULT_IMAGE_URL");
        }

        if(!TextUtils.isEmpty(mSampleImageUrl)) {
            Glide.with(this)
                    .asBitmap()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .load(mSampleImageUrl)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }

                        @Override
                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                            // The post puts the view update and initByMode on the view's queue,
                            // after this Glide callback returns.
                            mInpaintCustomView.post(() -> {
                                Bitmap sampleBitmap = bitmap;
                                if (sampleBitmap != null) {
                                    // Caps the longer side at 2048 and keeps the aspect ratio. A
                                    // 4096x3072 image gives min(0.5, 0.667) = 0.5 and becomes
                                    // 2048x1536; smaller images are used as they are.
                                    if (sampleBitmap.getWidth() > 2048 || sampleBitmap.getHeight() > 2048) {
                                        float scale = Math.min(2048.0f / (float) sampleBitmap.getWidth(), 2048.0f / (float) sampleBitmap.getHeight());
                                        sampleBitmap = ImageUtil.scaleBitmap(sampleBitmap, scale, scale);
                                    }

                                    // The origin and the working bitmap both start as the same
                                    // loaded image.
                                    mInpaintCustomView.setOriginBitmap(sampleBitmap);
                                    mInpaintCustomView.setBitmap(sampleBitmap);
                                }

                                initByMode();
                            });
                        }
                    });

            // Samples are always saved and processed as opaque, whatever their content.
            mInputBitmapHasAlpha = false;
        } else {
            mInpaintCustomView.post(() -> {
                // Reads the bitmap left by launchActivity. When none is there the view stays
                // empty, but initByMode still runs.
                Bitmap bitmap = EditAssistManager.getInstance().getInpaintBitmap();
                if (bitmap != null) {
                    if (bitmap.getWidth() > 2048
                            || bitmap.getHeight() > 2048) {
                        float scale = Math.min(2048.0f / (float) bitmap.getWidth(),
                                2048.0f / (float) bitmap.getHeight());
                        bitmap = ImageUtil.scaleBitmap(bitmap, scale, scale);
                    }

                    mInpaintCustomView.setOriginBitmap(bitmap);
                    mInpaintCustomView.setBitmap(bitmap);
                }

                initByMode();
            });

            mInputBitmapHasAlpha = EditAssistManager.getInstance().getInpaintBitmapHasAlpha();
        }

        // 设置初始值
        mThicknessProgressValue = 35;
        // setProgress fires onProgressChanged when the value changes, which pushes the matching
        // thickness to the view before any drawing.
        if(mThicknessSeekbar != null) {
            mThicknessSeekbar.setProgress(mThicknessProgressValue);
        }
    }

    /**
     * Routes every registered click by view id; unlisted ids are ignored.
     */
    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if(R.id.imgv_back == id) {
            finish();
        } else if(R.id.txt_save == id) {
            onSaveClick();
        } else if(R.id.imgv_undo == id) {
            onUndoClick();
        } else if(R.id.imgv_redo == id) {
            onRedoClick();
        } else if(R.id.txt_scribble_mark == id) {
            onScribbleMarkClick();
        } else if(R.id.txt_person_mark == id) {
            onPersonMarkClick();
        } else if(R.id.txt_text_mark == id) {
            onTextMarkClick();
        } else if(R.id.txt_item_mark == id) {
            onItemMarkClick();
        } else if(R.id.txt_remove_wmk_mark == id) {
            onRemoveWmkMarkClick();
        } else if(R.id.llayout_inpaint == id) {
            onInpaintClick();
        } else if(R.id.flayout_brush == id) {
            onBrushClick();
        } else if(R.id.flayout_eraser == id) {
            onEraserClick();
        } else if(R.id.txt_select_all_objects == id) {
            onSelectAllObjectsClick();
        }
    }

    /**
     * Cancels a watermark task that is still running, then deletes the directory the view wrote
     * to.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(!TextUtils.isEmpty(mRemoveWmkTaskId)) {
            AIManager.getInstance().cancelAIRemoveWatermark(mRemoveWmkTaskId);
        }

        if (mInpaintCustomView != null) {
            FileUtil.deleteDirOrFile(mInpaintCustomView.getRootPath());
        }
    }

    /**
     * Login results arrive here as events. The flag set before LoginActivity was launched decides
     * which action to resume, and only event 0 resumes it. The flag is cleared for all three login
     * events, so a later login does not replay the action. Event 20 shows the VIP invite dialog
     * unless the application reports the overseas version.
     */
    @Override
    public void onEventReceive(int what, Intent intent)
    {
        super.onEventReceive(what, intent);

        // 0、2、5: 登录结果事件，0 表示登录成功
        if(what == ReceiverAction.ACTION_USER_LOGIN
                || what == ReceiverAction.ACTION_USER_LOGIN_FAILED
                || what == ReceiverAction.ACTION_USER_LOGIN_CANCEL) {
            int loginResultFlag = LoginManager.getInstance().getLoginResultFlag();
            if(LoginManager.RESULT_FLAG_EXECUTE_REMOVE_WATERMARK == loginResultFlag) {
                // 执行去水印命令
                if(what == ReceiverAction.ACTION_USER_LOGIN) {
                    onRemoveWmkMarkClick();
                }
                LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_NULL);
            } else if(LoginManager.RESULT_FLAG_SAVE_PHOTO == loginResultFlag) {
                // 执行保存图片操作
                if(what == ReceiverAction.ACTION_USER_LOGIN) {
                    onSaveClick();
                }
                LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_NULL);
            }
        } else if (what == ReceiverAction.ACTION_SHOW_VIP_INVITE_WINDOW) {
            if(!BaseApplication.getDefaultApplication().isOverseasVersion()) {
                // 弹出会员邀请弹窗
                VipInviteDialog.showDialog(getSupportFragmentManager());
            }
        }
    }

    /**
     * Updates the label and the view's thickness on every change, including programmatic ones,
     * since fromUser is not checked.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        mThicknessProgressValue = progress;
        if(mThicknessValueTextView != null) {
            mThicknessValueTextView.setText(String.valueOf(progress));
        }

        if(mInpaintCustomView != null) {
            mInpaintCustomView.setScribbleThickness(convertProgressToThickness(mThicknessProgressValue));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {

    }

    /**
     * Called by the view when undo availability changes. It also re-evaluates the inpaint
     * background from whether a scribble mask exists, and recounts found objects against the
     * view's current inpainted list.
     */
    @Override
    public void onInpaintUndoEnabled(boolean enabled)
    {
        mUndoImgView.setEnabled(enabled);
        mUndoImgView.setSelected(enabled);
        setInpaintEnabled(mInpaintCustomView.hasScribbleBitmap());
        updateFoundObjectNum();
    }

    /**
     * Mirrors the undo handler but leaves the inpaint background unchanged.
     */
    @Override
    public void onInpaintRedoEnabled(boolean enabled)
    {
        mRedoImgView.setEnabled(enabled);
        mRedoImgView.setSelected(enabled);
        updateFoundObjectNum();
    }

    /**
     * The compare control's enabled state is driven entirely by the view.
     */
    @Override
    public void onInpaintCompareEnabled(boolean enabled)
    {
        if(mCompareImgView != null) {
            mCompareImgView.setEnabled(enabled);
        }
    }

    /**
     * Paired with isHandleStateBar returning true, so the base activity paints the status bar
     * white.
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

    /**
     * Press and hold to compare. Returning true for the compare view consumes the gesture, so the
     * ACTION_UP that restores the result is delivered here; other views return false.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if(v.getId() == R.id.imgv_compare) {
            int actionMasked = event.getActionMasked();
            switch(actionMasked) {
                case MotionEvent.ACTION_DOWN: {
                    // 按下显示原图
                    if (mInpaintCustomView != null) {
                        mInpaintCustomView.setShowState(1);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // 抬起恢复显示处理后的图
                    if (mInpaintCustomView != null) {
                        mInpaintCustomView.setShowState(0);
                    }
                    break;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Calls updateUserInfo on every resume, including the return from LoginActivity, ahead of the
     * VIP and quota checks made on later clicks.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        UserManager.getInstance().updateUserInfo();
    }

    /**
     * Finishes a pending save only for request code 10170 and only when PermissionUtil reports the
     * grant. A denial leaves the screen unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean granted = PermissionUtil.checkPermissionsGrantResults(permissions, grantResults);
        if(Const.PERMISSION_ASK_CODE_FOR_PHOTO_SAVE_ALBUM == requestCode && granted) {
            saveAlbumImpl();
        }
    }
}
