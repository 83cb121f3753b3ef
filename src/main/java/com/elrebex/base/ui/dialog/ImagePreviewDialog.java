/*
 * Shows a bottom dialog that pages through images, given either as URI strings or as in-memory
 * bitmaps, and lets the user save the visible page to the album or send it to the feedback screen.
 * A static factory fills the fields through the setters before the dialog is shown, and initView
 * later reads them to feed the pager adapter and pick the starting page. The page callback keeps
 * mImagePosition in step with the visible page, and both saveImpl and feedbackImpl act on that
 * index. Feedback images are written under a temp directory with a random name, made in initView
 * and deleted, together with the position-to-path cache, in onDismiss. Pulling the content down
 * closes the dialog instead of reloading it.
 */
package com.elrebex.base.ui.dialog;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.elrebex.base.Const;
import com.elrebex.base.R;
import com.elrebex.base.activity.FeedbackActivity;
import com.elrebex.base.adapter.ImageListAdapter;
import com.elrebex.base.ui.RefreshNullHeader;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.ImageUtil;
import com.elrebex.base.util.PathUtil;
import com.elrebex.base.util.PermissionUtil;
import com.elrebex.base.util.ProgressUtils;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.ToastUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The dialog is its own click listener for the header and save buttons and its own refresh
 * listener, which is how the pull-down gesture becomes a close gesture.
 */
public class ImagePreviewDialog extends BaseDialog implements View.OnClickListener, OnRefreshListener {
    private String mTitle;
    private List<String> mImageUrlList;
    private List<Bitmap> mImageBitmapList;
    /**
     * Index of the page in view, set by the caller before showing and then overwritten by
     * onPageSelected. Each use checks it against the list size, so a start index outside both
     * lists leaves the adapter with no data and save and feedback do nothing.
     */
    private int mImagePosition;
    /**
     * The save button is shown by default, while the feedback button stays hidden unless a caller
     * turns it on.
     */
    private boolean mSaveAlbumEnable = true;
    private boolean mFeedbackEnable = false;

    private TextView mTitleTxtView;
    private ImageView mFeedbackImgView;
    private SmartRefreshLayout mPreviewRefreshLayout;
    private ViewPager2 mPreviewListViewPager;
    private TextView mPageNumTxtView;
    private TextView mSaveAlbumTxtView;
    private ImageListAdapter mImageListAdapter;

    // 反馈缓存临时图片路径
    private String mFeedbackImageRootPath;
    /**
     * Maps a page index to the temp JPEG already written for it, so a second feedback tap on the
     * same page reuses that file instead of loading and saving the image again. It is created
     * lazily on the first feedback tap and cleared in onDismiss.
     */
    private Map<Integer, String> mFeedbackCacheImageList;
    
    /**
     * Resolves a local file for the current page and opens the feedback screen with a one-item
     * list holding its path. The cases are tried in order: a cached path for this index, a URI
     * list entry loaded as a bitmap and then saved, or a bitmap list entry saved directly. When
     * the save returns false, nothing is cached and nothing is launched.
     */
    private void feedbackImpl() {
        if (mFeedbackCacheImageList == null) {
            mFeedbackCacheImageList = new HashMap<>();
        }

        if (mFeedbackCacheImageList.containsKey(mImagePosition)) {
            ArrayList<String> imageUriList = new ArrayList<>();
            imageUriList.add(mFeedbackCacheImageList.get(mImagePosition));
            FeedbackActivity.launchActivity(getLifecycleActivity(), getString(R.string.report_ai_image_violations), imageUriList);
        } else if (mImageUrlList != null && mImagePosition >= 0 && mImagePosition < mImageUrlList.size()) {
            // 加载图片再处理
            String imageUri = mImageUrlList.get(mImagePosition);
            if (!TextUtils.isEmpty(imageUri)) {
                // The load is bound to this dialog through Glide.with(this), and the file is
                // written and the feedback screen launched only later, inside onResourceReady.
                Glide.with(this).asBitmap().load(imageUri).into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        if (resource != null) {
                            // 把图片保存到反馈缓存中
                            String saveImagePath = mFeedbackImageRootPath + UUID.randomUUID().toString() + ".jpg";
                            boolean result = ImageUtil.saveBitmapToPath(resource, saveImagePath, false);
                            if (result) {
                                mFeedbackCacheImageList.put(mImagePosition, saveImagePath);
                                // 反馈
                                ArrayList<String> imageUriList = new ArrayList<>();
                                imageUriList.add(saveImagePath);
                                FeedbackActivity.launchActivity(getLifecycleActivity(), getString(R.string.report_ai_image_violations), imageUriList);
                            }
                        }
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
            }
        } else if (mImageBitmapList != null && mImagePosition >= 0 && mImagePosition < mImageBitmapList.size()) {
            // 把Bitmap处理成图片
            Bitmap bitmap = mImageBitmapList.get(mImagePosition);
            if (bitmap != null) {
                // 把图片保存到反馈缓存中
                String saveImagePath = mFeedbackImageRootPath + UUID.randomUUID().toString() + ".jpg";
                boolean result = ImageUtil.saveBitmapToPath(bitmap, saveImagePath, false);
                if (result) {
                    mFeedbackCacheImageList.put(mImagePosition, saveImagePath);
                    // 反馈
                    ArrayList<String> imageUriList = new ArrayList<>();
                    imageUriList.add(saveImagePath);
                    FeedbackActivity.launchActivity(getLifecycleActivity(), getString(R.string.report_ai_image_violations), imageUriList);
                }
            }
        }
    }

    /**
     * Saves the current page to the system album, with the URI list taking priority over the
     * bitmap list.
     */
    private void saveImpl() {
        // 图片URL保存
        if (mImageUrlList != null && mImagePosition >= 0 && mImagePosition < mImageUrlList.size()) {
            String imageUri = mImageUrlList.get(mImagePosition);
            if (!TextUtils.isEmpty(imageUri)) {
                // The loading dialog appears only on the asynchronous URI path; both the success
                // and the failure callback dismiss it.
                ProgressUtils.showLoadingDialog(getContext(), getString(R.string.saving), 0);
                // This load is bound to the hosting activity, not to the dialog as the feedback
                // load is.
                Glide.with(getLifecycleActivity()).asBitmap().load(imageUri).into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        ImageUtil.saveBitmapToAlbum(getLifecycleActivity(), resource, false, 100);
                        ProgressUtils.dismissLoadingDialog();
                        ToastUtil.showShort(R.string.image_save_album_succeed);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        ProgressUtils.dismissLoadingDialog();
                        ToastUtil.showShort(R.string.save_failed);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
            }
            // Returning here even when the URI is empty means a dialog built from URIs never falls
            // through to the bitmap list; the bitmap branch runs only when the URI list is null or
            // too short for the index.
            return;
        }

        // 图片Bitmap保存
        if (mImageBitmapList != null && mImagePosition >= 0 && mImagePosition < mImageBitmapList.size()) {
            Bitmap bitmap = mImageBitmapList.get(mImagePosition);
            if (bitmap != null) {
                // Bitmap saving runs at once on the calling thread, with no loading dialog and no
                // Glide request.
                ImageUtil.saveBitmapToAlbum(getLifecycleActivity(), bitmap, false, 100);
                ToastUtil.showShort(R.string.image_save_album_succeed);
            }
        }
    }

    /**
     * Builds the dialog for URI images and shows it with state loss allowed, so it can still be
     * called after the host has saved its state; a null manager makes the call a no-op.
     */
    public static void showDialog(FragmentManager fragmentManager, String title, List<String> imageUriList, int position, boolean saveAlbumEnable, boolean feedbackEnable) {
        if (fragmentManager == null) {
            return;
        }
        ImagePreviewDialog imagePreviewDialog = new ImagePreviewDialog();
        imagePreviewDialog.setPreviewTitle(title);
        imagePreviewDialog.setImageUrlList(imageUriList);
        imagePreviewDialog.setImagePosition(position);
        imagePreviewDialog.setSaveAlbumEnable(saveAlbumEnable);
        imagePreviewDialog.setFeedbackEnable(feedbackEnable);
        imagePreviewDialog.showAllowingStateLoss(fragmentManager, "");
    }

    /**
     * Same as showDialog but for in-memory bitmaps; the URI list stays null, which lets initView,
     * saveImpl and feedbackImpl fall through to their bitmap branches.
     */
    public static void showDialogWithBitmap(FragmentManager fragmentManager, String title, List<Bitmap> imageBitmapList, int position, boolean saveAlbumEnable, boolean feedbackEnable) {
        if (fragmentManager == null) {
            return;
        }
        ImagePreviewDialog imagePreviewDialog = new ImagePreviewDialog();
        imagePreviewDialog.setPreviewTitle(title);
        imagePreviewDialog.setImageBitmapList(imageBitmapList);
        imagePreviewDialog.setImagePosition(position);
        imagePreviewDialog.setSaveAlbumEnable(saveAlbumEnable);
        imagePreviewDialog.setFeedbackEnable(feedbackEnable);
        imagePreviewDialog.showAllowingStateLoss(fragmentManager, "");
    }

    @Override
    public int layoutResID() {
        return R.layout.dialog_image_preview;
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
        // Ninety percent of the screen height, truncated to an int; for example, a 2000 px tall
        // screen gives a 1800 px dialog.
        return (int) (ScreenUtil.getScreenHeightPx(getContext()) * 0.9F);
    }

    @Override
    public void initView(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mTitleTxtView = view.findViewById(R.id.txt_title);
        mFeedbackImgView = view.findViewById(R.id.imgv_feedback);
        mPreviewRefreshLayout = view.findViewById(R.id.srlayout_preview_refresh);
        mPreviewListViewPager = view.findViewById(R.id.vp_preview_content);
        mPageNumTxtView = view.findViewById(R.id.txt_page_num);

        mSaveAlbumTxtView = view.findViewById(R.id.txt_save_album);

        view.findViewById(R.id.imgv_takeback).setOnClickListener(this);
        mSaveAlbumTxtView.setOnClickListener(this);
        mFeedbackImgView.setOnClickListener(this);

        // Header translation is switched off so the pager stays in place while pulling, and
        // load-more is switched off so onRefresh is the only gesture this layout reports.
        mPreviewRefreshLayout.setRefreshHeader(new RefreshNullHeader(getContext()));
        mPreviewRefreshLayout.setOnRefreshListener(this);
        mPreviewRefreshLayout.setEnableHeaderTranslationContent(false);
        mPreviewRefreshLayout.setEnableLoadMore(false);

        mImageListAdapter = new ImageListAdapter();
        mPreviewListViewPager.setAdapter(mImageListAdapter);
        mPreviewListViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }

            // The page count prefers the URI list, then the bitmap list, and falls back to 1; for
            // example, selecting index 2 of five URIs shows 3/5.
            @Override
            public void onPageSelected(int position) {
                // 更新分页显示
                if (mPageNumTxtView != null) {
                    int pageCount;
                    if (mImageUrlList != null) {
                        pageCount = mImageUrlList.size();
                    } else if (mImageBitmapList != null) {
                        pageCount = mImageBitmapList.size();
                    } else {
                        pageCount = 1;
                    }
                    mPageNumTxtView.setText(String.format("%s/%s", position + 1, pageCount));
                }

                // Save and feedback act on this index, so it has to follow every page change,
                // including ones made by swiping.
                mImagePosition = position;
            }
        });

        if (!TextUtils.isEmpty(mTitle)) {
            mTitleTxtView.setText(mTitle);
        }
        // INVISIBLE keeps the space of the save button in the layout, while GONE removes the
        // feedback icon from it entirely.
        mSaveAlbumTxtView.setVisibility(mSaveAlbumEnable ? View.VISIBLE : View.INVISIBLE);
        mFeedbackImgView.setVisibility(mFeedbackEnable ? View.VISIBLE : View.GONE);

        // 初始化反馈的图片根缓存路径
        mFeedbackImageRootPath = PathUtil.getImageTempPath(UUID.randomUUID().toString());

        // When both lists are set and the index fits the URI list, the URI list wins and the
        // bitmap list is never shown.
        if (mImageUrlList != null && mImagePosition >= 0 && mImagePosition < mImageUrlList.size()) {
            mImageListAdapter.setImageUriList(mImageUrlList);
            // Passing false jumps straight to the starting page without a scroll animation.
            mPreviewListViewPager.setCurrentItem(mImagePosition, false);
            return;
        }

        if (mImageBitmapList != null && mImagePosition >= 0 && mImagePosition < mImageBitmapList.size()) {
            mImageListAdapter.setImageBitmapList(mImageBitmapList);
            mPreviewListViewPager.setCurrentItem(mImagePosition, false);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.imgv_takeback == id) {
            dismissAllowingStateLoss();
        } else if (R.id.txt_save_album == id) {
            if (!mSaveAlbumEnable) {
                return;
            }

            // 申请读写权限
            if (PermissionUtil.lackMediaWritePermission()) {
                // The method returns once the request is made, so saveImpl runs only on a tap that
                // comes while the permission is already held.
                PermissionUtil.requestMediaWritePermission(getLifecycleActivity(), Const.PERMISSION_ASK_CODE_FOR_PHOTO_SAVE_ALBUM);
                return;
            }

            saveImpl();
        } else if (R.id.imgv_feedback == id) {
            if (!mFeedbackEnable) {
                return;
            }

            feedbackImpl();
        }
    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        // Finishing the refresh before dismissing resets the layout, since the pull here means
        // close and there is nothing to reload.
        if (refreshLayout == mPreviewRefreshLayout) {
            mPreviewRefreshLayout.finishRefresh();
            dismissAllowingStateLoss();
        }
    }

    /**
     * Cleanup runs whenever the dialog is dismissed, whether by the close button or the pull-down,
     * so the temp feedback files do not outlive the dialog and the cache holds no paths to deleted
     * files.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        // 清空反馈缓存图片列表
        if (mFeedbackCacheImageList != null) {
            mFeedbackCacheImageList.clear();
        }

        FileUtil.deleteDirOrFile(mFeedbackImageRootPath);
    }

    /**
     * The setters only store values; initView reads them to build the views, so they should be
     * called before the dialog is shown, as both factories do.
     */
    public void setFeedbackEnable(boolean feedbackEnable) {
        mFeedbackEnable = feedbackEnable;
    }

    public void setImageBitmapList(List<Bitmap> imageBitmapList) {
        mImageBitmapList = imageBitmapList;
    }

    public void setImagePosition(int imagePosition) {
        mImagePosition = imagePosition;
    }

    public void setImageUrlList(List<String> imageUriList) {
        mImageUrlList = imageUriList;
    }

    public void setPreviewTitle(String title) {
        mTitle = title;
    }

    public void setSaveAlbumEnable(boolean saveAlbumEnable) {
        mSaveAlbumEnable = saveAlbumEnable;
    }
}
