/*
 * Shows AIAvatarPreview items as a RecyclerView list, each row holding a square preview picture
 * and, when an origin source exists, a small circle-cropped origin picture inside a card. The
 * owner supplies the list with setPreviews, may set a side length with setImageSize, and registers
 * a click listener. onBindViewHolder picks the item and hands it to ViewHolder.bind, which sizes
 * the preview, loads both pictures from a URL through Glide or from a Drawable held on the item,
 * and wires the click. A tap reports the row's bind-time position and its item to
 * OnAIAvatarClickListener.
 */
package com.elrebex.base.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.model.AIAvatarPreview;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;

import java.util.List;

import com.elrebex.base.util.UrlUtil;
import com.elrebex.base.util.ScreenUtil;

/**
 * AI头像照片列表适配器
 */
public class AIAvatarPreviewListAdapter extends RecyclerView.Adapter<AIAvatarPreviewListAdapter.ViewHolder>
{
    /**
     * Held by reference, not copied; getItemCount and onBindViewHolder read it directly.
     */
    private List<AIAvatarPreview> previews;
    private OnAIAvatarClickListener clickListener;
    /**
     * Side length in pixels for the preview image; a value of 0 or less makes bind fall back to
     * ScreenUtil.dp2px(164).
     */
    private int imageSize = 0;

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position)
    {
        // Returns early when the list was never set or when the position is past its end, leaving
        // the row as it was.
        if (previews == null || position >= previews.size())
        {
            return;
        }
        AIAvatarPreview preview = previews.get(position);
        if (preview == null)
        {
            return;
        }
        holder.bind(position, preview);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ai_avatar_preview, null, false);
        ViewHolder vh = new ViewHolder(itemView);
        return vh;
    }

    /**
     * notifyDataSetChanged rebinds the visible rows so they pick up the new size.
     */
    public void setImageSize(int imageSize)
    {
        this.imageSize = imageSize;
        notifyDataSetChanged();
    }

    /**
     * Swaps the reference without notifying observers; AIAvatarRecordListAdapter calls it before
     * setAdapter, so the first layout already sees the list.
     */
    public void setPreviews(List<AIAvatarPreview> previews)
    {
        this.previews = previews;
    }

    @Override
    public int getItemCount()
    {
        return previews == null ? 0 : previews.size();
    }

    public void setOnAIAvatarClickListener(OnAIAvatarClickListener listener)
    {
        clickListener = listener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        private ImageView previewImage;
        private CardView originCard;
        private ImageView originImage;

        public ViewHolder(View itemView)
        {
            super(itemView);
            previewImage = (ImageView) itemView.findViewById(R.id.imgv_preview);
            originCard = (CardView) itemView.findViewById(R.id.cardv_origin);
            originImage = (ImageView) itemView.findViewById(R.id.imgv_origin);
        }

        public void bind(int position, AIAvatarPreview preview)
        {
            if (preview == null)
            {
                return;
            }
            // 设置预览图尺寸
            ViewGroup.LayoutParams layoutParams = previewImage.getLayoutParams();
            // Example: the record list calls setImageSize(ScreenUtil.dp2px(70)), giving a 70dp
            // square; without that call the square is dp2px(164).
            int size = 0;
            if (imageSize > 0)
            {
                size = imageSize;
            }
            else
            {
                size = ScreenUtil.dp2px(82 * 2);
            }
            layoutParams.width = size;
            layoutParams.height = size;
            previewImage.setLayoutParams(layoutParams);
            // 设置预览图片
            if (!TextUtils.isEmpty(preview.previewURL))
            {
                String url = preview.previewURL;
                // Strings beginning with "http" first go through UrlUtil.handleOssImageUrl with
                // 512, 512 and 90; any other string is handed to Glide unchanged.
                if (url.startsWith("http") || url.startsWith("https"))
                {
                    url = UrlUtil.handleOssImageUrl(url, 512, 512, 90);
                }
                Glide.with(itemView)
                        .load(url)
                        .into(previewImage);
            }
            else if (preview.previewDrawable != null)
            {
                previewImage.setImageDrawable(preview.previewDrawable);
            }
            else
            {
                // Clearing through Glide cancels a load still pending for this recycled view, so a
                // late result from an earlier item cannot land here; the drawable is then emptied.
                Glide.with(itemView).clear(previewImage);
                previewImage.setImageDrawable(null);
            }
            // 设置原图
            if (!TextUtils.isEmpty(preview.originURL) || preview.originDrawable != null)
            {
                originCard.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(preview.originURL))
                {
                    String url = preview.originURL;
                    if (url.startsWith("http") || url.startsWith("https"))
                    {
                        url = UrlUtil.handleOssImageUrl(url, 512, 512, 90);
                    }
                    Glide.with(itemView)
                            .load(url)
                            .transform(new CircleCrop())
                            .into(originImage);
                }
                else if (preview.originDrawable != null)
                {
                    Glide.with(itemView)
                            .load(preview.originDrawable)
                            .transform(new CircleCrop())
                            .into(originImage);
                }
            }
            else
            {
                originCard.setVisibility(View.GONE);
            }
            // The listener captures the position passed to bind, so the reported index is the one
            // this row was bound at; clickListener is read at click time, so a listener set later
            // still applies.
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (clickListener != null)
                    {
                        clickListener.onItemClick(position, preview);
                    }
                }
            });
        }
    }

    public interface OnAIAvatarClickListener
    {
        void onItemClick(int position, AIAvatarPreview preview);
    }
}
