/*
 * Shows clothes choices and an upload entry in one list, marks the selected item with a check
 * image and reports taps to one listener. An item whose id is -100 is the upload entry: without an
 * imgUrl it shows only the upload button, and with an image it shows that image plus an upload
 * icon for replacing it. Other items are templates; their http URLs are rewritten through UrlUtil
 * before Glide loads them. Selection is kept in mSelectedClothesId rather than in the items, and
 * setSelectedClothesId rebinds only the rows that gain or lose the check.
 */
package com.elrebex.base.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.model.AIClothesContent;
import com.elrebex.base.util.UrlUtil;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class AIClothesContentListAdapter extends RecyclerView.Adapter<AIClothesContentListAdapter.ViewHolder> {
    private List<AIClothesContent> mClothesContentList = null;
    private int mItemViewWidth = 0;
    /**
     * Id of the checked item; it defaults to 0 and is compared with each item's id at bind time.
     */
    private long mSelectedClothesId;
    private OnAIClothesContentClickListener mContentClickListener;

    public interface OnAIClothesContentClickListener {

        // 点击了服装
        void onAIClothesContentItemClick(AIClothesContent clothesContent);

        // 点击了上传图片
        void onAIClothesContentItemUpload();
    }

    /**
     * The same id returns early, except -100, which always rebinds so an updated upload image is
     * redrawn. The old and new rows are looked up before the field changes; for example, switching
     * from id 7 at index 2 to id 9 at index 5 refreshes rows 2 and 5.
     */
    public void setSelectedClothesId(long selectedClothesId) {
        if (selectedClothesId != -100 && selectedClothesId == mSelectedClothesId) {
            return;
        }

        int preIndex = clothesIndexById(mSelectedClothesId);
        int newIndex = clothesIndexById(selectedClothesId);
        mSelectedClothesId = selectedClothesId;
        notifyItemChanged(preIndex);
        notifyItemChanged(newIndex);
    }

    /**
     * Linear scan that returns the first index whose id matches, or -1 when none matches or the
     * list is null.
     */
    public int clothesIndexById(long clothesId) {
        int index = -1;

        if (mClothesContentList != null) {
            for (int i = 0; i < mClothesContentList.size(); i++) {
                if (mClothesContentList.get(i).id == clothesId) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    public void setItemViewWidth(int itemViewWidth) {
        mItemViewWidth = itemViewWidth;
        notifyDataSetChanged();
    }

    public void setOnContentClickListener(OnAIClothesContentClickListener listener) {
        mContentClickListener = listener;
    }

    /**
     * Copies the items; null is ignored and keeps the current list. The selected id is not reset,
     * so its check still shows if the new list contains that id.
     */
    public void setClothesList(List<AIClothesContent> clothesContentList) {
        if (clothesContentList == null) {
            return;
        }

        if (mClothesContentList == null) {
            mClothesContentList = new ArrayList<>();
        }
        mClothesContentList.clear();
        mClothesContentList.addAll(clothesContentList);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mClothesContentList == null ? 0 : mClothesContentList.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_clothes_content, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (mClothesContentList == null || position >= mClothesContentList.size()) {
            return;
        }

        AIClothesContent clothesContent = mClothesContentList.get(position);
        if (clothesContent == null) {
            return;
        }

        holder.bindData(clothesContent);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private CardView mPreviewCardView;
        private ImageView mPreviewImgView;
        private ImageView mSelectedImgView;
        private ImageView mUploadImgView;
        private LinearLayout mUploadLayout;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            mPreviewCardView = itemView.findViewById(R.id.cardv_preview);
            mPreviewImgView = itemView.findViewById(R.id.imgv_preview);
            mSelectedImgView = itemView.findViewById(R.id.imgv_selected);
            mUploadImgView = itemView.findViewById(R.id.imgv_upload);
            mUploadLayout = itemView.findViewById(R.id.llayout_upload);
        }

        public void bindData(AIClothesContent clothesContent) {
            if (clothesContent == null) {
                return;
            }

            // 整体大小数据
            if (mItemViewWidth > 0) {
                ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
                layoutParams.width = mItemViewWidth;
                layoutParams.height = (int) (layoutParams.width * 109f / 82f);
                itemView.setLayoutParams(layoutParams);
            }

            if (-100 == clothesContent.id) {// 上传图片
                // With no image yet, only the upload button shows and no check is drawn.
                if (TextUtils.isEmpty(clothesContent.imgUrl)) {
                    mPreviewCardView.setVisibility(View.GONE);
                    mUploadLayout.setVisibility(View.VISIBLE);
                    mSelectedImgView.setVisibility(View.GONE);
                } else {
                    mUploadLayout.setVisibility(View.GONE);
                    // Once an image is uploaded, the small upload icon stays visible so the user
                    // can tap it to upload again.
                    mUploadImgView.setVisibility(View.VISIBLE);
                    mPreviewCardView.setVisibility(View.VISIBLE);
                    Glide.with(itemView)
                            .load(clothesContent.imgUrl)
                            .into(mPreviewImgView);

                    if (mSelectedClothesId == clothesContent.id) {
                        mSelectedImgView.setVisibility(View.VISIBLE);
                    } else {
                        mSelectedImgView.setVisibility(View.GONE);
                    }
                }
            } else {// 模板图片
                mUploadLayout.setVisibility(View.GONE);
                mUploadImgView.setVisibility(View.GONE);
                mPreviewCardView.setVisibility(View.VISIBLE);

                if (!TextUtils.isEmpty(clothesContent.imgUrl)) {
                    String url = clothesContent.imgUrl;
                    // Any http or https URL goes through UrlUtil with the view's current width and
                    // fixed numbers; other paths load unchanged.
                    if (url.startsWith("http") || url.startsWith("https")) {
                        url = UrlUtil.getDefaultSizeImageUrl(url, itemView.getWidth(), 2000, 2728, 90);
                    }
                    Glide.with(itemView)
                            .load(url)
                            .into(mPreviewImgView);
                } else {
                    // Cancels a load from an earlier bind so a recycled cell does not keep loading
                    // the previous item's image.
                    Glide.with(itemView).clear(mPreviewImgView);
                }

                if (mSelectedClothesId == clothesContent.id) {
                    mSelectedImgView.setVisibility(View.VISIBLE);
                } else {
                    mSelectedImgView.setVisibility(View.GONE);
                }
            }

            // Tapping the preview reports the item, including the upload entry once it has an
            // image; both upload views report an upload request instead.
            mPreviewCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mContentClickListener != null) {
                        mContentClickListener.onAIClothesContentItemClick(clothesContent);
                    }
                }
            });

            mUploadLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mContentClickListener != null) {
                        mContentClickListener.onAIClothesContentItemUpload();
                    }
                }
            });

            mUploadImgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mContentClickListener != null) {
                        mContentClickListener.onAIClothesContentItemUpload();
                    }
                }
            });
        }
    }
}
