/*
 * Shows an image being upscaled by a remote super-resolution service, then lets the user compare
 * it with the original, save it or report it. The input comes from one of two places: a bitmap
 * that launchActivity stores in the EditAssistManager singleton, or a pair of sample URLs passed
 * as intent extras. onCreate only starts processing for a logged-in user; otherwise it opens
 * LoginActivity, and the only other way into doMakeHD is event 0 in onEventReceive. doMakeHD picks
 * the source, prepareMakeHD sizes the preview and calls makeHDImpl, and makeHDImpl fills the
 * compare view through one shared callback. Saving passes login, VIP and media-permission checks
 * before saveImpl writes to the album and closes the screen.
 */
package com.elrebex.base.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.elrebex.base.BaseApplication;
import com.elrebex.base.Callback;
import com.elrebex.base.Const;
import com.elrebex.base.R;
import com.elrebex.base.ReceiverAction;
import com.elrebex.base.manager.BroadcastReceiverManager;
import com.elrebex.base.manager.EditAssistManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.ui.PhotoCompareView;
import com.elrebex.base.ui.dialog.DesignSavePromptDialog;
import com.elrebex.base.ui.dialog.VipInviteDialog;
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
import java.util.UUID;

public class PhotoMakeHDActivity extends BaseFragmentActivity implements View.OnClickListener
{
    private ConstraintLayout mTopBarLayout;
    private ImageView mFeedbackImgView;
    private FrameLayout mContentLayout;
    private PhotoCompareView mCompareCustomView;
    private LottieAnimationView mScanLottieView;
    /**
     * The continue/save bar and the feedback icon both stay hidden until the super-resolution
     * callback succeeds, and are then shown together.
     */
    private LinearLayout mContinueAndSaveLayout;

    /**
     * Created by the first feedbackImpl call and kept afterwards, so the result is written to disk
     * at most once per screen.
     */
    private ArrayList<String> mFeedbackImageList;
    /**
     * Per-instance temp location built from a random UUID. Feedback file paths are formed by
     * appending another UUID name to it, and onDestroy deletes it.
     */
    private String mFeedbackImageRootPath;

    /**
     * The alpha flag travels with the input. It picks PNG or JPEG for the feedback copy and is
     * passed to the upload and to the album save.
     */
    private Bitmap mInputBitmap = null;
    private boolean mInputBitmapHasAlpha = false;
    /**
     * Null until the service returns a bitmap. While it is null, both saveImpl and feedbackImpl
     * return without doing anything.
     */
    private Bitmap mRestoreResultBitmap = null;

    // 上传返回的图片地址
    private String mRestoreImageUrl;
    // action传递过来的示例原图地址
    private String mSampleImageUrl;
    // action传递过来的示例结果图地址
    private String mSampleImageResultUrl;

    /**
     * Guards doMakeHD so that the onCreate call and a later event 0 cannot both start processing.
     * It is set at the end of the first call whether or not an image was found.
     */
    private boolean mHasDoMakeHD = false;

    /**
     * The bitmap goes through the EditAssistManager singleton, not the intent. doMakeHD reads it
     * back only when no sample URL was given. A null bitmap starts nothing.
     */
    public static void launchActivity(Context context, Bitmap bitmap, boolean hasAlpha)
    {
        if (bitmap == null)
        {
            return;
        }

        EditAssistManager.getInstance().setRestoreBitmap(bitmap, hasAlpha);
        Intent intent = new Intent(context, PhotoMakeHDActivity.class);
        context.startActivity(intent);
    }

    /**
     * 直接Action跳转
     */
    public static void launchActivityWithSample(Context context, String imageUrl, String resultImageUrl)
    {
        // Both URLs are required, or no screen is started. The first is shown as the input, and
        // the second is later displayed as the result in place of a call to the service.
        if (TextUtils.isEmpty(imageUrl) || TextUtils.isEmpty(resultImageUrl))
        {
            return;
        }

        Intent intent = new Intent(context, PhotoMakeHDActivity.class);
        intent.putExtra("EXTRA_IMAGE_URL", imageUrl);
        intent.putExtra("EXTRA_RESULT_IMAGE_URL", resultImageUrl);
        context.startActivity(intent);
    }

    @Override
    public void onEventReceive(int event, Intent intent)
    {
        super.onEventReceive(event, intent);
        // Event 0 resumes processing, and mHasDoMakeHD keeps this from running twice. Events 2 and
        // 5 close the screen. Event 20 shows the VIP invite dialog unless the application reports
        // the overseas version.
        if (event == ReceiverAction.ACTION_USER_LOGIN)
        {
            doMakeHD();
        } else if (event == ReceiverAction.ACTION_USER_LOGIN_FAILED)
        {
            finish();
        } else if (event == ReceiverAction.ACTION_USER_LOGIN_CANCEL)
        {
            finish();
        } else if (event == ReceiverAction.ACTION_SHOW_VIP_INVITE_WINDOW)
        {
            if (!BaseApplication.getDefaultApplication().isOverseasVersion())
            {
                VipInviteDialog.showDialog(getSupportFragmentManager());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean isToGrantedPermission = PermissionUtil.checkPermissionsGrantResults(permissions, grantResults);

        // Only request code 10170, the one both save paths in onClick use, resumes saving. A
        // denied request leaves the user on the screen and shows no message.
        if (Const.PERMISSION_ASK_CODE_FOR_PHOTO_SAVE_ALBUM == requestCode && isToGrantedPermission)
        {
            saveImpl();
        }

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_make_hd);

        mTopBarLayout = (ConstraintLayout) findViewById(R.id.clayout_topbar);
        mFeedbackImgView = (ImageView) findViewById(R.id.imgv_feedback);
        mContentLayout = (FrameLayout) findViewById(R.id.flayout_content);
        mCompareCustomView = (PhotoCompareView) findViewById(R.id.customv_compare_view);
        mScanLottieView = (LottieAnimationView) findViewById(R.id.lottiev_anim_scan);
        mContinueAndSaveLayout = (LinearLayout) findViewById(R.id.llayout_continue_and_save);

        findViewById(R.id.imgv_back).setOnClickListener(this);
        findViewById(R.id.llayout_continue).setOnClickListener(this);
        findViewById(R.id.llayout_save).setOnClickListener(this);
        mFeedbackImgView.setOnClickListener(this);

        mFeedbackImageRootPath = PathUtil.getImageTempPath(UUID.randomUUID().toString());

        // The sample URLs are read before the login check because doMakeHD, whether it runs now or
        // after login, uses them to choose its source.
        if (getIntent() != null)
        {
            mSampleImageUrl = getIntent().getStringExtra("EXTRA_IMAGE_URL");
            mSampleImageResultUrl = getIntent().getStringExtra("EXTRA_RESULT_IMAGE_URL");
        }

        // Without login nothing is processed here. Processing can only start later through event 0
        // in onEventReceive.
        if (!UserManager.getInstance().isUserLogin())
        {
            LoginActivity.launchActivity(this);
            // 未登录就进行登录
        }else
        {
            // 已登录就直接进行修复
            doMakeHD();
        }
    }

    private void doMakeHD()
    {
        if (mHasDoMakeHD)
        {
            return;
        }

        // A sample URL takes priority over any bitmap stored in EditAssistManager. Glide loads it
        // with memory and disk caching off, and prepareMakeHD runs only when the bitmap is
        // delivered.
        if (!TextUtils.isEmpty(mSampleImageUrl))
        {
            // 特效导入
            Glide.with(this).asBitmap().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).load(mSampleImageUrl).into(new CustomTarget<Bitmap>()
            {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition)
                {
                    prepareMakeHD(resource, false);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder)
                {
                }
            });
        } else
        {
            // Uses the bitmap stored by launchActivity. If it is null, prepareMakeHD returns early
            // and nothing is shown.
            prepareMakeHD(EditAssistManager.getInstance().getRestoreBitmap(), EditAssistManager.getInstance().getRestoreBitmapHasAlpha());
        }

        // Set right away, before an asynchronous sample load finishes, so a second call during
        // that load is already blocked.
        mHasDoMakeHD = true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Removes the feedback copies that feedbackImpl wrote under this instance's temp path.
        FileUtil.deleteDirOrFile(mFeedbackImageRootPath);
    }

    @Override
    protected boolean isHandleStateBar()
    {
        return true;
    }

    @Override
    protected int getStateBarColor()
    {
        return Color.WHITE;
    }

    @Override
    public void onBackPressed()
    {
        // Back closes the screen directly, the same as the back icon and the continue button.
        finish();
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        // Continue does the same as back: the screen finishes and nothing is saved.
        if (R.id.imgv_back == id || R.id.llayout_continue == id)
        {
            finish();
        } else if (R.id.llayout_save == id)
        {
            // 未登录先进行登录
            if (!UserManager.getInstance().isUserLogin())
            {
                LoginActivity.launchActivity(this);
            } else
            {
                // Both branches end in the same media-permission check with request code 10170.
                // The non-VIP branch only puts DesignSavePromptDialog in front of it, because
                // saveImpl adds the watermark for those users.
                if (!UserManager.getInstance().isVip())
                {
                    // 非会员保存添加水印弹窗提示
                    DesignSavePromptDialog.showDialog(getSupportFragmentManager(), new DesignSavePromptDialog.OnDesignSavePromptListener()
                    {
                        @Override
                        public void onSaveDesignClick()
                        {
                            // 检查写磁盘读磁盘权限
                            if (PermissionUtil.lackMediaWritePermission())
                            {
                                PermissionUtil.requestMediaWritePermission(PhotoMakeHDActivity.this, Const.PERMISSION_ASK_CODE_FOR_PHOTO_SAVE_ALBUM);
                            } else
                            {
                                saveImpl();
                            }
                        }
                    });
                } else
                {
                    // 检查写磁盘读磁盘权限
                    if (PermissionUtil.lackMediaWritePermission())
                    {
                        PermissionUtil.requestMediaWritePermission(this, Const.PERMISSION_ASK_CODE_FOR_PHOTO_SAVE_ALBUM);
                    } else
                    {
                        saveImpl();
                    }
                }
            }
        } else if (R.id.imgv_feedback == id)
        {
            feedbackImpl();
        }
    }

    /**
     * Returns without effect on a null bitmap. Otherwise it stores the input, sizes the content
     * frame and the compare view, shows the original and starts processing right away.
     */
    private void prepareMakeHD(Bitmap inputBitmap, boolean hasAlpha)
    {
        if (inputBitmap == null)
        {
            return;
        }

        this.mInputBitmap = inputBitmap;
        this.mInputBitmapHasAlpha = hasAlpha;

        // 拿到原图之后先将View的尺寸设置成合适的尺寸
        float maxWidth = ScreenUtil.getRawScreenWidth(this) - ScreenUtil.dp2px(30);
        // 料想最大高度
        float maxHeight = ScreenUtil.getRawScreenHeight(this) - QMUIDisplayHelper.getStatusBarHeight(this) - QMUIDisplayHelper.getNavMenuHeight(this) - ScreenUtil.dp2px(200);

        // The box width is the screen width less 30dp; the height is the screen height less the
        // status bar, the nav bar and 200dp. Example: bounds of 1050x1600 give maxScale 0.656. A
        // 1000x2000 image (ratio 0.5) is taller, so the width becomes 1600*0.5=800 and the height
        // stays 1600. A 2000x1000 image (ratio 2) keeps the width 1050, and the height becomes
        // 1000/2000*1050=525.
        float maxScale = maxWidth / maxHeight;

        float imgSale = (float) mInputBitmap.getWidth() / mInputBitmap.getHeight();
        if (imgSale < maxScale)
        {
            // 图片高比较大，按照高为基准计算
            maxWidth = maxHeight * (imgSale);
        } else
        {
            maxHeight = (float) mInputBitmap.getHeight() / mInputBitmap.getWidth() * maxWidth;
        }

        // The casts throw unless the content frame's parent is a LinearLayout and the compare
        // view's parent is a FrameLayout. The compare view gets exactly the same size, so it fills
        // the frame.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mContentLayout.getLayoutParams();
        layoutParams.width = (int) maxWidth;
        layoutParams.height = (int) maxHeight;
        mContentLayout.setLayoutParams(layoutParams);

        // 设置对比视图尺寸
        FrameLayout.LayoutParams paintLayoutParams = (FrameLayout.LayoutParams) mCompareCustomView.getLayoutParams();
        paintLayoutParams.width = layoutParams.width;
        paintLayoutParams.height = layoutParams.height;
        mCompareCustomView.setLayoutParams(paintLayoutParams);

        // At first only the original is shown. The compare bitmap and labels are added when the
        // result arrives.
        mCompareCustomView.setBitmap(mInputBitmap);

        makeHDImpl();
    }

    private void feedbackImpl()
    {
        if (mRestoreResultBitmap == null)
        {
            return;
        }

        if (mFeedbackImageList == null)
        {
            mFeedbackImageList = new ArrayList<>();
            // 保存修复结果图片用于反馈
            String restoreResultPath = mFeedbackImageRootPath + UUID.randomUUID().toString() + (mInputBitmapHasAlpha ? ".png" : ".jpg");
            boolean result = ImageUtil.saveBitmapToPath(mRestoreResultBitmap, restoreResultPath, mInputBitmapHasAlpha);
            if (result)
            {
                mFeedbackImageList.add(restoreResultPath);
            }
        }

        // 打开反馈界面
        if (mFeedbackImageList != null && !mFeedbackImageList.isEmpty())
        {
            FeedbackActivity.launchActivity(this, getString(R.string.report_ai_image_violations), mFeedbackImageList);
        }
    }

    /**
     * 修复实现
     */
    private void makeHDImpl()
    {
        // The scan animation runs until the shared callback fires, on success and on failure
        // alike.
        mScanLottieView.setVisibility(View.VISIBLE);
        mScanLottieView.playAnimation();

        // Shared completion for all three sources below. A null bitmap shows the failure toast.
        // Otherwise, if the activity is still alive, it stores the result and loads the before and
        // after label images into the compare view. It sets the divider at the midpoint (0.5) and
        // shows the save and feedback controls.
        Callback.OnComplete1<Bitmap> superResolutionCb = new Callback.OnComplete1<Bitmap>()
        {
            @Override
            public void onComplete(Bitmap bitmap)
            {
                mScanLottieView.cancelAnimation();
                mScanLottieView.setVisibility(View.GONE);

                if (bitmap == null)
                {
                    ToastUtil.showShort(getString(R.string.inpaint_failed));
                } else
                {
                    // The animation is stopped before this check, so it stops even after
                    // destruction; only the result and view updates are skipped.
                    if (isDestroyed())
                    {
                        return;
                    }

                    mRestoreResultBitmap = bitmap;
                    if (mCompareCustomView != null)
                    {
                        mCompareCustomView.setCompareBitmap(bitmap);
                        mCompareCustomView.setCompareDescBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_origin_image), BitmapFactory.decodeResource(getResources(), R.drawable.ic_after_restore));
                        mCompareCustomView.setComparePercent(0.5f, true);
                    }

                    mContinueAndSaveLayout.setVisibility(View.VISIBLE);
                    mFeedbackImgView.setVisibility(View.VISIBLE);
                }
            }
        };

        // Three cases. A sample result URL is loaded after a fixed 1000 ms delay, so the scan
        // animation is seen. Without a previous upload, the input is uploaded first and the
        // returned URL is kept. With a kept URL, the upload is skipped and the service is called
        // directly.
        if (!TextUtils.isEmpty(mSampleImageResultUrl))
        {
            new Handler().postDelayed(() -> {
                if (isDestroyed())
                {
                    return;
                }
                Glide.with(this).asBitmap().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).load(mSampleImageResultUrl).into(new CustomTarget<Bitmap>()
                {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition)
                    {
                        // action传过来的示例效果，展示扫描效果之后再返回结果
                        superResolutionCb.onComplete(resource);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable)
                    {
                        superResolutionCb.onComplete(null);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder)
                    {
                    }
                });
            }, 1000);
        } else if (TextUtils.isEmpty(mRestoreImageUrl))
        {
            // An empty URL from the upload is passed to the shared callback as null, so the
            // animation stops and the failure toast is shown.
            EditAssistManager.getInstance().uploadSuperResolutionImage(mInputBitmap, mInputBitmapHasAlpha, new Callback.OnComplete1<String>()
            {
                @Override
                public void onComplete(String url)
                {
                    if (!TextUtils.isEmpty(url))
                    {
                        // Stored before the service call. The last branch below uses it whenever
                        // it is set.
                        mRestoreImageUrl = url;
                        EditAssistManager.getInstance().doSuperResolution(url, superResolutionCb);
                    } else
                    {
                        superResolutionCb.onComplete(null);
                    }
                }
            });
        } else
        {
            // 直接用之前上传图片的地址调用算法即可
            EditAssistManager.getInstance().doSuperResolution(mRestoreImageUrl, superResolutionCb);
        }
    }

    private void saveImpl()
    {
        // Reached directly from onClick and after a permission grant. With no result yet it does
        // nothing.
        if (mRestoreResultBitmap == null)
        {
            return;
        }

        Bitmap bitmap = mRestoreResultBitmap;
        // Only the local variable is reassigned, so mRestoreResultBitmap keeps pointing at the
        // unmarked result that the compare view and feedback use.
        if (!UserManager.getInstance().isVip())
        {
            // 非会员水印添加
            bitmap = EditUtils.getWatermarkBitmap(this, mRestoreResultBitmap, EditUtils.WATER_MARKER_TYPE.SMALL_MARKER);
        }

        // The album save gets quality 100 and the alpha flag. The loading dialog is dismissed in
        // the callback whatever the outcome.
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
                    // 保存成功后退出
                    Intent intent = new Intent();

                    // On success, event 66 is broadcast with an empty intent before the screen
                    // closes. On failure the screen stays open, so the user can try again.
                    BroadcastReceiverManager.getInstance().sendEvent(intent, ReceiverAction.ACTION_FINISH_PHOTO_PICKER_ACTIVITY);

                    finish();
                } else
                {
                    ToastUtil.showShort(R.string.save_failed);
                }
            }
        });
    }
}
