/*
 * Shows color swatches from an int array, where the marker value PALETTE_COLOR stands for a
 * palette cell. Taps are reported to one listener and the chosen swatch is highlighted. Three
 * constructors turn ints, color strings or an Integer list into that array and record the palette
 * index. The first cell created measures its own width after layout and fixes every cell's height
 * to it, so swatches are square. Selection is a single index that onBindViewHolder reads to set
 * padding and the selected flag.
 */
package com.elrebex.base.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.util.ConvertUtil;
import com.elrebex.base.util.ScreenUtil;

import java.util.List;

public class ColorListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * A marker, not a color: any array entry equal to 100 is drawn as the palette cell, and
     * setColorSelected falls back to that cell.
     */
    public static final int PALETTE_COLOR = 100;
    private int[] mColorArray;
    /**
     * Index of the palette cell, or -1 when the array has none.
     */
    private int mPaletePosition = -1;
    private int mPositionSelected = -1;
    private Context mContext;
    /**
     * Cached cell height in pixels; it is 0 until the first cell has been laid out and measured.
     */
    private int mHeight = 0;
    private OnColorSelectListener mListener;

    public ColorListAdapter(Context context, int[] colorArray) {
        mContext = context;
        mColorArray = colorArray;

        //找到调色盘的位置
        for (int i = 0; i < mColorArray.length; i++) {
            if (PALETTE_COLOR == mColorArray[i]) {
                mPaletePosition = i;
                break;
            }
        }
    }

    public ColorListAdapter(Context context, String[] colorArray) {
        mContext = context;
        // Only a non-empty array is converted. The string "PALETTE" becomes the marker, and every
        // other entry is parsed through ConvertUtil.
        if (colorArray != null && colorArray.length > 0) {
            mColorArray = new int[colorArray.length];
            for (int i = 0; i < colorArray.length; i++) {
                if (TextUtils.equals(colorArray[i], "PALETTE")) {
                    mColorArray[i] = PALETTE_COLOR;
                    mPaletePosition = i;
                } else {
                    mColorArray[i] = ConvertUtil.convertColorToInt(colorArray[i]);
                }
            }
        }
    }

    public ColorListAdapter(Context context, List<Integer> colorList) {
        mContext = context;
        // Unboxes each entry into a new int array, so later changes to colorList are not seen
        // here.
        if (colorList != null && colorList.size() > 0) {
            mColorArray = new int[colorList.size()];
            for (int i = 0; i < colorList.size(); i++) {
                mColorArray[i] = colorList.get(i);
                if (PALETTE_COLOR == colorList.get(i)) {
                    mPaletePosition = i;
                }
            }
        }
    }

    /**
     * Looks for the first entry equal to color and otherwise falls back to the palette index. For
     * example, with {red, PALETTE, blue} and green the selection becomes 1; with no palette it
     * becomes -1 and nothing is highlighted.
     */
    public void setColorSelected(int color) {
        mPositionSelected = mPaletePosition;
        for (int i = 0; i < getItemCount(); i++) {
            if (getArrayColor(i) == color) {
                mPositionSelected = i;
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns 0 for indexes outside the array instead of throwing.
     */
    private int getArrayColor(int position) {
        if (position >= 0 && position < getItemCount()) {
            return mColorArray[position];
        }
        return 0;
    }

    public int getColor(int position) {
        return getArrayColor(position);
    }

    /**
     * Returns 0 until the first cell has been measured in onCreateViewHolder.
     */
    public int getItemHeight() {
        return mHeight;
    }

    /**
     * Writes straight into the array, so position must lie inside it; only that row is rebound.
     */
    public void replaceColor(int position, int color) {
        mColorArray[position] = color;
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return mColorArray.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_color_list, parent, false);
        // Once a height is cached, new cells use it at once instead of waiting for a measure pass.
        if (mHeight != 0) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = mHeight;
            view.setLayoutParams(layoutParams);
        } else {
            // Deferred until after layout, when getWidth returns the real width. Setting the
            // height to the width makes the cell square, and the value is cached for later cells.
            view.post(() -> {
                int width = view.getWidth();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = width;
                view.setLayoutParams(layoutParams);
                mHeight = width;
            });
        }
        return new ColorHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ColorHolder colorHolder = (ColorHolder) holder;
        if (mColorArray == null || position >= getItemCount()) {
            return;
        }
        int colorValue = getArrayColor(position);
        // Palette and transparent entries get a white card with an icon. Other colors fill the
        // card and clear the icon, so a recycled holder drops its old one.
        if (PALETTE_COLOR == colorValue) {
            colorHolder.cardView.setCardBackgroundColor(ConvertUtil.convertColorToInt("#ffffff"));
            colorHolder.imageView.setImageResource(R.drawable.ic_palette);
        } else if (colorValue == ConvertUtil.convertColorToInt("#00000000")) {
            colorHolder.cardView.setCardBackgroundColor(ConvertUtil.convertColorToInt("#ffffff"));
            colorHolder.imageView.setImageResource(R.drawable.ic_transparent);
        } else {
            colorHolder.cardView.setCardBackgroundColor(getArrayColor(position));
            colorHolder.imageView.setImageDrawable(null);
            // White gets a 1dp inset background with a border drawable and a 2dp card margin so
            // the swatch stays visible. The else branch resets margins and background because
            // holders are recycled.
            if (getArrayColor(position) == ConvertUtil.convertColorToInt("#FFFFFF")) {
                ConstraintLayout.LayoutParams bgLP = (ConstraintLayout.LayoutParams) colorHolder.bgView.getLayoutParams();
                bgLP.setMargins(ScreenUtil.dp2px(1), ScreenUtil.dp2px(1), ScreenUtil.dp2px(1), ScreenUtil.dp2px(1));
                colorHolder.bgView.setLayoutParams(bgLP);

                ConstraintLayout.LayoutParams cardViewLP = (ConstraintLayout.LayoutParams) colorHolder.cardView.getLayoutParams();
                cardViewLP.setMargins(ScreenUtil.dp2px(2), ScreenUtil.dp2px(2), ScreenUtil.dp2px(2), ScreenUtil.dp2px(2));
                colorHolder.cardView.setLayoutParams(cardViewLP);

                colorHolder.bgView.setBackgroundResource(R.drawable.bg_white_color_item_shape);
            } else {
                ConstraintLayout.LayoutParams bgLP = (ConstraintLayout.LayoutParams) colorHolder.bgView.getLayoutParams();
                bgLP.setMargins(ScreenUtil.dp2px(0), ScreenUtil.dp2px(0), ScreenUtil.dp2px(0), ScreenUtil.dp2px(0));
                colorHolder.bgView.setLayoutParams(bgLP);

                ConstraintLayout.LayoutParams cardViewLP = (ConstraintLayout.LayoutParams) colorHolder.cardView.getLayoutParams();
                cardViewLP.setMargins(ScreenUtil.dp2px(1), ScreenUtil.dp2px(1), ScreenUtil.dp2px(1), ScreenUtil.dp2px(1));
                colorHolder.cardView.setLayoutParams(cardViewLP);
                colorHolder.bgView.setBackground(null);
            }
        }

        // Selected cells get 4dp padding instead of 2.5dp, which shrinks the swatch inside its
        // fixed square.
        if (position == mPositionSelected) {
            int padding = ScreenUtil.dp2px(4);
            holder.itemView.setPadding(padding, padding, padding, padding);
            holder.itemView.setSelected(true);
        } else {
            int padding = ScreenUtil.dp2px(2.5f);
            holder.itemView.setPadding(padding, padding, padding, padding);
            holder.itemView.setSelected(false);
        }
    }

    public void setOnColorSelectListener(OnColorSelectListener listener) {
        mListener = listener;
    }

    public class ColorHolder extends RecyclerView.ViewHolder {
        public View bgView;
        public CardView cardView;
        public ImageView imageView;

        public ColorHolder(View view) {
            super(view);
            bgView = view.findViewById(R.id.bgView);
            cardView = view.findViewById(R.id.viewColor);
            imageView = view.findViewById(R.id.imageView);

            // The click handler is set once per holder and reads the current layout position, so
            // it follows the holder through rebinds.
            view.setOnClickListener(v -> {
                if (mListener != null) {
                    int position = getLayoutPosition();
                    if (position != RecyclerView.NO_POSITION) {

                        boolean customColor = position > mColorArray.length ? true : false;

                        // The listener receives the color before the selection index is updated
                        // and the rows are refreshed.
                        mListener.selectColor(getArrayColor(position), customColor);
                        notifyDataSetChanged();

                        //记录选中位置
                        mPositionSelected = position;
                    }
                }
            });
        }
    }

    public interface OnColorSelectListener {
        void selectColor(int color, boolean customColor);
    }
}
