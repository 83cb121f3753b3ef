/*
 * Shows a list of images given either as uri strings or as bitmaps, one ImageInfo per row. The set
 * methods replace the whole list, while updateImageByPosition swaps one entry and rebinds only
 * that row. At bind time a bitmap is shown directly and a uri is loaded through Glide into a
 * per-holder target. Both paths pass the image through ImageUtil.setTransparentLayer and, when the
 * watermark flag is set, through EditUtils.getWatermarkBitmap.
 */
package com.elrebex.base.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.util.EditUtils;
import com.elrebex.base.util.ImageUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.List;

public class ImageListAdapter extends RecyclerView.Adapter<ImageListAdapter.ViewHolder> {
    private List<ImageInfo> mImageInfoList;

    /**
     * Read at bind time; setNeedWatermark triggers no refresh, so the flag affects only rows bound
     * after it changes.
     */
    private boolean mNeedWatarmark = false;

    public class ImageInfo {
        public String uri;
        public Bitmap bitmap;

        public ImageInfo(String uri, Bitmap bitmap) {
            this.uri = uri;
            this.bitmap = bitmap;
        }
    }

    /**
     * Builds a fresh list each call; a null or empty argument leaves no rows.
     */
    public void setImageUriList(List<String> uriList) {
        mImageInfoList = new ArrayList<>();
        if (uriList != null && !uriList.isEmpty()) {
            for (String uri : uriList) {
                mImageInfoList.add(new ImageInfo(uri, null));
            }
        }
        notifyDataSetChanged();
    }

    public void setImageBitmapList(List<Bitmap> bitmapList) {
        mImageInfoList = new ArrayList<>();
        if (bitmapList != null && !bitmapList.isEmpty()) {
            for (Bitmap bitmap : bitmapList) {
                mImageInfoList.add(new ImageInfo(null, bitmap));
            }
        }
        notifyDataSetChanged();
    }

    public void setNeedWatermark(boolean isNeedWatermark) {
        this.mNeedWatarmark = isNeedWatermark;
    }

    /**
     * Needs one of the set methods called first; a call with neither value, or an out-of-range
     * position, is ignored, and both fields are overwritten, so passing only a bitmap clears the
     * uri.
     */
    public void updateImageByPosition(int position, String uri, Bitmap bitmap) {
        if (TextUtils.isEmpty(uri) && bitmap == null) {
            return;
        }
        if (position < 0 || position >= mImageInfoList.size()) {
            return;
        }

        ImageInfo imageInfo = mImageInfoList.get(position);
        imageInfo.uri = uri;
        imageInfo.bitmap = bitmap;
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return mImageInfoList == null ? 0 : mImageInfoList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final ImageListAdapter.ViewHolder holder, int position) {
        if (mImageInfoList == null || position >= mImageInfoList.size()) {
            return;
        }

        ImageInfo data = mImageInfoList.get(position);
        // Entries with neither a uri nor a bitmap are not bound.
        if (TextUtils.isEmpty(data.uri) && data.bitmap == null) {
            return;
        }
        holder.bindData(data);
    }

    @NonNull
    @Override
    public ImageListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        //加载时修改ViewHolder视图的大小
        View itemView = layoutInflater.inflate(R.layout.item_image, null, false);
        itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageListAdapter.ViewHolder vh = new ImageListAdapter.ViewHolder(itemView);
        return vh;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView mPreviewImgView;
        /**
         * Target of this holder's Glide load in flight, kept so the next bind can cancel it.
         */
        private CustomTarget<Bitmap> mTarget;

        public ViewHolder(View itemView) {
            super(itemView);
            mPreviewImgView = itemView.findViewById(R.id.imgv_preview);
        }

        public void bindData(ImageInfo data) {
            // Cancels the previous load first, so an image that arrives late cannot land on a
            // holder that now shows another entry.
            Glide.with(itemView).clear(mTarget);
            mTarget = null;
            if (TextUtils.isEmpty(data.uri) && data.bitmap == null) {
                return;
            }
            if (mPreviewImgView == null) {
                return;
            }
            Bitmap bitmap = data.bitmap;
            // When an entry holds both, the bitmap is used and the uri is ignored.
            if (bitmap != null) {
                Bitmap transparentBitmap = ImageUtil.setTransparentLayer(bitmap);
                Bitmap watermarkBitmap = transparentBitmap;
                if (mNeedWatarmark) {
                    watermarkBitmap = EditUtils.getWatermarkBitmap(itemView.getContext(), watermarkBitmap, EditUtils.WATER_MARKER_TYPE.BIG_MARKER);
                }
                mPreviewImgView.setImageBitmap(watermarkBitmap);
            } else {
                Glide.with(itemView)
                        .asBitmap()
                        .load(data.uri)
                        .into(mTarget = new CustomTarget<Bitmap>() {
                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {
                            }

                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                // The loaded bitmap gets the same processing as the bitmap path
                                // above.
                                Bitmap transparentBitmap = ImageUtil.setTransparentLayer(resource);
                                Bitmap watermarkBitmap = transparentBitmap;
                                if (mNeedWatarmark) {
                                    watermarkBitmap = EditUtils.getWatermarkBitmap(itemView.getContext(), watermarkBitmap, EditUtils.WATER_MARKER_TYPE.BIG_MARKER);
                                }
                                mPreviewImgView.setImageBitmap(watermarkBitmap);
                            }
                        });
            }
        }
    }
}
