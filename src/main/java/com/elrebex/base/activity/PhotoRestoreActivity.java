/*
 * Shows a photo beside its restored version and lets the user save the result. start() parks the
 * bitmap and its alpha flag in ImageManager, and onCreate reads them back. The first onResume with
 * a logged-in user runs restoreImage, which fills the compare view, records whether the user had
 * quota and, for non-VIP users, asks the server to decrease that quota. Saving needs storage
 * permissions, a restored bitmap, and either VIP status or the hasQuota flag set by restoreImage.
 */
package com.elrebex.base.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.elrebex.base.AppSettings;
import com.elrebex.base.CompleteCallback;
import com.elrebex.base.R;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.k.ActivityLauncher;
import com.elrebex.base.k.ImageManager;
import com.elrebex.base.k.UserManager;
import com.elrebex.base.model.UserInfo;
import com.elrebex.base.ui.PhotoCompareView;
import com.elrebex.base.ui.dialog.VipInviteDialog;
import com.elrebex.base.util.DensityUtil;
import com.elrebex.base.util.ImageSaveUtil;
import com.elrebex.base.util.LoadingDialogUtil;
import com.elrebex.base.util.PermissionUtil;
import com.elrebex.base.util.ToastUtil;
import com.elrebex.base.util.VipPromptUtil;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class PhotoRestoreActivity extends BaseFragmentActivity implements View.OnClickListener {

    private ConstraintLayout topBarLayout;
    private TextView quotaText;
    private PhotoCompareView compareView;
    private LinearLayout continueAndSaveLayout;

    private Bitmap originalBitmap = null;
    private boolean keepAlpha = false;
    private Bitmap restoredBitmap = null;
    /**
     * Set once restoreImage has been started, so that later resumes (after login or after the VIP
     * prompt) do not run restoration again.
     */
    private boolean quotaLoaded = false;
    /**
     * Quota as it stood before this restoration's decrease. It stays false until a restore
     * succeeds, so until then Save shows the VIP prompt to non-VIP users.
     */
    private boolean hasQuota = false;

    /**
     * A null bitmap launches nothing. The bitmap travels through the ImageManager singleton rather
     * than the Intent, so onCreate must read it back from there.
     */
    public static void start(Context context, Bitmap bitmap, boolean keepAlpha) {
        if (bitmap == null) {
            return;
        }
        ImageManager.getInstance().setImage(bitmap, keepAlpha);
        Intent intent = new Intent(context, PhotoRestoreActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_restore);
        topBarLayout = findViewById(R.id.clayout_topbar);
        quotaText = findViewById(R.id.txt_quota);
        compareView = findViewById(R.id.customv_compare_view);
        continueAndSaveLayout = findViewById(R.id.llayout_continue_and_save);

        findViewById(R.id.imgv_back).setOnClickListener(this);
        findViewById(R.id.llayout_continue).setOnClickListener(this);
        findViewById(R.id.llayout_save).setOnClickListener(this);

        topBarLayout.setElevation(DensityUtil.dpToPx(2.0f));
        originalBitmap = ImageManager.getInstance().getImage();
        keepAlpha = ImageManager.getInstance().isKeepAlpha();
        compareView.setBitmap(originalBitmap);
        // A logged-out user is sent to login first. Restoration is not started here; it waits for
        // an onResume that finds a logged-in user.
        if (!UserManager.getInstance().isLoggedIn()) {
            // 登录
            LoginActivity.start(this);
        }
        ActivityLauncher.getInstance().dispatch(new Intent(), 66);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from login. The label is refreshed from
        // cached UserInfo, and missing info shows a quota of 0.
        if (UserManager.getInstance().isLoggedIn()) {
            if (UserManager.getInstance().isVip()) {
                quotaText.setVisibility(View.GONE);
            } else {
                UserInfo userInfo = UserManager.getInstance().getUserInfo();
                int quota = 0;
                if (userInfo != null) {
                    quota = userInfo.superResolutionQuota;
                }
                quotaText.setVisibility(View.VISIBLE);
                quotaText.setText(String.format(getString(R.string.quota_format), quota));
            }
            // Restore starts only once per screen, even though onResume fires many times.
            if (!quotaLoaded) {
                restoreImage();
                quotaLoaded = true;
            }
        }
    }

    @Override
    protected boolean isTopBarVisible() {
        return true;
    }

    @Override
    protected int getStatusBarColor() {
        return Color.WHITE;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.imgv_back || id == R.id.llayout_continue) {
            finish();
        } else if (id == R.id.llayout_save) {
            // VIP or 有超分次数, 可以保存
            if (UserManager.getInstance().isVip() || hasQuota) {
                saveImage();
            } else {
                VipPromptUtil.show(this);
            }
        }
    }

    private void restoreImage() {
        // Shows the processing dialog, then hands the original bitmap and its alpha flag to
        // ImageManager. The callback must dismiss the dialog on every path.
        LoadingDialogUtil.showCustom(this, getString(R.string.processing_image_prompt), 1, true, false, -1, null);
        ImageManager.getInstance().restore(originalBitmap, keepAlpha, false, new CompleteCallback<Bitmap>() {
            @Override
            public void onComplete(Bitmap result) {
                LoadingDialogUtil.dismiss();
                // A null result shows a toast and returns before restoredBitmap or hasQuota is
                // set, so Save stays blocked for non-VIP users.
                if (result == null) {
                    // 图像修补失败
                    ToastUtil.showText(getString(R.string.inpaint_failed));
                    return;
                }

                // 如果页面已经销毁了, 不要回调了
                if (isDestroyed()) {
                    return;
                }
                restoredBitmap = result;
                if (compareView != null) {
                    compareView.setCompareBitmap(result);
                    compareView.setLabelBitmaps(BitmapFactory.decodeResource(getResources(), R.drawable.ic_origin_image), BitmapFactory.decodeResource(getResources(), R.drawable.ic_after_restore));
                    compareView.setSplitPosition(0.5f, true);
                }
                continueAndSaveLayout.setVisibility(View.VISIBLE);

                UserInfo userInfo = UserManager.getInstance().getUserInfo();
                int quota = 0;
                if (userInfo != null) {
                    quota = userInfo.superResolutionQuota;
                }
                // Uses the quota before the decrease below. For example, a quota of 1 gives true
                // here, and the server call then takes the quota to 0.
                hasQuota = quota > 0;

                // VIP用户不需要消耗次数
                if (UserManager.getInstance().isVip()) {
                    return;
                }

                // quota is assigned twice, so it is not effectively final; this copy is what the
                // inner listener can capture.
                int finalQuota = quota;
                Api.getInstance().decreaseSuperResolutionQuota().q(new ApiListener<BaseResponse>() {
                    @Override
                    public void onResponse(BaseResponse response) {
                        if (response != null && response.isSucceed()) {
                            // 消耗次数成功
                            if (finalQuota > 0) {
                                userInfo.superResolutionQuota = finalQuota - 1;
                                quotaText.setText(String.format(getString(R.string.quota_format), finalQuota - 1));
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
                    }
                });
            }
        });
    }

    private void saveImage() {
        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        // When permissions are missing, a request is made with code 10100 and the method returns,
        // so the user must tap Save again after granting them.
        if (PermissionUtil.lacksPermissions(permissions)) {
            PermissionUtil.request(this, permissions, 10100);
            return;
        }
        // 还没有修复结果时不保存
        if (restoredBitmap == null) {
            return;
        }

        LoadingDialogUtil.show(this, getString(R.string.saving), 1);
        // The restored bitmap goes through a chain that receives Schedulers.io() and calls
        // saveToGallery with quality 100 and the original alpha flag. Both callbacks dismiss the
        // saving dialog; a thrown error shows the same failure toast as a false result.
        Observable.just(restoredBitmap)
                .subscribeOn(Schedulers.io())
                .map(new Func1<Bitmap, Boolean>() {
                    @Override
                    public Boolean call(Bitmap bitmap) {
                        return ImageSaveUtil.saveToGallery(PhotoRestoreActivity.this, bitmap, keepAlpha, 100);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        ToastUtil.showResource(aBoolean ? R.string.save_succeed : R.string.save_failed);
                        LoadingDialogUtil.dismiss();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        ToastUtil.showResource(R.string.save_failed);
                        LoadingDialogUtil.dismiss();
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, Intent data) {
        super.onActivityResult(requestCode, data);
        // Request codes 2 and 5 close this screen. Code 20 shows the invite dialog unless
        // AppSettings disables it.
        if (requestCode == 2 || requestCode == 5) {
            finish();
        }  else if (requestCode == 20) {
            if (!AppSettings.getInstance().isVipInviteDisabled()) {
                VipInviteDialog.show(getSupportFragmentManager());
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
