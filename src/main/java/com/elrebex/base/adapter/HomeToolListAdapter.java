/*
 * Shows one category's tools as a row of preview cards whose size comes from setItemViewSize. Each
 * bind applies that size, places a square reference thumbnail at 36% of the width, and uses the
 * category's functionName to choose what to show. AI_MODIFY_IMG shows imgUrl2 as the preview,
 * imgUrl as a visible reference image, and the item title. AI_PAINT shows the title, and every
 * other category shows only the imgUrl preview. Taps are debounced and forwarded with the category
 * and the item.
 */
package com.elrebex.base.adapter;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.glide.GlideTransparentTransformation;
import com.elrebex.base.model.HomeToolCategory;
import com.elrebex.base.model.HomeToolContent;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class HomeToolListAdapter extends RecyclerView.Adapter<HomeToolListAdapter.ViewHolder> {

    public interface OnHomeToolListener {
        void onHomeToolClick(HomeToolCategory homeToolCategory, HomeToolContent homeToolContent);
    }

    private HomeToolCategory mToolCategory;
    private List<HomeToolContent> mToolContentList;

    private OnHomeToolListener mListener;

    /**
     * Card size in pixels, 0 until setItemViewSize is called; it is applied to the preview layout
     * on every bind.
     */
    private int mItemViewWidth = 0;
    private int mItemViewHeight = 0;

    /**
     * A null category or list is ignored; otherwise the entries are copied into the adapter's own
     * list and every item is rebound.
     */
    public void setCategoryAndContentList(HomeToolCategory homeToolCategory, List<HomeToolContent> toolContentList) {
        if (homeToolCategory == null || toolContentList == null) {
            return;
        }
        if (mToolContentList == null) {
            mToolContentList = new ArrayList<>();
        }

        mToolContentList.clear();
        mToolCategory = homeToolCategory;
        mToolContentList.addAll(toolContentList);
        notifyDataSetChanged();
    }

    /**
     * Rebinds every item so the new size also reaches cards already on screen.
     */
    public void setItemViewSize(int width, int height) {
        mItemViewWidth = width;
        mItemViewHeight = height;
        notifyDataSetChanged();
    }

    public void setOnHomeToolListener(OnHomeToolListener listener) {
        mListener = listener;
    }

    @Override
    public int getItemCount() {
        return mToolContentList == null ? 0 : mToolContentList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (mToolContentList == null || position >= mToolContentList.size()) {
            return;
        }

        HomeToolContent data = mToolContentList.get(position);
        if (data == null) {
            return;
        }
        holder.bindData(mToolCategory, data);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View itemView = layoutInflater.inflate(R.layout.item_home_tool, parent, false);
        ViewHolder vh = new ViewHolder(itemView);
        return vh;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout mPreviewAndDescLayout;
        private ImageView mPreviewImgView;
        private ImageView mDescBgImgView;
        private TextView mDescTxtView;

        private ConstraintLayout mReferenceLayout;
        private ImageView mReferenceImgView;

        private long mItemViewLastClickTime;
        private final int MIN_CLICK_DELAY_TIME = 1000;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            mPreviewAndDescLayout = itemView.findViewById(R.id.clayout_preview_and_desc);
            mPreviewImgView = itemView.findViewById(R.id.imgv_preview);
            mDescBgImgView = itemView.findViewById(R.id.imgv_desc_bg);
            mDescTxtView = itemView.findViewById(R.id.txt_desc);

            mReferenceLayout = itemView.findViewById(R.id.clayout_reference);
            mReferenceImgView = itemView.findViewById(R.id.imgv_reference);
        }

        public void bindData(HomeToolCategory homeToolCategory, HomeToolContent data) {
            if(homeToolCategory == null|| data == null) {
                return;
            }

            ViewGroup.LayoutParams params = mPreviewAndDescLayout.getLayoutParams();
            params.width = mItemViewWidth;
            params.height = mItemViewHeight;
            mPreviewAndDescLayout.setLayoutParams(params);

            // 比较图(参考图)也跟着变化
            ViewGroup.LayoutParams paramsForReference = mReferenceLayout.getLayoutParams();
            // The reference thumbnail is square at 36% of the card width, e.g. 345 px gives 124
            // px.
            int width = (int)(mItemViewWidth * 0.36f);
            paramsForReference.width = width;
            paramsForReference.height = width;
            mReferenceLayout.setLayoutParams(paramsForReference);

            String url = data.imgUrl;
            // Only AI_MODIFY_IMG shows imgUrl2 as the preview; it shows imgUrl as the reference
            // image below.
            if (TextUtils.equals(homeToolCategory.functionName, "AI_MODIFY_IMG")) {
                url = data.imgUrl2;
            }
            if (!TextUtils.isEmpty(url)) {
                Glide.with(itemView)
                        .load(url)
                        .placeholder(new ColorDrawable(Color.parseColor("#E9E9E9")))
                        .transform(new GlideTransparentTransformation())
                        .into(mPreviewImgView);
            } else {
                // Clearing cancels any load still pending for this recycled view and removes its
                // old image.
                Glide.with(itemView).clear(mPreviewImgView);
                mPreviewImgView.setImageBitmap(null);
            }

            // 描述相关
            mDescBgImgView.setVisibility(View.GONE);
            mDescTxtView.setVisibility(View.GONE);
            if (TextUtils.equals(homeToolCategory.functionName, "AI_MODIFY_IMG")
                    || TextUtils.equals(homeToolCategory.functionName, "AI_PAINT")) {
                mDescBgImgView.setVisibility(View.VISIBLE);
                mDescTxtView.setVisibility(View.VISIBLE);
                mDescTxtView.setText(data.title);
            }

            // 参考图相关
            mReferenceLayout.setVisibility(View.GONE);
            if (TextUtils.equals(homeToolCategory.functionName, "AI_MODIFY_IMG")) {
                mReferenceLayout.setVisibility(View.VISIBLE);
                String referenceImgUrl = data.imgUrl;
                if(!TextUtils.isEmpty(referenceImgUrl)) {
                    Glide.with(itemView)
                            .load(referenceImgUrl)
                            .placeholder(new ColorDrawable(Color.parseColor("#E9E9E9")))
                            .into(mReferenceImgView);
                } else {
                    Glide.with(itemView).clear(mReferenceImgView);
                    mReferenceImgView.setImageBitmap(null);
                }
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap within MIN_CLICK_DELAY_TIME of the previous one is dropped; the stored
                    // time updates on dropped taps too.
                    long nowClickTime = System.currentTimeMillis();
                    float diffTime = nowClickTime - mItemViewLastClickTime;
                    mItemViewLastClickTime = nowClickTime;
                    if (diffTime < MIN_CLICK_DELAY_TIME) {
                        return;
                    }

                    if (mListener != null) {
                        mListener.onHomeToolClick(homeToolCategory, data);
                    }
                }
            });
        }
    }
}
