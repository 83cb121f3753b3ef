/*
 * Shows a bottom popup with three sliders that set a reflection's gap, transparency and fade. Each
 * value is stored as a fraction from 0 to 1 and shown as a whole percent. Tapping one of the three
 * function labels shows that slider's panel, hides the other two and marks only that label as
 * selected; the fade panel is shown first. Slider moves arrive in onProgressChanged, which turns
 * progress into progress / 100, clamps and stores it through the matching update method, and
 * passes all three current values to the listener together. The public setters store a value first
 * and then move the slider, so the slider event that follows usually equals the stored value and
 * does not reach the listener.
 */
package com.elrebex.base.ui.edit;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elrebex.base.R;
import com.elrebex.base.util.ScreenUtil;

/**
 * 倒影功能框
 */
public class EditReflectionWindow extends PopupWindow implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private Activity mActivity;
    private TextView mTitleTxtView;
    // 间距
    private LinearLayout mGapLayout;
    private TextView mGapFuncTxtView;
    private SeekBar mGapSeekbar;
    private TextView mGapValueTxtView;
    /**
     * Fraction in 0..1, written only through updateReflectionGapValue. The same rule holds for
     * mTransparencyValue and mFadeValue.
     */
    private float mGapPercent;
    // 透明度
    private LinearLayout mTransparencyLayout;
    private TextView mTransparencyFuncTxtView;
    private SeekBar mTransparencySeekbar;
    private TextView mTransparencyValueTxtView;
    private float mTransparencyValue;
    // 渐隐
    private LinearLayout mFadeLayout;
    private TextView mFadeFuncTxtView;
    private SeekBar mFadeSeekbar;
    private TextView mFadeValueTxtView;
    private float mFadeValue;

    private OnEditReflectionListener mListener = null;

    public EditReflectionWindow(Context context, Activity activity) {
        super(context);

        mActivity = activity;

        View rootView = View.inflate(context, R.layout.window_edit_reflection, null);
        setContentView(rootView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ScreenUtil.dp2px(202));
        // 设置透明背景
        setBackgroundDrawable(new ColorDrawable());
        setAnimationStyle(R.style.BottomDialogTheme);

        mTitleTxtView = rootView.findViewById(R.id.txt_title);
        // 间距
        mGapLayout = rootView.findViewById(R.id.llayout_gap);
        mGapSeekbar = rootView.findViewById(R.id.sb_gap);
        mGapValueTxtView = rootView.findViewById(R.id.txt_gap_value);
        mGapFuncTxtView = rootView.findViewById(R.id.txt_gap_func);
        // 透明度
        mTransparencyLayout = rootView.findViewById(R.id.llayout_transparency);
        mTransparencySeekbar = rootView.findViewById(R.id.sb_transparency);
        mTransparencyValueTxtView = rootView.findViewById(R.id.txt_transparency_value);
        mTransparencyFuncTxtView = rootView.findViewById(R.id.txt_transparency_func);
        // 渐隐
        mFadeLayout = rootView.findViewById(R.id.llayout_fade);
        mFadeSeekbar = rootView.findViewById(R.id.sb_fade);
        mFadeValueTxtView = rootView.findViewById(R.id.txt_fade_value);
        mFadeFuncTxtView = rootView.findViewById(R.id.txt_fade_func);

        rootView.findViewById(R.id.imgv_confirm).setOnClickListener(this);
        // 间距
        mGapSeekbar.setOnSeekBarChangeListener(this);
        mGapFuncTxtView.setOnClickListener(this);
        // 透明度
        mTransparencySeekbar.setOnSeekBarChangeListener(this);
        mTransparencyFuncTxtView.setOnClickListener(this);
        // 渐隐
        mFadeSeekbar.setOnSeekBarChangeListener(this);
        mFadeFuncTxtView.setOnClickListener(this);

        // 设置默认参数
        setReflectionGap(0.0f);
        // The defaults are gap 0, transparency 0.5 and fade 0. No listener is set yet, so they
        // produce no callback.
        setReflectionTransparency(0.5f);
        setReflectionFade(0.0f);

        // Fade is the panel that is visible when the window first opens.
        switchFadeState();
    }

    /**
     * Each switch method sets all three panels and all three labels, so after any call exactly one
     * panel is visible and one label is selected.
     */
    private void switchFadeState() {
        mGapLayout.setVisibility(View.GONE);
        mTransparencyLayout.setVisibility(View.GONE);
        mFadeLayout.setVisibility(View.VISIBLE);

        mGapFuncTxtView.setSelected(false);
        mTransparencyFuncTxtView.setSelected(false);
        mFadeFuncTxtView.setSelected(true);
    }

    private void switchGapState() {
        mGapLayout.setVisibility(View.VISIBLE);
        mTransparencyLayout.setVisibility(View.GONE);
        mFadeLayout.setVisibility(View.GONE);

        mGapFuncTxtView.setSelected(true);
        mTransparencyFuncTxtView.setSelected(false);
        mFadeFuncTxtView.setSelected(false);
    }

    private void switchTransparencyState() {
        mGapLayout.setVisibility(View.GONE);
        mTransparencyLayout.setVisibility(View.VISIBLE);
        mFadeLayout.setVisibility(View.GONE);

        mGapFuncTxtView.setSelected(false);
        mTransparencyFuncTxtView.setSelected(true);
        mFadeFuncTxtView.setSelected(false);
    }

    /**
     * Clamps to 0..1 and shows the value times 100, rounded. For example, 1.2 becomes 1.0 and
     * shows 100, and 0.456 shows 46. The slider itself is not moved here.
     */
    private void updateReflectionFade(float percent) {
        mFadeValue = percent;
        if (mFadeValue < 0.0f) {
            mFadeValue = 0.0f;
        }

        if (mFadeValue > 1.0f) {
            mFadeValue = 1.0f;
        }

        mFadeValueTxtView.setText(String.valueOf(Math.round(mFadeValue * 100)));
    }

    /**
     * Applies the same clamp and display as updateReflectionFade to the gap value.
     */
    private void updateReflectionGapValue(float percent) {
        mGapPercent = percent;
        if (mGapPercent < 0.0f) {
            mGapPercent = 0.0f;
        }

        if (mGapPercent > 1.0f) {
            mGapPercent = 1.0f;
        }

        mGapValueTxtView.setText(String.valueOf(Math.round(mGapPercent * 100)));
    }

    /**
     * Applies the same clamp and display as updateReflectionFade to the transparency value.
     */
    private void updateReflectionTransparency(float percent) {
        mTransparencyValue = percent;
        if (mTransparencyValue < 0.0f) {
            mTransparencyValue = 0.0f;
        }

        if (mTransparencyValue > 1.0f) {
            mTransparencyValue = 1.0f;
        }

        mTransparencyValueTxtView.setText(String.valueOf(Math.round(mTransparencyValue * 100)));
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (R.id.imgv_confirm == id) {
            dismiss();
        } else if (R.id.txt_gap_func == id) {
            switchGapState();
        } else if (R.id.txt_transparency_func == id) {
            switchTransparencyState();
        } else if (R.id.txt_fade_func == id) {
            switchFadeState();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // 数值的更新
        if (mGapSeekbar == seekBar) {
            // 间距
            float percent = progress / 100.0f;
            // A value equal to the stored one means a setter has already stored it, so neither the
            // text nor the listener is updated. For example, setReflectionGap(0.5f) stores 0.5 and
            // sets progress 50, and 50 / 100.0f is 0.5, so the method stops here.
            if (percent == mGapPercent) {
                return;
            }

            updateReflectionGapValue(percent);
        } else if (mTransparencySeekbar == seekBar) {
            // 透明度
            float percent = progress / 100.0f;
            if (percent == mTransparencyValue) {
                return;
            }

            updateReflectionTransparency(percent);
        } else if (mFadeSeekbar == seekBar) {
            // 渐隐
            float percent = progress / 100.0f;
            if (percent == mFadeValue) {
                return;
            }

            updateReflectionFade(percent);
        } else {
            // Any other SeekBar is ignored and never notifies the listener.
            return;
        }

        // 通知监听者更新
        if (null != mListener) {
            // fromUser is not checked, so a setter whose value is not a whole percent can also
            // notify. For example, setReflectionFade(0.333f) stores 0.333 and sets progress 33. If
            // that moves the slider, this method then stores 0.33 and calls the listener.
            mListener.onEditReflectionChanged(mGapPercent, mTransparencyValue, mFadeValue);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    public void setOnEditReflectionListener(OnEditReflectionListener listener) {
        mListener = listener;
    }

    /**
     * Stores the clamped value before moving the slider. This order is what lets onProgressChanged
     * recognise the resulting event by equality.
     */
    public void setReflectionFade(float fade) {
        updateReflectionFade(fade);
        mFadeSeekbar.setProgress(Math.round(mFadeValue * 100));
    }

    public void setReflectionGap(float gap) {
        updateReflectionGapValue(gap);
        mGapSeekbar.setProgress(Math.round(mGapPercent * 100));
    }

    public void setReflectionTransparency(float transparency) {
        updateReflectionTransparency(transparency);
        mTransparencySeekbar.setProgress(Math.round(mTransparencyValue * 100));
    }

    public void setWindowTitle(String title) {
        mTitleTxtView.setText(title);
    }

    public interface OnEditReflectionListener {
        void onEditReflectionChanged(float gap, float transparency, float fade);
    }
}
