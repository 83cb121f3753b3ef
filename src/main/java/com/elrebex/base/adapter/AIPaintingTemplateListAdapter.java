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
import com.elrebex.base.model.AIPaintingTemplateContent;
import com.elrebex.base.util.ConvertUtil;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows painting templates as tiles whose height follows each template's aspect ratio at a width
 * the caller supplies through setItemViewWidth. setTemplateList replaces the contents, and
 * addTemplateList appends a further batch while notifying only the new range. Each tile carries
 * two callbacks: a tap on the tile asks for a preview, and a tap on its "use" label asks to apply
 * the template.
 */
public class AIPaintingTemplateListAdapter extends RecyclerView.Adapter<AIPaintingTemplateListAdapter.ViewHolder> {
    private List<AIPaintingTemplateContent> mTemplateList;
    /**
     * Pixel width given to every tile; it stays 0 until setItemViewWidth is called, and then every
     * tile collapses to width 0 with the 130 pixel minimum height.
     */
    private int mItemViewWidth = 0;
    private OnAIPaintingTemplateClickListener mListener;

    /**
     * Appends after the current end and announces only the inserted range, so existing rows are
     * not rebound: 10 rows plus 5 new ones give notifyItemRangeInserted(10, 5). Null is ignored.
     */
    public void addTemplateList(List<AIPaintingTemplateContent> decodeList) {
        if(decodeList == null) {
            return;
        }

        if(mTemplateList == null) {
            mTemplateList = new ArrayList<>();
        }

        int curSize = mTemplateList.size();
        mTemplateList.addAll(decodeList);
        notifyItemRangeInserted(curSize, decodeList.size());
    }

    @Override
    public int getItemCount() {
        return mTemplateList == null ? 0 : mTemplateList.size();
    }

    public List<AIPaintingTemplateContent> getTemplateList() {
        return mTemplateList;
    }

    /**
     * Every tile's size depends on this width, so all rows are rebound.
     */
    public void setItemViewWidth(int width) {
        mItemViewWidth = width;
        notifyDataSetChanged();
    }

    public void setOnAIPaintingTemplateClickListener(OnAIPaintingTemplateClickListener listener) {
        mListener = listener;
    }

    /**
     * Null keeps the current contents; any other list is copied into the adapter's own list.
     */
    public void setTemplateList(List<AIPaintingTemplateContent> templateList) {
        if(templateList == null) {
            return;
        }

        if(mTemplateList == null) {
            mTemplateList = new ArrayList<>();
        }
        mTemplateList.clear();
        mTemplateList.addAll(templateList);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (mTemplateList == null) {
            return;
        }

        if (position >= mTemplateList.size()) {
            return;
        }

        AIPaintingTemplateContent templateContent = mTemplateList.get(position);
        if(templateContent == null) {
            return;
        }

        holder.bindData(templateContent);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ai_painting_template, parent, false);

        return new ViewHolder(view);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView mPreviewImgView;
        private TextView mUseTxtView;
        private TextView mPromptTxtView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            mPreviewImgView = itemView.findViewById(R.id.imgv_preview);
            mPromptTxtView = itemView.findViewById(R.id.txt_prompt);
            mUseTxtView = itemView.findViewById(R.id.txt_use);
        }

        public void bindData(AIPaintingTemplateContent templateContent) {
            if(templateContent == null) {
                return;
            }

            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            layoutParams.width = mItemViewWidth;
            // Height is scaled by the width ratio, truncating toward zero: a 600x900 template at
            // width 300 gives 900 * 0.5 = 450.
            layoutParams.height = (int)(templateContent.height * ((float)mItemViewWidth / templateContent.width));
            // Very wide templates are raised to at least 130 pixels, for example 1000x100 at width
            // 300 computes 30 and becomes 130.
            if(layoutParams.height < 130) {
                layoutParams.height = 130;
            }
            itemView.setLayoutParams(layoutParams);

            if(!TextUtils.isEmpty(templateContent.imgUrl)) {
                // A light grey placeholder fills the tile while Glide loads the image.
                Glide.with(itemView).load(templateContent.imgUrl).placeholder(new ColorDrawable(ConvertUtil.convertColorToInt("#E6E6E6"))).into(mPreviewImgView);
            } else {
                // Clearing the bitmap stops a recycled tile from showing the previous template's
                // picture.
                mPreviewImgView.setImageBitmap(null);
            }

            if(!TextUtils.isEmpty(templateContent.prompt)) {
                mPromptTxtView.setText(templateContent.prompt);
            } else {
                // The prompt text is cleared for the same reason when this template has none.
                mPromptTxtView.setText(null);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mListener != null) {
                        mListener.onPreviewAIPaintingTemplateClick(templateContent);
                    }
                }
            });

            // The use label has its own click listener, so taps on it fire only the use callback
            // and not the tile's preview callback.
            mUseTxtView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mListener != null) {
                        mListener.onUseAIPaintingTemplateClick(templateContent);
                    }
                }
            });
        }
    }

    public interface OnAIPaintingTemplateClickListener {
        void onPreviewAIPaintingTemplateClick(AIPaintingTemplateContent templateContent);
        void onUseAIPaintingTemplateClick(AIPaintingTemplateContent templateContent);
    }
}
