/*
 * Shows a row of color chips, each drawn as a rounded rectangle from an int color, and passes taps
 * to one listener with the chip's index and color. The adapter owns a copy of the colors.
 * setColorList replaces them all, and updateColor changes one entry at a time. The first chip is
 * drawn wider than the rest.
 */
package com.elrebex.base.adapter;

import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class ColorListAdapter2 extends RecyclerView.Adapter<ColorListAdapter2.ViewHolder> {
    /**
     * Null until setColorList is first called; after that it is an owned list that is cleared and
     * refilled.
     */
    private List<Integer> mColorList = null;
    private OnColorClickListener mColorClickListener;

    /**
     * Returns the internal list, not a copy.
     */
    public List<Integer> getColorList() {
        return mColorList;
    }

    @Override
    public int getItemCount() {
        return mColorList == null ? 0 : mColorList.size();
    }

    /**
     * A null argument empties the list instead of being ignored.
     */
    public void setColorList(List<Integer> colorList) {
        if (mColorList == null) {
            mColorList = new ArrayList<>();
        }
        mColorList.clear();
        if (colorList != null) {
            mColorList.addAll(colorList);
        }
        notifyDataSetChanged();
    }

    public void setOnColorClickListener(OnColorClickListener listener) {
        this.mColorClickListener = listener;
    }

    /**
     * Out-of-range indexes and a null or empty list are ignored; only the changed row is rebound.
     */
    public void updateColor(int pos, int color) {
        if (mColorList == null || mColorList.isEmpty()
                || pos < 0 || pos >= mColorList.size()) {
            return;
        }

        mColorList.set(pos, color);
        notifyItemChanged(pos);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (mColorList == null || position >= mColorList.size()) {
            return;
        }

        holder.bindData(position, mColorList.get(position));
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color, parent, false);
        return new ViewHolder(view);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private View mColorValueView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            mColorValueView = itemView.findViewById(R.id.view_color_value);
        }

        /**
         * Width is set on every bind because holders are recycled between the 74dp first slot and
         * the 33dp slots after it.
         */
        public void bindData(int position, int colorValue) {
            if (mColorValueView != null) {
                ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
                if (position == 0) {
                    layoutParams.width = ScreenUtil.dp2px(74);
                } else {
                    layoutParams.width = ScreenUtil.dp2px(33);
                }

                // A new drawable on each bind carries the color with 16dp corners, so chips share
                // no drawable state.
                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(colorValue);
                drawable.setCornerRadius(ScreenUtil.dp2px(16));
                drawable.setShape(GradientDrawable.RECTANGLE);
                mColorValueView.setBackground(drawable);
            }

            // The listener captures the position and color passed to this bind.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mColorClickListener != null) {
                        mColorClickListener.onColorItemClick(position, colorValue);
                    }
                }
            });
        }
    }

    public interface OnColorClickListener {
        void onColorItemClick(int pos, int color);
    }
}
