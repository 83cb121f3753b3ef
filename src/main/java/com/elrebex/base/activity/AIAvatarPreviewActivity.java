/*
 * Shows the finished images of one AI avatar detail in a two-column staggered grid, and lets the
 * user open any of them in a full-screen preview or save them all to the album. The detail is
 * handed over through the AIAvatarManager singleton: start stores it there and puts only the
 * initial scroll position in the intent, and onCreate reads both back. Save-all first checks
 * storage permission; if a request is needed, onRequestPermissionsResult calls saveAllImages again
 * for request code 10170. Each image is loaded as a bitmap with Glide and written to the album as
 * it arrives, and a shared counter decides when to close the loading dialog.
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
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.elrebex.base.Const;
import com.elrebex.base.R;
import com.elrebex.base.adapter.AIAvatarPreviewListAdapter;
import com.elrebex.base.model.AIAvatarDetail;
import com.elrebex.base.model.AIAvatarPreview;
import com.elrebex.base.ui.dialog.ImagePreviewDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.List;

import com.elrebex.base.manager.AIAvatarManager;

import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.ToastUtil;
import com.elrebex.base.util.ImageUtil;
import com.elrebex.base.util.PermissionUtil;
import com.elrebex.base.util.ProgressUtils;

/**
 * AI形象预览
 */
public class AIAvatarPreviewActivity extends BaseFragmentActivity implements View.OnClickListener, AIAvatarPreviewListAdapter.OnAIAvatarClickListener
{
    private TextView titleView;
    private RecyclerView previewList;

    private AIAvatarPreviewListAdapter previewAdapter;

    private AIAvatarDetail detail;

    /**
     * Only details whose status is GENERATE_STATUS_SUCCEED are opened; null or any other status
     * returns without starting anything. The position travels as the "EXTRA_DATAS" int and later
     * becomes the grid index to scroll to.
     */
    public static void start(Context context, AIAvatarDetail detail, int position)
    {
        if (detail == null || detail.status != AIAvatarDetail.GENERATE_STATUS_SUCCEED)
        {
            return;
        }

        // This must run before startActivity, because onCreate takes the detail from the same
        // singleton rather than from the intent.
        AIAvatarManager.getInstance().setCurrentDetail(detail);
        Intent intent = new Intent(context, AIAvatarPreviewActivity.class);
        intent.putExtra("EXTRA_DATAS", position);
        context.startActivity(intent);
    }

    @Override
    public void onItemClick(int position, AIAvatarPreview preview)
    {
        if (detail.images == null || detail.images.isEmpty())
        {
            return;
        }

        // Grid positions match detail.images one-to-one, because onCreate builds one preview per
        // image in order, so the tapped position can go straight to the dialog as the start index.
        ImagePreviewDialog.showDialog(getSupportFragmentManager(), detail.title, detail.images, position, true,true);
    }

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

    @Override
    public void onClick(View view)
    {
        int viewId = view.getId();
        if (R.id.imgv_back == viewId)
        {
            finish();
        }
        else if (R.id.txt_save_all == viewId)
        {
            // When a request is needed, saving is postponed until the permission result comes back
            // with the same request code, 10170.
            if (PermissionUtil.lackMediaWritePermission())
            {
                PermissionUtil.requestMediaWritePermission(this, Const.PERMISSION_ASK_CODE_FOR_PHOTO_SAVE_ALBUM);
            }
            else
            {
                saveAllImages();
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ai_avatar_preview);

        titleView = findViewById(R.id.txt_title);
        previewList = findViewById(R.id.recyv_preview_list);

        findViewById(R.id.imgv_back).setOnClickListener(this);
        findViewById(R.id.txt_save_all).setOnClickListener(this);

        // With no current detail, onCreate stops here: the click listeners are already set, but
        // the adapter stays null and the list stays empty.
        detail = AIAvatarManager.getInstance().getCurrentDetail();
        if (detail == null)
        {
            return;
        }

        int initPosition = 0;
        Intent intent = getIntent();
        if (intent != null)
        {
            initPosition = getIntent().getIntExtra("EXTRA_DATAS", 0);
        }

        if (!TextUtils.isEmpty(detail.title))
        {
            titleView.setText(detail.title);
        }

        previewList.setLayoutManager(new StaggeredGridLayoutManager(2,StaggeredGridLayoutManager.VERTICAL));
        previewAdapter = new AIAvatarPreviewListAdapter();
        previewAdapter.setOnAIAvatarClickListener(this);
        // Each cell is half the screen width minus 12dp, which matches the 6dp left and right
        // offsets added below. For example, a 1080px screen at density 3 gives 540 - 36 = 504px.
        previewAdapter.setImageSize((int) (ScreenUtil.getScreenWidthPx(this) / 2.0f - ScreenUtil.dp2px(12)));
        previewList.setAdapter(previewAdapter);
        previewList.addItemDecoration(new RecyclerView.ItemDecoration()
        {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state)
            {
                super.getItemOffsets(outRect, view, parent, state);
                // Every item gets 6dp sides and a 12dp top. Only the last adapter position also
                // gets a 12dp bottom, so the grid ends with a gap.
                outRect.set(ScreenUtil.dp2px(6), ScreenUtil.dp2px(12), ScreenUtil.dp2px(6), ScreenUtil.dp2px(0));
                int position = parent.getChildAdapterPosition(view);
                int itemCount = parent.getAdapter().getItemCount();
                if (itemCount - 1 == position)
                {
                    outRect.bottom = ScreenUtil.dp2px(12);
                }
            }
        });

        if (detail.images != null && !detail.images.isEmpty())
        {
            List<AIAvatarPreview> previews = new ArrayList<>();
            for (String image : detail.images)
            {
                previews.add(new AIAvatarPreview(image, ""));
            }
            previewAdapter.setPreviews(previews);

            // Position 0 is skipped because the list already starts at the top. Indexes outside
            // the image list are ignored.
            if (initPosition > 0 && initPosition < detail.images.size())
            {
                previewList.scrollToPosition(initPosition);
            }
        }
    }

    private void saveAllImages()
    {
        if (detail == null)
        {
            return;
        }

        if (detail.images == null || detail.images.isEmpty())
        {
            return;
        }

        ProgressUtils.showLoadingDialog(this, getString(R.string.saving), 0, false, false, -1, null);
        // The counter is a one-element array so the anonymous Glide callbacks can change it, since
        // Java lets them capture only effectively final locals.
        final int[] saveCount = {0};
        for (String image : detail.images)
        {
            Glide.with(this).asBitmap().load(image).into(new CustomTarget<Bitmap>()
            {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition)
                {
                    // Completion is counted in onResourceReady and onLoadFailed. With 4 images, the dialog closes
                    // and the toast shows on the fourth delivered bitmap, whatever order Glide
                    // delivers them in.
                    saveCount[0]++;
                    ImageUtil.saveBitmapToAlbum(AIAvatarPreviewActivity.this, resource, false, 100);
                    if (saveCount[0] >= detail.images.size())
                    {
                        ProgressUtils.dismissLoadingDialog();
                        ToastUtil.showShort(R.string.image_save_album_succeed);
                    }
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder)
                {
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable)
                {
                    saveCount[0]++;
                    if (saveCount[0] >= detail.images.size())
                    {
                        ProgressUtils.dismissLoadingDialog();
                    }
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean isGranted = PermissionUtil.checkPermissionsGrantResults(permissions, grantResults);
        // Saving restarts only for request code 10170 with every permission granted; a denial
        // leaves the screen as it was.
        if (Const.PERMISSION_ASK_CODE_FOR_PHOTO_SAVE_ALBUM == requestCode && isGranted)
        {
            saveAllImages();
        }

    }
}
