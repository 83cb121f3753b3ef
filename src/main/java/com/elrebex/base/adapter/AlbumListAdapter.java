/*
 * Shows photo albums, each with a cover image and a label of its name and photo count. Each bind
 * loads the cover with Glide or clears it. It applies an optional caller-chosen text color and
 * passes the tapped album to the listener.
 */
package com.elrebex.base.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.albumloader.PhotoDirectory;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

public class AlbumListAdapter extends RecyclerView.Adapter<AlbumListAdapter.ViewHolder>
{
    private List<PhotoDirectory> mAlbumList;
    private OnAlbumClickListener mAlbumClickListener;
    /**
     * Color string given to Color.parseColor at bind time; null or empty leaves the layout's text
     * color as it is.
     */
    private String mAlbumNameColor;

    @Override
    public int getItemCount()
    {
        return mAlbumList == null ? 0 : mAlbumList.size();
    }

    /**
     * A null list clears all rows.
     */
    public void setAlbumList(List<PhotoDirectory> albumList)
    {
        if (mAlbumList == null)
        {
            mAlbumList = new ArrayList<>();
        }

        mAlbumList.clear();
        if (albumList != null)
        {
            mAlbumList.addAll(albumList);
        }

        notifyDataSetChanged();
    }

    /**
     * No rows are rebound here, so rows already on screen keep their old color until they are
     * bound again.
     */
    public void setAlbumNameColor(String color)
    {
        mAlbumNameColor = color;
    }

    public void setOnAlbumClickListener(OnAlbumClickListener listener)
    {
        mAlbumClickListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position)
    {
        if (mAlbumList != null && position < mAlbumList.size())
        {
            PhotoDirectory photoAlbum = mAlbumList.get(position);
            if (photoAlbum != null)
            {
                holder.bindData(photoAlbum);
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    class ViewHolder extends RecyclerView.ViewHolder
    {
        private ImageView mCoverImgView;
        private TextView mNameTxtView;

        public ViewHolder(@NonNull View itemView)
        {
            super(itemView);
            mCoverImgView = itemView.findViewById(R.id.imgv_cover);
            mNameTxtView = itemView.findViewById(R.id.txt_name);
        }

        public void bindData(PhotoDirectory album)
        {
            if (album == null)
            {
                return;
            }

            if (!TextUtils.isEmpty(album.getCoverPath()))
            {
                // centerCrop fills the cover view and crops whatever does not fit.
                RequestOptions requestOptions = new RequestOptions();
                Glide.with(itemView)
                        .load(album.getCoverPath())
                        .apply(requestOptions.centerCrop())
                        .into(mCoverImgView);
            }
            else
            {
                // With no cover path, any pending load is cancelled and the image cleared, so a
                // recycled row does not show another album's cover.
                Glide.with(itemView).clear(mCoverImgView);
                mCoverImgView.setImageDrawable(null);
            }

            // The count is the size of the photo list, or 0 when it is null; an album named
            // "Camera" with 12 photos shows "Camera (12)".
            String albumName = String.format("%s (%d)",album.getName(), album.getPhotos() == null ? 0 : album.getPhotos().size());
            mNameTxtView.setText(albumName);
            // A value that Color.parseColor cannot parse makes it throw IllegalArgumentException
            // here, during binding.
            if (!TextUtils.isEmpty(mAlbumNameColor))
            {
                mNameTxtView.setTextColor(Color.parseColor(mAlbumNameColor));
            }

            // The listener is read at click time and receives the album bound by this call.
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (mAlbumClickListener != null)
                    {
                        mAlbumClickListener.onAlbumItemClick(album);
                    }
                }
            });
        }
    }

    public interface OnAlbumClickListener
    {
        void onAlbumItemClick(PhotoDirectory album);
    }
}
