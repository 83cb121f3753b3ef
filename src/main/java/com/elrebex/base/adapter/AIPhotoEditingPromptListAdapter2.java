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

/**
 * Lists prompt names as tappable rows, inflated from the item_ai_photo_editing_prompt2 layout.
 * Every entry holds two strings, a name followed by a content string; the name is displayed, and a
 * tap passes both strings to the listener. Passing null to setPromptList leaves the current rows
 * as they are.
 */
public class AIPhotoEditingPromptListAdapter2 extends RecyclerView.Adapter<AIPhotoEditingPromptListAdapter2.ViewHolder> {
    /**
     * Each inner list must hold exactly two strings, name first and content second, or its row is
     * left unbound.
     */
    private List<List<String>> mPromptList;
    private OnAIPhotoEditingPromptClickListener mListener;

    @Override
    public int getItemCount() {
        return mPromptList == null ? 0 : mPromptList.size();
    }

    public void setOnAIPhotoEditingPromptClickListener(OnAIPhotoEditingPromptClickListener listener) {
        mListener = listener;
    }

    /**
     * The outer list is copied into the adapter, while the inner two-string lists stay shared with
     * the caller.
     */
    public void setPromptList(List<List<String>> promptList) {
        if (promptList == null) {
            return;
        }

        if (mPromptList == null) {
            mPromptList = new ArrayList<>();
        }
        mPromptList.clear();
        mPromptList.addAll(promptList);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (mPromptList == null) {
            return;
        }

        if (position >= mPromptList.size()) {
            return;
        }

        List<String> promptInfoList = mPromptList.get(position);
        // Rows whose entry is null or not exactly two strings keep whatever a recycled holder
        // showed before.
        if (promptInfoList == null || 2 != promptInfoList.size()) {
            return;
        }

        holder.bindData(promptInfoList.get(0), promptInfoList.get(1));
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ai_photo_editing_prompt2, parent, false);

        return new ViewHolder(view);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitleTxtView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            mTitleTxtView = itemView.findViewById(R.id.txt_title);
        }

        /**
         * Binding stops at an empty name, before either text or listener is set; the content is
         * forwarded unchecked.
         */
        public void bindData(String promptName, String promptContent) {
            if (TextUtils.isEmpty(promptName)) {
                return;
            }

            mTitleTxtView.setText(promptName);
            // Each bind swaps in a new listener that closes over this row's name and content.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.onAIPhotoEditingPromptClick(promptName, promptContent);
                    }
                }
            });
        }
    }

    public interface OnAIPhotoEditingPromptClickListener {
        void onAIPhotoEditingPromptClick(String promptName, String promptContent);
    }
}
