/*
 * Shows a row of tag strings with one tag highlighted, tracked only as an index. setTagList copies
 * the given tags into the adapter's own list and redraws every row, but it leaves the highlight
 * index as it was. A tap on a row reports the tag and its index to the listener, then moves the
 * highlight there and redraws only the old and new rows.
 */
package com.elrebex.base.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;

import java.util.ArrayList;
import java.util.List;

public class AIClothesTagListAdapter extends RecyclerView.Adapter<AIClothesTagListAdapter.ViewHolder>
{
    private List<String> mTagNameList = null;
    /**
     * Index of the highlighted row, starting at the first tag; replacing the tags keeps this
     * index, so the highlight stays at the same slot rather than on the same tag.
     */
    private int mSelectedPosition = 0;
    private OnAIClothesTagClickListener mTagClickListener;

    public void setOnTagClickListener(OnAIClothesTagClickListener listener) {
        this.mTagClickListener = listener;
    }

    public void setSelectedPosition(int position) {
        // A repeat of the current index returns early so nothing is redrawn; otherwise both the
        // previous and the new row are rebound so each recomputes its selected state in bindData.
        if (position == mSelectedPosition) {
            return;
        }

        int oldPosition = mSelectedPosition;
        mSelectedPosition = position;
        notifyItemChanged(oldPosition);
        notifyItemChanged(mSelectedPosition);
    }

    public void setTagList(List<String> tagList) {
        if (mTagNameList == null) {
            mTagNameList = new ArrayList<>();
        }

        // Contents are copied, so later changes to the caller's list do not reach the adapter; a
        // null argument leaves an empty list.
        mTagNameList.clear();
        if (tagList != null) {
            mTagNameList.addAll(tagList);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mTagNameList == null ? 0 : mTagNameList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (mTagNameList == null || position >= mTagNameList.size()) {
            return;
        }

        String tag = mTagNameList.get(position);
        // An empty or null tag is not bound, so a recycled holder keeps the text, state and click
        // handler it had before.
        if (!TextUtils.isEmpty(tag)) {
            holder.bindData(tag, position);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_clothes_tag, parent, false);
        return new ViewHolder(view);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mTagTxtView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            mTagTxtView = itemView.findViewById(R.id.txt_tag);
        }

        public void bindData(String tagName, int position) {
            if (TextUtils.isEmpty(tagName)) {
                return;
            }

            mTagTxtView.setText(tagName);
            if (mSelectedPosition == position) {
                mTagTxtView.setSelected(true);
            } else {
                mTagTxtView.setSelected(false);
            }

            // The position was captured at bind time; the listener hears of the tap first and
            // fires even for the tag already highlighted, in which case setSelectedPosition
            // returns early.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mTagClickListener != null) {
                        mTagClickListener.onAIClothesTagItemClick(tagName, position);
                    }

                    setSelectedPosition(position);
                }
            });
        }
    }

    public interface OnAIClothesTagClickListener {
        void onAIClothesTagItemClick(String tagName, int position);
    }
}
