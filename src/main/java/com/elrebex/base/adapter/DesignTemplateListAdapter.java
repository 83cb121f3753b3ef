/*
 * Renders a horizontal strip of template previews whose tiles share one width set by the owner,
 * each tile's height following its template's aspect ratio. Content is replaced or appended
 * through the set and add methods, which keep an adapter-owned list and tell RecyclerView the
 * exact change. Each bound tile loads its preview through Glide, shows a VIP badge according to
 * app config and the template's design type, and reports throttled taps to one
 * OnDesignTemplateListener.
 */
package com.elrebex.base.adapter;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.glide.GlideTransparentTransformation;
import com.elrebex.base.manager.AppConfigManager;
import com.elrebex.base.model.DesignTemplateContent;
import com.elrebex.base.util.UrlUtil;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class DesignTemplateListAdapter extends RecyclerView.Adapter<DesignTemplateListAdapter.ViewHolder>
{
    private OnDesignTemplateListener mListener;
    private List<DesignTemplateContent> mContentList;
    /**
     * Tile width in pixels shared by all tiles; zero until setItemViewWidth is called.
     */
    private int mItemViewWidth = 0;

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_design_template, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position)
    {
        if(mContentList == null || position >= mContentList.size())
        {
            return;
        }

        DesignTemplateContent content = mContentList.get(position);
        if(content == null)
        {
            return;
        }

        holder.bindData(content);
    }

    @Override
    public int getItemCount()
    {
        return mContentList == null ? 0 : mContentList.size();
    }

    public void setOnDesignTemplateListener(OnDesignTemplateListener listener)
    {
        mListener = listener;
    }

    /**
     * Changing the width rebinds every tile so heights are recomputed.
     */
    public void setItemViewWidth(int width)
    {
        mItemViewWidth = width;
        notifyDataSetChanged();
    }

    /**
     * Replaces the whole list; null is ignored, an empty list empties the strip.
     */
    public void setContentList(List<DesignTemplateContent> list)
    {
        if(list == null)
        {
            return;
        }

        if(mContentList == null)
        {
            mContentList = new ArrayList<>();
        }

        mContentList.clear();
        mContentList.addAll(list);
        notifyDataSetChanged();
    }

    public void addContentList(List<DesignTemplateContent> list)
    {
        if(list == null)
        {
            return;
        }

        if(mContentList == null)
        {
            mContentList = new ArrayList<>();
        }

        int positionStart = mContentList.size();
        mContentList.addAll(list);
        notifyItemRangeInserted(positionStart, list.size());
    }

    /**
     * With addToHead the new items take positions from 0 and existing ones shift down, e.g. adding
     * 2 to a list of 5 inserts range 0..1 and the old first item moves to position 2; otherwise it
     * appends like addContentList(list).
     */
    public void addContentList(List<DesignTemplateContent> list, boolean addToHead)
    {
        if(list == null)
        {
            return;
        }

        if(mContentList == null)
        {
            mContentList = new ArrayList<>();
        }

        if(addToHead)
        {
            mContentList.addAll(0, list);
            notifyItemRangeInserted(0, list.size());
        }
        else
        {
            int positionStart = mContentList.size();
            mContentList.addAll(list);
            notifyItemRangeInserted(positionStart, list.size());
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder
    {
        private ImageView mPreviewImgView;
        private ImageView mVipIconImgView;

        /**
         * Minimum gap in ms between two taps that are both delivered.
         */
        private final int MIN_CLICK_DELAY_TIME = 1000;
        private long mItemViewLastClickTime;

        public ViewHolder(@NonNull View itemView)
        {
            super(itemView);

            mPreviewImgView = itemView.findViewById(R.id.imgv_preview);
            mVipIconImgView = itemView.findViewById(R.id.imgv_vip_icon);
        }

        public void bindData(DesignTemplateContent content)
        {
            if(content == null)
            {
                return;
            }

            ViewGroup.LayoutParams layoutParams = mPreviewImgView.getLayoutParams();
            layoutParams.width = mItemViewWidth;
            // Height follows the template ratio at the shared width: width 345 and a 600 x 900
            // template give 900 * 0.575 = 517 px.
            layoutParams.height = (int) (content.getHeight() * ((float) mItemViewWidth / content.getWidth()));
            // Very wide templates are floored at 130 px tall, e.g. 345 px wide at 1000 x 200 would
            // otherwise give 69.
            if(layoutParams.height < 130)
            {
                layoutParams.height = 130;
            }

            mPreviewImgView.setLayoutParams(layoutParams);
            if(!TextUtils.isEmpty(content.getPreviewImageURL()))
            {
                String imageUrl = content.getPreviewImageURL();
                // Only addresses starting with http go through UrlUtil, which receives the tile's
                // current width, the template size and 90; other strings go to Glide unchanged.
                if(content.getPreviewImageURL().startsWith("http") || content.getPreviewImageURL().startsWith("https"))
                {
                    imageUrl = UrlUtil.getDefaultSizeImageUrl(content.getPreviewImageURL(), itemView.getWidth(), content.getWidth(), content.getHeight(), 90);
                }

                // A light gray placeholder fills the tile while loading, and the result passes
                // through GlideTransparentTransformation.
                Glide.with(itemView).load(imageUrl).placeholder(new ColorDrawable(Color.parseColor("#E9E9E9"))).transform(new GlideTransparentTransformation()).into(mPreviewImgView);
            }
            else
            {
                // Cancels any load still pending for this recycled view and empties it, so a tile
                // without a URL does not show a previous template's picture.
                Glide.with(itemView).clear(mPreviewImgView);
                mPreviewImgView.setImageBitmap(null);
            }

            // Badge visibility is set on every path, so a recycled tile never keeps the previous
            // item's badge.
            if(!AppConfigManager.getInstance().enableVip())
            {
                // 如果配置文件中关闭了VIP标签，则直接关闭标签
                mVipIconImgView.setVisibility(View.GONE);
            }
            else
            {
                if(2 == content.getDesignType())
                {
                    // 该设计类型不显示VIP标签
                    mVipIconImgView.setVisibility(View.GONE);
                }
                else
                {
                    // 根据VIP标签来确定是否显示
                    mVipIconImgView.setVisibility(content.isVip() ? View.VISIBLE : View.GONE);
                }
            }

            // Replaced on each bind so the tap reports the template now shown; the throttle stamp
            // lives in the holder and survives rebinds.
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    long currentClickTime = System.currentTimeMillis();
                    // The stamp updates even when a tap is dropped, so steady tapping faster than
                    // once a second delivers only the first tap.
                    float diffClickTime = currentClickTime - mItemViewLastClickTime;
                    mItemViewLastClickTime = currentClickTime;
                    //忽略短时间内重复点击
                    if(diffClickTime < MIN_CLICK_DELAY_TIME)
                    {
                        return;
                    }

                    if(mListener != null)
                    {
                        mListener.onDesignTemplateClick(content);
                    }
                }
            });
        }
    }

    public interface OnDesignTemplateListener
    {
        void onDesignTemplateClick(DesignTemplateContent content);
    }
}
