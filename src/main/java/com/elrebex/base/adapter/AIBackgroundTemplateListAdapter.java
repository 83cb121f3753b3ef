/*
 * Shows AI background templates as square previews with titles and reports a tap on a template to
 * one listener. The caller sets the cell size with setItemViewWidth and the data with
 * setTemplateList, and both calls rebind every item. Each bind loads the preview with Glide from
 * the template's imgUrl. When the image or title is missing, the bind resets it, so a recycled row
 * does not keep the previous template's content.
 */
package com.elrebex.base.adapter;

import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.model.AIBackgroundTemplateContent;
import com.elrebex.base.util.ConvertUtil;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class AIBackgroundTemplateListAdapter extends RecyclerView.Adapter<AIBackgroundTemplateListAdapter.ViewHolder> {
    /**
     * Null until the first non-null setTemplateList call; getItemCount reports 0 until then.
     */
    private List<AIBackgroundTemplateContent> mTemplateList;
    private int mItemViewWidth = 0;
    private OnAIBackgroundTemplateListener mListener;

    public interface OnAIBackgroundTemplateListener {
        void onAIBackgroundTemplateClick(AIBackgroundTemplateContent templateContent);
    }

    public void setItemViewWidth(int itemViewWidth) {
        mItemViewWidth = itemViewWidth;
        notifyDataSetChanged();
    }

    /**
     * Copies the given templates into the adapter's own list. A null argument is ignored and keeps
     * the current items, while an empty list clears them.
     */
    public void setTemplateList(List<AIBackgroundTemplateContent> templateList) {
        if (templateList == null) {
            return;
        }

        if (mTemplateList == null) {
            mTemplateList = new ArrayList<>();
        }
        mTemplateList.clear();
        mTemplateList.addAll(templateList);
        notifyDataSetChanged();
    }

    public void setOnAIBackgroundTemplateListener(OnAIBackgroundTemplateListener listener) {
        this.mListener = listener;
    }

    @Override
    public int getItemCount() {
        return mTemplateList == null ? 0 : mTemplateList.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_ai_background_template, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (mTemplateList == null || position >= mTemplateList.size()) {
            return;
        }

        AIBackgroundTemplateContent templateContent = mTemplateList.get(position);
        if (templateContent == null) {
            return;
        }

        holder.bindData(templateContent);
    }

    /**
     * Returns the internal list, or null before data is set; editing it directly sends no
     * notification.
     */
    public List<AIBackgroundTemplateContent> getTemplateList() {
        return mTemplateList;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView mPreviewImgView;
        private TextView mTitleView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            mPreviewImgView = itemView.findViewById(R.id.imgv_preview);
            mTitleView = itemView.findViewById(R.id.txt_title);
        }

        public void bindData(AIBackgroundTemplateContent templateContent) {
            if (templateContent == null) {
                return;
            }

            // 预览图
            ViewGroup.LayoutParams layoutParams = mPreviewImgView.getLayoutParams();
            // The preview is square at the shared width, so before setItemViewWidth is called the
            // image has zero size.
            layoutParams.width = mItemViewWidth;
            layoutParams.height = mItemViewWidth;
            mPreviewImgView.setLayoutParams(layoutParams);

            if (!TextUtils.isEmpty(templateContent.imgUrl)) {
                // A light grey ColorDrawable shows while Glide loads the image.
                Glide.with(itemView).
                        load(templateContent.imgUrl)
                        .placeholder(new ColorDrawable(ConvertUtil.convertColorToInt("#E6E6E6")))
                        .into(mPreviewImgView);
            } else {
                // Clearing cancels any load still pending from an earlier bind of this recycled
                // view before the image is blanked.
                Glide.with(itemView).clear(mPreviewImgView);
                mPreviewImgView.setImageBitmap(null);
            }

            if (!TextUtils.isEmpty(templateContent.title)) {
                mTitleView.setText(templateContent.title);
            } else {
                // Cleared so a recycled row does not show the previous template's title.
                mTitleView.setText("");
            }

            // The listener is read at tap time, so it can be set after binding.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onAIBackgroundTemplateClick(templateContent);
                    }
                }
            });
        }
    }
}
