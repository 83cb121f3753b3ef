/*
 * Lists VipComboContent plans as price cards with a single selected index that starts at 0.
 * setItems copies the plans into the adapter's own list and resets the selection to the first
 * card; setSelectedPosition and a tap move it. Each bind compares that index with
 * getAdapterPosition to mark the card selected and to show its second description line.
 * updatePrice rewrites one plan's price in place by id and rebinds that row. A tap on a different
 * card notifies the old and new rows, then reports the plan to OnAIAvatarPriceClickListener.
 */
package com.elrebex.base.adapter;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.model.VipComboContent;

import java.util.ArrayList;
import java.util.List;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.util.ScreenUtil;

/**
 * AI头像价格的适配器
 */
public class AIAvatarPriceListAdapter extends RecyclerView.Adapter<AIAvatarPriceListAdapter.PriceViewHolder>
{
    private List<VipComboContent> items;
    private OnAIAvatarPriceClickListener clickListener;
    /**
     * Index of the highlighted plan; setItems resets it to 0, setSelectedPosition changes it only
     * to in-range values, and a tap sets it to the tapped row.
     */
    private int selectedPosition = 0;

    @Override
    public void onBindViewHolder(@NonNull PriceViewHolder holder, int position)
    {
        if (items == null || position >= items.size())
        {
            return;
        }
        VipComboContent item = items.get(position);
        if (item == null)
        {
            return;
        }
        holder.bind(item);
    }

    @NonNull
    @Override
    public PriceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ai_avatar_price, parent, false);
        PriceViewHolder holder = new PriceViewHolder(itemView);
        return holder;
    }

    public void setItems(List<VipComboContent> items)
    {
        // The list is created once and then refilled, so the adapter owns the list while the plan
        // objects are shared with the caller; a null argument leaves the list empty.
        if (this.items == null)
        {
            this.items = new ArrayList<>();
        }
        this.items.clear();
        if (items != null)
        {
            this.items.addAll(items);
        }
        selectedPosition = 0;
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int position)
    {
        if (items == null)
        {
            return;
        }
        // Out-of-range positions, negatives included, are ignored and leave the selection
        // unchanged.
        if (position >= 0 && position < items.size())
        {
            selectedPosition = position;
            notifyDataSetChanged();
        }
    }

    /**
     * Only the first plan with a matching id is changed; an empty price or no match does nothing.
     */
    public void updatePrice(long id, String price)
    {
        if (items == null || TextUtils.isEmpty(price))
        {
            return;
        }
        int index = -1;
        for (int i = 0; i<items.size(); i++)
        {
            VipComboContent content = items.get(i);
            if (id == content.id)
            {
                index = i;
                content.price = price;
                // Clearing discountPrice makes bind fall back to price, because a non-empty
                // discountPrice takes precedence there.
                content.discountPrice = "";
                break;
            }
        }
        if (index != -1)
        {
            notifyItemChanged(index);
        }
    }

    @Override
    public int getItemCount()
    {
        return items == null ? 0 : items.size();
    }

    public interface OnAIAvatarPriceClickListener
    {
        void onComboClick(VipComboContent combo);
    }

    public void setOnAIAvatarPriceClickListener(OnAIAvatarPriceClickListener listener)
    {
        clickListener = listener;
    }

    class PriceViewHolder extends RecyclerView.ViewHolder
    {
        private ConstraintLayout itemLayout;
        private TextView titleText;
        private TextView descText;
        private TextView priceText;
        private TextView freeDescText;

        public PriceViewHolder(@NonNull View itemView)
        {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.clayout_price_content);
            titleText = (TextView) itemView.findViewById(R.id.txt_title);
            descText = (TextView) itemView.findViewById(R.id.txt_desc);
            priceText = (TextView) itemView.findViewById(R.id.txt_price);
            freeDescText = (TextView) itemView.findViewById(R.id.txt_free_desc);
        }

        /**
         * Builds "¥" followed by the price, with only the first character (the currency sign) set
         * to 14dp while the digits keep the TextView's own size. Example: "68" becomes "¥68" with
         * the size span covering index 0 to 1.
         */
        private CharSequence formatPrice(String price)
        {
            String priceText = String.format("¥%s", price);
            SpannableString spannableString = new SpannableString(priceText);
            AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(ScreenUtil.dp2px(BaseApplication.getDefaultApplication(), 14));
            spannableString.setSpan(absoluteSizeSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            return spannableString;
        }

        public void bind(VipComboContent content)
        {
            if (content == null)
            {
                return;
            }
            if (!TextUtils.isEmpty(content.name))
            {
                titleText.setText(content.name);
            }
            // discountPrice is shown when non-empty, otherwise price; when both are empty the
            // price text is not touched.
            if (!TextUtils.isEmpty(content.discountPrice))
            {
                priceText.setText(formatPrice(content.discountPrice));
            }
            else if (!TextUtils.isEmpty(content.price))
            {
                priceText.setText(formatPrice(content.price));
            }
            if (!TextUtils.isEmpty(content.descr1))
            {
                descText.setText(content.descr1);
            }
            if (!TextUtils.isEmpty(content.descr2))
            {
                freeDescText.setText(content.descr2);
            }
            // Selection is decided on each bind, so both affected rows must be rebound whenever it
            // moves; only the selected card shows descr2.
            if (selectedPosition == getAdapterPosition())
            {
                itemLayout.setSelected(true);
                freeDescText.setVisibility(View.VISIBLE);
            }
            else
            {
                itemLayout.setSelected(false);
                freeDescText.setVisibility(View.GONE);
            }
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Read at click time, because the row may have moved since it was bound.
                    int currentPosition = getAdapterPosition();
                    // Tapping the card that is already selected does nothing and does not call the
                    // listener.
                    if (selectedPosition == currentPosition)
                    {
                        return;
                    }
                    int oldPosition = selectedPosition;
                    selectedPosition = currentPosition;
                    // Both rows are notified, the old one to drop its highlight and the new one to
                    // gain it. Example: moving from 0 to 2 rebinds rows 0 and 2 only.
                    notifyItemChanged(oldPosition);
                    notifyItemChanged(currentPosition);
                    if (clickListener != null)
                    {
                        clickListener.onComboClick(content);
                    }
                }
            });
        }
    }
}
