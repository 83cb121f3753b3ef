/*
 * Shows AI photo-editing templates as square cards whose side length comes from setItemViewWidth,
 * with the same list-replacing pattern as the other adapters. Each bind sizes the card, loads the
 * preview image with Glide, and shows zero, one or two reference thumbnails in a box sized from
 * that same width. A tap on the card goes to the preview callback, and a tap on the use label goes
 * to the use callback. Until setItemViewWidth is called the width is 0, and that value is what
 * every card and reference box is sized from.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.model.AIPhotoEditingTemplateContent;
import com.elrebex.base.util.ConvertUtil;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class AIPhotoEditingTemplateListAdapter extends RecyclerView.Adapter<AIPhotoEditingTemplateListAdapter.ViewHolder>
{
    /**
     * The adapter's own list, created on the first non-null setTemplateList; the elements are
     * shared with the caller but the list object is not.
     */
    private List<AIPhotoEditingTemplateContent> mTemplateList;
    private OnAIPhotoEditingTemplateClickListener mListener;
    /**
     * Side length in pixels of every card, and the base for the reference box size.
     */
    private int mItemViewWidth = 0;

    @Override
    public int getItemCount()
    {
        return mTemplateList == null ? 0 : mTemplateList.size();
    }

    /**
     * Every row is rebound because each card's size is derived from this value at bind time.
     */
    public void setItemViewWidth(int itemViewWidth)
    {
        mItemViewWidth = itemViewWidth;
        notifyDataSetChanged();
    }

    public void setOnAIPhotoEditingTemplateClickListener(OnAIPhotoEditingTemplateClickListener listener)
    {
        mListener = listener;
    }

    /**
     * A null list is ignored and the current rows stay; otherwise the contents are copied in, so
     * later edits to the caller's list do not change what is shown.
     */
    public void setTemplateList(List<AIPhotoEditingTemplateContent> templateList)
    {
        if (templateList == null)
        {
            return;
        }
        if (mTemplateList == null)
        {
            mTemplateList = new ArrayList<>();
        }

        mTemplateList.clear();
        mTemplateList.addAll(templateList);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position)
    {
        // A null item skips binding, so a recycled holder keeps whatever it showed before.
        if (mTemplateList != null && position < mTemplateList.size())
        {
            AIPhotoEditingTemplateContent templateContent = mTemplateList.get(position);
            if (templateContent != null)
            {
                holder.bindData(templateContent);
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView adds the row view itself; the parent is
        // passed only so the layout params resolve.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ai_photo_editing_template, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    /**
     * Inner (non-static) so it reads the adapter's current mItemViewWidth and mListener at bind
     * and click time.
     */
    class ViewHolder extends RecyclerView.ViewHolder
    {
        private ImageView mPreviewImgView;
        private TextView mPromptTxtView;
        private TextView mUseTxtView;
        private ConstraintLayout mReferenceLayout;
        private ImageView mReferenceImgView1;
        private ImageView mReferenceImgView2;
        private View mDividerView;

        public ViewHolder(@NonNull View itemView)
        {
            super(itemView);
            mPreviewImgView = itemView.findViewById(R.id.imgv_preview);
            mPromptTxtView = itemView.findViewById(R.id.txt_prompt);
            mUseTxtView = itemView.findViewById(R.id.txt_use);
            mReferenceLayout = itemView.findViewById(R.id.clayout_reference);
            mReferenceImgView1 = itemView.findViewById(R.id.imgv_reference1);
            mReferenceImgView2 = itemView.findViewById(R.id.imgv_reference2);
            mDividerView = itemView.findViewById(R.id.view_divider);
        }

        public void bindData(AIPhotoEditingTemplateContent templateContent)
        {
            if (templateContent == null)
            {
                return;
            }

            // Width and height both take mItemViewWidth, so the card is square; for example, 300
            // gives 300 by 300.
            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            layoutParams.width = mItemViewWidth;
            layoutParams.height = mItemViewWidth;
            itemView.setLayoutParams(layoutParams);

            if (!TextUtils.isEmpty(templateContent.resultUrl))
            {
                Glide.with(itemView)
                        .load(templateContent.resultUrl)
                        .placeholder(new ColorDrawable(ConvertUtil.convertColorToInt("#E6E6E6")))
                        .into(mPreviewImgView);
            } else
            {
                // With no preview URL, any pending Glide load is cancelled and the image cleared,
                // so a recycled card does not show an earlier template's preview.
                Glide.with(itemView).clear(mPreviewImgView);
                mPreviewImgView.setImageBitmap(null);
            }

            if (!TextUtils.isEmpty(templateContent.prompt))
            {
                mPromptTxtView.setText(templateContent.prompt);
            } else
            {
                mPromptTxtView.setText(null);
            }

            // Everything is hidden first because holders are reused; only what this item has is
            // shown again below. A second reference is shown only when a first one exists.
            mReferenceLayout.setVisibility(View.GONE);
            mReferenceImgView1.setVisibility(View.GONE);
            mReferenceImgView2.setVisibility(View.GONE);
            mDividerView.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(templateContent.firstReferenceUrl))
            {
                mReferenceLayout.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(templateContent.secondReferenceUrl))
                {
                    // With two references the box is half the card wide and 0.36 of it high,
                    // truncated by the int cast; a width of 300 gives 150 by 108, and 301 gives
                    // 150 by 108.
                    ViewGroup.LayoutParams params = mReferenceLayout.getLayoutParams();
                    params.width = (int) (mItemViewWidth * 0.5);
                    params.height = (int) (mItemViewWidth * 0.36);
                    mReferenceLayout.setLayoutParams(params);

                    mReferenceImgView1.setVisibility(View.VISIBLE);
                    Glide.with(itemView)
                            .load(templateContent.firstReferenceUrl)
                            .placeholder(new ColorDrawable(ConvertUtil.convertColorToInt("#E6E6E6")))
                            .into(mReferenceImgView1);

                    // The divider is shown only in the two-reference layout, between the two
                    // thumbnails.
                    mDividerView.setVisibility(View.VISIBLE);
                    mReferenceImgView2.setVisibility(View.VISIBLE);
                    Glide.with(itemView)
                            .load(templateContent.secondReferenceUrl)
                            .placeholder(new ColorDrawable(ConvertUtil.convertColorToInt("#E6E6E6")))
                            .into(mReferenceImgView2);
                } else
                {
                    ViewGroup.LayoutParams params = mReferenceLayout.getLayoutParams();
                    // With one reference the box is a square of 0.36 of the card width; 300 gives
                    // 108 by 108.
                    params.width = params.height = (int) (mItemViewWidth * 0.36);
                    mReferenceLayout.setLayoutParams(params);

                    mReferenceImgView1.setVisibility(View.VISIBLE);
                    Glide.with(itemView)
                            .load(templateContent.firstReferenceUrl)
                            .placeholder(new ColorDrawable(ConvertUtil.convertColorToInt("#E6E6E6")))
                            .into(mReferenceImgView1);
                }
            }

            // Listeners are replaced on each bind so the click reports the item now bound to this
            // holder, not the item bound before it was recycled.
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (mListener != null)
                    {
                        mListener.onPreviewAIPhotoEditingTemplateClick(templateContent);
                    }
                }
            });

            mUseTxtView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (mListener != null)
                    {
                        mListener.onUseAIPhotoEditingTemplateClick(templateContent);
                    }
                }
            });
        }
    }

    /**
     * Both callbacks receive the template bound to the row that was tapped.
     */
    public interface OnAIPhotoEditingTemplateClickListener
    {
        void onPreviewAIPhotoEditingTemplateClick(AIPhotoEditingTemplateContent templateContent);

        void onUseAIPhotoEditingTemplateClick(AIPhotoEditingTemplateContent templateContent);
    }
}
