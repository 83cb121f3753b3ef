/*
 * Shows matting jobs as RecyclerView rows. Each row has a preview at a fixed width, a height that
 * keeps the image's aspect ratio, and a failure overlay of the same size. The owner loads rows
 * with setMattingDetailList. As jobs progress, it pushes results and statuses keyed by the
 * original photo path through updateMattingResult and updateMattingStatus, choosing whether each
 * row redraws at once. A bound row prefers the matting result bitmap, then the input bitmap, then
 * the photo file on disk. Clicking a row reports its position and item to the listener.
 */
package com.elrebex.base.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.model.MattingDetail;
import com.elrebex.base.model.MattingResult;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.ImageUtil;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class MattingDetailListAdapter extends RecyclerView.Adapter<MattingDetailListAdapter.ViewHolder>
{
    /**
     * Optional; while it is null, clicking a row does nothing.
     */
    private OnMattingDetailListListener mMattingDetailListListener;
    private List<MattingDetail> mDetailList;
    /**
     * Preview width in pixels; it stays 0 until setItemViewWidth is called.
     */
    private int mItemViewWidth = 0;

    public interface OnMattingDetailListListener
    {
        void onMattingDetailItemClick(int position, MattingDetail imageDetail);
    }

    @Override
    public int getItemCount()
    {
        return mDetailList == null ? 0 : mDetailList.size();
    }

    /**
     * Returns the live list, not a copy, or null before any list has been set.
     */
    public List<MattingDetail> getMattingDetailList()
    {
        return mDetailList;
    }

    public void setItemViewWidth(int itemViewWidth)
    {
        mItemViewWidth = itemViewWidth;
        notifyDataSetChanged();
    }

    /**
     * A null argument is ignored. Otherwise the items are copied into the adapter's own list and
     * every row rebinds.
     */
    public void setMattingDetailList(List<MattingDetail> detailList)
    {
        if (detailList == null)
        {
            return;
        }

        if (mDetailList == null)
        {
            mDetailList = new ArrayList<>();
        }

        mDetailList.clear();
        mDetailList.addAll(detailList);
        notifyDataSetChanged();
    }

    public void setOnMattingDetailListListener(OnMattingDetailListListener listener)
    {
        mMattingDetailListListener = listener;
    }

    /**
     * Finds the first row whose originPhotoPath matches photoPath (TextUtils.equals, so two nulls
     * match) and stores the result there. Later rows with the same path are untouched, and an
     * unknown path changes nothing. When refresh is false the data changes but the row shows it
     * only at its next bind.
     */
    public void updateMattingResult(String photoPath, MattingResult result, boolean refresh)
    {
        if (mDetailList == null || mDetailList.isEmpty())
        {
            return;
        }

        int position = -1;
        for (int i = 0; i < mDetailList.size(); i++)
        {
            MattingDetail detail = mDetailList.get(i);
            if (TextUtils.equals(detail.originPhotoPath, photoPath))
            {
                mDetailList.get(i).result = result;
                position = i;
                break;
            }
        }

        if (position != -1 && refresh)
        {
            notifyItemChanged(position);
        }
    }

    /**
     * Uses the same first-match lookup as updateMattingResult but stores the status. For example,
     * MATTING_STATUS_FAILED shows the failure overlay once the row rebinds.
     */
    public void updateMattingStatus(String photoPath, int status, boolean refresh)
    {
        if (mDetailList == null || mDetailList.isEmpty())
        {
            return;
        }

        int position = -1;
        for (int i = 0; i < mDetailList.size(); i++)
        {
            MattingDetail detail = mDetailList.get(i);
            if (TextUtils.equals(detail.originPhotoPath, photoPath))
            {
                mDetailList.get(i).status = status;
                position = i;
                break;
            }
        }

        if (position != -1 && refresh)
        {
            notifyItemChanged(position);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position)
    {
        // Guards against a bind arriving for a position past the end or before any list exists.
        if (mDetailList == null || position >= mDetailList.size())
        {
            return;
        }

        MattingDetail detail = mDetailList.get(position);
        if (detail == null)
        {
            return;
        }
        holder.bindData(detail);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_matting_detail, parent, false);
        ViewHolder viewHolder = new ViewHolder(convertView);
        return viewHolder;
    }

    class ViewHolder extends RecyclerView.ViewHolder
    {
        private ImageView mPreviewImgView;
        private LinearLayout mFailedContentLayout;

        public ViewHolder(@NonNull View itemView)
        {
            super(itemView);
            mPreviewImgView = itemView.findViewById(R.id.imgv_preview);
            mFailedContentLayout = itemView.findViewById(R.id.llayout_failed_content);
        }

        public void bindData(MattingDetail detail)
        {
            if (detail == null)
            {
                return;
            }

            int viewWidth = mItemViewWidth;
            int viewHeight = mItemViewWidth;
            // The aspect ratio comes from the first source present: the result bitmap, the input
            // bitmap, then the file header. For example, a width of 240 and an 800x600 bitmap give
            // 600 × (240/800) = 180. With no source the row stays square.
            if (detail.result != null && detail.result.resultApplyBitmap != null)
            {
                viewHeight = (int) (detail.result.resultApplyBitmap.getHeight() * (mItemViewWidth / (float) detail.result.resultApplyBitmap.getWidth()));
            }
            else if (detail.inputBitmap != null)
            {
                viewHeight = (int) (detail.inputBitmap.getHeight() * (mItemViewWidth / (float) detail.inputBitmap.getWidth()));
            }
            else if (detail.originPhotoPath != null && FileUtil.isFileExist(detail.originPhotoPath))
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(detail.originPhotoPath, options);
                viewHeight = (int) (options.outHeight * (mItemViewWidth / (float) options.outWidth));
            }

            ViewGroup.LayoutParams layoutParams = mPreviewImgView.getLayoutParams();
            layoutParams.width = viewWidth;
            layoutParams.height = viewHeight;
            mPreviewImgView.setLayoutParams(layoutParams);

            // The failure overlay gets the same size so it covers the preview. From here on,
            // layoutParams refers to the overlay's params, which hold the same width and height.
            layoutParams = mFailedContentLayout.getLayoutParams();
            layoutParams.width = viewWidth;
            layoutParams.height = viewHeight;
            mFailedContentLayout.setLayoutParams(layoutParams);

            Bitmap bitmap = null;
            // Scales the chosen bitmap to the row size, using the same order of preference as the
            // sizing above.
            if (detail.result != null && detail.result.resultApplyBitmap != null)
            {
                bitmap = ImageUtil.resizeBitmap(detail.result.resultApplyBitmap, layoutParams.width, layoutParams.height);
            }
            else if (detail.inputBitmap != null)
            {
                bitmap = ImageUtil.resizeBitmap(detail.inputBitmap, layoutParams.width, layoutParams.height);
            }

            // Cancels any earlier Glide load into this recycled view so it cannot overwrite what
            // is shown next.
            Glide.with(itemView).clear(mPreviewImgView);
            if (bitmap != null)
            {
                mPreviewImgView.setImageBitmap(ImageUtil.setTransparentLayer(bitmap));
            }
            else
            {
                if (detail.originPhotoPath != null && FileUtil.isFileExist(detail.originPhotoPath))
                {
                    Glide.with(itemView)
                            .load(detail.originPhotoPath)
                            .into(mPreviewImgView);
                }
                else
                {
                    // With no bitmap and no file, the preview is emptied so a recycled row shows
                    // nothing from its previous item.
                    mPreviewImgView.setImageDrawable(null);
                }
            }

            // The overlay is visible only for the failed status and hidden for every other status.
            if (MattingDetail.MATTING_STATUS_FAILED == detail.status)
            {
                mFailedContentLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                mFailedContentLayout.setVisibility(View.GONE);
            }

            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (mMattingDetailListListener != null)
                    {
                        // The position comes from getAdapterPosition at click time and can be -1
                        // while the row is being removed. The item is the one captured at bind
                        // time.
                        mMattingDetailListListener.onMattingDetailItemClick(getAdapterPosition(), detail);
                    }
                }
            });
        }
    }
}
