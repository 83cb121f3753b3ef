/*
 * Runs a bottom popup with a SeekBar that picks an opacity from 0 to 1, shown as a whole
 * percentage. SeekBar progress is divided by 100, clamped and stored by updateTransparencyValue,
 * and reaches the listener only when it differs from the stored value. setTransparency goes the
 * other way: it stores the value first and then moves the SeekBar. The confirm button only
 * dismisses, because every change has already been reported.
 */
package com.elrebex.base.ui.edit;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elrebex.base.R;
import com.elrebex.base.util.ScreenUtil;

/**
 * 透明度调整弹窗
 */
public class EditTransparencyWindow extends PopupWindow implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
    private OnEditTransparencyListener mListener = null;
    private Activity mActivity;
    private TextView mTitleTxtView;
    private SeekBar mTransparencySeekbar;
    private TextView mTransparencyValueTxtView;
    /**
     * Always kept within 0 to 1 by updateTransparencyValue.
     */
    private float mTransparency;

    public EditTransparencyWindow(Context context, Activity activity)
    {
        super(context);
        mActivity = activity;

        View contentView = View.inflate(context, R.layout.window_edit_transparency, null);
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ScreenUtil.dp2px(202));
        setBackgroundDrawable(new ColorDrawable());
        setAnimationStyle(R.style.BottomDialogTheme);

        mTitleTxtView = contentView.findViewById(R.id.txt_title);
        mTransparencySeekbar = contentView.findViewById(R.id.sb_transparency);
        mTransparencyValueTxtView = contentView.findViewById(R.id.txt_transparency_value);
        contentView.findViewById(R.id.imgv_confirm).setOnClickListener(this);
        mTransparencySeekbar.setOnSeekBarChangeListener(this);

        // Starts fully opaque: 1.0 sets progress to 100 and the label to "100".
        setTransparency(1.0f);
    }

    /**
     * 更新透明度数值
     * @param transparency
     */
    private void updateTransparencyValue(float transparency)
    {
        // Out-of-range input is clamped rather than rejected. For example, -0.2 becomes 0 and 1.5
        // becomes 1.0.
        mTransparency = transparency;
        if(mTransparency < 0)
        {
            mTransparency = 0;
        }
        if (mTransparency > 1)
        {
            mTransparency = 1.0f;
        }

        // The label is rounded to a whole percent: 0.456 gives 45.6, which rounds to "46".
        mTransparencyValueTxtView.setText(String.valueOf(Math.round(mTransparency * 100)));
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        if(R.id.imgv_confirm == id)
        {
            dismiss();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // fromUser is not checked, so programmatic progress changes reach the listener too when
        // they change the value.
        float newTransparecny = progress / 100.0f;
        // After setTransparency(0.5f), the SeekBar reports 50, and 50 / 100.0f equals the stored
        // 0.5, so nothing is reported. A value such as 0.503 is stored first and then replaced by
        // 0.5 from progress 50, and that 0.5 is reported.
        if (newTransparecny != mTransparency)
        {
            updateTransparencyValue(newTransparecny);
            if (mListener != null)
            {
                mListener.onEditTransparencyChanged(mTransparency);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {

    }

    public void setOnEditTransparecnyListener(OnEditTransparencyListener listener)
    {
        mListener = listener;
    }

    public void setTransparency(float transparency)
    {
        updateTransparencyValue(transparency);
        // The value is read back after clamping, so the SeekBar gets a progress between 0 and 100.
        mTransparencySeekbar.setProgress(Math.round(mTransparency * 100));
    }

    public void setWindowTitle(String title)
    {
        mTitleTxtView.setText(title);
    }

    public interface OnEditTransparencyListener
    {
        void onEditTransparencyChanged(float transparency);
    }
}
