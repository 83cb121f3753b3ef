/*
 * Lays out template size choices as tiles whose width comes from setItemViewWidth. An entry with
 * templateCommonId -2 is drawn as a square custom-size tile. Every other entry is drawn as a cover
 * tile at the template's aspect ratio, with its size text and name. setDimensionList and
 * setItemViewWidth each rebind every tile. Taps are routed by templateCommonId to one of the two
 * OnTemplateDimensionListener methods.
 */
package com.elrebex.base.adapter;

import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.model.DesignTemplateDimension;
import com.elrebex.base.util.ConvertUtil;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * 模板尺寸列表Adapter
 */

public class TemplateDimensionListAdapter extends RecyclerView.Adapter<TemplateDimensionListAdapter.ViewHolder>
{
    /**
     * Adapter-owned copy, rebuilt on every setDimensionList call.
     */
    private List<DesignTemplateDimension> mDimensionList = null;
    private OnTemplateDimensionListener mTemplateDimensionListener;

    /**
     * Width in pixels applied to every tile. It is 0 until setItemViewWidth is called, so tiles
     * bound before that get zero width.
     */
    private int mItemViewWidth = 0;

    @Override
    public int getItemCount()
    {
        return mDimensionList == null ? 0 : mDimensionList.size();
    }

    /**
     * Unlike a null-ignoring setter, a null argument here empties the list, so nothing is shown.
     */
    public void setDimensionList(List<DesignTemplateDimension> dimensionList)
    {
        if (mDimensionList == null)
        {
            mDimensionList = new ArrayList<>();
        }
        mDimensionList.clear();
        if (dimensionList != null)
        {
            mDimensionList.addAll(dimensionList);
        }
        notifyDataSetChanged();
    }

    /**
     * Notifies the whole set so already bound tiles are resized to the new width.
     */
    public void setItemViewWidth(int itemViewWidth)
    {
        mItemViewWidth = itemViewWidth;
        notifyDataSetChanged();
    }

    public void setOnTemplateDimensionListener(OnTemplateDimensionListener listener)
    {
        mTemplateDimensionListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position)
    {
        if (mDimensionList != null && mDimensionList.size() > position)
        {
            DesignTemplateDimension dimension = mDimensionList.get(position);
            if (dimension != null)
            {
                holder.bindData(dimension);
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_template_dimension, parent, false);
        return new ViewHolder(itemView);
    }

    public interface OnTemplateDimensionListener
    {
        /**
         * 选择自定义尺寸
         */
        void onCustomDimensionSelect();

        /**
         * 选择模板尺寸
         */
        void onTemplateDimensionSelect(DesignTemplateDimension dimension);
    }

    class ViewHolder extends RecyclerView.ViewHolder
    {
        // 自定义尺寸
        private ConstraintLayout mCustomDefineLayout;
        //尺寸内容
        private LinearLayout mDimensionContentLayout;
        // 封面图
        private ImageView mCoverImgView;
        // 尺寸Txt
        private TextView mDimenTxtView;
        // 名称Txt
        private TextView mNameTxtView;

        public ViewHolder(@NonNull View itemView)
        {
            super(itemView);
            mCustomDefineLayout = itemView.findViewById(R.id.clayout_custom_define);
            mDimensionContentLayout = itemView.findViewById(R.id.llayout_dimension_content);
            mCoverImgView = itemView.findViewById(R.id.imgv_cover);
            mDimenTxtView = itemView.findViewById(R.id.txt_dimen_detail);
            mNameTxtView = itemView.findViewById(R.id.txt_name);
        }

        public void bindData(DesignTemplateDimension dimension)
        {
            if (dimension == null)
            {
                return;
            }

            // 自定义尺寸
            if (-2 == dimension.templateCommonId)
            {
                mCustomDefineLayout.setVisibility(View.VISIBLE);
                mDimensionContentLayout.setVisibility(View.GONE);

                ViewGroup.LayoutParams layoutParams = mCustomDefineLayout.getLayoutParams();
                layoutParams.width = mItemViewWidth;
                layoutParams.height = mItemViewWidth;
                mCustomDefineLayout.setLayoutParams(layoutParams);
            }
            else
            {
                mCustomDefineLayout.setVisibility(View.GONE);
                mDimensionContentLayout.setVisibility(View.VISIBLE);

                // Height follows the template's aspect ratio. For example, width 1080 and height
                // 1920 with an item width of 300 gives scale 1.777…, so height = (int) 533.33 =
                // 533.
                float scale = dimension.height / (float) dimension.width;
                ViewGroup.LayoutParams layoutParams = mDimensionContentLayout.getLayoutParams();
                layoutParams.width = mItemViewWidth;
                layoutParams.height = (int) (mItemViewWidth * scale);
                mDimensionContentLayout.setLayoutParams(layoutParams);

                if (!TextUtils.isEmpty(dimension.imgUrl))
                {
                    // A light grey color drawable fills the cover while the image loads.
                    Glide.with(itemView).load(dimension.imgUrl).placeholder(new ColorDrawable(ConvertUtil.convertColorToInt("#E6E6E6"))).into(mCoverImgView);
                }
                else
                {
                    Glide.with(itemView).clear(mCoverImgView);
                }

                // 文字宽高
                String dimenText = null;
                // sizeType 1 gives pixel text such as "1080x1920px", and sizeType 2 uses the
                // millimetre fields, such as "210x297mm". Any other type leaves dimenText null, so
                // the size text is cleared.
                if (1 == dimension.sizeType)
                {
                    dimenText = dimension.width + "x" + dimension.height + "px";
                }
                else if (2 == dimension.sizeType)
                {
                    dimenText = dimension.mmWidth + "x" + dimension.mmHeight + "mm";
                }

                if (!TextUtils.isEmpty(dimenText))
                {
                    mDimenTxtView.setText(dimenText);
                }
                else
                {
                    mDimenTxtView.setText(null);
                }

                // 尺寸名
                if (!TextUtils.isEmpty(dimension.name))
                {
                    mNameTxtView.setText(dimension.name);
                }
                else
                {
                    mNameTxtView.setText(null);
                }
            }

            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Nothing happens without a listener. A templateCommonId of -2 calls
                    // onCustomDimensionSelect, and every other value passes the dimension to
                    // onTemplateDimensionSelect.
                    if (mTemplateDimensionListener != null)
                    {
                        if (-2 == dimension.templateCommonId)
                        {
                            mTemplateDimensionListener.onCustomDimensionSelect();
                        }
                        else
                        {
                            mTemplateDimensionListener.onTemplateDimensionSelect(dimension);
                        }
                    }
                }
            });
        }
    }
}
