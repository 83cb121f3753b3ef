/*
 * Shows a grid of function entries, each an icon above a name, and reports a tap on an entry to
 * one OnFunctionClickListener. Item width and name colour are adapter-wide settings read at bind
 * time, so they apply to every row. setItemViewWidth rebinds all rows at once, while
 * setFunctionNameColor only reaches rows bound afterwards. Taps are throttled per ViewHolder so
 * that a burst of taps yields one callback.
 */
package com.elrebex.base.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.model.FunctionContent;

import java.util.List;

public class FunctionListAdapter extends RecyclerView.Adapter<FunctionListAdapter.ViewHolder>
{
    /**
     * Holds the caller's list itself, not a copy, so the caller must call setFunctionList again
     * after changing it.
     */
    private List<FunctionContent> mFunctionList;
    /**
     * Zero or less keeps the sizes from the layout file; a positive value, in pixels like any
     * layout param, makes the preview a square of that size and gives the name the same width.
     */
    private int mItemViewWidth = 0;
    private String mFunctionNameColorString;
    private OnFunctionClickListener mFunctionClickListener;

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

    /**
     * Must be a string Color.parseColor accepts, such as a hex colour, since binding calls it on
     * every row; null or empty leaves the text view's own colour.
     */
    public void setFunctionNameColor(String colorString)
    {
        mFunctionNameColorString = colorString;
    }

    public void setOnFunctionClickListener(OnFunctionClickListener listener)
    {
        mFunctionClickListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i)
    {
        if(mFunctionList != null && i < mFunctionList.size())
        {
            FunctionContent functionContent = mFunctionList.get(i);
            if(functionContent != null)
            {
                viewHolder.bindData(functionContent);
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i)
    {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(
                R.layout.item_function, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(itemView);
        return viewHolder;
    }

    public interface OnFunctionClickListener
    {
        void onFunctionItemClick(FunctionContent functionContent);
    }

    class ViewHolder extends RecyclerView.ViewHolder
    {
        private ImageView mPreviewImgView;
        private TextView mNameTxtView;
        /**
         * Belongs to the holder, not the item, so the throttle window follows the recycled view;
         * it starts at zero, which lets the first tap through.
         */
        private long mItemViewLastClickTime;

        public ViewHolder(View itemView)
        {
            super(itemView);

            mPreviewImgView = itemView.findViewById(R.id.imgv_preview);
            mNameTxtView = itemView.findViewById(R.id.txt_name);
        }

        public void bindData(FunctionContent functionData)
        {
            if(functionData == null)
            {
                return;
            }

            // 设置控件大小
            if(mItemViewWidth > 0)
            {
                ViewGroup.LayoutParams params = mPreviewImgView.getLayoutParams();
                params.width = params.height = mItemViewWidth;
                mPreviewImgView.setLayoutParams(params);

                params = mNameTxtView.getLayoutParams();
                params.width = mItemViewWidth;
                mNameTxtView.setLayoutParams(params);
            }

            // 设置名称
            if(!TextUtils.isEmpty(functionData.name))
            {
                mNameTxtView.setText(functionData.name);
            }

            // 设置名称颜色
            if(!TextUtils.isEmpty(mFunctionNameColorString))
            {
                mNameTxtView.setTextColor(Color.parseColor(mFunctionNameColorString));
            }

            // 设置预览图
            Drawable drawable = ResourcesCompat.getDrawable(itemView.getResources(), functionData.iconResId, null);
            if(drawable != null)
            {
                mPreviewImgView.setImageDrawable(drawable);
            }

            // item点击事件，防止连点
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    long curClickTime = System.currentTimeMillis();
                    long offset = curClickTime - mItemViewLastClickTime;
                    // The time is stored before the check, so suppressed taps also restart the
                    // window: taps at 0, 600 and 1200 ms give one callback, since each later gap
                    // is 600 ms, and a tap at 2500 ms fires again.
                    mItemViewLastClickTime = curClickTime;
                    // 防止连点
                    if(offset < 1000)
                    {
                        return;
                    }

                    if(mFunctionClickListener != null)
                    {
                        mFunctionClickListener.onFunctionItemClick(functionData);
                    }
                }
            });
        }
    }
}
