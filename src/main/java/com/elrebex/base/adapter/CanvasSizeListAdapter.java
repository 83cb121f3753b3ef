/*
 * Lists canvas size choices as thumbnail-plus-label cells and tracks one selected index that
 * drives each cell's selected state. Entries whose templateCommonId is 0 or -1 to -9 show a
 * built-in icon and label in a square frame. Any other id loads its image from imgUrl and sizes
 * the frame to its width-to-height ratio. The adapter keeps its own copy of the list. Selection
 * changes go through setSelectedPosition or a cell click, and onBindViewHolder compares each
 * position with the stored index.
 */
package com.elrebex.base.adapter;

import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.model.DesignTemplateDimension;
import com.elrebex.base.util.ConvertUtil;
import com.elrebex.base.util.ScreenUtil;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class CanvasSizeListAdapter extends RecyclerView.Adapter<CanvasSizeListAdapter.ViewHolder> {
    /**
     * Owned copy filled by setDimensionList; it stays null until the first non-null list arrives.
     */
    private List<DesignTemplateDimension> mDimensionList;
    /**
     * Defaults to 0, so the first item shows as selected until another one is chosen.
     */
    private int mPositionSelected;

    @Override
    public int getItemCount() {
        return mDimensionList == null ? 0 : mDimensionList.size();
    }

    /**
     * Returns the internal list itself, so edits by the caller change what the adapter shows
     * without any notification.
     */
    public List<DesignTemplateDimension> getmDimensionList() {
        return mDimensionList;
    }

    /**
     * Null input is ignored and keeps the current items; otherwise the contents are replaced while
     * the list object stays the same.
     */
    public void setDimensionList(List<DesignTemplateDimension> dimensionList) {
        if (dimensionList == null) {
            return;
        }
        if (mDimensionList == null) {
            mDimensionList = new ArrayList<>();
        }
        mDimensionList.clear();
        mDimensionList.addAll(dimensionList);
        notifyDataSetChanged();
    }

    /**
     * Out-of-range indexes are ignored. Only the old and new rows are refreshed, which is enough
     * because onBindViewHolder derives the selected state from mPositionSelected.
     */
    public void setSelectedPosition(int selectedPosition) {
        if (selectedPosition < 0 || selectedPosition >= mDimensionList.size()) {
            return;
        }
        int lastPosition = mPositionSelected;
        mPositionSelected = selectedPosition;
        notifyItemChanged(lastPosition);
        notifyItemChanged(mPositionSelected);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (mDimensionList == null || position >= mDimensionList.size()) {
            return;
        }

        DesignTemplateDimension data = mDimensionList.get(position);
        if (data != null) {
            holder.bindData(data);
        }

        // Set on every bind because holders are recycled and may still carry the selected state
        // from another row.
        if(position == mPositionSelected) {
            holder.itemView.setSelected(true);
        } else {
            holder.itemView.setSelected(false);
        }
    }

    @Override
    @NonNull
    public CanvasSizeListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_canvas_size, parent, false);
        CanvasSizeListAdapter.ViewHolder holder = new CanvasSizeListAdapter.ViewHolder(view);
        return  holder;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout cvImage;
        private ImageView mCoverImgView;
        private TextView  mDimenTxtView;

        public ViewHolder(View itemView) {
            super(itemView);
            mCoverImgView = itemView.findViewById(R.id.ivPreview);
            mDimenTxtView = itemView.findViewById(R.id.tvSizeName);
            cvImage = (LinearLayout) itemView.findViewById(R.id.cvImage);
        }

        public void bindData(DesignTemplateDimension data) {
            if (data == null) {
                mCoverImgView.setBackgroundResource(R.drawable.ic_transparent);
                return;
            }
            float imgRatio = 1;
            // Cancels any pending Glide load into this recycled view, so it cannot later overwrite
            // the built-in icon or a newer image.
            Glide.with(itemView).clear(mCoverImgView);
            // Zero and -1 to -9 are fixed choices with built-in icons. The label for -3 can be
            // replaced by data.name, but the labels for the others cannot.
            if (0 == data.templateCommonId) {
                mCoverImgView.setImageResource(R.drawable.ic_add_photo);
                mDimenTxtView.setText(R.string.current_size);
            } else if (-1 == data.templateCommonId) {
                mCoverImgView.setImageResource(R.drawable.ic_add_photo);
                mDimenTxtView.setText(R.string.original_image_ratio);
            } else if (-2 == data.templateCommonId) {
                mCoverImgView.setImageResource(R.drawable.ic_crop_ratio_boundfree);
                mDimenTxtView.setText(R.string.custom);
            } else if (-3 == data.templateCommonId) {
                mCoverImgView.setImageResource(R.drawable.ic_crop_ratio_1x1);
                if (!TextUtils.isEmpty(data.name)) {
                    mDimenTxtView.setText(data.name);
                } else {
                    mDimenTxtView.setText("1:1");
                }
            } else if (-4 == data.templateCommonId) {
                mCoverImgView.setImageResource(R.drawable.ic_crop_ratio_3x2);
                mDimenTxtView.setText("3:2");
            } else if (-5 == data.templateCommonId) {
                mCoverImgView.setImageResource(R.drawable.ic_crop_ratio_2x3);
                mDimenTxtView.setText("2:3");
            } else if (-6 == data.templateCommonId) {
                mCoverImgView.setImageResource(R.drawable.ic_crop_ratio_4x3);
                mDimenTxtView.setText("4:3");
            } else if (-7 == data.templateCommonId) {
                mCoverImgView.setImageResource(R.drawable.ic_crop_ratio_3x4);
                mDimenTxtView.setText("3:4");
            } else if (-8 == data.templateCommonId) {
                mCoverImgView.setImageResource(R.drawable.ic_crop_ratio_16x9);
                mDimenTxtView.setText("16:9");
            } else if (-9 == data.templateCommonId) {
                mCoverImgView.setImageResource(R.drawable.ic_crop_ratio_9x16);
                mDimenTxtView.setText("9:16");
            } else {
                // Example: a width of 1080 and a height of 1920 give 0.5625, so a 69dp frame of
                // 207px at density 3 becomes 116px wide after the int cast.
                imgRatio = data.width / (float) data.height;
                Glide.with(itemView)
                        .load(data.imgUrl)
                        .placeholder(new ColorDrawable(ConvertUtil.convertColorToInt("#E6E6E6")))
                        .into(mCoverImgView);
                mDimenTxtView.setText(data.name);
            }
            // Height is fixed at 69dp and width follows imgRatio, which stays 1 for the built-in
            // choices, so their frame is square.
            ViewGroup.LayoutParams layoutParams = cvImage.getLayoutParams();
            layoutParams.height = ScreenUtil.dp2px(69);
            layoutParams.width = (int) (layoutParams.height * imgRatio);
            cvImage.setLayoutParams(layoutParams);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getLayoutPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        notifyDataSetChanged();
                        mPositionSelected = position;
                    }
                }
            });
        }
    }
}
