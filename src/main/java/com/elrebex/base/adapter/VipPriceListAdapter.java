/*
 * Lists VIP price combos as rows with a title, a price and an optional second description, and
 * marks one row through the item view's selected state. The selection is an adapter position. It
 * starts at 0, so the first row is selected, and every setPriceList resets it to 0. Clicks move
 * it, refresh the old and new rows, and report the clicked combo to the listener.
 */
package com.elrebex.base.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.model.VipComboContent;

import java.util.ArrayList;
import java.util.List;

/**
 * 套餐价格类型
 */
public class VipPriceListAdapter extends RecyclerView.Adapter<VipPriceListAdapter.ViewHolder> {
    private List<VipComboContent> mPriceList;

    /**
     * Position of the selected row; it defaults to the first row.
     */
    private int mSelectedPosition = 0;
    private OnVipPriceClickListener onVipPriceClickListener;

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitleTxtView;
        private TextView mPriceTxtView;
        private TextView mDescTxtView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            mTitleTxtView = itemView.findViewById(R.id.txt_title);
            mPriceTxtView = itemView.findViewById(R.id.txt_price);
            mDescTxtView = itemView.findViewById(R.id.txt_desc);
        }

        public void bindData(VipComboContent vipComboContent) {
            if (vipComboContent == null) {
                return;
            }

            // An empty name or price leaves the TextView's current text in place instead of
            // clearing it.
            if (!TextUtils.isEmpty(vipComboContent.name)) {
                mTitleTxtView.setText(vipComboContent.name);
            }

            if (!TextUtils.isEmpty(vipComboContent.priceDesc)) {
                mPriceTxtView.setText(vipComboContent.priceDesc);
            }

            // Hidden first so a recycled row does not keep the previous combo's description.
            mDescTxtView.setVisibility(View.GONE);
            if(!TextUtils.isEmpty(vipComboContent.descr2)) {
                mDescTxtView.setVisibility(View.VISIBLE);
                mDescTxtView.setText(vipComboContent.descr2);
            }

            // 配置选中状态
            if (mSelectedPosition == getAdapterPosition()) {
                itemView.setSelected(true);
            } else {
                itemView.setSelected(false);
            }

            // 设置item点击事件
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so it reflects any moves since binding.
                    // Clicking the row that is already selected does nothing and does not call the
                    // listener.
                    int position = getAdapterPosition();
                    if (mSelectedPosition == position) {
                        return;
                    }

                    int lastSelectedPosition = mSelectedPosition;
                    mSelectedPosition = position;

                    // Both the old and new rows are rebound so each recomputes its selected state.
                    notifyItemChanged(lastSelectedPosition);
                    notifyItemChanged(position);
                    if (onVipPriceClickListener != null) {
                        onVipPriceClickListener.onVipPriceItemClick(vipComboContent);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return null == mPriceList ? 0 : mPriceList.size();
    }

    public void setOnVipPriceClickListener(OnVipPriceClickListener onVipPriceClickListener) {
        this.onVipPriceClickListener = onVipPriceClickListener;
    }

    /**
     * Unlike the other adapters' setters, a null argument empties the list. The selection always
     * returns to the first row.
     */
    public void setPriceList(List<VipComboContent> priceData) {
        if (mPriceList == null) {
            mPriceList = new ArrayList<>();
        }
        mPriceList.clear();
        if (priceData != null) {
            mPriceList.addAll(priceData);
        }
        mSelectedPosition = 0;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (mPriceList != null && position < mPriceList.size()) {
            VipComboContent vipComboContent = mPriceList.get(position);
            if (vipComboContent != null) {
                holder.bindData(vipComboContent);
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View itemView = layoutInflater.inflate(R.layout.item_vip_price, parent, false);
        return new ViewHolder(itemView);
    }

    public interface OnVipPriceClickListener {
        void onVipPriceItemClick(VipComboContent vipComboContent);
    }
}
