package com.elrebex.base.adapter;

import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.model.AIPaintingRecord;

import java.util.ArrayList;
import java.util.List;

public class AIPaintingRecordListAdapter extends RecyclerView.Adapter<AIPaintingRecordListAdapter.ViewHolder>
{
    private List<AIPaintingRecord> mRecordList;
    /**
     * Uuids of selected records, created lazily by setRecordSelected; it may still hold uuids of
     * records no longer in the list.
     */
    private List<String> mSelectedIDList;
    private int mItemViewWidth = 0;
    private OnAIPaintingRecordClickListener mListener;
    /**
     * When false the tick is hidden on every cell, but the selected uuids are kept.
     */
    private boolean mHasSelectView = false;

    public void clearSelectedIDList() {
        if (mSelectedIDList == null) {
            return;
        }

        mSelectedIDList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mRecordList == null ? 0 : mRecordList.size();
    }

    public List<AIPaintingRecord> getRecordList() {
        return mRecordList;
    }

    public AIPaintingRecord removeRecordByID(String id) {
        AIPaintingRecord record = null;
        int position = -1;
        if (mRecordList != null) {
            for (int i = 0; i < mRecordList.size(); i++) {
                AIPaintingRecord tmp = mRecordList.get(i);
                // The first record whose uuid matches wins; TextUtils.equals treats two nulls as
                // equal.
                if (TextUtils.equals(id, tmp.uuid)) {
                    record = tmp;
                    position = i;
                    break;
                }
            }
        }

        if (position != -1) {
            mRecordList.remove(position);
            // Only the removed cell is announced, so RecyclerView can animate the later cells
            // shifting up; the uuid stays in the selection list.
            notifyItemRemoved(position);
        }
        // Returns the removed record, or null when no uuid matched.
        return record;
    }

    public void setHasSelectView(boolean hasSelect) {
        this.mHasSelectView = hasSelect;
        notifyDataSetChanged();
    }

    public void setItemViewWidth(int width) {
        this.mItemViewWidth = width;
        notifyDataSetChanged();
    }

    public void setOnAIPaintingRecordClickListener(OnAIPaintingRecordClickListener listener) {
        this.mListener = listener;
    }

    public void setRecordList(List<AIPaintingRecord> recordList) {
        // A null list is ignored and keeps the current records, while an empty list clears them.
        if (recordList == null) {
            return;
        }

        if (mRecordList == null) {
            mRecordList = new ArrayList<>();
        }
        mRecordList.clear();
        mRecordList.addAll(recordList);
        notifyDataSetChanged();
    }

    public void setRecordSelected(String id, boolean isSelected) {
        if (mSelectedIDList == null) {
            mSelectedIDList = new ArrayList<>();
        }
        // Only a real change in membership goes on; selecting a uuid already selected or
        // unselecting one that is absent returns without a redraw, so the list never holds
        // duplicates.
        if (mSelectedIDList.contains(id) && !isSelected) {
            mSelectedIDList.remove(id);
        } else if (!mSelectedIDList.contains(id) && isSelected) {
            mSelectedIDList.add(id);
        } else {
            return;
        }

        if (mRecordList != null) {
            // Only the first cell with that uuid is rebound.
            for (int i = 0; i < mRecordList.size(); i++) {
                if (TextUtils.equals(id, mRecordList.get(i).uuid)) {
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (mRecordList == null || position >= mRecordList.size()) {
            return;
        }

        AIPaintingRecord record = mRecordList.get(position);
        if (record != null) {
            holder.bindData(record);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ai_painting_record, parent, false);
        return new ViewHolder(view);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView mPreviewImgView;
        private ImageView mSelectImgView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            mPreviewImgView = itemView.findViewById(R.id.imgv_preview);
            mSelectImgView = itemView.findViewById(R.id.imgv_select);
        }

        public void bindData(AIPaintingRecord recordData) {
            if (recordData == null) {
                return;
            }

            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            layoutParams.width = mItemViewWidth;
            // Height keeps the record's own proportions at the cell width: a 1000 by 1500 record
            // in a 300 px cell gives 300 / 1000 = 0.3, and 1500 × 0.3 = 450 px.
            layoutParams.height = (int) (recordData.height * ((float) mItemViewWidth / recordData.width));
            itemView.setLayoutParams(layoutParams);

            if (!TextUtils.isEmpty(recordData.imagePath)) {
                // The file is decoded every time the cell is bound; an empty path leaves the
                // recycled image in place.
                mPreviewImgView.setImageBitmap(BitmapFactory.decodeFile(recordData.imagePath));
            }

            if (mHasSelectView) {
                mSelectImgView.setVisibility(View.VISIBLE);
                if (mSelectedIDList != null && mSelectedIDList.contains(recordData.uuid)) {
                    mSelectImgView.setSelected(true);
                } else {
                    mSelectImgView.setSelected(false);
                }
            } else {
                mSelectImgView.setVisibility(View.GONE);
            }

            // Tapping only calls the listener, and the adapter never changes the selection on tap.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onAIPaintingRecordItemClick(recordData);
                    }
                }
            });
        }
    }

    public interface OnAIPaintingRecordClickListener {
        void onAIPaintingRecordItemClick(AIPaintingRecord recordData);
    }
}
