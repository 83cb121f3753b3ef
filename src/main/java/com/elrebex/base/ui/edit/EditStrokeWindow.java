/*
 * A bottom popup that edits a stroke's width and color and reports every change to an
 * OnEditStrokeListener. Width is stored as a fraction from 0 to 1 and shown on a seek bar and
 * label as 0 to 100. Color is stored as a string and shown as a rounded swatch. The window
 * switches between an overview panel and an EditColorSelectView panel, resizing itself for each. A
 * selected value of 100 opens a separate EditColorPickerWindow instead, whose live changes go
 * through the same setStrokeColor path. Every callback passes both the current width and the
 * current color, so the receiver always gets the full stroke.
 */
package com.elrebex.base.ui.edit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elrebex.base.Const;
import com.elrebex.base.R;
import com.elrebex.base.util.ConvertUtil;
import com.elrebex.base.util.ScreenUtil;

public class EditStrokeWindow extends PopupWindow implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, EditColorSelectView.OnSelectColorListener {
    /**
     * State ids compared in setViewState and onClick; only these two values are handled, and any
     * other value leaves the window unchanged.
     */
    private static int VIEW_STATE_OVERVIEW = 0;             // 概览界面
    private static int VIEW_STATE_STROKE_COLOR = 1;         // 描边颜色选择

    private OnEditStrokeListener mListener = null;
    /**
     * Starts in the overview state to match the 202 dp height set in the constructor, because
     * setViewState returns early when the requested state equals this one.
     */
    private int mCurrentViewState = VIEW_STATE_OVERVIEW;
    /**
     * Used for strings and for the decor view the picker window is shown on, so it must be a live
     * Activity while the popup is in use.
     */
    private Activity mActivity;

    private TextView mTitleTxtView;
    private SeekBar mThicknessSeekbar;
    private TextView mThicknessValueTxtView;
    private View mColorValueView;                   // 当前描边颜色View
    private LinearLayout mOverviewLayout;           // 概览界面布局
    private EditColorSelectView mColorSelectView;   // 颜色选择View

    // 窗口颜色选择器
    private EditColorPickerWindow mColorPickerWindow;

    // 描边宽度
    private float mWidthPercent;

    // 描边颜色
    private String mColorString;

    /**
     * Views are looked up and listeners attached before setStrokeWidth and setStrokeColor run,
     * because both write to the label, seek bar, swatch and select view. mListener is still null
     * here, so the starting width of 0 and white color notify nobody.
     */
    public EditStrokeWindow(Context context, Activity parentActivity) {
        super(context);
        mActivity = parentActivity;
        View contentView = View.inflate(context, R.layout.window_edit_stroke, null);
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ScreenUtil.dp2px(202));
        setBackgroundDrawable(new ColorDrawable());
        setAnimationStyle(R.style.BottomDialogTheme);

        mTitleTxtView = contentView.findViewById(R.id.txt_title);
        mThicknessSeekbar = contentView.findViewById(R.id.sb_thickness);
        mThicknessValueTxtView = contentView.findViewById(R.id.txt_thickness_value);
        mColorValueView = contentView.findViewById(R.id.view_color_value);
        mOverviewLayout = contentView.findViewById(R.id.llayout_overview);
        mColorSelectView = contentView.findViewById(R.id.customv_color_select);

        contentView.findViewById(R.id.imgv_confirm).setOnClickListener(this);
        contentView.findViewById(R.id.clayout_color).setOnClickListener(this);

        mThicknessSeekbar.setOnSeekBarChangeListener(this);
        mColorSelectView.setOnSelectColorListener(this);

        mColorSelectView.setStates(1);

        setStrokeWidth(0);
        setStrokeColor("#FFFFFF");
    }

    public void setOnEditStrokeListener(OnEditStrokeListener listener)
    {
        mListener = listener;
    }

    /**
     * Clamps and stores the fraction first, then moves the seek bar to the rounded percent. For
     * example, 0.5 is stored as 0.5 and sets progress to 50. onProgressChanged then computes 50 /
     * 100 = 0.5, finds it equal to the stored value, and does not call the listener again.
     */
    public void setStrokeWidth(float widthPercent)
    {
        updateStrokeWidthValue(widthPercent);
        mThicknessSeekbar.setProgress(Math.round(mWidthPercent * 100));
    }

    /**
     * An empty or null string is ignored and keeps the previous color. Otherwise the string must
     * be a format Color.parseColor accepts, such as #RRGGBB or #AARRGGBB, or that call throws
     * IllegalArgumentException.
     */
    public void setStrokeColor(String colorString)
    {
        if(TextUtils.isEmpty(colorString))
        {
            return;
        }
        mColorString = colorString;
        mColorSelectView.setColorSelected(Color.parseColor(mColorString));
        // The swatch is redrawn as a new rounded rectangle filled with the parsed color.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.parseColor(mColorString));
        gradientDrawable.setCornerRadius(ScreenUtil.dp2px(16));
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        mColorValueView.setBackground(gradientDrawable);
    }

    /**
     * Moves between the two panels, resizing the open popup with update() and swapping the title
     * and the visible layout. Returning early on the same state skips a needless resize.
     */
    private void setViewState(int viewState) {
        if(viewState == mCurrentViewState)
        {
            return;
        }
        mCurrentViewState = viewState;

        if(VIEW_STATE_OVERVIEW == mCurrentViewState) {
            update(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtil.dp2px(202));
            mTitleTxtView.setText(mActivity.getString(R.string.image_stroke));
            mOverviewLayout.setVisibility(View.VISIBLE);
            mColorSelectView.setVisibility(View.GONE);
        } else if(VIEW_STATE_STROKE_COLOR == mCurrentViewState) {
            update(ViewGroup.LayoutParams.MATCH_PARENT, (int) (ScreenUtil.dp2px(225) * Const.WIDTH_RATIO));
            mTitleTxtView.setText(mActivity.getString(R.string.select_stroke_color));
            mOverviewLayout.setVisibility(View.GONE);
            mColorSelectView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A new picker is created on each call and seeded with the current color. Colors it reports
     * while changing are applied and forwarded at once, and onColorConfirm does nothing. If the
     * activity has no window or decor view, the picker is built but never shown.
     */
    private void showColorPickerWindow() {
        mColorPickerWindow = new EditColorPickerWindow(mActivity, mActivity, ConvertUtil.convertColorToInt(mColorString));
        mColorPickerWindow.setWindowTitle(mActivity.getResources().getString(R.string.select_stroke_color));
        mColorPickerWindow.setOnColorChangeListener(new EditColorPickerWindow.OnColorChangeListener() {
            @Override
            public void onColorChange(int color) {
                // The isEmpty test runs first so parseColor never sees an empty string. Equal
                // colors are skipped so the listener is not called for a no-op.
                if(TextUtils.isEmpty(mColorString) || Color.parseColor(mColorString) != color)
                {
                    setStrokeColor(ConvertUtil.convertColorToString(color, true));

                    if (mListener != null) {
                        mListener.onEditStrokeChanged(mWidthPercent, mColorString);
                    }
                }
            }

            @Override
            public void onColorConfirm(int color) {

            }
        });
        if(mActivity.getWindow() == null || mActivity.getWindow().getDecorView() == null)
        {
            return;
        }
        mColorPickerWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);

    }

    /**
     * Clamps to the range 0 to 1 and shows the rounded percent. For example, 1.3 becomes 1 and the
     * label shows "100"; -0.2 becomes 0 and shows "0"; 0.456 stays as it is and shows "46".
     */
    private void updateStrokeWidthValue(float widthPercent)
    {
        mWidthPercent = widthPercent;
        if(mWidthPercent < 0)
        {
            mWidthPercent = 0;
        }
        if(mWidthPercent > 1)
        {
            mWidthPercent = 1;
        }

        mThicknessValueTxtView.setText(String.valueOf(Math.round(mWidthPercent * 100)));
    }

    /**
     * The confirm button acts as "back" in the color state and closes the popup in the overview
     * state. Tapping the color row opens the color state.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if(R.id.imgv_confirm == viewId)
        {
            if(VIEW_STATE_OVERVIEW == mCurrentViewState)
            {
                dismiss();
            }
            else if(VIEW_STATE_STROKE_COLOR == mCurrentViewState)
            {
                setViewState(VIEW_STATE_OVERVIEW);
            }
        }
        else if(R.id.clayout_color == viewId)
        {
            setViewState(VIEW_STATE_STROKE_COLOR);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress 0 to 100 maps to a fraction 0.0 to 1.0. The listener is called only when this
        // differs from the stored width, which filters out the echo from setStrokeWidth.
        float widthPercent = progress / 100.0f;
        if(widthPercent != mWidthPercent)
        {
            updateStrokeWidthValue(widthPercent);

            if(mListener != null)
            {
                mListener.onEditStrokeChanged(mWidthPercent, mColorString);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {


    }

    /**
     * A value of 100 opens the picker window and is not applied as a color. Any other value goes
     * through the same equal-color check as the picker before it is stored and reported.
     */
    @Override
    public void onSelectColor(int color) {
        if(100 == color)
        {
            showColorPickerWindow();
            return;
        }

        if(TextUtils.isEmpty(mColorString) || Color.parseColor(mColorString) != color)
        {
            setStrokeColor(ConvertUtil.convertColorToString(color, true));
            if(mListener != null)
            {
                mListener.onEditStrokeChanged(mWidthPercent, mColorString);
            }
        }
    }

    /**
     * Each call carries the width fraction (0 to 1) and the color string as setStrokeColor stored
     * it.
     */
    public interface OnEditStrokeListener {
        void onEditStrokeChanged(float widthPercent, String color);
    }
}
