/*
 * Shows a fixed-length row of photo slots, each holding a file path, where an empty string marks
 * an empty slot. setImportedPhotoList copies the caller's paths and picks the first empty slot as
 * the selected position. setPhotoPath fills or empties one slot, picks the selection again,
 * refreshes the affected rows and reports the whole list to the listener. Each slot's delete
 * button calls setPhotoPath with an empty string, so deleting and filling go through the same
 * steps.
 */
package com.elrebex.base.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.util.ScreenUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

public class PhotoImportListAdpater extends RecyclerView.Adapter<PhotoImportListAdpater.ViewHolder> {
    private List<String> mImportedPhotoList;

    /**
     * Index of the first empty slot, or -1 when every slot holds a path or the list is empty.
     * updateSelectedPosition recomputes it after each list change.
     */
    private int mSelectedPosition = -1;

    private int mItemViewWidth = 0;

    private OnPhotoImportListener mPhotoImportListener;

    /**
     * Scans from the start, so with paths ["a", "", "b", ""] the result is 1. A null entry also
     * counts as empty, because TextUtils.isEmpty treats null as empty.
     */
    private void updateSelectedPosition() {
        mSelectedPosition = -1;
        if (mImportedPhotoList == null || mImportedPhotoList.isEmpty()) {
            return;
        }

        for (int i = 0; i < mImportedPhotoList.size(); i++) {
            if (TextUtils.isEmpty(mImportedPhotoList.get(i))) {
                mSelectedPosition = i;
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return mImportedPhotoList == null ? 0 : mImportedPhotoList.size();
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    /**
     * Copies into the adapter's own list, so later changes to pathList do not reach the adapter. A
     * null argument leaves zero slots.
     */
    public void setImportedPhotoList(List<String> pathList) {
        if (mImportedPhotoList == null) {
            mImportedPhotoList = new ArrayList<>();
        }

        mImportedPhotoList.clear();
        if (pathList != null) {
            mImportedPhotoList.addAll(pathList);
        }

        updateSelectedPosition();
        notifyDataSetChanged();
    }

    /**
     * 设置每个ItemView的宽度, 默认为 70dp
     *
     * @param itemWidth
     */
    public void setItemViewWidth(int itemWidth) {
        // A value of zero or less makes bindData fall back to the default. A full refresh is used
        // because every item's size changes.
        mItemViewWidth = itemWidth;
        notifyDataSetChanged();
    }

    public void setOnPhotoImportListener(OnPhotoImportListener listener) {
        mPhotoImportListener = listener;
    }

    public void setPhotoPath(int position, String path) {
        if (mImportedPhotoList == null) {
            return;
        }

        // Out-of-range positions are ignored silently: nothing is notified and the listener is not
        // called.
        if (position >= 0 && position < mImportedPhotoList.size()) {
            mImportedPhotoList.set(position, path);
            notifyItemChanged(position);

            // Both the old and the new selected rows are notified. For example, with ["a", "",
            // "b", ""], filling slot 1 moves the selection from 1 to 3, so rows 1 and 3 are
            // refreshed.
            int oldSelectedPosition = mSelectedPosition;
            // 更新选中的item
            updateSelectedPosition();

            if (oldSelectedPosition != -1) {
                notifyItemChanged(oldSelectedPosition);
            }

            if (mSelectedPosition != -1) {
                notifyItemChanged(mSelectedPosition);
            }

            // The listener receives the adapter's live list, not a copy.
            if (mPhotoImportListener != null) {
                mPhotoImportListener.onPhotoImportedListChanged(mImportedPhotoList);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (mImportedPhotoList != null && position < mImportedPhotoList.size()) {
            holder.bindData(mImportedPhotoList.get(position));
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo_import, parent, false);
        return new ViewHolder(view);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private CardView mPhotoCardView;
        private ImageView mPhotoImgView;
        private TextView mNumberTxtView;
        private ImageView mDeleteImgView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            mPhotoCardView = itemView.findViewById(R.id.cardv_photo_content);
            mPhotoImgView = itemView.findViewById(R.id.imgv_photo);
            mNumberTxtView = itemView.findViewById(R.id.txt_photo_number);
            mDeleteImgView = itemView.findViewById(R.id.imgv_photo_delete);
        }

        public void bindData(String path) {
            ViewGroup.LayoutParams layoutParams = mPhotoCardView.getLayoutParams();
            // The card is made square, using the set width or 70dp converted to pixels.
            int itemWidth = mItemViewWidth > 0 ? mItemViewWidth : ScreenUtil.dp2px(70);
            layoutParams.width = itemWidth;
            layoutParams.height = itemWidth;
            mPhotoCardView.setLayoutParams(layoutParams);
            // The badge shows a 1-based number, so slot 0 reads "1".
            mNumberTxtView.setText(String.valueOf(getAdapterPosition() + 1));
            if (!TextUtils.isEmpty(path)) {
                RequestOptions requestOptions = new RequestOptions();
                Glide.with(itemView)
                        .load(path)
                        .apply(requestOptions.centerCrop())
                        .into(mPhotoImgView);
            } else {
                // Clearing the Glide request and the drawable keeps a recycled holder from showing
                // the previous slot's photo, and stops a pending load from landing on an empty
                // slot.
                Glide.with(itemView).clear(mPhotoImgView);
                mPhotoImgView.setImageDrawable(null);
            }

            mDeleteImgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position at click time instead of capturing it at bind. The range
                    // check skips clicks on a holder that is no longer bound, where
                    // getAdapterPosition gives -1.
                    int position = getAdapterPosition();
                    if (mImportedPhotoList != null && position >= 0 && position < mImportedPhotoList.size()) {
                        setPhotoPath(position, "");
                    }
                }
            });
        }
    }

    public interface OnPhotoImportListener {
        void onPhotoImportedListChanged(List<String> photoPathList);
    }
}
