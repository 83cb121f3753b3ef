/*
 * Shows a list of AI background generation jobs, one card per AIBackgroundMakeDetail, and lets
 * callers add jobs and update a job's result in place as it runs. Callers fill the list with
 * setMakeDetailList, addMakeDetail or addMakeDetailList, then call updateMakeDetailByPosition when
 * a job's status or result arrives. Each of these methods fires the matching RecyclerView
 * notification, so only the affected cards rebind. Binding sizes every card from the shared
 * mItemViewWidth and the item's aspect, then switches the card between the processing, succeeded
 * and failed layouts according to its status. Item, edit and download taps go to the one
 * registered listener, if there is one.
 */
package com.elrebex.base.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;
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
import com.elrebex.base.model.AIBackgroundMakeDetail;
import com.elrebex.base.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class AIBackgroundMakeListAdapter extends RecyclerView.Adapter<AIBackgroundMakeListAdapter.ViewHolder> {
    /**
     * Created on the first add or set call; while it is null, getItemCount reports 0.
     */
    private List<AIBackgroundMakeDetail> mMakeDetailList;
    /**
     * Pixel width applied to each card's content frame; it stays 0 until setItemViewWidth is
     * called.
     */
    private int mItemViewWidth = 0;
    private OnAIBackgroundMakeClickListener mListener;
    /**
     * Read only in the ViewHolder constructor, so a change affects holders created afterwards, not
     * ones already on screen.
     */
    private boolean mTitleVisible = true;

    /**
     * Callbacks receive the bound AIBackgroundMakeDetail object itself, which is the same instance
     * held in the adapter's list.
     */
    public interface OnAIBackgroundMakeClickListener {
        void onAIBackgroundMakeItemClick(int position, AIBackgroundMakeDetail makeDetail);
        void onAIBackgroundResultEditClick(AIBackgroundMakeDetail makeDetail);
        void onAIBackgroundResultDownloadClick(AIBackgroundMakeDetail makeDetail);
    }

    /**
     * A null argument is ignored. The size is read before adding so it equals the new item's
     * index; for example, a list of 3 reports an insert at 3.
     */
    public void addMakeDetail(AIBackgroundMakeDetail makeDetail) {
        if (makeDetail == null) {
            return;
        }

        if (mMakeDetailList == null) {
            mMakeDetailList = new ArrayList<>();
        }

        int count = mMakeDetailList.size();
        mMakeDetailList.add(makeDetail);
        notifyItemInserted(count);
    }

    /**
     * Null or empty input returns early, so no empty range is notified. The range starts at the
     * old size; for example, 3 existing items plus 2 new ones notify positions 3 and 4.
     */
    public void addMakeDetailList(List<AIBackgroundMakeDetail> makeDetailList) {
        if (makeDetailList == null || makeDetailList.isEmpty()) {
            return;
        }

        if (mMakeDetailList == null) {
            mMakeDetailList = new ArrayList<>();
        }

        int count = mMakeDetailList.size();
        mMakeDetailList.addAll(makeDetailList);
        notifyItemRangeInserted(count, makeDetailList.size());
    }

    /**
     * Returns the adapter's own list, or null before anything was added; editing it directly fires
     * no notification.
     */
    public List<AIBackgroundMakeDetail> getMakeDetailList() {
        return mMakeDetailList;
    }

    /**
     * Rebinds every item so all visible cards pick up the new width.
     */
    public void setItemViewWidth(int itemViewWidth) {
        mItemViewWidth = itemViewWidth;
        notifyDataSetChanged();
    }

    /**
     * Updates the job at position in place and rebinds only that row; an empty adapter or an
     * out-of-range position is ignored. Both bitmaps and the URL are overwritten even when null,
     * while aspect changes only when a preview bitmap is given.
     */
    public void updateMakeDetailByPosition(int position, int status, Bitmap resultDigOutBitmap, Bitmap resultPreviewBitmap, String resultUrl, boolean isUnsafeResult) {
        if (mMakeDetailList == null) {
            return;
        }

        if (position < 0 || position >= mMakeDetailList.size()) {
            return;
        }

        AIBackgroundMakeDetail makeDetail = mMakeDetailList.get(position);
        makeDetail.status = status;

        makeDetail.resultDigOutBitmap = resultDigOutBitmap;
        makeDetail.resultPreviewBitmap = resultPreviewBitmap;
        makeDetail.resultUrl = resultUrl;
        if (resultPreviewBitmap != null) {
            // Width over height of the preview; for example, 1080 by 1920 gives 0.5625, which
            // bindData turns into the card height.
            makeDetail.aspect = (float) resultPreviewBitmap.getWidth() / (float) resultPreviewBitmap.getHeight();
        }
        makeDetail.isUnsafeResult = isUnsafeResult;
        notifyItemChanged(position);
    }

    /**
     * Returns null for a position outside the list.
     */
    public AIBackgroundMakeDetail getMakeDetailByPosition(int position) {
        if (position < 0 || position >= mMakeDetailList.size()) {
            return null;
        }

        return mMakeDetailList.get(position);
    }

    /**
     * Replaces the contents with the given items; null clears the list instead of keeping the old
     * items.
     */
    public void setMakeDetailList(List<AIBackgroundMakeDetail> makeDetailList) {
        if (mMakeDetailList == null) {
            mMakeDetailList = new ArrayList<>();
        }
        mMakeDetailList.clear();
        if (makeDetailList != null) {
            mMakeDetailList.addAll(makeDetailList);
        }
        notifyDataSetChanged();
    }

    public void setOnAIBackgroundMakeClickListener(OnAIBackgroundMakeClickListener listener) {
        mListener = listener;
    }

    public void setTitleVisible(boolean visible) {
        mTitleVisible = visible;
    }

    @Override
    public int getItemCount() {
        return mMakeDetailList == null ? 0 : mMakeDetailList.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_ai_background_make, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Skips a bind for a position the list no longer holds; a null entry leaves the recycled
        // view as it was last bound.
        if (mMakeDetailList == null || position >= mMakeDetailList.size()) {
            return;
        }

        AIBackgroundMakeDetail makeDetail = mMakeDetailList.get(position);
        if (makeDetail == null) {
            return;
        }

        holder.bindData(makeDetail);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private FrameLayout mContentLayout;
        private LinearLayout mProcessAnimLayout;
        private LottieAnimationView mProcessLottieView;
        private TextView mProcessDescTxtView;
        private ImageView mResultImgView;
        private LinearLayout mFailedLayout;
        private TextView mTitleTxtView;
        private LinearLayout mEditAndDownloadLayout;
        private ImageView mEditImgView;
        private ImageView mDownloadImgView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            mContentLayout = itemView.findViewById(R.id.flayout_content);
            mProcessAnimLayout = itemView.findViewById(R.id.llayout_anim);
            mProcessLottieView = itemView.findViewById(R.id.lottiev_anim);
            mProcessDescTxtView = itemView.findViewById(R.id.txt_anim_desc);
            mResultImgView = itemView.findViewById(R.id.imgv_result);
            mFailedLayout = itemView.findViewById(R.id.llayout_failed);
            mTitleTxtView = itemView.findViewById(R.id.txt_title);
            mEditAndDownloadLayout = itemView.findViewById(R.id.llayout_edit_and_download);
            mEditImgView = itemView.findViewById(R.id.imgv_edit);
            mDownloadImgView = itemView.findViewById(R.id.imgv_download);
            // Title visibility is fixed per holder at creation from mTitleVisible; bindData never
            // changes it.
            mTitleTxtView.setVisibility(mTitleVisible ? View.VISIBLE : View.GONE);
        }

        public void bindData(AIBackgroundMakeDetail makeDetail) {
            if (makeDetail == null) {
                return;
            }

            // 内容整体
            LinearLayout.LayoutParams contentLayoutParams = (LinearLayout.LayoutParams) mContentLayout.getLayoutParams();
            // Card width is the shared item width and the height follows the job's aspect; for
            // example, width 300 and aspect 0.75 give height 400.
            contentLayoutParams.width = mItemViewWidth;
            contentLayoutParams.height = (int) ((float) contentLayoutParams.width / makeDetail.aspect);
            mContentLayout.setLayoutParams(contentLayoutParams);

            // The animation is a square capped at a quarter of the item width or
            // ScreenUtil.dp2px(80f), whichever is smaller; a 400 px item gives 100 unless the cap
            // is lower.
            int animAndFailedSize = Math.min(mItemViewWidth / 4, ScreenUtil.dp2px(80f));
            LinearLayout.LayoutParams animLayoutParams = (LinearLayout.LayoutParams) mProcessLottieView.getLayoutParams();
            animLayoutParams.width = animAndFailedSize;
            animLayoutParams.height = animAndFailedSize;
            mProcessLottieView.setLayoutParams(animLayoutParams);

            // The title text is written only when a name exists.
            if (!TextUtils.isEmpty(makeDetail.name)) {
                mTitleTxtView.setText(makeDetail.name);
            }

            // Each of the three status branches sets the visibility of the animation, result
            // image, failure layout and edit/download bar; any other status value leaves them as
            // they were last bound.
            if (AIBackgroundMakeDetail.MAKE_STATUS_PROCESSING == makeDetail.status) {
                mProcessAnimLayout.setVisibility(View.VISIBLE);
                mProcessLottieView.playAnimation();

                // A queue position of 0 or less hides the text but keeps its space (INVISIBLE).
                // Position 1, or a total of 1, shows the plain processing string. Position 3 of 5
                // fills the format string with 3 and 5.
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

                // While a job is processing, its preview (if any) stays visible beside the
                // animation; edit and download stay hidden until success.
                mResultImgView.setVisibility(View.VISIBLE);
                mFailedLayout.setVisibility(View.GONE);
                mEditAndDownloadLayout.setVisibility(View.GONE);
                if (makeDetail.resultPreviewBitmap != null) {
                    mResultImgView.setImageBitmap(makeDetail.resultPreviewBitmap);
                }
            } else if (AIBackgroundMakeDetail.MAKE_STATUS_SUCCEED == makeDetail.status) {
                mProcessAnimLayout.setVisibility(View.GONE);
                mProcessLottieView.cancelAnimation();
                mResultImgView.setVisibility(View.VISIBLE);
                mFailedLayout.setVisibility(View.GONE);
                mEditAndDownloadLayout.setVisibility(View.VISIBLE);
                if (makeDetail.resultPreviewBitmap != null) {
                    mResultImgView.setImageBitmap(makeDetail.resultPreviewBitmap);
                }
            } else if (AIBackgroundMakeDetail.MAKE_STATUS_FAILED == makeDetail.status) {
                mProcessAnimLayout.setVisibility(View.GONE);
                mProcessLottieView.cancelAnimation();
                mResultImgView.setVisibility(View.GONE);
                mFailedLayout.setVisibility(View.VISIBLE);
                mEditAndDownloadLayout.setVisibility(View.GONE);
            }

            // The position is read at tap time with getAdapterPosition, so it reflects later
            // inserts; it can be RecyclerView.NO_POSITION while a layout update is pending.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onAIBackgroundMakeItemClick(getAdapterPosition(), makeDetail);
                    }
                }
            });

            mEditImgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onAIBackgroundResultEditClick(makeDetail);
                    }
                }
            });

            mDownloadImgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onAIBackgroundResultDownloadClick(makeDetail);
                    }
                }
            });
        }
    }
}
