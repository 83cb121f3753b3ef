/*
 * Shows a list of typeface entries, each as a tinted preview image with one of three overlays: a
 * download icon, a ring progress bar, or a selected mark. A click on an entry not yet downloaded
 * starts a download to the path given by CanvasEditManager, and a click on a downloaded entry
 * selects it. The selection is held as one file name in the adapter and compared with each entry's
 * fileName during binding. Download state, progress and tinted bitmaps are stored on the entries
 * themselves, so they survive view recycling. Download callbacks check which entry the holder
 * currently shows, and otherwise ask the adapter to rebind that entry's row.
 */
package com.elrebex.base.adapter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.edit.CanvasEditManager;
import com.elrebex.base.model.TypefaceEntry;
import com.elrebex.base.ui.RingProgressBar;
import com.elrebex.base.util.DownloadUtils;
import com.elrebex.base.util.ImageUtil;
import com.elrebex.base.util.ToastUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.List;

public class TypefaceListAdapter extends RecyclerView.Adapter<TypefaceListAdapter.ViewHolder> {
    /**
     * The adapter's own list, but the entries in it are shared with callers, and the adapter
     * writes their state, progress and cached bitmaps.
     */
    private List<TypefaceEntry> mTypefaceEntryList;
    /**
     * File name of the selected typeface, where null or empty means none is selected; rows compare
     * it with TextUtils.equals against each entry's fileName.
     */
    private String mSelectedTypefaceName;
    private OnTypefaceSelectedListener mTypefaceSelectedListener;

    class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView mPreviewImgView;
        // 下载图标 准备下载
        private ImageView mDownloadImgView;
        // 选中图标
        private ImageView mSelectedImgView;
        // 正在下载进度 正在下载
        private RingProgressBar mRingProgressBar;
        // 当前预览图片的加载请求
        private CustomTarget<Bitmap> mPreviewTarget;
        // 当前绑定的字体
        private TypefaceEntry mBoundEntry;

        public ViewHolder(View itemView) {
            super(itemView);
            mPreviewImgView = itemView.findViewById(R.id.imgv_preview);
            mDownloadImgView = itemView.findViewById(R.id.imgv_download);
            mSelectedImgView = itemView.findViewById(R.id.imgv_selected);
            mRingProgressBar = itemView.findViewById(R.id.customv_progress);
        }

        /**
         * Loads the preview from detail.imgUrl and tints it with ImageUtil.setSolidColor, using
         * black when unselected and a fixed other color when selected. The result is cached on the
         * entry in mPreviewBitmap or mSelectedPreviewBitmap, so later binds of the same entry and
         * state skip the load.
         */
        private void updatePreviewImage(TypefaceEntry typefaceEntry, boolean selected) {
            // Cancels this holder's pending load first; otherwise a slow request started for an
            // entry this view showed earlier could finish later and paint that image over the
            // current one.
            Glide.with(itemView).clear(mPreviewTarget);
            mPreviewTarget = null;
            // 当前不是选中状态显示正常的预览图片
            if (!selected) {
                if(typefaceEntry.mPreviewBitmap != null) {
                    mPreviewImgView.setImageBitmap(typefaceEntry.mPreviewBitmap);
                    return;
                }

                // 非选中状态，显示黑色
                if (!TextUtils.isEmpty(typefaceEntry.detail.imgUrl)) {
                    mPreviewTarget = Glide.with(itemView).asBitmap()
                            .load(typefaceEntry.detail.imgUrl)
                            .into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                    if (resource != null) {
                                        // The tinted copy is stored on the entry, not the holder,
                                        // so any holder that later binds this entry reuses it.
                                        typefaceEntry.mPreviewBitmap = ImageUtil.setSolidColor(resource, Color.BLACK);
                                        mPreviewImgView.setImageBitmap(typefaceEntry.mPreviewBitmap);
                                    }
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {

                                }
                            });
                }
            } else {
                if(typefaceEntry.mSelectedPreviewBitmap != null) {
                    mPreviewImgView.setImageBitmap(typefaceEntry.mSelectedPreviewBitmap);
                    return;
                }

                // 选中状态，显示天蓝色
                if (!TextUtils.isEmpty(typefaceEntry.detail.imgUrl)) {
                    mPreviewTarget = Glide.with(itemView).asBitmap()
                            .load(typefaceEntry.detail.imgUrl)
                            .into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                    if (resource != null) {
                                        typefaceEntry.mSelectedPreviewBitmap = ImageUtil.setSolidColor(resource, Color.parseColor("#0795FD"));
                                        mPreviewImgView.setImageBitmap(typefaceEntry.mSelectedPreviewBitmap);
                                    }
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {

                                }
                            });
                }
            }
        }

        /**
         * Stores the state on the entry first, then sets the three overlays. Each branch hides the
         * other overlays explicitly because a recycled holder may still show the previous row's
         * overlay. A state value outside the three constants changes no visibility.
         */
        private void updateTypefaceState(TypefaceEntry typefaceEntry, int state) {
            typefaceEntry.state = state;
            // 未下载：只显示下载按钮
            if (TypefaceEntry.TYPEFACE_STATE_NULL == state) {
                mSelectedImgView.setVisibility(View.GONE);
                mRingProgressBar.setVisibility(View.GONE);
                mDownloadImgView.setVisibility(View.VISIBLE);
            }
            // 已下载：当前字体被选中时显示选中状态
            else if (TypefaceEntry.TYPEFACE_STATE_EXIST == state) {
                mSelectedImgView.setVisibility(View.GONE);
                mRingProgressBar.setVisibility(View.GONE);
                mDownloadImgView.setVisibility(View.GONE);
                // Only the entry whose fileName equals the selected name swaps to the selected
                // preview; other entries keep the unselected preview that bindData set just before
                // this call.
                if (TextUtils.equals(typefaceEntry.fileName, mSelectedTypefaceName)) {
                    updatePreviewImage(typefaceEntry, true);
                    mSelectedImgView.setVisibility(View.VISIBLE);
                }
            }
            // 下载中：显示下载进度
            else if (TypefaceEntry.TYPEFACE_STATE_DOWNLOADING == state) {
                mSelectedImgView.setVisibility(View.GONE);
                mDownloadImgView.setVisibility(View.GONE);
                mRingProgressBar.setVisibility(View.VISIBLE);
                // downloadProgress lives on the entry, so a row rebound mid-download shows the
                // last reported value instead of zero.
                mRingProgressBar.setProgress(typefaceEntry.downloadProgress);
            }
        }

        /**
         * Download callbacks can arrive after this holder was recycled for another row. If the
         * holder still shows the entry, its views are updated here. Otherwise only the entry's
         * state changes, and its row, found by fileName, is refreshed so whichever holder binds it
         * next shows the new state. A row no longer in the list (index -1) gets no refresh.
         */
        private void applyDownloadState(TypefaceEntry typefaceEntry, int state) {
            if (mBoundEntry == typefaceEntry) {
                updateTypefaceState(typefaceEntry, state);
                return;
            }
            typefaceEntry.state = state;
            int index = getIndexByTypefaceFileName(typefaceEntry.fileName);
            if (index >= 0) {
                notifyItemChanged(index);
            }
        }

        /**
         * Sets mBoundEntry before the null check so callbacks from an earlier entry stop matching
         * this holder even when the new entry is skipped. The unselected preview is set before
         * updateTypefaceState, which may replace it with the selected one; in the reverse order
         * the selected row would end up showing the unselected image.
         */
        public void bindData(TypefaceEntry typefaceEntry) {
            mBoundEntry = typefaceEntry;
            if (typefaceEntry == null || typefaceEntry.detail == null) {
                return;
            }

            // 更新预览图片
            updatePreviewImage(typefaceEntry, false);

            // 更新显示状态
            updateTypefaceState(typefaceEntry, typefaceEntry.state);

            // item的点击事件
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // State is read at click time, not bind time. Neither branch handles
                    // TYPEFACE_STATE_DOWNLOADING, so clicks on a row that is downloading do
                    // nothing.
                    if (typefaceEntry.state == TypefaceEntry.TYPEFACE_STATE_NULL) {
                        // 下载字体
                        if (TextUtils.isEmpty(typefaceEntry.detail.fileUrl) || TextUtils.isEmpty(typefaceEntry.fileName)) {
                            return;
                        }

                        updateTypefaceState(typefaceEntry, TypefaceEntry.TYPEFACE_STATE_DOWNLOADING);
                        String filePath = CanvasEditManager.getInstance().getTypefacePath(typefaceEntry.fileName);
                        DownloadUtils.downloadSingleFile(typefaceEntry.detail.fileUrl, filePath, new DownloadUtils.OnDownloadCallback() {
                            @Override
                            public void onDownloadProgress(float progress) {
                                // Progress arrives as a 0 to 1 fraction and becomes a whole
                                // percent: for example 0.375 * 100 = 37.5, which the cast
                                // truncates to 37.
                                typefaceEntry.downloadProgress = (int) (progress * 100);
                                // Only touches the bar if this holder still shows the entry;
                                // otherwise the value waits on the entry for the next bind.
                                if (mBoundEntry == typefaceEntry) {
                                    mRingProgressBar.setProgress(typefaceEntry.downloadProgress);
                                }
                            }

                            @Override
                            public void onDownloadFinish(boolean success) {
                                if (success) {
                                    // Selecting before applying EXIST matters. The EXIST branch
                                    // compares against mSelectedTypefaceName, so the row shows the
                                    // selected mark only because the name is already updated.
                                    updateSelectedTypefaceName(typefaceEntry.fileName);
                                    applyDownloadState(typefaceEntry, TypefaceEntry.TYPEFACE_STATE_EXIST);
                                    if (mTypefaceSelectedListener != null) {
                                        mTypefaceSelectedListener.onTypefaceSelected(typefaceEntry);
                                    }
                                } else {
                                    // On failure the entry returns to not-downloaded, so the next
                                    // click starts the download again.
                                    applyDownloadState(typefaceEntry, TypefaceEntry.TYPEFACE_STATE_NULL);
                                    ToastUtil.showShort(R.string.download_file_failed);
                                }
                            }
                        });
                    } else if (TypefaceEntry.TYPEFACE_STATE_EXIST == typefaceEntry.state) {
                        //当前没有选中，点击显示选中状态，回调监听者
                        updateSelectedTypefaceName(typefaceEntry.fileName);
                        // Applied directly to this holder, in addition to the row refreshes that
                        // updateSelectedTypefaceName issues. The listener is called even when this
                        // entry was already selected, because only updateSelectedTypefaceName
                        // returns early in that case.
                        updateTypefaceState(typefaceEntry, TypefaceEntry.TYPEFACE_STATE_EXIST);
                        if (mTypefaceSelectedListener != null) {
                            mTypefaceSelectedListener.onTypefaceSelected(typefaceEntry);
                        }
                    }
                }
            });
        }
    }

    /**
     * Linear search that returns the first row whose fileName equals the argument, or -1 when the
     * list is null, empty or has no match.
     */
    private int getIndexByTypefaceFileName(String fileName) {
        if (mTypefaceEntryList == null || mTypefaceEntryList.isEmpty()) {
            return -1;
        }

        for (int i = 0; i < mTypefaceEntryList.size(); ++i) {
            if (TextUtils.equals(fileName, mTypefaceEntryList.get(i).fileName)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * 添加更多的列表数据
     * @param typefaceEntryList 加载更多的数据
     */
    public void addTypefaceList(List<TypefaceEntry> typefaceEntryList) {
        // A null list is ignored. Otherwise the entries are appended and only the new range is
        // announced: for example, 10 existing rows plus 5 new ones gives an insert at 10 with
        // count 5.
        if (typefaceEntryList == null) {
            return;
        }

        if (mTypefaceEntryList == null) {
            mTypefaceEntryList = new ArrayList<>();
        }
        int positionStart = mTypefaceEntryList.size();
        mTypefaceEntryList.addAll(typefaceEntryList);
        notifyItemRangeInserted(positionStart, typefaceEntryList.size());
    }

    @Override
    public int getItemCount() {
        return null == mTypefaceEntryList ? 0 : mTypefaceEntryList.size();
    }

    public void setOnTypefaceSelectedListener(OnTypefaceSelectedListener listener) {
        mTypefaceSelectedListener = listener;
    }

    /**
     * Replaces the contents of the adapter's own list, and a null argument leaves the current list
     * untouched. The selected name is kept, so a selected typeface stays marked if it appears in
     * the new list.
     */
    public void setTypefaceList(List<TypefaceEntry> typefaceEntryList) {
        if (typefaceEntryList == null) {
            return;
        }

        if (mTypefaceEntryList == null) {
            mTypefaceEntryList = new ArrayList<>();
        }

        mTypefaceEntryList.clear();
        mTypefaceEntryList.addAll(typefaceEntryList);
        notifyDataSetChanged();
    }

    /**
     * 更新字体选中状态
     * @param typefaceFileName 字体选中状态
     */
    public void updateSelectedTypefaceName(String typefaceFileName) {
        // Returns early when the name is unchanged. TextUtils.equals treats two nulls as equal,
        // but treats null and an empty string as different.
        if (TextUtils.equals(mSelectedTypefaceName, typefaceFileName)) {
            return;
        }

        // Both rows are looked up before the field is overwritten, because the old row can only be
        // found by the old name. Passing null or an empty name clears the selection and refreshes
        // only the previously selected row.
        int startIndex = -1;
        if (!TextUtils.isEmpty(mSelectedTypefaceName)) {
            startIndex = getIndexByTypefaceFileName(mSelectedTypefaceName);
        }
        int endIndex = -1;
        if (!TextUtils.isEmpty(typefaceFileName)) {
            endIndex = getIndexByTypefaceFileName(typefaceFileName);
        }
        mSelectedTypefaceName = typefaceFileName;
        //更新对应的View
        if (startIndex >= 0) {
            notifyItemChanged(startIndex);
        }
        if (endIndex >= 0) {
            notifyItemChanged(endIndex);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // For positions past the list or null entries, the holder is not bound and keeps its
        // earlier content.
        if (mTypefaceEntryList != null && position < mTypefaceEntryList.size()) {
            TypefaceEntry typefaceEntry = mTypefaceEntryList.get(position);
            if (typefaceEntry != null) {
                holder.bindData(typefaceEntry);
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View itemView = layoutInflater.inflate(R.layout.item_typeface, parent, false);
        return new ViewHolder(itemView);
    }

    public interface OnTypefaceSelectedListener {
        void onTypefaceSelected(TypefaceEntry typefaceEntry);
    }
}
