/*
 * Shows edit effects as tiles, square when a width is set, and tracks one selected effect by its
 * styleId. Two reserved ids, -1 and -2, render text or an icon in place of a preview image.
 * Selection changes go through setSelectedEffectId, which looks up the old and new positions with
 * effectIndexById and rebinds only those two tiles. A tile tap first moves the selection and then
 * calls the OnEditEffectContentClickListener.
 */
package com.elrebex.base.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.model.EditEffectContent;
import com.elrebex.base.util.ScreenUtil;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class EffectContentListAdapter extends RecyclerView.Adapter<EffectContentListAdapter.ViewHolder>
{
    /**
     * Adapter-owned effects; null until the first set or add, counted as zero items.
     */
    private List<EditEffectContent> mEffectContentList = null;
    /**
     * Side length of each square tile in pixels; 0 keeps the size from the item layout.
     */
    private int mItemViewWidth = 0;
    /**
     * styleId of the highlighted tile; 0 after setEffectList, so an effect whose styleId is 0
     * shows as selected until another is chosen.
     */
    private long mSelectedEffectId;
    private OnEditEffectContentClickListener mContentClickListener;

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_effect_content, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position)
    {
        if(mEffectContentList == null || position >= mEffectContentList.size())
        {
            return;
        }

        EditEffectContent content = mEffectContentList.get(position);
        if(content == null)
        {
            return;
        }
        holder.bindData(content);
    }

    @Override
    public int getItemCount()
    {
        return mEffectContentList == null ? 0 : mEffectContentList.size();
    }

    public void setOnContentClickListener(OnEditEffectContentClickListener listener)
    {
        mContentClickListener = listener;
    }

    public void setItemViewWidth(int width)
    {
        mItemViewWidth = width;
        notifyDataSetChanged();
    }

    /**
     * Replaces the list, resets the selection to 0 and rebinds everything; null is ignored without
     * touching the selection.
     */
    public void setEffectList(List<EditEffectContent> list)
    {
        if(list == null)
        {
            return;
        }

        if(mEffectContentList == null)
        {
            mEffectContentList = new ArrayList<>();
        }

        mEffectContentList.clear();
        mEffectContentList.addAll(list);

        mSelectedEffectId = 0;
        notifyDataSetChanged();
    }

    /**
     * Appends without touching the selection; only the new range is announced.
     */
    public void addEffectList(List<EditEffectContent> list)
    {
        if(list == null)
        {
            return;
        }

        if(mEffectContentList == null)
        {
            mEffectContentList = new ArrayList<>();
        }

        int positionStart = mEffectContentList.size();
        mEffectContentList.addAll(list);
        notifyItemRangeInserted(positionStart, list.size());
    }

    /**
     * Returns the adapter's own list rather than a copy, so changes made through it reach the
     * adapter without any notify call; null before the first set or add.
     */
    public List<EditEffectContent> getEffectList()
    {
        return mEffectContentList;
    }

    /**
     * Linear search returning the first position whose styleId matches, or -1 when the list is
     * null or has no match.
     */
    public int effectIndexById(long effectId)
    {
        if(mEffectContentList != null)
        {
            for(int i = 0; i < mEffectContentList.size(); i++)
            {
                EditEffectContent content = mEffectContentList.get(i);
                if(content.styleId == effectId)
                {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Both positions are looked up before the field changes, so the old tile is found by the
     * previous id; e.g. moving from id 7 at position 2 to id 9 at position 5 rebinds 2 without
     * highlight and 5 with it.
     */
    public void setSelectedEffectId(long effectId)
    {
        // Reselecting the current effect changes and notifies nothing.
        if (effectId == mSelectedEffectId)
        {
            return;
        }

        int lastSelectedEffectPosition = effectIndexById(mSelectedEffectId);
        int currentSelectedEffectPosition = effectIndexById(effectId);
        mSelectedEffectId = effectId;

        notifyItemChanged(lastSelectedEffectPosition);
        notifyItemChanged(currentSelectedEffectPosition);
    }

    public interface OnEditEffectContentClickListener
    {
        void onEditEffectContentItemClick(EditEffectContent content);
    }

    class ViewHolder extends RecyclerView.ViewHolder
    {
        private ImageView mVipImgView;
        private ImageView mPreviewImgView;
        private TextView mDefaultTxtView;
        private ImageView mNoneImgView;

        public ViewHolder(@NonNull View itemView)
        {
            super(itemView);
            mPreviewImgView = itemView.findViewById(R.id.imgv_preview);
            mVipImgView = itemView.findViewById(R.id.imgv_vip);
            mDefaultTxtView = itemView.findViewById(R.id.txt_default);
            mNoneImgView = itemView.findViewById(R.id.imgv_none);
        }

        public void bindData(EditEffectContent content)
        {
            if(content == null)
            {
                return;
            }

            // 重置大小
            if(mItemViewWidth > 0)
            {
                // Only a positive width overrides the layout size, and it is used for both sides.
                ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
                layoutParams.width = mItemViewWidth;
                layoutParams.height = mItemViewWidth;
                itemView.setLayoutParams(layoutParams);
            }

            // -1: 显示默认文字, -2: 显示无效果图标
            if(-1L == content.styleId)
            {
                // Each branch sets all three views, so a recycled tile drops the previous item's
                // display mode.
                mPreviewImgView.setVisibility(View.GONE);
                mDefaultTxtView.setVisibility(View.VISIBLE);
                mNoneImgView.setVisibility(View.GONE);
            }
            else if(-2L == content.styleId)
            {
                mPreviewImgView.setVisibility(View.GONE);
                mDefaultTxtView.setVisibility(View.GONE);
                mNoneImgView.setVisibility(View.VISIBLE);
            }
            else
            {
                mPreviewImgView.setVisibility(View.VISIBLE);
                mDefaultTxtView.setVisibility(View.GONE);
                mNoneImgView.setVisibility(View.GONE);
                if(!TextUtils.isEmpty(content.previewImgUrl))
                {
                    //加载缩略图
                    Glide.with(itemView).load(content.previewImgUrl).into(mPreviewImgView);
                }
                else
                {
                    // Clears a recycled tile whose new effect has no preview URL.
                    Glide.with(itemView).clear(mPreviewImgView);
                }
            }

            // isVip is numeric; any non-zero value shows the badge.
            mVipImgView.setVisibility(content.isVip != 0 ? View.VISIBLE : View.GONE);

            // The selected tile gets 2 dp padding with the selected shape behind it; other tiles
            // reset both, so recycled tiles lose the highlight.
            if(mSelectedEffectId == content.styleId)
            {
                int padding = ScreenUtil.dp2px(2);
                itemView.setPadding(padding, padding, padding, padding);
                itemView.setBackgroundResource(R.drawable.bg_photo_item_selected_shape);
            }
            else
            {
                itemView.setPadding(0, 0, 0, 0);
                itemView.setBackground(null);
            }

            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The selection moves before the listener runs, so the listener already sees
                    // the new id; taps here are not throttled.
                    setSelectedEffectId(content.styleId);
                    if(mContentClickListener != null)
                    {
                        mContentClickListener.onEditEffectContentItemClick(content);
                    }
                }
            });
        }
    }
}
