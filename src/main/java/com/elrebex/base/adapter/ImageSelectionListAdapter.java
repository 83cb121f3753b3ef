/*
 * Shows ImageDetail previews in a RecyclerView. Each row has a fixed width, a height that keeps
 * the image's aspect ratio, and a select marker taken from a separate selected list. The owner
 * supplies items with setImageDetailList or addImageDetail, the column width with setItemViewWidth
 * and the selection with setSelectedImageList. Each of these setters triggers a rebind. A bound
 * row takes its aspect ratio from the stored width and height, then an in-memory bitmap, then the
 * image file's header. Clicking a row passes the bound ImageDetail to the registered listener.
 */
package com.elrebex.base.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.model.ImageDetail;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.ImageUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.List;

public class ImageSelectionListAdapter extends RecyclerView.Adapter<ImageSelectionListAdapter.ViewHolder>
{
    /**
     * Optional; while it is null, clicking a row does nothing.
     */
    private OnImageClickListener mImageClickListener;
    private List<ImageDetail> mImageDetailList;
    /**
     * Held by reference, not copied, so changes the caller makes to it appear at the next bind.
     * Null means no row is marked selected.
     */
    private List<ImageDetail> mSelectedImageList;
    /**
     * Width in pixels given to every preview. It stays 0 until setItemViewWidth is called, and
     * until then previews get zero width and height.
     */
    private int mItemViewWidth = 0;

    public interface OnImageClickListener
    {
        void onImageItemClick(ImageDetail imageDetail);
    }

    /**
     * A null argument is ignored. The item is appended at the end and a single insertion is
     * reported at the old size; for example, with 5 items the new one lands at index 5.
     */
    public void addImageDetail(ImageDetail imageDetail)
    {
        if (imageDetail == null)
        {
            return;
        }

        if (mImageDetailList == null)
        {
            mImageDetailList = new ArrayList<>();
        }

        int addIndex = mImageDetailList.size();
        mImageDetailList.add(imageDetail);
        notifyItemRangeInserted(addIndex, 1);
    }

    @Override
    public int getItemCount()
    {
        return mImageDetailList == null ? 0 : mImageDetailList.size();
    }

    /**
     * A null list is ignored and the current items stay. Otherwise the items are copied into the
     * adapter's own list, so later changes to the argument are not shown.
     */
    public void setImageDetailList(List<ImageDetail> imageDetailList)
    {
        if (imageDetailList == null)
        {
            return;
        }

        if (mImageDetailList == null)
        {
            mImageDetailList = new ArrayList<>();
        }

        mImageDetailList.clear();
        mImageDetailList.addAll(imageDetailList);
        notifyDataSetChanged();
    }

    /**
     * Rebinds every row because each row's size depends on this width.
     */
    public void setItemViewWidth(int itemViewWidth)
    {
        mItemViewWidth = itemViewWidth;
        notifyDataSetChanged();
    }

    public void setOnImageClickListener(OnImageClickListener listener)
    {
        mImageClickListener = listener;
    }

    public void setSelectedImageList(List<ImageDetail> selectedList)
    {
        mSelectedImageList = selectedList;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position)
    {
        // Guards against a bind arriving for a position past the end or before any list exists.
        if (mImageDetailList == null || position >= mImageDetailList.size())
        {
            return;
        }

        ImageDetail imageDetail = mImageDetailList.get(position);
        if (imageDetail == null)
        {
            return;
        }
        holder.bindData(imageDetail);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_selection, parent, false);
        ViewHolder viewHolder = new ViewHolder(convertView);
        return viewHolder;
    }

    class ViewHolder extends RecyclerView.ViewHolder
    {
        private ImageView mPreviewImgView;
        private ImageView mSelectImgView;
        /**
         * Records which item this holder currently shows, so an asynchronous load that finishes
         * after the holder is recycled can tell it is out of date.
         */
        private ImageDetail mBoundImageDetail;

        public ViewHolder(View itemView)
        {
            super(itemView);
            mPreviewImgView = itemView.findViewById(R.id.imgv_preview);
            mSelectImgView = itemView.findViewById(R.id.imgv_select);
        }

        public void bindData(ImageDetail imageDetail)
        {
            mBoundImageDetail = imageDetail;
            if (imageDetail == null)
            {
                return;
            }

            int viewWidth = mItemViewWidth;
            int viewHeight = mItemViewWidth;

            // Height keeps the image's aspect ratio at the fixed width. For example, a width of
            // 300 and a 1200x1600 image give 1600 × (300/1200) = 400. With no size source the
            // preview stays square.
            if (imageDetail.width > 0 && imageDetail.height > 0)
            {
                viewHeight = (int)(imageDetail.height * (mItemViewWidth / (float) imageDetail.width));
            }
            else if (imageDetail.bitmap != null)
            {
                viewHeight = (int)(imageDetail.bitmap.getHeight() * (mItemViewWidth / (float) imageDetail.bitmap.getWidth()));
            }
            else if (imageDetail.uri != null && FileUtil.isFileExist(imageDetail.uri))
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Asks the decoder for dimensions only, so the header is read without allocating
                // pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imageDetail.uri, options);
                viewHeight = (int) (options.outHeight * (mItemViewWidth / (float) options.outWidth));
            }

            ViewGroup.LayoutParams params = mPreviewImgView.getLayoutParams();
            params.width = viewWidth;
            params.height = viewHeight;
            mPreviewImgView.setLayoutParams(params);

            if (mPreviewImgView != null)
            {
                // An in-memory bitmap is shown directly. Otherwise Glide loads the uri in the
                // background and the result arrives in onResourceReady.
                if (imageDetail.bitmap != null)
                {
                    Bitmap bitmap = ImageUtil.setTransparentLayer(imageDetail.bitmap);
                    mPreviewImgView.setImageBitmap(bitmap);
                }
                else
                {
                    Glide.with(itemView)
                            .asBitmap()
                            .load(imageDetail.uri)
                            .into(new CustomTarget<Bitmap>()
                            {
                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder)
                                {
                                }

                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition)
                                {
                                    // Drops the result if the holder was rebound to another item
                                    // while the load ran.
                                    if (mBoundImageDetail != imageDetail)
                                    {
                                        return;
                                    }
                                    Bitmap displayBitmap = ImageUtil.setTransparentLayer(resource);
                                    mPreviewImgView.setImageBitmap(displayBitmap);
                                }
                            });
                }
            }

            // Uses List.contains, so the marker depends on ImageDetail's equals.
            if (mSelectedImageList != null && mSelectedImageList.contains(imageDetail))
            {
                mSelectImgView.setSelected(true);
            }
            else
            {
                mSelectImgView.setSelected(false);
            }

            // Set again on each bind so the click reports the item this row currently shows.
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (mImageClickListener != null)
                    {
                        mImageClickListener.onImageItemClick(imageDetail);
                    }
                }
            });
        }
    }
}
