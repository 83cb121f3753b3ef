/*
 * Presents a bottom popup with three tabs (brightness, contrast and saturation); only the selected
 * tab's row is visible, and each row holds a SeekBar and a value label. Moving a bar maps its
 * integer progress to a float, clamps and stores it, and shows it as an integer from -50 to 50.
 * The float goes to the OnEditColorTuningListener only when it differs from the stored value. The
 * public setters run the same mapping in reverse and move the bar. The constructor sets the
 * starting values while no listener is attached, so those defaults are never reported.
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
 * 图片调色界面
 */

public class EditColorTuningWindow extends PopupWindow implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    // 亮度栏
    private LinearLayout mBrightnessLayout;
    private TextView mBrightnessFuncTxtView;
    private SeekBar mBrightnessSeekbar;
    private TextView mBrightnessValueTxtView;
    /**
     * Current brightness, kept between -0.5 and 0.5 by updateBrightnessValue; starts at 0.0.
     */
    private float mBrightness;

    // 对比度栏
    private LinearLayout mContrastLayout;
    private TextView mContrastFuncTxtView;
    private SeekBar mContrastSeekbar;
    private TextView mContrastValueTxtView;
    /**
     * Current contrast, kept between 0.5 and 1.5; starts at 1.0.
     */
    private float mContrast;

    // 饱和度栏
    private LinearLayout mSaturationLayout;
    private TextView mSaturationFuncTxtView;
    private SeekBar mSaturationSeekbar;
    private TextView mSaturationValueTxtView;
    /**
     * Current saturation, kept between 0.0 and 2.0; starts at 1.0.
     */
    private float mSaturation;

    private Activity mActivity;

    private OnEditColorTuningListener mListener = null;

    // 调色监听器
    public interface OnEditColorTuningListener {
        void onEditBrightnessChanged(float value);

        void onEditContrastChanged(float value);

        void onEditSaturationChanged(float value);
    }

    /**
     * Widgets are looked up and listeners attached before the initial setters run. The setters
     * write to the labels and bars, and the onProgressChanged calls they trigger compare against
     * the bar fields.
     */
    public EditColorTuningWindow(Context context, Activity activity) {
        super(context);

        mActivity = activity;

        View contentView = View.inflate(context, R.layout.window_edit_color_tuning, null);
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ScreenUtil.dp2px(202));

        setBackgroundDrawable(new ColorDrawable());
        setAnimationStyle(R.style.BottomDialogTheme);

        mBrightnessLayout = (LinearLayout) contentView.findViewById(R.id.llayout_brightness);
        mBrightnessSeekbar = (SeekBar) contentView.findViewById(R.id.sb_brightness);
        mBrightnessValueTxtView = (TextView) contentView.findViewById(R.id.txt_brightness_value);
        mBrightnessFuncTxtView = (TextView) contentView.findViewById(R.id.txt_brightness_func);

        mContrastLayout = (LinearLayout) contentView.findViewById(R.id.llayout_contrast);
        mContrastSeekbar = (SeekBar) contentView.findViewById(R.id.sb_contrast);
        mContrastValueTxtView = (TextView) contentView.findViewById(R.id.txt_contrast_value);
        mContrastFuncTxtView = (TextView) contentView.findViewById(R.id.txt_contrast_func);

        mSaturationLayout = (LinearLayout) contentView.findViewById(R.id.llayout_saturation);
        mSaturationSeekbar = (SeekBar) contentView.findViewById(R.id.sb_saturation);
        mSaturationValueTxtView = (TextView) contentView.findViewById(R.id.txt_saturation_value);
        mSaturationFuncTxtView = (TextView) contentView.findViewById(R.id.txt_saturation_func);

        contentView.findViewById(R.id.imgv_confirm).setOnClickListener(this);

        mBrightnessSeekbar.setOnSeekBarChangeListener(this);
        mBrightnessFuncTxtView.setOnClickListener(this);

        mContrastSeekbar.setOnSeekBarChangeListener(this);
        mContrastFuncTxtView.setOnClickListener(this);

        mSaturationSeekbar.setOnSeekBarChangeListener(this);
        mSaturationFuncTxtView.setOnClickListener(this);

        // 设置进度条最大值
        mBrightnessSeekbar.setMax(100);
        mContrastSeekbar.setMax(100);
        // 饱和度范围 0.0 - 2.0
        mSaturationSeekbar.setMax(200);

        // 控件初始化
        setBrightness(0.0f);
        // Each starting value lands on a known step: contrast 1.0 gives progress 50 and saturation
        // 1.0 gives progress 100. The onProgressChanged these cause finds the same value already
        // stored, so nothing is forwarded.
        setContrast(1.0f);
        setSaturation(1.0f);

        // 初始默认状态为亮度设置
        switchBrightnessState();
    }

    /**
     * The three switch methods mirror each other. Each shows one row, hides the other two and
     * marks only its own tab selected, so exactly one tab is active at a time.
     */
    private void switchBrightnessState() {
        mBrightnessLayout.setVisibility(View.VISIBLE);
        mContrastLayout.setVisibility(View.GONE);
        mSaturationLayout.setVisibility(View.GONE);

        mBrightnessFuncTxtView.setSelected(true);
        mContrastFuncTxtView.setSelected(false);
        mSaturationFuncTxtView.setSelected(false);
    }

    private void switchContrastState() {
        mBrightnessLayout.setVisibility(View.GONE);
        mContrastLayout.setVisibility(View.VISIBLE);
        mSaturationLayout.setVisibility(View.GONE);

        mBrightnessFuncTxtView.setSelected(false);
        mContrastFuncTxtView.setSelected(true);
        mSaturationFuncTxtView.setSelected(false);
    }

    private void switchSaturationState() {
        mBrightnessLayout.setVisibility(View.GONE);
        mContrastLayout.setVisibility(View.GONE);
        mSaturationLayout.setVisibility(View.VISIBLE);

        mBrightnessFuncTxtView.setSelected(false);
        mContrastFuncTxtView.setSelected(false);
        mSaturationFuncTxtView.setSelected(true);
    }

    private void updateBrightnessValue(float value) {
        mBrightness = value;
        if (mBrightness < -0.5f) {
            mBrightness = -0.5f;
        }
        if (mBrightness > 0.5f) {
            mBrightness = 0.5f;
        }

        // The label is the value times 100 truncated toward zero, so -0.5..0.5 reads -50..50; for
        // example, 0.25 shows 25.
        mBrightnessValueTxtView.setText(String.valueOf((int) (mBrightness * 100.0f)));
    }

    private void updateContrastValue(float value) {
        mContrast = value;
        if (mContrast < 0.5f) {
            mContrast = 0.5f;
        }
        if (mContrast > 1.5f) {
            mContrast = 1.5f;
        }

        // The label is the offset from 1.0 times 100, so 0.5..1.5 reads -50..50; for example, 1.5
        // shows 50.
        mContrastValueTxtView.setText(String.valueOf((int) ((mContrast - 1.0f) * 100.0f)));
    }

    private void updateSaturationValue(float value) {
        mSaturation = value;
        if (mSaturation < 0.0f) {
            mSaturation = 0.0f;
        }
        if (mSaturation > 2.0f) {
            mSaturation = 2.0f;
        }

        // The offset from 1.0 is halved before scaling so the wider 0..2 range also reads -50..50;
        // for example, 1.5 shows 25 and 0.0 shows -50.
        mSaturationValueTxtView.setText(String.valueOf((int) (((mSaturation - 1.0f) / 2.0f) * 100.0f)));
    }

    @Override
    public void onClick(View v) {
        // The confirm button only closes the window. Values were already delivered while the bars
        // moved, so there is no separate confirm callback.
        int id = v.getId();
        if (R.id.imgv_confirm == id) {
            dismiss();
        } else if (R.id.txt_brightness_func == id) {
            switchBrightnessState();
        } else if (R.id.txt_contrast_func == id) {
            switchContrastState();
        } else if (R.id.txt_saturation_func == id) {
            switchSaturationState();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Do nothing
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Do nothing
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (mBrightnessSeekbar == seekBar) {
            // Progress 0, 50 and 100 map to -0.5, 0.0 and 0.5.
            float temp = (progress - 50) / 100.0f;
            // Skipping equal values keeps a setter-driven bar move from being reported, because
            // the setter stores the value before moving the bar.
            if (temp != mBrightness) {
                updateBrightnessValue(temp);
                if (null != mListener) {
                    mListener.onEditBrightnessChanged(mBrightness);
                }
            }
        } else if (mContrastSeekbar == seekBar) {
            // Progress 0, 50 and 100 map to 0.5, 1.0 and 1.5.
            float temp = (progress + 50) / 100.0f;
            if (temp != mContrast) {
                updateContrastValue(temp);
                if (null != mListener) {
                    mListener.onEditContrastChanged(mContrast);
                }
            }
        } else if (mSaturationSeekbar == seekBar) {
            // Progress 0, 100 and 200 map to 0.0, 1.0 and 2.0.
            float temp = progress / 100.0f;
            if (temp != mSaturation) {
                updateSaturationValue(temp);
                if (null != mListener) {
                    mListener.onEditSaturationChanged(mSaturation);
                }
            }
        }
    }

    /**
     * Out-of-range input is clamped before the bar moves; for example, 0.8 becomes 0.5 and
     * progress 100. Values finer than a hundredth do not survive the round trip: 0.123 gives
     * progress 62, and when that moves the bar, onProgressChanged computes 0.12, stores it and
     * reports it to the listener.
     */
    public void setBrightness(float brightness) {
        updateBrightnessValue(brightness);
        mBrightnessSeekbar.setProgress((int) ((mBrightness + 0.5f) * 100.0f));
    }

    public void setContrast(float contrast) {
        updateContrastValue(contrast);
        // Contrast maps back by subtracting 0.5; for example, 1.25 gives progress 75.
        mContrastSeekbar.setProgress((int) ((mContrast - 0.5f) * 100.0f));
    }

    public void setSaturation(float saturation) {
        updateSaturationValue(saturation);
        // Saturation maps straight to progress; for example, 1.5 gives 150.
        mSaturationSeekbar.setProgress((int) (mSaturation * 100.0f));
    }

    public void setOnEditColorTuningListener(OnEditColorTuningListener l) {
        mListener = l;
    }

}
