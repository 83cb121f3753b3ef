/*
 * Shows word template previews, each with a VIP badge and a highlighted frame when its
 * wordTemplateId matches the selected id. Callers can override every row's size and preview
 * background color, and both setters rebind all rows. A click only reports the template to the
 * listener. The selection changes through setSelectedTemplateId, which finds the old and new rows
 * by id and refreshes them.
 */
package com.elrebex.base.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.model.EditWordTemplateContent;
import com.elrebex.base.util.ScreenUtil;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class WordTemplateContentListAdapter extends RecyclerView.Adapter<WordTemplateContentListAdapter.ViewHolder> {

    class ViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout mPreviewLayout;
        private ImageView mPreviewImgView;
        private ImageView mVipImgView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            mPreviewLayout = itemView.findViewById(R.id.clayout_preview_bg);
            mPreviewImgView = itemView.findViewById(R.id.imgv_preview);
            mVipImgView = itemView.findViewById(R.id.imgv_vip);
        }

        public void bindData(EditWordTemplateContent templateContent) {
            if (templateContent == null) {
                return;
            }

            // 设置ItemView大小
            if (mItemViewWidth > 0 && mItemViewHeight > 0) {
                ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
                layoutParams.width = mItemViewWidth;
                layoutParams.height = mItemViewHeight;
                itemView.setLayoutParams(layoutParams);
            }

            // The string goes through Color.parseColor, which throws IllegalArgumentException for
            // strings it cannot parse. With no color set, the background is left as it is.
            if (!TextUtils.isEmpty(mItemPreviewBgColor)) {
                // 单色背景
                mPreviewLayout.setBackgroundColor(Color.parseColor(mItemPreviewBgColor));
            }

            if (!TextUtils.isEmpty(templateContent.imgUrl)) {
                Glide.with(itemView).load(templateContent.imgUrl).into(mPreviewImgView);
            }

            // 是否是VIP显示VIP标志
            mVipImgView.setVisibility(templateContent.isVip != 0 ? View.VISIBLE : View.GONE);

            // 根据是否选中设置背景色
            if (mSelectedTemplateId == templateContent.wordTemplateId) {
                int padding = ScreenUtil.dp2px(6);
                itemView.setPadding(padding, padding, padding, padding);
                itemView.setBackgroundResource(R.drawable.bg_photo_item_selected_shape);
            } else {
                itemView.setPadding(0, 0, 0, 0);
                itemView.setBackground(null);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mContentClickListener != null) {
                        mContentClickListener.onEditWordTemplateContentItemClick(templateContent);
                    }
                }
            });
        }
    }

    private List<EditWordTemplateContent> mTemplateContentList = null;
    private OnEditWordTemplateContentClickListener mContentClickListener;

    /**
     * Id of the selected template; 0 is its value before any selection and after setTemplateList.
     */
    private long mSelectedTemplateId;

    private int mItemViewWidth = 0;
    private int mItemViewHeight = 0;
    // 预览图背景 例如"#ffffff"
    private String mItemPreviewBgColor;

    /**
     * A null list is ignored. Otherwise the items are appended and only the new range is
     * announced, starting at the old size.
     */
    public void addTemplateList(List<EditWordTemplateContent> list) {
        if (list == null) {
            return;
        }

        if (mTemplateContentList == null) {
            mTemplateContentList = new ArrayList<>();
        }
        int startIndex = mTemplateContentList.size();
        mTemplateContentList.addAll(list);
        notifyItemRangeInserted(startIndex, list.size());
    }

    @Override
    public int getItemCount() {
        return null == mTemplateContentList ? 0 : mTemplateContentList.size();
    }

    /**
     * Returns the adapter's own list, not a copy; it is null before any list was set.
     */
    public List<EditWordTemplateContent> getTemplateList() {
        return mTemplateContentList;
    }

    public void setItemPreviewBgColor(String bgColor) {
        mItemPreviewBgColor = bgColor;
        notifyDataSetChanged();
    }

    public void setItemViewSize(int width, int height) {
        mItemViewWidth = width;
        mItemViewHeight = height;
        notifyDataSetChanged();
    }

    public void setOnContentClickListener(OnEditWordTemplateContentClickListener listener) {
        mContentClickListener = listener;
    }

    /**
     * Both row indexes are found from their ids before the field changes. Both rows are then
     * refreshed, so the old row drops its frame and the new row gains it.
     */
    public void setSelectedTemplateId(long templateId) {
        long oldTemplateId = mSelectedTemplateId;
        if (templateId == oldTemplateId) {
            return;
        }
        int oldIndex = templateIndexById(oldTemplateId);
        int newIndex = templateIndexById(templateId);

        mSelectedTemplateId = templateId;

        // 刷新对应的ItemView
        notifyItemChanged(oldIndex);
        notifyItemChanged(newIndex);
    }

    /**
     * A null list is ignored. Replacing the list resets the selection id to 0.
     */
    public void setTemplateList(List<EditWordTemplateContent> list) {
        if (list == null) {
            return;
        }

        if (mTemplateContentList == null) {
            mTemplateContentList = new ArrayList<>();
        }
        mTemplateContentList.clear();
        mTemplateContentList.addAll(list);
        // 重置上次选择模板
        mSelectedTemplateId = 0;
        notifyDataSetChanged();
    }

    /**
     * Linear search that returns the first row with this id, or -1 when there is no list or no
     * match.
     */
    public int templateIndexById(long templateId) {
        if (mTemplateContentList != null) {
            for (int i = 0; i < mTemplateContentList.size(); ++i) {
                if (mTemplateContentList.get(i).wordTemplateId == templateId) {
                    return i;
                }
            }
        }

        return -1;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (mTemplateContentList != null && position < mTemplateContentList.size()) {
            EditWordTemplateContent templateContent = mTemplateContentList.get(position);
            if (templateContent != null) {
                holder.bindData(templateContent);
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View itemView = layoutInflater.inflate(R.layout.item_word_template_content, parent, false);
        return new ViewHolder(itemView);
    }

    public interface OnEditWordTemplateContentClickListener {
        void onEditWordTemplateContentItemClick(EditWordTemplateContent templateContent);
    }
}
