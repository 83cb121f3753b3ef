/*
 * Shows a detail page for a single design. The static launcher stores the DesignContent in the
 * EditAssistManager singleton and starts the activity with an empty Intent, and onCreate reads it
 * back from there, so launchActivity must run first for anything to show. For designs of type 1,
 * onCreate sizes the preview to the design's aspect ratio and loads it through Glide. It then
 * computes the local cover file's size on an IO thread and prints the pixel resolution.
 */
package com.elrebex.base.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.elrebex.base.R;
import com.elrebex.base.glide.GlideTransparentTransformation;
import com.elrebex.base.manager.EditAssistManager;
import com.elrebex.base.model.DesignContent;
import com.elrebex.base.util.ConvertUtil;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.UrlUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class DesignDetailActivity extends BaseFragmentActivity {
    private ImageView mPreviewImgView;
    private TextView mImageSizeTxtView;
    private TextView mResolutionTxtView;

    private DesignContent mDesignContent;

    /**
     * A null context or content returns without starting anything; the content is passed through
     * the manager, so nothing is put into the Intent.
     */
    public static void launchActivity(Context context, DesignContent designContent) {
        if(context == null || designContent == null) {
            return;
        }

        EditAssistManager.getInstance().setDesignContentForShowDetail(designContent);

        Intent startIntent = new Intent(context, DesignDetailActivity.class);
        context.startActivity(startIntent);
    }

    @Override
    protected int getStateBarColor() {
        return ConvertUtil.convertColorToInt("#ffffff");
    }

    @Override
    protected boolean isHandleStateBar() {
        return true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_design_detail);

        mPreviewImgView = findViewById(R.id.imgv_preview);
        mImageSizeTxtView = findViewById(R.id.txt_image_size);
        mResolutionTxtView = findViewById(R.id.txt_resolution);

        // If nothing was stored or the type is not 1, the method stops here: the views keep their
        // layout defaults and no text is set.
        mDesignContent = EditAssistManager.getInstance().getDesignContentForShowDetail();
        if(mDesignContent == null || mDesignContent.getDesignType() != 1) {
            return;
        }

        // 固定宽度，按设计宽高比计算高度
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mPreviewImgView.getLayoutParams();
        int imgWidth = ScreenUtil.dp2px(100);
        layoutParams.width = imgWidth;
        // Height scales the fixed width by the design's aspect ratio. For example, 100dp at
        // density 3 is 300px, and a 1080x1920 design gives 300*1920/1080 = 533 after integer
        // truncation; multiplying before dividing keeps that precision.
        layoutParams.height = imgWidth * mDesignContent.getHeight() / mDesignContent.getWidth();
        mPreviewImgView.setLayoutParams(layoutParams);

        // 设置封面
        String previewUrl = mDesignContent.getPreviewImageURL();
        // Remote URLs are rewritten by UrlUtil using the 100dp width and the design dimensions,
        // while local paths are passed to Glide unchanged.
        if(mDesignContent.getPreviewImageURL().startsWith("http")
                || mDesignContent.getPreviewImageURL().startsWith("https")) {
            previewUrl = UrlUtil.getDefaultSizeImageUrl(mDesignContent.getPreviewImageURL(),
                    ScreenUtil.dp2px(100),
                    mDesignContent.getWidth(),
                    mDesignContent.getHeight(),
                    90);
        }

        // When the preview is an existing local file, memory and disk caching are both skipped, so
        // the file is decoded again on each load rather than served from cache; remote images use
        // automatic disk caching.
        boolean isFileExist = FileUtil.isFileExist(previewUrl);
        Glide.with(DesignDetailActivity.this)
                .load(previewUrl)
                .skipMemoryCache(isFileExist)
                .diskCacheStrategy(isFileExist ? DiskCacheStrategy.NONE : DiskCacheStrategy.AUTOMATIC)
                .placeholder(new ColorDrawable(Color.parseColor("#E9E9E9")))
                .transform(new GlideTransparentTransformation(),
                        new RoundedCornersTransformation(ScreenUtil.dp2px(6), ScreenUtil.dp2px(1)))
                .into(mPreviewImgView);

        // 封面为本地文件时，计算封面图片大小
        if(FileUtil.isFileExist(mDesignContent.getCover())) {
            // The label becomes visible before the size is known; the text arrives later on the
            // main thread, and any error hides the label again.
            mImageSizeTxtView.setVisibility(View.VISIBLE);
            // 计算文件大小
            Observable.just(null)
                    .subscribeOn(Schedulers.io())
                    .map(new Func1<Object, String>() {
                        @Override
                        public String call(Object o) {
                            long fileSizeBytes = FileUtil.getFileSize(mDesignContent.getCover());
                            return FileUtil.formatFileSize(fileSizeBytes);
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<String>() {
                        @Override
                        public void call(String formatSize) {
                            mImageSizeTxtView.setText(String.format(DesignDetailActivity.this.getString(R.string.image_size_format), formatSize));
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            mImageSizeTxtView.setVisibility(View.GONE);
                        }
                    });
        } else {
            mImageSizeTxtView.setVisibility(View.GONE);
        }

        // 设置分辨率
        String imageResolution = mDesignContent.getWidth() + "x" + mDesignContent.getHeight() + "px";
        mResolutionTxtView.setText(String.format(DesignDetailActivity.this.getString(R.string.resolution_format), imageResolution));
    }
}
