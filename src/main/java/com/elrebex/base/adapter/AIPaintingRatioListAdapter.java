package com.elrebex.base.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.model.AIPaintingRatioDetail;

import java.util.ArrayList;
import java.util.List;

public class AIPaintingRatioListAdapter extends RecyclerView.Adapter<AIPaintingRatioListAdapter.ViewHolder>
{
    private List<AIPaintingRatioDetail> mRatioList;
    private OnAIPaintingRatioClickListener mListener;
    /**
     * Index of the highlighted entry; bindData compares it with the holder's adapter position to
     * choose the selected state.
     */
    private int mSelectedPosition = 0;

    public AIPaintingRatioDetail getRatioDetailByPosition(int position) {
        if (position < 0 || position >= mRatioList.size()) {
            return null;
        }
        return mRatioList.get(position);
    }

    public boolean insertRatioInfo(int position, AIPaintingRatioDetail detail) {
        if (detail == null) {
            return false;
        }

        if (mRatioList == null) {
            mRatioList = new ArrayList<>();
        }
        // Entries are unique by id: an insert whose id is already present is rejected with false
        // and changes nothing.
        for (AIPaintingRatioDetail ratioData : mRatioList) {
            if (ratioData.id == detail.id) {
                return false;
            }
        }

        // Inserting at or before the highlight pushes it down by one so it follows the same entry,
        // for example a highlight at 2 with an insert at 1 becomes 3; inserting after it leaves it
        // alone.
        if (position <= mSelectedPosition) {
            mSelectedPosition++;
        }
        mRatioList.add(position, detail);
        notifyDataSetChanged();
        return true;
    }

    /**
     * Linear scan returning the first index whose id matches, or -1 when none does.
     */
    public int positionById(int ratioId) {
        for (int i = 0; i < mRatioList.size(); i++) {
            if (ratioId == mRatioList.get(i).id) {
                return i;
            }
        }
        return -1;
    }

    public void removeRatioInfo(int position) {
        if (mRatioList == null || position >= mRatioList.size()) {
            return;
        }

        // Only removals before the highlight shift it up; removing the highlighted entry itself
        // keeps the index, so the entry that moves into that slot becomes highlighted.
        if (position < mSelectedPosition) {
            mSelectedPosition--;
        }
        mRatioList.remove(position);
        notifyDataSetChanged();
    }

    public void setOnAIPaintingRatioClickListener(OnAIPaintingRatioClickListener listener) {
        this.mListener = listener;
    }

    public void setRatioList(List<AIPaintingRatioDetail> ratioList) {
        if (mRatioList == null) {
            mRatioList = new ArrayList<>();
        }

        mRatioList.clear();
        if (ratioList != null) {
            mRatioList.addAll(ratioList);
        }
        // A new list always starts with the first entry highlighted.
        mSelectedPosition = 0;
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int position) {
        // Out-of-range positions are ignored; otherwise only the old and new rows are rebound to
        // update their selected state.
        if (position < 0 || position >= mRatioList.size()) {
            return;
        }

        int oldPosition = mSelectedPosition;
        mSelectedPosition = position;
        notifyItemChanged(oldPosition);
        notifyItemChanged(mSelectedPosition);
    }

    @Override
    public int getItemCount() {
        return mRatioList == null ? 0 : mRatioList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (mRatioList == null || position >= mRatioList.size()) {
            return;
        }

        AIPaintingRatioDetail ratioDetail = mRatioList.get(position);
        if (ratioDetail != null) {
            holder.bindData(ratioDetail);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ai_painting_ratio, parent, false);
        return new ViewHolder(view);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private FrameLayout mIconLayout;
        private ImageView mIconImgView;
        private TextView mNameTxtView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            mIconLayout = itemView.findViewById(R.id.flayout_icon);
            mIconImgView = itemView.findViewById(R.id.imgv_icon);
            mNameTxtView = itemView.findViewById(R.id.txt_name);
        }

        public void bindData(AIPaintingRatioDetail ratioData) {
            if (ratioData == null) {
                return;
            }

            Bitmap icon = ratioData.icon;
            // A missing icon or empty name leaves whatever the recycled view already showed.
            if (icon != null) {
                mIconImgView.setImageBitmap(icon);
            }
            if (!TextUtils.isEmpty(ratioData.name)) {
                mNameTxtView.setText(ratioData.name);
            }
            if (mSelectedPosition == getAdapterPosition()) {
                mIconLayout.setSelected(true);
            } else {
                mIconLayout.setSelected(false);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = getAdapterPosition();
                    // Tapping the entry already highlighted does nothing, so the listener only
                    // hears about changes, and the highlight moves before the listener is called.
                    if (mSelectedPosition == index) {
                        return;
                    }

                    setSelectedPosition(index);
                    if (mListener != null) {
                        mListener.onAIPaintingRatioItemClick(ratioData);
                    }
                }
            });
        }
    }

    public interface OnAIPaintingRatioClickListener {
        void onAIPaintingRatioItemClick(AIPaintingRatioDetail ratioData);
    }
}
