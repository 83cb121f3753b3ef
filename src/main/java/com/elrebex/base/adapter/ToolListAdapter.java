/*
 * Lists tool entries, each with a name, an optional thumbnail bitmap and a click callback. The
 * caller's list is shown directly, and setItemViewWidth can resize every preview to a fixed width
 * with a 0.58 height ratio. Each holder ignores a tap that comes less than one second after its
 * previous tap, then passes the entry to OnToolClickListener.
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
import com.elrebex.base.model.FunctionContent;

import java.util.List;

/**
 * 工具列表的Adapter
 */

public class ToolListAdapter extends RecyclerView.Adapter<ToolListAdapter.ViewHolder>
{
    /**
     * The caller's list is stored as the same object, not copied, so later changes to it appear
     * after the next notify.
     */
    private List<FunctionContent> mFunctionList;
    private OnToolClickListener mToolClickListener;
    /**
     * 0 leaves the preview at its layout size; a positive value in pixels forces the size in
     * bindData.
     */
    private int mItemViewWidth = 0;

    @Override
    public int getItemCount()
    {
        return mFunctionList == null ? 0 : mFunctionList.size();
    }

    public void setFunctionList(List<FunctionContent> functionList)
    {
        mFunctionList = functionList;
        notifyDataSetChanged();
    }

    public void setItemViewWidth(int width)
    {
        mItemViewWidth = width;
        notifyDataSetChanged();
    }

    public void setOnToolClickListener(OnToolClickListener listener)
    {
        mToolClickListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position)
    {
        if (mFunctionList != null && mFunctionList.size() > position)
        {
            FunctionContent functionData = mFunctionList.get(position);
            if (functionData != null)
            {
                holder.bindData(functionData);
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View viewItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tool, parent, false);
        return new ViewHolder(viewItem);
    }

    public interface OnToolClickListener
    {
        void onToolItemClick(FunctionContent functionData);
    }

    class ViewHolder extends RecyclerView.ViewHolder
    {
        private ImageView mPreviewImgView;
        private TextView mNameTxtView;
        private long mItemViewLastClickTime;

        public ViewHolder(View itemView)
        {
            super(itemView);
            mPreviewImgView = itemView.findViewById(R.id.imgv_preview);
            mNameTxtView = itemView.findViewById(R.id.txt_name);
        }

        public void bindData(FunctionContent functionData)
        {
            if (functionData == null)
            {
                return;
            }

            if (mItemViewWidth > 0)
            {
                ViewGroup.LayoutParams layoutParams = mPreviewImgView.getLayoutParams();
                layoutParams.width = mItemViewWidth;
                // Height is 58% of the width; for example, 300px wide gives (int) 174.0 = 174px.
                layoutParams.height = (int) (mItemViewWidth * 0.58f);
                mPreviewImgView.setLayoutParams(layoutParams);
            }

            if (!TextUtils.isEmpty(functionData.name))
            {
                mNameTxtView.setText(functionData.name);
            }

            // The image is set only when a bitmap exists.
            if (functionData.thumbBitmap != null)
            {
                mPreviewImgView.setImageBitmap(functionData.thumbBitmap);
            }

            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // 防连击 连击时 不会触发 点击事件
                    long nowTime = System.currentTimeMillis();
                    long diff = nowTime - mItemViewLastClickTime;
                    mItemViewLastClickTime = nowTime;
                    if (diff < 1000)
                    {
                        return;
                    }

                    // 回调出去统一处理
                    if (mToolClickListener != null)
                    {
                        mToolClickListener.onToolItemClick(functionData);
                    }
                }
            });
        }
    }
}
