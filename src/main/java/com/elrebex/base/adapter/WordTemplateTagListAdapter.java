/*
 * Shows template tags as a single-selection list in a RecyclerView. The adapter keeps its own copy
 * of the tags and one selected id. A row's text view is marked selected when that id equals the
 * tag's wordTemplateGroupId. Tapping a row first reports the tag to the registered listener, then
 * moves the selection, which rebinds only the old and new selected rows.
 */
package com.elrebex.base.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.model.EditWordTemplateTag;

import java.util.ArrayList;
import java.util.List;

public class WordTemplateTagListAdapter extends RecyclerView.Adapter<WordTemplateTagListAdapter.ViewHolder> {

    public interface OnEditWordTemplateTagClickListener{
        void onEditWordTemplateTagItemClick(EditWordTemplateTag editWordTemplateTag);
    }

    /**
     * Null until the first setTagList call; getItemCount and tagIndexById treat null as empty.
     */
    private List<EditWordTemplateTag> mTagContentList = null;
    /**
     * Matched against wordTemplateGroupId. It starts at 0, so a tag whose group id is 0 shows as
     * selected before any selection is made.
     */
    private long mSelectedTagId;
    private OnEditWordTemplateTagClickListener mTagClickListener;

    @Override
    public int getItemCount() {
        return mTagContentList == null ? 0 : mTagContentList.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_word_template_tag, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if(mTagContentList == null || position >= mTagContentList.size()){
            return;
        }

        EditWordTemplateTag tagContent = mTagContentList.get(position);
        if(tagContent != null){
            holder.bindData(tagContent);
        }
    }

    public void setOnTagClickListener(OnEditWordTemplateTagClickListener tagClickListener){
       mTagClickListener = tagClickListener;
    }

    /**
     * Does nothing when the id is unchanged. Both row positions are looked up, the field is then
     * changed, and each row is refreshed, so rebinding clears the old highlight and draws the new
     * one.
     */
    public void setSelectedTagId(long selectedTagId){
        if(selectedTagId == mSelectedTagId){
            return;
        }
        //取消选中
        int formerIndex = tagIndexById(mSelectedTagId);
        int currentIndex = tagIndexById(selectedTagId);
        mSelectedTagId = selectedTagId;
        notifyItemChanged(formerIndex);
        notifyItemChanged(currentIndex);
    }

    /**
     * Copies the items into the adapter's own list, so later changes to the caller's list are not
     * seen. Null leaves the list empty.
     */
    public void setTagList(List<EditWordTemplateTag> editWordTemplateTagList){
        if(mTagContentList == null){
            mTagContentList = new ArrayList<>();
        }
        mTagContentList.clear();
        if (editWordTemplateTagList != null){
            mTagContentList.addAll(editWordTemplateTagList);
        }
        notifyDataSetChanged();
    }

    /**
     * 根据词库中的TemplateTagId找到Index
     */
    public int tagIndexById(long templateTagId){
        if(mTagContentList == null){
            return -1;
        }
        // Returns the first match only, so with duplicate group ids later rows are never found; -1
        // when none match.
        for (int i=0; i<mTagContentList.size(); i++){
            EditWordTemplateTag editWordTemplateTag = mTagContentList.get(i);
            if(templateTagId == editWordTemplateTag.wordTemplateGroupId){
                return i;
            }
        }

        return -1;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView mTagTxtView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            mTagTxtView = itemView.findViewById(R.id.txt_tag);
        }

        public void bindData(EditWordTemplateTag tagContent){
            if(tagContent == null){
                return;
            }

            mTagTxtView.setText(tagContent.name);
            mTagTxtView.setSelected(mSelectedTagId == tagContent.wordTemplateGroupId);

            // Set again on each bind so the handler captures the tag now shown in this recycled
            // row.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mTagClickListener != null){
                        mTagClickListener.onEditWordTemplateTagItemClick(tagContent);
                    }
                    // Runs after the callback, so the listener still sees the previous selection
                    // in mSelectedTagId.
                    setSelectedTagId(tagContent.wordTemplateGroupId);
                }
            });
        }
    }
}
