/*
 * Bottom sheet shown after a design is saved. It is 90% of the screen height and previews the
 * design at its own aspect ratio with a shadow behind it. It watermarks the preview according to
 * the design's VIP and purchase state, and offers share, VIP upgrade, close and watermark-removal
 * actions. The design must be handed over through setDesignContent before the view is laid out,
 * because the preview sizing and image load read it inside a post on the preview container;
 * showDialog sets it before showing.
 */
package com.elrebex.base.ui.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.elrebex.base.R;
import com.elrebex.base.glide.GlideRoundCornerTransformation;
import com.elrebex.base.glide.GlideTransparentTransformation;
import com.elrebex.base.glide.GlideVipWaterMarkFormation;
import com.elrebex.base.manager.ShareManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.model.DesignContent;
import com.elrebex.base.util.EditUtils;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.StartUtil;
import com.elrebex.base.util.UrlUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * 保存完作品之后的弹窗，显示作品预览、VIP按钮、作品水印
 */
public class DesignSaveAndShareDialog extends BaseDialog implements View.OnClickListener {
    private ImageView mVipImgView;
    private ConstraintLayout mPreviewLayout;
    private ImageView mPreviewImgView;
    private View mPreviewShadowView;
    private ImageView mWmkLogoImgView;

    // 作品内容
    private DesignContent mDesignContent;

    /**
     * 显示对话框
     */
    public static void showDialog(FragmentManager fragmentManager, DesignContent designContent, OnDismissDialogListener onDismissListener) {
        // With a null manager, no dialog is created or shown.
        if (fragmentManager == null) {
            return;
        }
        DesignSaveAndShareDialog dialog = new DesignSaveAndShareDialog();
        dialog.setDesignContent(designContent);
        dialog.setOnDismissListener(onDismissListener);
        dialog.showAllowingStateLoss(fragmentManager, "");
    }

    @Override
    public int layoutResID() {
        return R.layout.dialog_design_save_and_share;
    }

    @Override
    public int styleResID() {
        return R.style.BottomDialogTheme;
    }

    @Override
    public int getDialogGravity() {
        return Gravity.BOTTOM;
    }

    @Override
    public int getDialogHeight() {
        return (int)(0.9f * ScreenUtil.getScreenHeightPx(getContext()));
    }

    @Override
    public void initView(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mVipImgView = view.findViewById(R.id.imgv_vip);
        mPreviewLayout = view.findViewById(R.id.clayout_preview);
        mPreviewImgView = view.findViewById(R.id.imgv_preview);
        mPreviewShadowView = view.findViewById(R.id.view_preview_shadow);
        mWmkLogoImgView = view.findViewById(R.id.imgv_wmk_logo);

        view.findViewById(R.id.imgv_close).setOnClickListener(this);
        view.findViewById(R.id.txt_share).setOnClickListener(this);
        mVipImgView.setOnClickListener(this);
        mWmkLogoImgView.setOnClickListener(this);

        // Posting waits until the container has been measured, so getWidth and getHeight return
        // real sizes. With no design set, the preview stays unsized and empty.
        mPreviewLayout.post(()->{
            if(mDesignContent == null)
            {
                return;
            }

            // 设置预览图的显示宽高
            ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) mPreviewImgView.getLayoutParams();
            // Landscape designs fill the container width; others are fitted to the container
            // height, capped by its width. A 1000x2000 design in a 600x900 container gets 900 ×
            // 0.5 = 450, which is under 600, so width 450 and height 450 × 2 = 900. A 2000x1000
            // design gets width 600 and height 300.
            if(mDesignContent.getWidth() > mDesignContent.getHeight())
            {
                params.width = mPreviewLayout.getWidth();
            }
            else
            {
                int width = (int)(mPreviewLayout.getHeight() * ((float)mDesignContent.getWidth() / mDesignContent.getHeight()));
                params.width = Math.min(width, mPreviewLayout.getWidth());
            }
            int height = (int)(params.width * ((float)mDesignContent.getHeight() / mDesignContent.getWidth()));
            params.height = height;
            mPreviewImgView.setLayoutParams(params);

            // 设置预览图阴影背景的宽高
            ViewGroup.MarginLayoutParams shadowParams = (ConstraintLayout.LayoutParams) mPreviewShadowView.getLayoutParams();
            // The shadow view is 14dp larger than the preview in each dimension, so it shows
            // around the image.
            shadowParams.width = params.width + ScreenUtil.dp2px(14);
            shadowParams.height = params.height + ScreenUtil.dp2px(14);
            mPreviewShadowView.setLayoutParams(shadowParams);

            // 添加对应的水印
            EditUtils.WATER_MARKER_TYPE waterMarkType = EditUtils.getWatermarkType(mDesignContent.isVip(), mDesignContent.isBuy());
            String previewImageUrl;
            // Network URLs go through UrlUtil with the design's dimensions to get a resized image
            // URL. Anything else is used as a local path.
            if(mDesignContent.getPreviewImageURL().startsWith("http") || mDesignContent.getPreviewImageURL().startsWith("https"))
            {
                previewImageUrl = UrlUtil.getDefaultSizeImageUrl_w540(mDesignContent.getPreviewImageURL(), mDesignContent.getWidth(), mDesignContent.getHeight(), 90);
            }
            else
            {
                previewImageUrl = mDesignContent.getPreviewImageURL();
            }
            // A preview that exists as a local file skips both the memory and disk caches, so a
            // file rewritten at the same path is read fresh instead of served from cache.
            boolean isPreviewImageFileExist = FileUtil.isFileExist(previewImageUrl);
            // Transforms run in order: transparency handling, 6dp rounded corners on every corner,
            // then the large watermark drawn into the bitmap only for BIG_MARKER, since any other
            // type passes NONE_MARKER. The small logo below is shown for any type other than
            // NONE_MARKER.
            Glide.with(DesignSaveAndShareDialog.this).load(previewImageUrl)
                    .skipMemoryCache(isPreviewImageFileExist)
                    .diskCacheStrategy(isPreviewImageFileExist ? DiskCacheStrategy.NONE : DiskCacheStrategy.AUTOMATIC)    // 文件存在则不缓存，若网络图，则缓存显示过的图片
                    .placeholder(new ColorDrawable(Color.parseColor("#E9E9E9")))
                    .transform(
                            new GlideTransparentTransformation(),
                            new GlideRoundCornerTransformation(ScreenUtil.dp2px(6), ScreenUtil.dp2px(6), ScreenUtil.dp2px(6), ScreenUtil.dp2px(6)),
                            new GlideVipWaterMarkFormation(true, waterMarkType == EditUtils.WATER_MARKER_TYPE.BIG_MARKER ? EditUtils.WATER_MARKER_TYPE.BIG_MARKER : EditUtils.WATER_MARKER_TYPE.NONE_MARKER))
                    .into(mPreviewImgView);

            // 小的水印Logo
            mWmkLogoImgView.setVisibility((waterMarkType != EditUtils.WATER_MARKER_TYPE.NONE_MARKER) ? View.VISIBLE : View.GONE);
        });

        // 非VIP需要显示
        mVipImgView.setVisibility(UserManager.getInstance().isVip() ? View.GONE : View.VISIBLE);
    }

    /**
     * 设置作品需要显示的内容
     */
    public void setDesignContent(DesignContent designContent)
    {
        // Only stores the reference; it takes effect only if set before the posted layout step
        // runs.
        mDesignContent = designContent;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (R.id.imgv_close == id) {
            // Closing allows state loss, matching how showDialog displays the dialog.
            dismissAllowingStateLoss();
        } else if (R.id.imgv_vip == id) {
            // This button is visible only to users who were not VIP when initView ran.
            StartUtil.gotoVip(getLifecycleActivity());
        } else if (R.id.txt_share == id) {
            if(mDesignContent != null) {
                // 分享作品
                ShareManager.getInstance().shareDesignContent(getLifecycleActivity(), 100, mDesignContent, "", "");
            }
        } else if (R.id.imgv_wmk_logo == id) {
            // The removal prompt is shown through this dialog's child fragment manager, so it is
            // nested inside this dialog.
            RemoveWatermarkPromptDialog.showDialog(getChildFragmentManager());
        }
    }
}
