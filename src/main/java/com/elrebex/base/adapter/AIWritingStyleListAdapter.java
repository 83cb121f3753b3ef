/*
 * Shows writing style names as a single-choice list with exactly one highlighted row, tracked by
 * index. The first row is highlighted by default and again after every setStyleList. Tapping a
 * different row moves the highlight, rebinds the old and new rows, and then passes the tapped name
 * to the listener. Tapping the highlighted row does nothing.
 */
package com.elrebex.base.adapter;

import android.graphics.Color;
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

public class AIWritingStyleListAdapter extends RecyclerView.Adapter<AIWritingStyleListAdapter.ViewHolder>
{
    /**
     * Index of the highlighted row; it is not checked against the list size.
     */
    private int mSelectedPosition = 0;
    private List<String> mStyleList;
    private OnAIWritingStyleClickListener mListener;

    @Override
    public int getItemCount()
    {
        return mStyleList == null ? 0 : mStyleList.size();
    }

    public void setOnAIWritingStyleClickListener(OnAIWritingStyleClickListener listener)
    {
        mListener = listener;
    }

    /**
     * Unlike the other adapters' setters, a null list here clears all rows instead of being
     * ignored.
     */
    public void setStyleList(List<String> styleList)
    {
        if (mStyleList == null)
        {
            mStyleList = new ArrayList<>();
        }

        mStyleList.clear();
        if (styleList != null)
        {
            mStyleList.addAll(styleList);
        }

        // The highlight goes back to the first row whenever the list is replaced.
        mSelectedPosition = 0;

        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position)
    {
        if (mStyleList != null && position < mStyleList.size())
        {
            String styleName = mStyleList.get(position);
            // Empty names skip binding, so such a holder keeps its earlier text and colors.
            if (!TextUtils.isEmpty(styleName))
            {
                holder.bindData(styleName);
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ai_writing_style, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    class ViewHolder extends RecyclerView.ViewHolder
    {
        private TextView mStyleNameTxtView;

        public ViewHolder(@NonNull View itemView)
        {
            super(itemView);
            mStyleNameTxtView = itemView.findViewById(R.id.txt_style_name);
        }

        public void bindData(String styleName)
        {
            if (TextUtils.isEmpty(styleName))
            {
                return;
            }

            mStyleNameTxtView.setText(styleName);
            // Compares against the holder's current adapter position, which is also what the click
            // handler stores.
            if (mSelectedPosition == getAdapterPosition())
            {
                itemView.setBackgroundResource(R.drawable.bg_rounded_corner_6dp_2);
                mStyleNameTxtView.setTextColor(Color.parseColor("#ffffff"));
            } else
            {
                itemView.setBackgroundResource(R.drawable.bg_rounded_corner_6dp_3);
                mStyleNameTxtView.setTextColor(Color.parseColor("#0795FD"));
            }

            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // For example, with row 0 highlighted, tapping row 2 stores 2, rebinds rows 0
                    // and 2, and then reports row 2's name; tapping row 2 again returns here.
                    int position = getAdapterPosition();
                    if (mSelectedPosition == position)
                    {
                        return;
                    }
                    int prePosition = mSelectedPosition;
                    mSelectedPosition = position;
                    notifyItemChanged(prePosition);
                    notifyItemChanged(position);

                    if (mListener != null)
                    {
                        mListener.onAIWritingStyleItemClick(styleName);
                    }
                }
            });
        }
    }

    public interface OnAIWritingStyleClickListener
    {
        void onAIWritingStyleItemClick(String styleName);
    }
}
