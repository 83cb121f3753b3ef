/*
 * Lets the user pick up to nine images from a list handed over through EditAssistManager and sends
 * them to the feedback screen as a report of AI image violations. launchActivity stores the list
 * in the singleton; onCreate reads it back into a two-column grid, decoding through Glide any
 * entry that has only a URI. Taps toggle selection and enable confirm while at least one image is
 * chosen. Confirm writes each selected bitmap as a JPEG under a per-instance temporary path and
 * passes the file paths on, and onDestroy deletes that path.
 */
package com.elrebex.base.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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

import com.elrebex.base.R;
import com.elrebex.base.ReceiverAction;
import com.elrebex.base.adapter.ImageSelectionListAdapter;
import com.elrebex.base.manager.EditAssistManager;
import com.elrebex.base.model.ImageDetail;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.ImageUtil;
import com.elrebex.base.util.PathUtil;
import com.elrebex.base.util.ScreenUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ImageSelectionActivity extends BaseFragmentActivity implements View.OnClickListener, ImageSelectionListAdapter.OnImageClickListener
{
    private RecyclerView mImageListRecyView;

    private TextView mConfirmTxtView;

    /**
     * Null until the first tap, then kept in tap order with at most 9 entries.
     */
    private List<ImageDetail> mSelectedImageList = null;

    private ImageSelectionListAdapter mImageSelectListAdapter;

    /**
     * Unique per activity instance through a random UUID; file names are appended straight onto
     * this string, so it acts as a prefix.
     */
    private String mFeedbackImageRootPath;

    public static void launchActivity(Context context, List<ImageDetail> imageDetailList) {
        Intent i = new Intent(context, ImageSelectionActivity.class);
        // A null or empty list is not stored, so the singleton keeps whatever list it held before.
        if (imageDetailList != null && !imageDetailList.isEmpty()) {
            EditAssistManager.getInstance().setSelectImageDetailList(imageDetailList);
        }
        context.startActivity(i);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.imgv_back == id) {
            finish();
        } else if (R.id.txt_confirm == id) {
            feedbackImpl();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_selection);
        mImageListRecyView = findViewById(R.id.recyv_image_list);
        mConfirmTxtView = findViewById(R.id.txt_confirm);

        findViewById(R.id.imgv_back).setOnClickListener(this);
        mConfirmTxtView.setOnClickListener(this);
        // Disabled until something is selected; onImageItemClick keeps it in step with the
        // selection.
        mConfirmTxtView.setEnabled(false);

        mImageSelectListAdapter = new ImageSelectionListAdapter();
        // Screen width minus 52dp, halved; at 3px per dp a 1080px screen gives (1080 - 156) / 2 =
        // 462px per item.
        mImageSelectListAdapter.setItemViewWidth((ScreenUtil.getScreenWidthPx(ImageSelectionActivity.this) - ScreenUtil.dp2px(52)) / 2);
        mImageSelectListAdapter.setOnImageClickListener(this);
        mImageListRecyView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        mImageListRecyView.setAdapter(mImageSelectListAdapter);
        mImageListRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                int dp8 = ScreenUtil.dp2px(8);
                outRect.set(dp8, dp8, dp8, dp8);

                // Positions 0 and 1 form the top row of the two columns, so they lose their top
                // gap and the grid starts flush.
                int position = parent.getChildAdapterPosition(view);
                if (position == 0 || 1 == position) {
                    outRect.top = 0;
                }
            }
        });

        List<ImageDetail> imageDetailList = EditAssistManager.getInstance().getSelectImageDetailList();
        if (imageDetailList != null && !imageDetailList.isEmpty()) {
            for (ImageDetail imageDetail : imageDetailList) {
                // 已经解出bitmap
                if (imageDetail.bitmap != null) {
                    imageDetail.width = imageDetail.bitmap.getWidth();
                    imageDetail.height = imageDetail.bitmap.getHeight();
                    mImageSelectListAdapter.addImageDetail(imageDetail);
                } else {
                    // 需要在子线程解析uri为bitmap
                    if (!TextUtils.isEmpty(imageDetail.uri)) {
                        // Entries with neither a bitmap nor a URI are skipped and never appear in
                        // the grid.
                        Glide.with(this)
                                .asBitmap()
                                .load(imageDetail.uri)
                                .into(new CustomTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                        List<ImageDetail> temp = new ArrayList<>();
                                        // A copy of the decoded bitmap is written back into the
                                        // shared ImageDetail so feedbackImpl can save it later.
                                        Bitmap bitmapCopy = resource.copy(resource.getConfig() != null ? resource.getConfig() : Bitmap.Config.ARGB_8888, false);
                                        if (bitmapCopy == null) {
                                            return;
                                        }
                                        imageDetail.bitmap = bitmapCopy;
                                        imageDetail.width = resource.getWidth();
                                        imageDetail.height = resource.getHeight();

                                        temp.add(imageDetail);
                                        mImageSelectListAdapter.addImageDetail(imageDetail);
                                    }

                                    @Override
                                    public void onLoadCleared(@Nullable Drawable placeholder) {

                                    }
                                });
                    }
                }
            }
        }

        mFeedbackImageRootPath = PathUtil.getImageTempPath(UUID.randomUUID().toString());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 删除临时文件目录下的所有缓存文件
        FileUtil.deleteDirOrFile(mFeedbackImageRootPath);
    }

    @Override
    public void onEventReceive(int event, Intent intent) {
        super.onEventReceive(event, intent);
        // Event 82 closes this screen after the base class has handled it.
        if (ReceiverAction.ACTION_FINISH_IMAGE_SELECTION_ACTIVITY == event) {
            finish();
        }
    }

    @Override
    public void onImageItemClick(ImageDetail imageDetail) {
        if (imageDetail == null) {
            return;
        }
        if (mSelectedImageList == null) {
            mSelectedImageList = new ArrayList<>();
        }

        // Tapping a selected image deselects it; contains and remove go by ImageDetail.equals.
        if (mSelectedImageList.contains(imageDetail)) {
            mSelectedImageList.remove(imageDetail);
        } else {
            // A tenth selection is ignored without notice, while deselecting always works.
            if (mSelectedImageList.size() >= 9) {
                return;
            }
            mSelectedImageList.add(imageDetail);
        }
        mImageSelectListAdapter.setSelectedImageList(mSelectedImageList);
        mConfirmTxtView.setEnabled(!mSelectedImageList.isEmpty());
    }

    private void feedbackImpl() {
        if (mSelectedImageList == null || mSelectedImageList.isEmpty()) {
            return;
        }

        ArrayList<String> imagePathList = new ArrayList<>();
        // 将选中图片的bitmap保存到临时缓存目录，再传递保存后的路径
        for (ImageDetail imageDetail : mSelectedImageList) {
            // Entries whose Glide load has not finished have no bitmap yet and are left out.
            if (imageDetail == null || imageDetail.bitmap == null) {
                continue;
            }

            // For example, the prefix followed by a fresh random UUID and ".jpg", so repeated
            // confirms never overwrite earlier files.
            String imagePath = mFeedbackImageRootPath + UUID.randomUUID().toString() + ".jpg";
            // Only files that were written successfully are passed on, so the path list can be
            // shorter than the selection, or even empty.
            if (ImageUtil.saveBitmapToPath(imageDetail.bitmap, imagePath, false)) {
                imagePathList.add(imagePath);
            }
        }

        // The feedback screen opens even when no file could be saved, with the report text as its
        // preset subject.
        FeedbackActivity.launchActivity(this, getString(R.string.report_ai_image_violations), imagePathList);
    }
}
