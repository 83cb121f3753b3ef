/*
 * Backs a list of feedback photos. An entry flagged as the add-photo item shows an upload prompt,
 * and every other entry shows its image file with a delete button. Callers change the list through
 * addFeedbackPhoto, setFeedbackPhotoList and removeFeedbackPhotoByPosition, and each of these
 * sends the matching RecyclerView change notice. Taps are not acted on here: each ViewHolder
 * forwards item and delete taps, with the current position and the bound content, to the one
 * registered OnFeedbackPhotoListener.
 */
package com.elrebex.base.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.model.FeedbackPhotoContent;
import com.elrebex.base.util.FileUtil;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class FeedbackPhotoListAdapter extends RecyclerView.Adapter<FeedbackPhotoListAdapter.ViewHolder>
{
    /**
     * Created lazily on the first add or set, so it stays null until then and every reader checks
     * for null.
     */
    private List<FeedbackPhotoContent> mFeedbackPhotoList;
    private OnFeedbackPhotoListener mListener;

    public void addFeedbackPhoto(FeedbackPhotoContent feedbackPhotoContent)
    {
        if(feedbackPhotoContent == null)
        {
            return;
        }
        if(mFeedbackPhotoList == null)
        {
            mFeedbackPhotoList = new ArrayList<>();
        }

        // The new row's position is the size before adding, so with 3 photos the new one lands at
        // 3 and only that row is announced as inserted.
        int index = mFeedbackPhotoList.size();
        mFeedbackPhotoList.add(feedbackPhotoContent);
        notifyItemInserted(index);
    }

    /**
     * Returns the live backing list, not a copy, so changing it directly skips the change notices
     * the mutators send.
     */
    public List<FeedbackPhotoContent> getFeedbackPhotoList()
    {
        return mFeedbackPhotoList;
    }

    /**
     * A null argument is ignored and the current rows stay; otherwise the entries are copied into
     * the adapter's own list, so later changes to the caller's list do not show up.
     */
    public void setFeedbackPhotoList(List<FeedbackPhotoContent> feedbackPhotoList)
    {
        if(feedbackPhotoList == null)
        {
            return;
        }

        if(mFeedbackPhotoList == null)
        {
            mFeedbackPhotoList = new ArrayList<>();
        }
        mFeedbackPhotoList.clear();
        if(mFeedbackPhotoList != null)
        {
            mFeedbackPhotoList.addAll(feedbackPhotoList);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return mFeedbackPhotoList == null ? 0 : mFeedbackPhotoList.size();
    }

    /**
     * Negative or out-of-range positions are ignored; a valid removal shifts later rows up by one,
     * so positions held from before the call no longer match after it.
     */
    public void removeFeedbackPhotoByPosition(int pos)
    {
        if(mFeedbackPhotoList == null || mFeedbackPhotoList.isEmpty()
                || pos < 0 || pos >= mFeedbackPhotoList.size())
        {
            return;
        }
        mFeedbackPhotoList.remove(pos);
        notifyItemRemoved(pos);
    }

    public void setOnFeedbackPhotoListener(OnFeedbackPhotoListener listener)
    {
        mListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i)
    {
        if(mFeedbackPhotoList != null && i < mFeedbackPhotoList.size())
        {
            FeedbackPhotoContent photoContent = mFeedbackPhotoList.get(i);
            if(photoContent != null)
            {
                viewHolder.bindData(photoContent);
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i)
    {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(
                R.layout.item_feedback_photo, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(itemView);
        return viewHolder;
    }

    public interface OnFeedbackPhotoListener
    {
        void onFeedbackPhotoItemClick(int pos, FeedbackPhotoContent photoContent);
        void onFeedbackPhotoItemDelete(int pos, FeedbackPhotoContent photoContent);
    }

    class ViewHolder extends RecyclerView.ViewHolder
    {
        private ImageView mPhotoImgView;
        private ImageView mDeleteImgView;
        private TextView mUploadTxtView;

        public ViewHolder(@NonNull View itemView)
        {
            super(itemView);

            mPhotoImgView = itemView.findViewById(R.id.imgv_photo);
            mDeleteImgView = itemView.findViewById(R.id.imgv_delete);
            mUploadTxtView = itemView.findViewById(R.id.txt_upload);
        }

        public void bindData(FeedbackPhotoContent photoContent)
        {
            if(photoContent == null)
            {
                return;
            }

            // The add-photo row first clears any Glide request left on the recycled view, so an
            // image still loading for an earlier photo cannot replace the upload icon.
            if(photoContent.mIsAddPhotoItem)
            {
                Glide.with(itemView.getContext()).clear(mPhotoImgView);
                mPhotoImgView.setImageResource(R.drawable.ic_upload_photo);
                mDeleteImgView.setVisibility(View.GONE);
                mUploadTxtView.setVisibility(View.VISIBLE);
            }
            else
            {
                // 照片存在
                if(FileUtil.isFileExist(photoContent.mPhotoPath))
                {
                    mPhotoImgView.setBackgroundColor(Color.TRANSPARENT);
                    Glide.with(itemView.getContext())
                            .load(photoContent.mPhotoPath)
                            .into(mPhotoImgView);

                    // 显示删除
                    mDeleteImgView.setVisibility(View.VISIBLE);
                }
                else
                {
                    // When the file is missing, the request is cleared and the image emptied, but
                    // the delete button stays visible so the entry can still be removed.
                    Glide.with(itemView.getContext()).clear(mPhotoImgView);
                    mPhotoImgView.setImageDrawable(null);
                    mDeleteImgView.setVisibility(View.VISIBLE);
                }

                // 隐藏上传
                mUploadTxtView.setVisibility(View.GONE);
            }

            // 删除图片
            mDeleteImgView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if(mListener != null)
                    {
                        // getAdapterPosition is read at tap time rather than bind time, so it
                        // reflects inserts and removals made since the row was bound.
                        mListener.onFeedbackPhotoItemDelete(getAdapterPosition(), photoContent);
                    }
                }
            });

            // item点击
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if(mListener != null)
                    {
                        // Fires for every row, including the add-photo row, so the listener tells
                        // them apart through mIsAddPhotoItem on the passed content.
                        mListener.onFeedbackPhotoItemClick(getAdapterPosition(), photoContent);
                    }
                }
            });
        }
    }
}
