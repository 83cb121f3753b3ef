/*
 * Shows a list of sticker thumbnails with a VIP badge, plus a highlight frame around the item
 * whose sticky id matches the selected id. Stickers are replaced as a whole with setStickerList or
 * appended with addStickerList. setSelectedStickerId moves the highlight by refreshing only the
 * old and new rows that stickerIndexById finds. Raster images go straight to Glide. Files ending
 * in ".svg" are downloaded by Glide, parsed with AndroidSVG into a Picture, and drawn only if the
 * holder still shows the same sticker when the download ends. Clicks hand the bound sticker to the
 * listener without changing the selection.
 */
package com.elrebex.base.adapter;

import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.edit.helper.CanvasHelper;
import com.elrebex.base.model.EditStickerContent;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.ScreenUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StickerContentListAdapter extends RecyclerView.Adapter<StickerContentListAdapter.ViewHolder> {
    private List<EditStickerContent> mStickerContentList = null;
    private int mItemViewWidth = 0;

    /**
     * Defaults to 0, and setStickerList resets it to 0, so a sticker with id 0 is shown
     * highlighted after a reset.
     */
    private long mSelectedStickerId;

    private OnEditStickerContentClickListener mContentClickListener;

    /**
     * Appends instead of replacing, and keeps the current selection. For example, with 10 items,
     * adding 5 announces an insert of 5 starting at position 10. A null list is ignored.
     */
    public void addStickerList(List<EditStickerContent> stickerContentList) {
        if (stickerContentList == null) {
            return;
        }

        if (mStickerContentList == null) {
            mStickerContentList = new ArrayList<>();
        }

        int positionStart = mStickerContentList.size();
        mStickerContentList.addAll(stickerContentList);
        notifyItemRangeInserted(positionStart, stickerContentList.size());
    }

    @Override
    public int getItemCount() {
        return mStickerContentList == null ? 0 : mStickerContentList.size();
    }

    /**
     * Returns the adapter's own list object, so changes the caller makes to it alter what is shown
     * without any notification.
     */
    public List<EditStickerContent> getStickerList() {
        return mStickerContentList;
    }

    /**
     * 设置每个ItemView的宽度, 不大于0时使用布局中的大小
     *
     * @param itemWidth
     */
    public void setItemViewWidth(int itemWidth) {
        mItemViewWidth = itemWidth;
        notifyDataSetChanged();
    }

    public void setOnContentClickListener(OnEditStickerContentClickListener listener) {
        mContentClickListener = listener;
    }

    /**
     * Both indices are looked up before the field changes, so the old row can still be found.
     * Either index may be -1 when its id is not in the list.
     */
    public void setSelectedStickerId(long selectedStickerId) {
        if (selectedStickerId == mSelectedStickerId) {
            return;
        }
        // 获取之前选中的主贴的位置
        int preSelectedStickerIndex = stickerIndexById(mSelectedStickerId);

        // 获取现在选中的主贴的位置
        int newSelectedStickerIndex = stickerIndexById(selectedStickerId);

        mSelectedStickerId = selectedStickerId;
        notifyItemChanged(preSelectedStickerIndex);
        notifyItemChanged(newSelectedStickerIndex);
    }

    /**
     * A null argument is ignored and the current list stays, while an empty list clears it.
     */
    public void setStickerList(List<EditStickerContent> stickerContentList) {
        if (stickerContentList == null) {
            return;
        }

        if (mStickerContentList == null) {
            mStickerContentList = new ArrayList<>();
        }

        mStickerContentList.clear();

        mStickerContentList.addAll(stickerContentList);

        mSelectedStickerId = 0;

        notifyDataSetChanged();
    }

    /**
     * Linear scan that returns the first match, or -1 when the list is null or has no such id.
     */
    public int stickerIndexById(long stickerId) {
        if (mStickerContentList != null) {
            for (int i = 0; i < mStickerContentList.size(); i++) {
                if (mStickerContentList.get(i).stickyId == stickerId) {
                    return i;
                }
            }
        }

        return -1;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (mStickerContentList != null && position < mStickerContentList.size()) {
            EditStickerContent content = mStickerContentList.get(position);
            if (content != null) {
                holder.bindData(content);
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sticker_content, parent, false);
        return new ViewHolder(view);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView mPreviewImgView;
        private ImageView mVipImgView;
        /**
         * Remembers which sticker this holder was last bound to, so the asynchronous SVG callback
         * can tell whether the holder has since been rebound.
         */
        private EditStickerContent mBoundContent;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            mPreviewImgView = itemView.findViewById(R.id.imgv_preview);
            mVipImgView = itemView.findViewById(R.id.imgv_vip);
        }

        public void bindData(EditStickerContent content) {
            if (content == null) {
                return;
            }
            mBoundContent = content;

            // A width of zero or less leaves the size from the layout untouched.
            if (mItemViewWidth > 0) {
                ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
                layoutParams.width = mItemViewWidth;
                layoutParams.height = mItemViewWidth;
                itemView.setLayoutParams(layoutParams);
            }

            if (!TextUtils.isEmpty(content.imgUrl)) {
                if (content.imgUrl.endsWith(".svg")) {
                    // Clearing both the request and the drawable stops a recycled holder from
                    // showing the previous image while the SVG downloads.
                    Glide.with(itemView).clear(mPreviewImgView);
                    mPreviewImgView.setImageDrawable(null);
                    // downloadOnly yields the cached file instead of a decoded image, and preload
                    // starts the request without a view target, so the listener does all the
                    // drawing.
                    Glide.with(itemView).downloadOnly().load(content.imgUrl).addListener(new RequestListener<File>() {
                        @Override
                        public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                            if (resource != null) {
                                String svgStr = FileUtil.readStringFromFile(resource);
                                // The first two entries of the returned array are used as width
                                // and height. They are also written back into the sticker model,
                                // so code reading content.width or content.height sees the SVG's
                                // size after this load.
                                int[] svgSize = CanvasHelper.getSvgSize(svgStr);
                                content.width = svgSize[0];
                                content.height = svgSize[1];
                                try {
                                    SVG svg = SVG.getFromString(svgStr);
                                    svg.setDocumentWidth(svgSize[0]);
                                    svg.setDocumentHeight(svgSize[1]);
                                    Picture svgPicture = svg.renderToPicture();
                                    PictureDrawable pictureDrawable = new PictureDrawable(svgPicture);
                                    // The identity check drops the result when the holder was
                                    // rebound to a different sticker during the download.
                                    if (mBoundContent == content) {
                                        mPreviewImgView.setImageDrawable(pictureDrawable);
                                    }
                                } catch (SVGParseException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Returning false lets Glide continue its normal handling of the
                            // result. A failed load likewise draws nothing.
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                            return false;
                        }
                    }).preload();
                } else {
                    Glide.with(itemView).load(content.imgUrl).into(mPreviewImgView);
                }
            }

            // Any nonzero isVip value shows the badge.
            mVipImgView.setVisibility(content.isVip == 0 ? View.GONE : View.VISIBLE);

            //选中状态，显示背景高亮框
            if (mSelectedStickerId == content.stickyId) {
                // Padding and background are set in both branches because recycled holders carry
                // over the previous row's look.
                int padding = ScreenUtil.dp2px(6);
                itemView.setPadding(padding, padding, padding, padding);
                itemView.setBackgroundResource(R.drawable.bg_photo_item_selected_shape);
            } else {
                itemView.setPadding(0, 0, 0, 0);
                itemView.setBackground(null);
            }

            // The listener gets the sticker, and moving the highlight is left to the caller
            // through setSelectedStickerId.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mContentClickListener != null) {
                        mContentClickListener.onEditStickerContentItemClick(content);
                    }
                }
            });
        }
    }

    public interface OnEditStickerContentClickListener {
        void onEditStickerContentItemClick(EditStickerContent content);
    }
}
