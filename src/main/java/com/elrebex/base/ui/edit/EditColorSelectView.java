/*
 * Lays out color swatches in a seven-column RecyclerView grid inside a FrameLayout, inset 16 dp on
 * each side. Only setStates creates the adapter, choosing the background or normal palette from
 * Const. setStates must therefore run before resetColorSelect, setColorSelected or any tap is
 * handled, because all three use the adapter. A tap turns the tapped position into its color,
 * marks that color selected in the adapter, then passes it to the OnSelectColorListener if one is
 * set.
 */
package com.elrebex.base.ui.edit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.Const;
import com.elrebex.base.adapter.ColorListAdapter;
import com.elrebex.base.listener.OnRecyclerViewItemClickListener;
import com.elrebex.base.ui.recyclerView.RecyclerViewItemDecoration;
import com.elrebex.base.util.ScreenUtil;

public class EditColorSelectView extends FrameLayout {

    public static final int TYPE_BG = 0;
    public static final int TYPE_NORMAL = 1;

    private ColorListAdapter colorListAdapter;
    private Context mContext;
    private RecyclerView rvColorList;
    private OnSelectColorListener onSelectColorListener;

    public interface OnSelectColorListener {
        void onSelectColor(@ColorInt int color);
    }

    public void setOnSelectColorListener(OnSelectColorListener onSelectColorListener) {
        this.onSelectColorListener = onSelectColorListener;
    }

    public EditColorSelectView(@NonNull Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    public EditColorSelectView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    public EditColorSelectView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        init();
    }

    /**
     * All three constructors call this. It builds the list without an adapter, so the grid stays
     * empty until setStates supplies one.
     */
    public void init() {
        int itemSpace = ScreenUtil.dp2px(1);
        rvColorList = new RecyclerView(mContext);
        rvColorList.addOnItemTouchListener(new OnColorListSelectListener(rvColorList));
        rvColorList.addItemDecoration(new RecyclerViewItemDecoration(itemSpace, 0, itemSpace, itemSpace * 2));
        // Arguments are 7 spans, orientation 1 (vertical) and no reversed layout.
        GridLayoutManager layoutManager = new GridLayoutManager(mContext, 7, 1, false);
        rvColorList.setLayoutManager(layoutManager);
        ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(ScreenUtil.dp2px(16), 0, ScreenUtil.dp2px(16), 0);
        rvColorList.setLayoutParams(layoutParams);
        this.addView(rvColorList);
    }

    /**
     * Selection is keyed by color value, as onItemClick shows, so this passes the color 0 rather
     * than a list position.
     */
    public void resetColorSelect() {
        colorListAdapter.setColorSelected(0);
    }

    public void setColorSelected(@ColorInt int colorSelected) {
        colorListAdapter.setColorSelected(colorSelected);
    }

    class OnColorListSelectListener extends OnRecyclerViewItemClickListener {

        public OnColorListSelectListener(RecyclerView recyclerView) {
            super(recyclerView);
        }

        @Override
        public void onItemClick(RecyclerView.ViewHolder vh) {
            int position = vh.getAdapterPosition();
            @ColorInt int newColor = colorListAdapter.getColor(position);
            // The adapter records the new selection before the listener is called, so the grid
            // state is already updated when the callback runs.
            colorListAdapter.setColorSelected(newColor);

            if (null != onSelectColorListener) {
                onSelectColorListener.onSelectColor(newColor);
            }

        }
    }

    /**
     * TYPE_BG selects Const.BG_COLOR_LIST, and any other value, not only TYPE_NORMAL, selects
     * Const.NORMAL_COLOR_LIST. Each call builds a fresh adapter, so any selection held by the
     * previous adapter is dropped with it.
     */
    public void setStates(int type) {
        if (type == TYPE_BG) {
            colorListAdapter = new ColorListAdapter(mContext, Const.BG_COLOR_LIST);
        } else {
            colorListAdapter = new ColorListAdapter(mContext, Const.NORMAL_COLOR_LIST);
        }
        rvColorList.setAdapter(colorListAdapter);
    }

}
