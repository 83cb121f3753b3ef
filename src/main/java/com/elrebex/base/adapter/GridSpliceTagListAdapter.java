/*
 * Shows a row of tag labels with one selected tag, tracked by id rather than by position. A tap
 * first tells the OnEditGridTagClickListener and then moves the selection. setSelectedTagId
 * redraws only the old and new selected rows, using tagIndexById to map ids to positions.
 */
package com.elrebex.base.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.model.GridSpliceTag;

import java.util.ArrayList;
import java.util.List;

public class GridSpliceTagListAdapter extends RecyclerView.Adapter<GridSpliceTagListAdapter.ViewHolder>
{
    private List<GridSpliceTag> mTagContentList = null;
    private OnEditGridTagClickListener mGridTagClickListener;
    /**
     * Starts at zero, so before any selection a tag whose id is zero shows as selected.
     */
    private long mSelectedTagId;

    @Override
    public int getItemCount()
    {
        return mTagContentList == null ? 0 : mTagContentList.size();
    }

    public void setOnTagClickListener(OnEditGridTagClickListener listener)
    {
        mGridTagClickListener = listener;
    }

    /**
     * Returns early when the id is unchanged; otherwise only two rows rebind, so moving from the
     * tag at row 2 to the one at row 5 redraws rows 2 and 5.
     */
    public void setSelectedTagId(long tagId)
    {
        long beforeSelectedTagId = mSelectedTagId;
        if(tagId == beforeSelectedTagId)
        {
            return;
        }

        int beforeSelectedTagIndex = tagIndexById(beforeSelectedTagId);
        int currentSelectedTagIndex = tagIndexById(tagId);
        mSelectedTagId = tagId;
        notifyItemChanged(beforeSelectedTagIndex);
        notifyItemChanged(currentSelectedTagIndex);
    }

    /**
     * Copies the given entries into the adapter's own list, and null empties it. The selected id
     * is kept, so that tag stays selected if it is among the new entries.
     */
    public void setTagList(List<GridSpliceTag> tagList)
    {
        if(mTagContentList == null)
        {
            mTagContentList = new ArrayList<>();
        }

        mTagContentList.clear();
        if(tagList != null)
        {
            mTagContentList.addAll(tagList);
        }
        notifyDataSetChanged();
    }

    /**
     * Linear scan that returns the first row whose tag id matches, or -1 when none does or no list
     * has been set.
     */
    public int tagIndexById(long tagId)
    {
        if(mTagContentList != null)
        {
            for(int i = 0; i < mTagContentList.size(); ++i)
            {
                if(mTagContentList.get(i).spliceTemplateTagId == tagId)
                {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i)
    {
        if(mTagContentList != null && i < mTagContentList.size())
        {
            GridSpliceTag contentBean = mTagContentList.get(i);
            if(contentBean != null)
            {
                viewHolder.bindData(contentBean);
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i)
    {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(
                R.layout.item_grid_splice_tag, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(itemView);
        return viewHolder;
    }

    public interface OnEditGridTagClickListener
    {
        void onEditGridTagItemClick(GridSpliceTag tagContent);
    }

    class ViewHolder extends RecyclerView.ViewHolder
    {
        private TextView mTagTxtView;

        public ViewHolder(@NonNull View itemView)
        {
            super(itemView);

            mTagTxtView = itemView.findViewById(R.id.txt_tag);
        }

        public void bindData(final GridSpliceTag tagContent)
        {
            if(tagContent == null)
            {
                return;
            }

            // The entry with GridSpliceTag.ID_ALL shows a fixed localized string instead of its
            // own name.
            if(GridSpliceTag.ID_ALL == tagContent.spliceTemplateTagId)
            {
                mTagTxtView.setText(R.string.full);
            }
            else
            {
                mTagTxtView.setText(tagContent.name);
            }

            // The selected state is set on every bind, so a recycled view does not keep the
            // highlight of the tag it showed before.
            mTagTxtView.setSelected(mSelectedTagId == tagContent.spliceTemplateTagId);

            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(null != mGridTagClickListener)
                    {
                        mGridTagClickListener.onEditGridTagItemClick(tagContent);
                    }

                    // The listener runs before the selection changes, so inside the callback the
                    // previous tag is still the selected one.
                    setSelectedTagId(tagContent.spliceTemplateTagId);
                }
            });
        }
    }
}
