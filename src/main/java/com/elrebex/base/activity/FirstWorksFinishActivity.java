/*
 * Shows a finished design work, loaded from the database by the id in the launch Intent, as a
 * scaled preview inside a shadow frame, and saves the work to the album. onCreate requests the
 * work asynchronously. It then posts the sizing step to the preview container so that its measured
 * width and height can be read, fits the image in that box while keeping the work's aspect ratio,
 * and loads it with Glide using rounded corners and a watermark. The continue button sends non-VIP
 * users to the VIP page and closes this page in every case.
 */
package com.elrebex.base.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.elrebex.base.Callback;
import com.elrebex.base.R;
import com.elrebex.base.glide.GlideRoundCornerTransformation;
import com.elrebex.base.glide.GlideTransparentTransformation;
import com.elrebex.base.glide.GlideVipWaterMarkFormation;
import com.elrebex.base.manager.EditManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.model.DesignWorksContent;
import com.elrebex.base.util.EditUtils;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.StartUtil;
import com.elrebex.base.util.UrlUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class FirstWorksFinishActivity extends BaseFragmentActivity implements View.OnClickListener
{
    /**
     * Intent key for the work id; a missing extra reads back as -1.
     */
    private static final String EXTRA_WORKS_ID = "EXTRA_WORKS_ID";

    private ConstraintLayout mPreviewLayout;
    private ImageView mPreviewImgView;
    private View mPreviewShadowView;

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        // finish runs for VIP and non-VIP users alike, so the page closes right after the VIP page
        // is opened.
        if(R.id.txt_continue == id)
        {
            // 非VIP，跳转到VIP购买页面
            if(!UserManager.getInstance().isVip())
            {
                StartUtil.gotoVip(this);
            }
            finish();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_works_finish);

        mPreviewLayout = findViewById(R.id.clayout_preview);
        mPreviewImgView = findViewById(R.id.imgv_preview);
        mPreviewShadowView = findViewById(R.id.view_preview_shadow);
        findViewById(R.id.txt_continue).setOnClickListener(this);

        // 获取作品ID
        long worksId = -1;
        if(getIntent() != null)
        {
            // The default -1 is passed to getWorksContentFromDB unchanged when no id was supplied.
            worksId = getIntent().getLongExtra(EXTRA_WORKS_ID, -1);
        }

        // 从数据库中获取作品数据
        EditManager.getInstance().getWorksContentFromDB(0, worksId, new Callback.OnComplete1<DesignWorksContent>()
        {
            @Override
            public void onComplete(DesignWorksContent worksContent)
            {
                // A null result leaves the preview empty and skips the album save.
                if(worksContent == null)
                {
                    return;
                }

                // 等预览容器布局完成后再计算尺寸
                mPreviewLayout.post(() -> {

                    // 计算预览View的宽高
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mPreviewImgView.getLayoutParams();
                    // A landscape work fills the container width, capped so that its height fits
                    // the container height. Otherwise the width is the
                    // container height times the aspect ratio, capped at the container width; e.g.
                    // container 1000x800 and work 400x600 give width min(533, 1000) = 533 and
                    // height 800.
                    if(worksContent.getWidth() > worksContent.getHeight())
                    {
                        layoutParams.width = (int) Math.min(mPreviewLayout.getWidth(),
                                mPreviewLayout.getHeight() * ((float) worksContent.getWidth() / (float) worksContent.getHeight()));
                    }
                    else
                    {
                        // 等比缩放后最终宽高
                        layoutParams.width = (int) Math.min(mPreviewLayout.getHeight() * ((float) worksContent.getWidth() / (float) worksContent.getHeight()),
                                mPreviewLayout.getWidth());
                    }
                    // The height always follows from the width and the work's ratio, e.g. a
                    // 1200x600 work in a 1000-wide container gives 1000x500.
                    layoutParams.height = (int) (layoutParams.width * ((float) worksContent.getHeight() / (float) worksContent.getWidth()));
                    mPreviewImgView.setLayoutParams(layoutParams);

                    // 重新设置阴影界面大小
                    ConstraintLayout.LayoutParams shadowParams = (ConstraintLayout.LayoutParams) mPreviewShadowView.getLayoutParams();
                    // The shadow view is made 14dp larger than the preview in each dimension.
                    shadowParams.width = layoutParams.width + ScreenUtil.dp2px(14);
                    shadowParams.height = layoutParams.height + ScreenUtil.dp2px(14);
                    mPreviewShadowView.setLayoutParams(shadowParams);

                    // 判断水印样式
                    EditUtils.WATER_MARKER_TYPE markType = EditUtils.getWatermarkType(worksContent.isVip(), worksContent.isBuy());

                    // 使用Glide加载图片
                    String imagePath = worksContent.getPreviewImageURL();
                    // Remote URLs are rewritten through UrlUtil to a sized variant; local paths
                    // are loaded as they are.
                    if(worksContent.getPreviewImageURL().startsWith("http") || worksContent.getPreviewImageURL().startsWith("https"))
                    {
                        imagePath = UrlUtil.getDefaultSizeImageUrl_w540(worksContent.getPreviewImageURL(), worksContent.getWidth(), worksContent.getHeight(), 90);
                    }
                    // For a local file both Glide caches are bypassed, so a file rewritten at the
                    // same path is shown fresh; remote images use the memory cache and the
                    // AUTOMATIC disk cache.
                    boolean isFileExist = FileUtil.isFileExist(imagePath);
                    // Only BIG_MARKER is passed to the watermark transformation; any other type
                    // becomes NONE_MARKER. The album save below runs each time the work loads.
                    Glide.with(FirstWorksFinishActivity.this).load(imagePath)
                            // 本地文件不使用缓存
                            .skipMemoryCache(isFileExist)
                            .diskCacheStrategy(isFileExist ? DiskCacheStrategy.NONE :
                                    DiskCacheStrategy.AUTOMATIC)
                            .placeholder(new ColorDrawable(Color.parseColor("#E9E9E9")))
                            .transform(new GlideTransparentTransformation(),
                                    new GlideRoundCornerTransformation(ScreenUtil.dp2px(6), ScreenUtil.dp2px(6),
                                            ScreenUtil.dp2px(6), ScreenUtil.dp2px(6)),
                                    new GlideVipWaterMarkFormation(true, markType == EditUtils.WATER_MARKER_TYPE.BIG_MARKER ? markType : EditUtils.WATER_MARKER_TYPE.NONE_MARKER))
                            .into(mPreviewImgView);

                    // 保存图片到相册
                    EditUtils.saveDesignContentToAlbum(FirstWorksFinishActivity.this, worksContent, false);
                });
            }
        });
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

    /**
     * Starts the page for the given work id, which onCreate reads back under EXTRA_WORKS_ID.
     */
    public static void launchActivity(Context context, long worksId)
    {
        Intent intent = new Intent(context, FirstWorksFinishActivity.class);
        intent.putExtra(EXTRA_WORKS_ID, worksId);
        context.startActivity(intent);
    }
}
