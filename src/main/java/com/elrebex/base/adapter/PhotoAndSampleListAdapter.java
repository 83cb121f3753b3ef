/*
 * Lays out a photo picker list in which position 0 is one row holding a nested four-column grid of
 * sample images and every later position is an album photo. Sample URLs are wrapped as Photo
 * objects with negative IDs computed from the URI. A Photo with ID -1 is shown as a camera entry
 * instead of a picture. Taps on album photos and on samples both reach the same
 * OnPhotoOrSampleClickListener with the Photo. Item size comes from setItemViewWidth, or from
 * DEFAULT_ITEM_SIZE while that width is 0.
 */
package com.elrebex.base.adapter;

import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.R;
import com.elrebex.base.albumloader.Photo;
import com.elrebex.base.util.ScreenUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

public class PhotoAndSampleListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Position 0 always gets the sample-list type and every other position gets the photo type.
     */
    private static int VIEW_TYPE_PHOTO = 0;
    private static int VIEW_TYPE_SAMPLE_LIST = 1;

    private List<Photo> mPhotoList;
    private List<String> mSampleList;

    /**
     * A quarter of the raw screen width minus 8 dp. For example, a 1080-pixel screen where
     * dp2px(8) returns 24 gives 270 − 24 = 246.
     */
    private int DEFAULT_ITEM_SIZE = ScreenUtil.getRawScreenWidth(BaseApplication.getDefaultApplication()) / 4 - ScreenUtil.dp2px(8);
    private int mItemViewWidth = 0;

    private OnPhotoOrSampleClickListener mClickListener;

    public interface OnPhotoOrSampleClickListener
    {
        void onPhotoOrSampleItemClick(Photo photo);
    }

    /**
     * The sample row is counted even when no photos or samples are set, so the count is never
     * below 1.
     */
    @Override
    public int getItemCount()
    {
        // 需要加上样例列表
        return mPhotoList != null ? mPhotoList.size() + 1 : 1;
    }

    @Override
    public int getItemViewType(int position)
    {
        if(position == 0)
        {
            return VIEW_TYPE_SAMPLE_LIST;
        }
        return VIEW_TYPE_PHOTO;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        if(holder instanceof PhotoViewHolder)
        {
            if(mPhotoList == null)
            {
                return;
            }

            // 去掉样例, 剩余的才是相册照片
            position -= 1;
            // Subtracting the sample row maps adapter position 1 to photo index 0.
            if(position >= 0 && position < mPhotoList.size())
            {
                Photo photo = mPhotoList.get(position);
                if(photo != null)
                {
                    ((PhotoViewHolder)holder).bindData(photo);
                }
            }
        }
        else if(holder instanceof SampleListViewHolder)
        {
            // With no sample list set, the nested grid keeps whatever it showed before.
            if(mSampleList != null)
            {
                ((SampleListViewHolder)holder).bindData(mSampleList);
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder viewHolder = null;
        // Inflates a different layout and holder class for each view type.
        if(VIEW_TYPE_PHOTO == viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo, parent, false);
            viewHolder = new PhotoViewHolder(view);
        }
        else if(VIEW_TYPE_SAMPLE_LIST == viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sample_list, parent, false);
            viewHolder = new SampleListViewHolder(view);
        }
        return viewHolder;
    }

    /**
     * Also reaches the nested sample grid, because SampleListViewHolder passes this width on at
     * bind time.
     */
    public void setItemViewWidth(int width)
    {
        mItemViewWidth = width;
        notifyDataSetChanged();
    }

    public void setOnPhotoOrSampleClickListener(OnPhotoOrSampleClickListener listener)
    {
        mClickListener = listener;
    }

    /**
     * Null clears the photos and leaves only the sample row.
     */
    public void setPhotoList(List<Photo> photoList)
    {
        if(mPhotoList == null)
        {
            mPhotoList = new ArrayList<>();
        }

        mPhotoList.clear();

        if(photoList != null)
        {
            mPhotoList.addAll(photoList);
        }

        notifyDataSetChanged();
    }

    /**
     * Null clears the samples; the sample row stays in the count regardless.
     */
    public void setSampleList(List<String> sampleUrlList)
    {
        if(mSampleList == null)
        {
            mSampleList = new ArrayList<>();
        }

        mSampleList.clear();

        if(sampleUrlList != null)
        {
            mSampleList.addAll(sampleUrlList);
        }

        notifyDataSetChanged();
    }

    class PhotoViewHolder extends RecyclerView.ViewHolder
    {
        private ImageView mCameraImgView;
        private CardView mPhotoCardView;
        private ImageView mPhotoImgView;
        private ImageView mSelectImgView;

        public PhotoViewHolder(@NonNull View itemView)
        {
            super(itemView);

            mCameraImgView = itemView.findViewById(R.id.imgv_camera);
            mPhotoCardView = itemView.findViewById(R.id.cardv_photo);
            mPhotoImgView = itemView.findViewById(R.id.imgv_preview);
            mSelectImgView = itemView.findViewById(R.id.imgv_select);
            // The selection indicator is never shown by this adapter.
            mSelectImgView.setVisibility(View.GONE);
        }

        public void bindData(Photo photo)
        {
            if(photo == null)
            {
                return;
            }

            // The whole item is made square, using the configured width or the default size when
            // that width is 0.
            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            int itemSize = mItemViewWidth > 0 ? mItemViewWidth : DEFAULT_ITEM_SIZE;
            layoutParams.width = itemSize;
            layoutParams.height = itemSize;
            itemView.setLayoutParams(layoutParams);

            // 相册使用相机入口ID为-1
            if(-1 == photo.getId())
            {
                // The camera entry shows the camera icon and hides the photo card.
                mCameraImgView.setVisibility(View.VISIBLE);
                mPhotoCardView.setVisibility(View.GONE);
            }
            else
            {
                mCameraImgView.setVisibility(View.GONE);
                mPhotoCardView.setVisibility(View.VISIBLE);

                if(!TextUtils.isEmpty(photo.getPath()))
                {
                    RequestOptions requestOptions = new RequestOptions();
                    Glide.with(itemView)
                            .load(photo.getPath())
                            .apply(requestOptions.centerCrop())
                            .into(mPhotoImgView);
                }
            }

            // The listener is replaced on each bind so that it captures the photo bound at that
            // moment.
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if(mClickListener != null)
                    {
                        mClickListener.onPhotoOrSampleItemClick(photo);
                    }
                }
            });
        }
    }

    // 样例列表
    class SampleListViewHolder extends RecyclerView.ViewHolder implements PhotoListAdapter.OnPhotoClickListener
    {
        private RecyclerView mPhotoListRecyView;
        private PhotoListAdapter mPhotoListAdapter;


        /**
         * Builds the nested grid once per holder: four columns, no selection views, 4 dp side
         * spacing and 8 dp bottom spacing per cell. Taps in it are routed back through this
         * holder.
         */
        public SampleListViewHolder(@NonNull View itemView)
        {
            super(itemView);

            mPhotoListRecyView = itemView.findViewById(R.id.recyv_photo_list);
            mPhotoListRecyView.setLayoutManager(new GridLayoutManager(itemView.getContext(), 4));
            mPhotoListAdapter = new PhotoListAdapter();
            mPhotoListAdapter.setHasSelectView(false);
            // 设置照片点击事件监听
            mPhotoListAdapter.setOnPhotoClickListener(this);
            mPhotoListRecyView.setAdapter(mPhotoListAdapter);
            mPhotoListRecyView.addItemDecoration(new RecyclerView.ItemDecoration()
            {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state)
                {
                    super.getItemOffsets(outRect, view, parent, state);

                    outRect.set(ScreenUtil.dp2px(4), ScreenUtil.dp2px(0), ScreenUtil.dp2px(4), ScreenUtil.dp2px(8));
                }
            });
        }

        /**
         * An empty or null list returns early and leaves the nested grid as it was. Otherwise the
         * Photo list is rebuilt on every bind and the current item width is pushed down first.
         */
        private void bindData(List<String> sampleList)
        {
            if(sampleList == null || sampleList.isEmpty())
            {
                return;
            }

            // 设置相册列表item大小
            mPhotoListAdapter.setItemViewWidth(mItemViewWidth);

            List<Photo> photoList = new ArrayList<>();
            for(String sample : sampleList)
            {
                photoList.add(new Photo(sampleIDByUri(sample), sample));
            }
            mPhotoListAdapter.setPhotoList(photoList);
        }

        private int sampleIDByUri(String uri)
        {
            // The ID starts at -100 and each character's code is subtracted, so the result is at
            // most -100 and never equals the camera ID -1. For example, "ab" gives -100 − 97 − 98
            // = -295.
            int id = -100;
            if(!TextUtils.isEmpty(uri))
            {
                for(int i = 0; i < uri.length(); ++i)
                {
                    id -= uri.charAt(i);
                }
            }

            // 负数用于区分普通照片
            return id;
        }

        @Override
        public void onPhotoItemClick(Photo photo)
        {
            // Sample taps are forwarded to the outer listener exactly like album photo taps.
            if(mClickListener != null)
            {
                mClickListener.onPhotoOrSampleItemClick(photo);
            }
        }
    }
}
