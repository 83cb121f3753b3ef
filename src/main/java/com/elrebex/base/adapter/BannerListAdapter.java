/*
 * Shows a list of banner images in a RecyclerView, each as a full-size, center-cropped ImageView
 * built in code, and reports taps to one listener. Callers supply the list, margins, corner radius
 * and listener through setters. Margins are read only when a holder is created, while the radius
 * and listener are read at bind and click time. Each holder throttles its own clicks, so rapid
 * repeated taps reach the listener at most once per second.
 */
package com.elrebex.base.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.model.BannerContent;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import java.util.List;

public class BannerListAdapter extends RecyclerView.Adapter<BannerListAdapter.ViewHolder> {
    /**
     * Optional; when it is null, clicks that pass the throttle check are dropped.
     */
    private OnBannerClickListener mBannerClickListener;
    /**
     * Held by reference, not copied; null makes the adapter show no items.
     */
    private List<BannerContent> mBannerList;
    /**
     * At zero or less the drawable is set directly; above zero it goes through Glide with rounded
     * corners.
     */
    private int mRoundCornerRadius = 0;
    private int mLeftMargin = 0;
    private int mTopMargin = 0;
    private int mRightMargin = 0;
    private int mBottomMargin = 0;

    @Override
    public int getItemCount() {
        return mBannerList == null ? 0 : mBannerList.size();
    }

    public void setBannerList(List<BannerContent> bannerList) {
        this.mBannerList = bannerList;
        notifyDataSetChanged();
    }

    /**
     * Margins are applied only in onCreateViewHolder, so calling this after holders exist affects
     * only holders created later, and it does not notify the adapter.
     */
    public void setBannerMarginInfos(int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        this.mLeftMargin = leftMargin;
        this.mTopMargin = topMargin;
        this.mRightMargin = rightMargin;
        this.mBottomMargin = bottomMargin;
    }

    /**
     * Read in bindData, so a change shows on each row's next bind; no refresh is triggered here.
     */
    public void setBannerRoundCornerRadius(int radius) {
        this.mRoundCornerRadius = radius;
    }

    public void setOnBannerClickListener(OnBannerClickListener listener) {
        mBannerClickListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (mBannerList == null || position >= mBannerList.size()) {
            return;
        }

        BannerContent bannerData = mBannerList.get(position);
        if (bannerData == null) {
            return;
        }
        holder.bindData(bannerData);
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(parent.getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(mLeftMargin, mTopMargin, mRightMargin, mBottomMargin);
        imageView.setLayoutParams(layoutParams);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new ViewHolder(imageView);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Kept per holder across rebinds and starts at 0, so the first click always passes the
         * interval check.
         */
        private long mItemViewLastClickTime;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        public void bindData(BannerContent bannerData) {
            if (bannerData == null) {
                return;
            }

            // With no drawable, the view keeps whatever image the recycled holder last showed;
            // only the click listener is refreshed.
            if (bannerData.imgDrawable != null) {
                if (mRoundCornerRadius > 0) {
                    Glide.with(BaseApplication.getDefaultApplication())
                            .load(bannerData.imgDrawable)
                            .transform(new CenterCrop(), new RoundedCorners(mRoundCornerRadius))
                            .into((ImageView) itemView);
                } else {
                    ((ImageView) itemView).setImageDrawable(bannerData.imgDrawable);
                }
            }

            // Each bind replaces the previous listener, so a click reports the banner bound most
            // recently.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long curClickTime = System.currentTimeMillis();
                    float timeInterval = (float) (curClickTime - mItemViewLastClickTime);
                    // The time is stored before the check, so ignored clicks also restart the
                    // window: taps at 5000, 5600 and 6200 ms give one pass and then two drops,
                    // since each later gap is 600.
                    mItemViewLastClickTime = curClickTime;
                    // ignore clicks repeated within one second
                    if (timeInterval < 1000.0F) {
                        return;
                    }

                    if (mBannerClickListener != null) {
                        mBannerClickListener.onBannerItemClick(bannerData);
                    }
                }
            });
        }
    }

    public interface OnBannerClickListener {
        void onBannerItemClick(BannerContent bannerData);
    }
}
