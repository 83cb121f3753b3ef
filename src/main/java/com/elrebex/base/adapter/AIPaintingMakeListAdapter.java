package com.elrebex.base.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.elrebex.base.R;
import com.elrebex.base.model.AIPaintingMakeDetail;
import com.elrebex.base.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class AIPaintingMakeListAdapter extends RecyclerView.Adapter<AIPaintingMakeListAdapter.ViewHolder>
{
    /**
     * The adapter's own list, created lazily by setMakeDetailList; getMakeDetailByPosition reads
     * it without a null check, so setMakeDetailList must run first.
     */
    private List<AIPaintingMakeDetail> mMakeDetailList;
    /**
     * Cell width in pixels; every cell takes this width and the animation size is derived from it,
     * which is why changing it redraws all cells.
     */
    private int mItemViewWidth = 0;
    private OnAIPaintingMakeClickListener mListener;

    public AIPaintingMakeDetail getMakeDetailByPosition(int position) {
        if (position < 0 || position >= mMakeDetailList.size()) {
            return null;
        }
        return mMakeDetailList.get(position);
    }

    public List<AIPaintingMakeDetail> getMakeDetailList() {
        // Returns the internal list itself, so the isSelected flags toggled by the tick marks can
        // be read straight from it.
        return mMakeDetailList;
    }

    public void setItemViewWidth(int width) {
        this.mItemViewWidth = width;
        notifyDataSetChanged();
    }

    public void setMakeDetailList(List<AIPaintingMakeDetail> makeDetailList) {
        if (mMakeDetailList == null) {
            mMakeDetailList = new ArrayList<>();
        }

        // The list is new but the detail objects are the caller's own references, so later updates
        // and selection toggles show through the caller's objects too.
        mMakeDetailList.clear();
        if (makeDetailList != null) {
            mMakeDetailList.addAll(makeDetailList);
        }
        notifyDataSetChanged();
    }

    public void setOnAIPaintingMakeClickListener(OnAIPaintingMakeClickListener listener) {
        this.mListener = listener;
    }

    public void updateMakeDetailByPosition(int index, int status, Bitmap resultBmp, String resultUrl, boolean isUnsafeResult, boolean isSelected) {
        if (mMakeDetailList == null || index < 0 || index >= mMakeDetailList.size()) {
            return;
        }

        AIPaintingMakeDetail detail = mMakeDetailList.get(index);
        // Only these five fields are overwritten; queue position and total keep their last values,
        // and only the cell at index is rebound.
        detail.status = status;
        detail.resultBitmap = resultBmp;
        detail.resultUrl = resultUrl;
        detail.isUnsafeResult = isUnsafeResult;
        detail.isSelected = isSelected;
        notifyItemChanged(index);
    }

    @Override
    public int getItemCount() {
        return mMakeDetailList == null ? 0 : mMakeDetailList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (mMakeDetailList == null || position >= mMakeDetailList.size()) {
            return;
        }

        AIPaintingMakeDetail makeDetail = mMakeDetailList.get(position);
        if (makeDetail != null) {
            holder.bindData(makeDetail);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ai_painting_make, parent, false);
        return new ViewHolder(view);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private FrameLayout mProcessAnimLayout;
        private LottieAnimationView mProcessLottieView;
        private TextView mProcessDescTxtView;
        private ImageView mResultImgView;
        private LinearLayout mFailedLayout;
        private ImageView mSelectImgView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            mProcessAnimLayout = itemView.findViewById(R.id.flayout_anim);
            mProcessLottieView = itemView.findViewById(R.id.lottiev_anim);
            mProcessDescTxtView = itemView.findViewById(R.id.txt_anim_desc);
            mResultImgView = itemView.findViewById(R.id.imgv_result);
            mFailedLayout = itemView.findViewById(R.id.llayout_failed);
            mSelectImgView = itemView.findViewById(R.id.imgv_select);
        }

        public void bindData(AIPaintingMakeDetail makeDetail) {
            if (makeDetail == null) {
                return;
            }

            // 设置容器的长宽
            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            layoutParams.width = mItemViewWidth;
            // Height is width divided by aspect, truncated: a 400 px width with aspect 0.75 gives
            // 533 px, and aspect 1 gives a square cell.
            layoutParams.height = (int)(layoutParams.width / makeDetail.aspect);
            itemView.setLayoutParams(layoutParams);

            // 进度动画最大长度不超过 item 宽度的1／4
            int animLength = Math.min(mItemViewWidth / 4, ScreenUtil.dp2px(80.0f));
            // The side is the smaller of a quarter of the cell width and 80 dp in pixels, set on
            // both width and height so the animation stays square; with a 200 px cell the quarter,
            // 50 px, wins whenever 80 dp exceeds that.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mProcessLottieView.getLayoutParams();
            lp.width = animLength;
            lp.height = animLength;
            mProcessLottieView.setLayoutParams(lp);

            if (AIPaintingMakeDetail.MAKE_STATUS_PROCESSING == makeDetail.status) {
                mProcessAnimLayout.setVisibility(View.VISIBLE);
                mProcessLottieView.playAnimation();
                // A position above 1 with a total above 1 shows the formatted position and total,
                // for example 3 of 5; any other positive position shows the plain processing text,
                // and 0 or less hides it while INVISIBLE keeps its space in the layout.
                if (makeDetail.queuePos > 0) {
                    mProcessDescTxtView.setVisibility(View.VISIBLE);
                    if (makeDetail.queuePos > 1 && makeDetail.queueTotal > 1) {
                        mProcessDescTxtView.setText(String.format(itemView.getResources().getString(R.string.queue_progress_desc_format), makeDetail.queuePos, makeDetail.queueTotal));
                    } else {
                        mProcessDescTxtView.setText(R.string.processing);
                    }
                } else {
                    mProcessDescTxtView.setVisibility(View.INVISIBLE);
                }
                mResultImgView.setVisibility(View.GONE);
                mFailedLayout.setVisibility(View.GONE);
                mSelectImgView.setVisibility(View.GONE);
            } else if (AIPaintingMakeDetail.MAKE_STATUS_SUCCEED == makeDetail.status) {
                mProcessAnimLayout.setVisibility(View.GONE);
                // Stopping the animation when the job leaves the processing state keeps a recycled
                // cell from looping it behind the result or failure view.
                mProcessLottieView.cancelAnimation();
                mResultImgView.setVisibility(View.VISIBLE);
                mFailedLayout.setVisibility(View.GONE);
                if (makeDetail.resultBitmap != null) {
                    mResultImgView.setImageBitmap(makeDetail.resultBitmap);
                }
                // 判断是否显示选择
                if (mMakeDetailList.size() > 1 && !makeDetail.isUnsafeResult) {
                    // The tick appears only when there are at least two jobs and this result is
                    // not flagged unsafe, and its state mirrors isSelected on the detail.
                    mSelectImgView.setVisibility(View.VISIBLE);
                    mSelectImgView.setSelected(makeDetail.isSelected);
                } else {
                    mSelectImgView.setVisibility(View.GONE);
                }
            } else if (AIPaintingMakeDetail.MAKE_STATUS_FAILED == makeDetail.status) {
                mProcessAnimLayout.setVisibility(View.GONE);
                mProcessLottieView.cancelAnimation();
                mResultImgView.setVisibility(View.GONE);
                mFailedLayout.setVisibility(View.VISIBLE);
                mSelectImgView.setVisibility(View.GONE);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        // The position is read when the tap happens, not at bind time, so it
                        // follows later inserts or removals.
                        mListener.onAIPaintingMakeItemClick(getAdapterPosition(), makeDetail);
                    }
                }
            });

            // 设置选择事件
            mSelectImgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggling is refused unless the job succeeded; the flip updates the detail
                    // and the icon in place with no notifyItemChanged and no listener call.
                    if (makeDetail.status != AIPaintingMakeDetail.MAKE_STATUS_SUCCEED) {
                        return;
                    }

                    makeDetail.isSelected = !makeDetail.isSelected;
                    mSelectImgView.setSelected(makeDetail.isSelected);
                }
            });
        }
    }

    public interface OnAIPaintingMakeClickListener {
        void onAIPaintingMakeItemClick(int index, AIPaintingMakeDetail makeDetail);
    }
}
