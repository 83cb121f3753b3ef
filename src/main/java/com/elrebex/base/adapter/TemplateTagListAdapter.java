/*
 * Shows a row of category tags and marks one as selected by its position. The selection changes
 * from two directions. setTagSelected finds a tag by id and reports it with shouldScroll false. A
 * tap reports the tapped position with isClick and shouldScroll both true. Both paths rebind every
 * item so that the selected state moves.
 */
package com.elrebex.base.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.model.DesignTemplateCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * 模板标签列表Adpater
 */

public class TemplateTagListAdapter extends RecyclerView.Adapter<TemplateTagListAdapter.ViewHolder>
{
    private List<DesignTemplateCategory> mContentList = null;
    private OnTemplateTagSelectListener mTemplateTagSelectListener;

    /**
     * The position drawn as selected. It starts at 0, so the first tag is selected until something
     * else is chosen.
     */
    private int mPositionSelected;
    /**
     * Set by setTagSelected and by a tap. It starts at 0, so setTagSelected(0, …) returns early on a
     * fresh adapter.
     */
    private long mTagIdSelected;

    @Override
    public int getItemCount()
    {
        return mContentList == null ? 0 : mContentList.size();
    }

    /**
     * Returns the adapter's own list rather than a copy; changes made to it reach the screen only
     * after a notify call.
     */
    public List<DesignTemplateCategory> getmContentList()
    {
        return mContentList;
    }

    /**
     * A null list is ignored. mPositionSelected is kept, so the same index stays selected in the
     * new list.
     */
    public void setContentList(List<DesignTemplateCategory> contentList)
    {
        if (contentList == null)
        {
            return;
        }
        if (mContentList == null)
        {
            mContentList = new ArrayList<>();
        }
        mContentList.clear();
        mContentList.addAll(contentList);
        notifyDataSetChanged();
    }

    public void setOnTemplateTagSelectListener(OnTemplateTagSelectListener listener)
    {
        mTemplateTagSelectListener = listener;
    }

    public void setTagSelected(long tagId, boolean isClick)
    {
        if (mTagIdSelected == tagId)
            return;
        mTagIdSelected = tagId;
        // If no tag has the id, position 0 is selected and the listener is not called. On a match,
        // the listener gets that index with shouldScroll false.
        mPositionSelected = 0;
        // 由外界改变选择
        for (int i = 0; i < getItemCount(); i++)
        {
            DesignTemplateCategory bean = mContentList.get(i);
            if (bean.templateTagId == tagId)
            {
                mPositionSelected = i;
                if (mTemplateTagSelectListener != null)
                {
                    mTemplateTagSelectListener.onTemplateTagSelect(i, isClick, false);
                }

                break;
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position)
    {
        if (mContentList != null && mContentList.size() > position)
        {
            DesignTemplateCategory templateCategory = mContentList.get(position);
            if (templateCategory != null)
            {
                holder.bindData(templateCategory);
            }

            // The selected state is set in both directions because holders are recycled between
            // positions.
            if (position == mPositionSelected)
            {
                holder.itemView.setSelected(true);
            }
            else
            {
                holder.itemView.setSelected(false);
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_template_tag, parent, false);
        return new ViewHolder(itemView);
    }

    public interface OnTemplateTagSelectListener
    {
        void onTemplateTagSelect(int position, boolean isClick, boolean shouldScroll);
    }

    class ViewHolder extends RecyclerView.ViewHolder
    {
        private TextView mNameTxtView;

        public ViewHolder(View itemView)
        {
            super(itemView);
            mNameTxtView = itemView.findViewById(R.id.tvCatetoryName);
        }

        public void bindData(DesignTemplateCategory category)
        {
            if (category == null)
            {
                return;
            }

            mNameTxtView.setText(category.name);

            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Tapping the tag that is already selected is ignored. A tap changes
                    // mPositionSelected and mTagIdSelected together.
                    int position = getLayoutPosition();
                    if (mPositionSelected == position)
                    {
                        return;
                    }

                    if (position != RecyclerView.NO_POSITION)
                    {
                        notifyDataSetChanged();
                        mPositionSelected = position;
                        mTagIdSelected = category.templateTagId;
                        if (mTemplateTagSelectListener != null)
                        {
                            mTemplateTagSelectListener.onTemplateTagSelect(position, true, true);
                        }
                    }
                }
            });
        }
    }
}
