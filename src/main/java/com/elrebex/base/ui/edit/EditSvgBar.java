/*
 * An inline panel for editing an SVG sticker's transparency and colors. It has an overview with a
 * transparency seek bar and a horizontal list of the sticker's colors. Tapping a list item
 * switches to a color-selection panel and remembers that item's index. Colors later chosen in the
 * EditColorSelectView, or in an EditColorPickerWindow opened by the value 100, are written into
 * the adapter at that index and reported with it. Transparency is reported on every seek bar
 * change with isFinished false, and once more with true when the drag ends. Hiding the panel
 * resets it to the overview and dismisses any open picker. setParentActivity must be called before
 * the state changes or the picker opens, since both use mActivity.
 */
package com.elrebex.base.ui.edit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.adapter.ColorListAdapter2;
import com.elrebex.base.util.ScreenUtil;

import java.util.List;

public class EditSvgBar extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        ColorListAdapter2.OnColorClickListener, EditColorSelectView.OnSelectColorListener {
    /**
     * State ids compared in setViewState and onClick; no other values are handled.
     */
    private static int VIEW_STATE_OVERVIEW = 0;    // 贴纸概览界面
    private static int VIEW_STATE_SELECT_COLOR = 1; // 选择颜色界面

    /**
     * Null until setParentActivity is called. setViewState and showColorPickerWindow call methods
     * on it without a null check.
     */
    private Activity mActivity = null;
    private OnSvgEditListener mListener = null;
    /**
     * Starts in the overview state, and setViewState ignores a request for the state already
     * current.
     */
    private int mCurrentViewState = VIEW_STATE_OVERVIEW;

    // 待选中的颜色索引
    private int mSelectedColorIndex = -1;

    // 透明度
    private float mTransparency;

    private TextView mTitleTxtView;
    private SeekBar mTransparencySeekbar;
    private LinearLayout mOverviewLayout; // 概览界面布局
    private EditColorSelectView mColorSelectView;
    private RecyclerView mColorListRecyView;

    private EditColorPickerWindow mColorPickerWindow;

    private ColorListAdapter2 mColorListAdapter;

    public EditSvgBar(Context context) {
        this(context, null);
    }

    public EditSvgBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The layout is inflated into this view itself, which is why findViewById is called on this
     * view directly.
     */
    public EditSvgBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View.inflate(context, R.layout.view_svg_bar_edit, this);

        mTitleTxtView = findViewById(R.id.txt_title);
        mTransparencySeekbar = findViewById(R.id.sb_transparency);
        mOverviewLayout = findViewById(R.id.llayout_overview);
        mColorSelectView = findViewById(R.id.customv_color_select);
        mColorListRecyView = findViewById(R.id.recyv_color_list);

        findViewById(R.id.imgv_confirm).setOnClickListener(this);
        mTransparencySeekbar.setOnSeekBarChangeListener(this);
        mColorSelectView.setOnSelectColorListener(this);

        mColorListRecyView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mColorListAdapter = new ColorListAdapter2();
        mColorListAdapter.setOnColorClickListener(this);
        mColorListRecyView.setAdapter(mColorListAdapter);
        // Every color item gets equal horizontal spacing from dp2px(3) on each side. The last item
        // gets a wider right gap from dp2px(18). For example, with four colors only position 3
        // gets the wider right offset.
        mColorListRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.set(ScreenUtil.dp2px(3), 0, ScreenUtil.dp2px(3), 0);
                int position = parent.getChildAdapterPosition(view);
                if (parent.getAdapter().getItemCount() - 1 == position) {
                    outRect.right = ScreenUtil.dp2px(18);
                }
            }
        });

        mColorSelectView.setStates(1);

        // mTransparency starts at 0, so passing 1 gets past the equality check and moves the seek
        // bar to 100.
        setSvgTransparency(1);
    }

    /**
     * 设置Svg透明度
     *
     * @param transparency
     */
    public void setSvgTransparency(float transparency) {
        // The equality test avoids moving the seek bar for an unchanged value. The progress is
        // truncated, not rounded: 0.257 gives progress 25, and 0.999 gives 99. The resulting
        // onProgressChanged then calls the listener only if progress / 100 differs from the stored
        // value.
        if (mTransparency == transparency) {
            return;
        }
        setTransparencyImpl(transparency);
        mTransparencySeekbar.setProgress((int) (mTransparency * 100));
    }

    /**
     * 设置svg颜色列表
     *
     * @param colorList
     */
    public void setSvgColorList(List<Integer> colorList) {
        // A null or empty list hides the color strip. Otherwise the strip is shown and the list is
        // handed to the adapter.
        if (colorList == null || colorList.isEmpty()) {
            if (mColorListRecyView != null) {
                mColorListRecyView.setVisibility(GONE);
            }
        } else {
            if (mColorListRecyView != null) {
                mColorListRecyView.setVisibility(VISIBLE);
            }
            if (mColorListAdapter != null) {
                mColorListAdapter.setColorList(colorList);
            }
        }
    }

    /**
     * Clamps to the range 0 to 1. For example, -0.1 becomes 0 and 1.5 becomes 1.
     */
    private void setTransparencyImpl(float transparency) {
        mTransparency = transparency;
        if (mTransparency < 0) {
            mTransparency = 0;
        }
        if (mTransparency > 1) {
            mTransparency = 1;
        }
    }

    /**
     * 设置父Activity
     *
     * @param parentActivity
     */
    public void setParentActivity(Activity parentActivity) {
        mActivity = parentActivity;
    }

    public void setOnSvgEditListener(OnSvgEditListener listener) {
        mListener = listener;
    }

    /**
     * Only swaps the title and which panel is visible. This bar is not resized between states.
     */
    private void setViewState(int viewState) {
        if (viewState == mCurrentViewState) {
            return;
        }
        mCurrentViewState = viewState;

        // 贴纸概览界面
        if (VIEW_STATE_OVERVIEW == mCurrentViewState) {
            mTitleTxtView.setText(mActivity.getString(R.string.sticker_style));
            mOverviewLayout.setVisibility(View.VISIBLE);
            mColorSelectView.setVisibility(View.GONE);
        }
        // 贴纸选色界面
        else if (VIEW_STATE_SELECT_COLOR == mCurrentViewState) {
            mTitleTxtView.setText(mActivity.getString(R.string.select_sticker_color));
            mOverviewLayout.setVisibility(View.GONE);
            mColorSelectView.setVisibility(View.VISIBLE);
        }
    }

    private void showColorPickerWindow() {
        // The picker is seeded with 0 unless a list item has been selected and its index is still
        // inside the adapter's current list. In that case it is seeded with that item's color.
        int color = 0;
        if (mColorListAdapter != null && mSelectedColorIndex >= 0) {
            // 获取颜色列表
            List<Integer> colorList = mColorListAdapter.getColorList();
            if (colorList != null && !colorList.isEmpty()) {
                if (mSelectedColorIndex >= 0 && mSelectedColorIndex < colorList.size()) {
                    color = colorList.get(mSelectedColorIndex);
                }
            }
        }

        mColorPickerWindow = new EditColorPickerWindow(mActivity, mActivity, color);
        mColorPickerWindow.setWindowTitle(mActivity.getResources().getString(R.string.select_sticker_color));
        mColorPickerWindow.setOnColorChangeListener(new EditColorPickerWindow.OnColorChangeListener() {
            @Override
            public void onColorChange(int color) {
                // Live picker changes go through onSelectColor, so they are written into the list
                // and reported at the selected index, just like taps in the select view.
                onSelectColor(color);
            }

            @Override
            public void onColorConfirm(int color) {
            }
        });
        // Without a window or decor view the picker is built but never shown.
        if (mActivity.getWindow() == null || mActivity.getWindow().getDecorView() == null) {
            return;
        }
        mColorPickerWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);

    }

    /**
     * In the overview state the confirm button closes the bar and calls onSvgEditBarClosed. In the
     * color state it only returns to the overview.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (R.id.imgv_confirm == viewId) {
            if (VIEW_STATE_OVERVIEW == mCurrentViewState) {
                // Setting GONE calls onVisibilityChanged, which resets the state and dismisses any
                // open picker before the listener is told.
                setVisibility(GONE);

                if (mListener != null) {
                    mListener.onSvgEditBarClosed();
                }
            } else if (VIEW_STATE_SELECT_COLOR == mCurrentViewState) {
                setViewState(VIEW_STATE_OVERVIEW);
            }
        }
    }

    /**
     * Remembers which list position later color choices apply to. It also pre-selects that item's
     * current color in the select view.
     */
    @Override
    public void onColorItemClick(int position, int color) {
        // 进入选色界面
        setViewState(VIEW_STATE_SELECT_COLOR);
        mSelectedColorIndex = position;
        if (mColorSelectView != null) {
            mColorSelectView.setColorSelected(color);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only the transparency seek bar is handled. Values equal to the stored one are dropped,
        // so an echo from setSvgTransparency does not notify.
        if (seekBar == mTransparencySeekbar) {
            float transparency = progress / 100.0f;
            if (transparency == mTransparency) {
                return;
            }

            setTransparencyImpl(transparency);
            if (mListener != null) {
                mListener.onSvgBarTransparencyChanged(mTransparency, false);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Sends the final stored transparency once the drag ends, with isFinished true.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar == mTransparencySeekbar) {
            if (mListener != null) {
                mListener.onSvgBarTransparencyChanged(mTransparency, true);
            }
        }
    }

    /**
     * A value of 100 opens the picker and is not used as a color. While no list item has been
     * selected (index -1), other colors are ignored. Otherwise the adapter is updated before the
     * listener is called.
     */
    @Override
    public void onSelectColor(int color) {
        if (100 == color) {
            showColorPickerWindow();
            return;
        }

        if (mSelectedColorIndex >= 0) {
            if(mColorListAdapter != null)
            {
                mColorListAdapter.updateColor(mSelectedColorIndex, color);
            }
            if (mListener != null) {
                mListener.onSvgBarColorChanged(mSelectedColorIndex, color);
            }
        }
    }

    /**
     * onVisibilityChanged is also called when an ancestor's visibility changes. The check keeps
     * the reset for the case where this view itself becomes GONE.
     */
    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (this == changedView) {
            if (View.GONE == visibility) {
                setViewState(VIEW_STATE_OVERVIEW);

                if (mColorPickerWindow != null && mColorPickerWindow.isShowing()) {
                    mColorPickerWindow.dismiss();
                }
            }
        }
    }

    /**
     * Color changes are identified by their position in the list given to setSvgColorList.
     * isFinished is false during a drag and true when it ends.
     */
    public interface OnSvgEditListener {
        void onSvgEditBarClosed();
        void onSvgBarColorChanged(int index, int color);
        void onSvgBarTransparencyChanged(float transparency, boolean isFinished);
    }
}
