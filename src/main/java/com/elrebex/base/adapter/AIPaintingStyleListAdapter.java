/*
 * Shows a horizontal choice of painting styles, each with a rounded preview image and a name, and
 * keeps one selected row that is drawn with a highlight background and inset image. setStyleList
 * copies the given styles and puts the selection back on the first row. A tap goes through
 * setSelectedPosition, which rebinds just the old and new rows, and then hands the tapped style to
 * the listener. positionById and getStyleDetailByPosition let callers move between a style id, a
 * row index and the style data.
 */
package com.elrebex.base.adapter;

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
import com.elrebex.base.glide.GlideRoundCornerTransformation;
import com.elrebex.base.model.AIPaintingStyleDetail;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.UrlUtil;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class AIPaintingStyleListAdapter extends RecyclerView.Adapter<AIPaintingStyleListAdapter.ViewHolder> {
    private List<AIPaintingStyleDetail> mStyleList;
    /**
     * Index of the highlighted row, compared against each holder's adapter position while binding;
     * it starts at 0 and is reset to 0 by setStyleList, so the first row is highlighted before any
     * tap.
     */
    private int mSelectedPosition = 0;
    private OnAIPaintingStyleClickListener mListener;

    @Override
    public int getItemCount() {
        return mStyleList == null ? 0 : mStyleList.size();
    }

    /**
     * Out-of-range positions, such as the -1 that positionById returns for an unknown id, give
     * null instead of throwing.
     */
    public AIPaintingStyleDetail getStyleDetailByPosition(int position) {
        if (position < 0 || position >= mStyleList.size()) {
            return null;
        }

        return mStyleList.get(position);
    }

    /**
     * Hands out the adapter's own list, so edits made through it are not followed by any notify
     * call.
     */
    public List<AIPaintingStyleDetail> getStyleList() {
        return mStyleList;
    }

    /**
     * Linear scan by styleId that returns the first match, so with duplicate ids the earlier row
     * wins; gives -1 when nothing matches or no list has been set.
     */
    public int positionById(int id) {

        if (mStyleList != null) {
            for (int i = 0; i < mStyleList.size(); i++) {
                AIPaintingStyleDetail style = mStyleList.get(i);

                if (id == style.styleId) {
                    return i;
                }
            }
        }
        return -1;
    }

    public void setOnAIPaintingStyleClickListener(OnAIPaintingStyleClickListener listener) {
        mListener = listener;
    }

    public void setSelectedPosition(int position) {
        // Re-selecting the current row or passing an out-of-range index changes nothing and
        // triggers no rebind.
        if (mSelectedPosition == position || position < 0 || position >= mStyleList.size()) {
            return;
        }

        // The old index is saved before it is overwritten because both rows must be rebound:
        // moving from 0 to 3 calls notifyItemChanged(0) to drop the highlight and
        // notifyItemChanged(3) to draw it.
        int oldPosition = mSelectedPosition;
        mSelectedPosition = position;
        notifyItemChanged(oldPosition);
        notifyItemChanged(position);
    }

    /**
     * Copies the entries into a list the adapter owns, so later changes to the caller's list do
     * not reach the adapter; null leaves the adapter empty.
     */
    public void setStyleList(List<AIPaintingStyleDetail> styleList) {
        if (mStyleList == null) {
            mStyleList = new ArrayList<>();
        }

        mStyleList.clear();

        if (styleList != null) {
            mStyleList.addAll(styleList);
        }
        // Positions in the new list have no link to the old selection, so the first row becomes
        // selected again.
        mSelectedPosition = 0;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Missing list, stale position or null entry skip binding, and the holder keeps what it
        // showed before.
        if (mStyleList == null) {
            return;
        }

        if (position >= mStyleList.size()) {
            return;
        }

        AIPaintingStyleDetail styleData = mStyleList.get(position);
        if(styleData == null) {
            return;
        }

        holder.bindData(styleData);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ai_painting_style, parent, false);

        return new ViewHolder(view);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView mPreviewImgView;
        private TextView mNameTxtView;
        private FrameLayout mPreviewLayout;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            mPreviewLayout = itemView.findViewById(R.id.flayout_preview);
            mPreviewImgView = itemView.findViewById(R.id.imgv_preview);
            mNameTxtView = itemView.findViewById(R.id.txt_name);
        }

        public void bindData(AIPaintingStyleDetail styleData) {
            if(styleData == null) {
                return;
            }

            if(!TextUtils.isEmpty(styleData.imgUrl)) {
                String imgUrl = styleData.imgUrl;
                if(imgUrl.startsWith("http") || imgUrl.startsWith("https")) {
                    // Only http or https URLs are rewritten through UrlUtil with the row's current
                    // width, which is 0 before the first layout; other strings, such as local
                    // paths, reach Glide unchanged.
                    imgUrl = UrlUtil.getDefaultSizeImageUrl(imgUrl, itemView.getWidth(), 558, 372, 90);
                }

                Glide.with(itemView).load(imgUrl).transform(new GlideRoundCornerTransformation(ScreenUtil.dp2px(6), ScreenUtil.dp2px(6),  ScreenUtil.dp2px(6),  ScreenUtil.dp2px(6))).into(mPreviewImgView);
            }

            if(!TextUtils.isEmpty(styleData.name)) {
                mNameTxtView.setText(styleData.name);
            } else {
                mNameTxtView.setText("");
            }

            // The selected row gets a rounded background plus 4dp image padding so the background
            // shows around the image; other rows have both removed, which matters when holders are
            // recycled.
            if (mSelectedPosition == getAdapterPosition()) {
                mPreviewLayout.setBackgroundResource(R.drawable.bg_rounded_corner_6dp_4);
                mPreviewImgView.setPadding(ScreenUtil.dp2px(4),ScreenUtil.dp2px(4),ScreenUtil.dp2px(4),ScreenUtil.dp2px(4));
            } else {
                mPreviewLayout.setBackground(null);
                mPreviewImgView.setPadding(0, 0, 0, 0);
            }

            // The listener is replaced on every bind and captures this bind's styleData.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at tap time; tapping the row that is already selected
                    // returns early, so the listener is not called again.
                    int position = getAdapterPosition();
                    if (mSelectedPosition == position) {
                        return;
                    }
                    // The selection is updated before the listener runs, so the highlight has
                    // moved by the time the callback sees the style.
                    setSelectedPosition(position);

                    if (mListener != null) {
                        mListener.onAIPaintingStyleItemClick(styleData);
                    }
                }
            });
        }
    }

    public interface OnAIPaintingStyleClickListener {
        void onAIPaintingStyleItemClick(AIPaintingStyleDetail styleDetail);
    }
}
