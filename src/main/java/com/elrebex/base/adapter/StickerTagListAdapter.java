/*
 * Shows a row of sticker tags as text items, with the item whose stickyTagId matches the selected
 * id marked as selected. Tapping a tag first tells the listener, then moves the selection through
 * setSelectedTagId. That method finds the old and new rows by id and refreshes just those two.
 * setTagList replaces the tags but keeps the selected id.
 */
package com.elrebex.base.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.model.EditStickerTag;

import java.util.ArrayList;
import java.util.List;

public class StickerTagListAdapter extends RecyclerView.Adapter<StickerTagListAdapter.ViewHolder> {
    private List<EditStickerTag> mTagContentList = null;
    /**
     * Starts at 0, so a tag with id 0 shows as selected until another id is set.
     */
    private long mSelectedTagId;

    private OnEditStickerTagClickListener mTagClickListener;

    @Override
    public int getItemCount() {
        return mTagContentList == null ? 0 : mTagContentList.size();
    }

    public void setOnTagClickListener(OnEditStickerTagClickListener listener) {
        mTagClickListener = listener;
    }

    /**
     * Choosing the current id again does nothing. Otherwise both indices are found before the
     * field changes, and an id that is not in the list gives -1.
     */
    public void setSelectedTagId(long selectedTagId) {
        if (selectedTagId == mSelectedTagId) {
            return;
        }
        // 获取之前选中的标签位置
        int preSelectedTagIndex = tagIndexById(mSelectedTagId);

        // 获取现在选中的标签位置
        int newSelectedTagIndex = tagIndexById(selectedTagId);

        mSelectedTagId = selectedTagId;
        notifyItemChanged(preSelectedTagIndex);
        notifyItemChanged(newSelectedTagIndex);
    }

    /**
     * Copies into the adapter's own list; a null argument leaves it empty.
     */
    public void setTagList(List<EditStickerTag> stickerTagList) {
        if (mTagContentList == null) {
            mTagContentList = new ArrayList<>();
        }

        mTagContentList.clear();
        if (stickerTagList != null) {
            mTagContentList.addAll(stickerTagList);
        }

        notifyDataSetChanged();
    }

    /**
     * Linear scan that returns the first match, or -1 when nothing matches.
     */
    public int tagIndexById(long tagId) {
        if (mTagContentList != null) {
            for (int i = 0; i < mTagContentList.size(); i++) {
                if (mTagContentList.get(i).stickyTagId == tagId) {
                    return i;
                }
            }
        }

        return -1;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (mTagContentList != null && position < mTagContentList.size()) {
            EditStickerTag tagContent = mTagContentList.get(position);
            if (tagContent != null) {
                holder.bindData(tagContent);
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sticker_tag, parent, false);
        return new ViewHolder(view);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mTagTxtView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            mTagTxtView = itemView.findViewById(R.id.txt_tag);
        }

        public void bindData(EditStickerTag tagContent) {
            if (tagContent == null) {
                return;
            }

            mTagTxtView.setText(tagContent.name);
            // The selected state is set on every bind, so a recycled holder drops the previous
            // row's state.
            mTagTxtView.setSelected(mSelectedTagId == tagContent.stickyTagId);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener runs before the selection moves, so while it runs the adapter
                    // still holds the previous selected id.
                    if (mTagClickListener != null) {
                        mTagClickListener.onEditStickerTagItemClick(tagContent);
                    }
                    setSelectedTagId(tagContent.stickyTagId);
                }
            });
        }
    }

    public interface OnEditStickerTagClickListener {
        void onEditStickerTagItemClick(EditStickerTag tagContent);
    }
}
