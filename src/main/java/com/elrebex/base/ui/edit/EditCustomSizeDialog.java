/*
 * Shows a bottom dialog where the user edits a canvas width and height in pixels or millimetres,
 * optionally with a locked aspect ratio, and hands the accepted size to a listener. showDialog
 * creates the instance and passes in the unit, both sizes, the pixel limits, the lock flag and the
 * listeners before showing it, because initView reads that stored state when it renders the
 * fields. Every edit goes through afterTextChanged: both fields are parsed, the partner field is
 * recalculated when the ratio is locked, and the pixel and millimetre fields are kept in step via
 * ConvertUtil and a DPI from EditManager. Confirm checks the pixel size against the limits and a
 * ratio range before it reports the size and dismisses.
 */
package com.elrebex.base.ui.edit;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.elrebex.base.R;
import com.elrebex.base.manager.EditManager;
import com.elrebex.base.ui.dialog.BaseDialog;
import com.elrebex.base.util.ConvertUtil;
import com.elrebex.base.util.ToastUtil;

/**
 * The dialog is its own click, focus and text listener, so each callback tells its views apart by
 * id or by the Editable it receives.
 */
public class EditCustomSizeDialog extends BaseDialog implements View.OnClickListener, View.OnFocusChangeListener, TextWatcher
{
    /**
     * Default pixel limits, used by the shorter showDialog overload.
     */
    public static final int MAX_CUSTOM_SIZE_PX = 6000;
    public static final int MIN_CUSTOM_SIZE_PX = 60;

    /**
     * The pixel and millimetre sizes are stored side by side; whichever unit is being edited is
     * the source, and the other pair is derived from it through mDpi.
     */
    private int mWidthPx;
    private int mHeightPx;
    private int mWidthMM;
    private int mHeightMM;
    private int mDpi;
    private EditText mWidthEditText;
    private EditText mHeightEditText;
    private LinearLayout mWidthLayout;
    private LinearLayout mHeightLayout;
    private LinearLayout mSizeValueLayout;
    private LinearLayout mSizeUnitLayout;
    private ImageView mLockImgView;
    private TextView mUnitNameTxtView;
    private TextView mPxUnitTxtView;
    private TextView mMmUnitTxtView;
    private ImageView mConfirmImgView;
    private OnEditCustomSizeListener mListener;

    /**
     * 1 means px and 2 means mm; any other value leaves the unit label, the hints and the field
     * text unchanged.
     */
    private int mSizeUnit;
    private boolean mIsLockRatio;
    private int mMinLimitSizePx;
    private int mMaxLimitSizePx;
    /**
     * Width over height, taken from the millimetre size; it is used only to derive one field from
     * the other while the ratio is locked.
     */
    private float mRatio;

    /**
     * Starts from the hint parsed as an int and replaces it with the typed text when that text is
     * non-empty and parses; for example, an empty field in px mode gives 800, and "12a" prints a
     * stack trace and also gives the hint value. Only the typed text is inside the try, so the
     * hint must be numeric.
     */
    private int getEditTextSizeValue(EditText editText)
    {
        int value = Integer.parseInt(editText.getHint().toString().trim());
        String inputValueStr = editText.getText().toString().trim();
        if(!TextUtils.isEmpty(inputValueStr))
        {
            try
            {
                value = Integer.parseInt(inputValueStr);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return value;
    }

    /**
     * Sets the unit label and the fallback hints for the current unit, and gives the selected
     * unit's label a different background from the other one.
     */
    private void invalidateSizeUnit()
    {
        if(1 == mSizeUnit)
        {
            mUnitNameTxtView.setText(R.string.px_unit);

            mWidthEditText.setHint(String.valueOf(800));
            mHeightEditText.setHint(String.valueOf(800));
        }
        else if(2 == mSizeUnit)
        {
            mUnitNameTxtView.setText(R.string.mm_unit);

            mWidthEditText.setHint(String.valueOf(400));
            mHeightEditText.setHint(String.valueOf(400));
        }

        mPxUnitTxtView.setBackgroundColor(1 == mSizeUnit ? Color.parseColor("#EEEEEE") : Color.parseColor("#FFFFFF"));
        mMmUnitTxtView.setBackgroundColor(2 == mSizeUnit ? Color.parseColor("#EEEEEE") : Color.parseColor("#FFFFFF"));
    }

    /**
     * The watcher is detached while the fields are written, so these setText calls do not run
     * afterTextChanged and recompute the stored sizes from the text; attaching it at the end is
     * also what first starts watching the fields.
     */
    private void invalidateSizeValue()
    {
        mWidthEditText.removeTextChangedListener(this);
        mHeightEditText.removeTextChangedListener(this);
        if(1 == mSizeUnit)
        {
            mWidthEditText.setText(String.valueOf(mWidthPx));
            mHeightEditText.setText(String.valueOf(mHeightPx));
        }
        else if(2 == mSizeUnit)
        {
            mWidthEditText.setText(String.valueOf(mWidthMM));
            mHeightEditText.setText(String.valueOf(mHeightMM));
        }
        mWidthEditText.addTextChangedListener(this);
        mHeightEditText.addTextChangedListener(this);
    }

    @Override
    public int layoutResID()
    {
        return R.layout.dialog_edit_custom_size;
    }

    @Override
    public int styleResID()
    {
        return R.style.BottomDialogTheme;
    }

    @Override
    public void initView(@NonNull View rootView, @Nullable Bundle savedInstanceState)
    {
        // Anchors the dialog window to the bottom of the screen with no dimming behind it.
        Window dialogWindow = getDialog().getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.dimAmount = 0;
        dialogWindow.setAttributes(params);

        mSizeValueLayout = rootView.findViewById(R.id.llayout_size_value);
        mSizeUnitLayout = rootView.findViewById(R.id.llayout_size_unit);

        mWidthLayout = rootView.findViewById(R.id.llayout_width);
        mHeightLayout = rootView.findViewById(R.id.llayout_height);
        mWidthEditText = rootView.findViewById(R.id.et_input_width);
        mHeightEditText = rootView.findViewById(R.id.et_input_height);
        mLockImgView = rootView.findViewById(R.id.imgv_lock);
        mUnitNameTxtView = rootView.findViewById(R.id.txt_unit_name);
        mPxUnitTxtView = rootView.findViewById(R.id.txt_px_unit);
        mMmUnitTxtView = rootView.findViewById(R.id.txt_mm_unit);
        mConfirmImgView = rootView.findViewById(R.id.imgv_confirm);

        mLockImgView.setOnClickListener(this);
        mPxUnitTxtView.setOnClickListener(this);
        mMmUnitTxtView.setOnClickListener(this);
        mConfirmImgView.setOnClickListener(this);
        rootView.findViewById(R.id.llayout_input_unit).setOnClickListener(this);

        mWidthEditText.setOnFocusChangeListener(this);
        mHeightEditText.setOnFocusChangeListener(this);

        mWidthLayout.setSelected(true);
        mHeightLayout.setSelected(false);

        // The width field takes focus at once, and the soft keyboard request is posted to run 100
        // ms later.
        mWidthEditText.requestFocus();
        (new Handler()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                ((InputMethodManager)mWidthEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(mWidthEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);

        // Opens on the value panel; the unit panel stays hidden until the unit row is tapped.
        mSizeValueLayout.setVisibility(View.VISIBLE);
        mSizeUnitLayout.setVisibility(View.GONE);
        mLockImgView.setImageResource(mIsLockRatio ? R.drawable.ic_lock : R.drawable.ic_unlock);
        invalidateSizeUnit();
        invalidateSizeValue();
    }

    /**
     * 设置单位
     * @param unit   1:px  2:mm
     */
    private void setSizeUnit(int unit)
    {
        // Private, so only showDialog sets the initial unit.
        mSizeUnit = unit;
    }

    /**
     * 设置尺寸值
     * @param widthPx
     * @param heightPx
     * @param widthMM
     * @param heightMM
     */
    public void setSizeValue(int widthPx, int heightPx, int widthMM, int heightMM)
    {
        mWidthPx = widthPx;
        mHeightPx = heightPx;

        mWidthMM = widthMM;
        mHeightMM = heightMM;

        // For example, 400 x 200 mm gives a ratio of 2.0. The DPI comes from EditManager for this
        // millimetre size.
        mRatio = (float) mWidthMM / mHeightMM;
        mDpi = EditManager.getInstance().getEditSizeDPI(mWidthMM, mHeightMM);
    }

    /**
     * 设置尺寸范围限制
     * @param minLimit  像素最小尺寸限制
     * @param maxLimit  像素最大尺寸限制
     */
    public void setSizeLimitValue(int minLimit, int maxLimit)
    {
        // A non-positive minimum, or a maximum below the minimum, is ignored silently and the
        // limits already stored are kept.
        if(minLimit <= 0||maxLimit < minLimit)
        {
            return;
        }

        mMinLimitSizePx = minLimit;
        mMaxLimitSizePx = maxLimit;
    }

    /**
     * 设置是否锁定比例
     * @param isLockRatio
     */
    public void setLockRatio(boolean isLockRatio)
    {
        mIsLockRatio = isLockRatio;
    }

    /**
     * 设置尺寸回调
     * @param listener
     */
    public void setOnCustomSizeListener(OnEditCustomSizeListener listener)
    {
        mListener = listener;
    }

    @Override
    public void onClick(View v)
    {
        // Both unit labels go to onPxUnitClick, which tells px from mm by id.
        int id = v.getId();
        if(R.id.imgv_lock == id)
        {
            onLockClick();
        }
        else if(R.id.txt_px_unit == id || R.id.txt_mm_unit == id)
        {
            onPxUnitClick(v);
        }
        else if(R.id.imgv_confirm == id)
        {
            onConfirmClick();
        }
        else if(R.id.llayout_input_unit == id)
        {
            onInputUnitClick();
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        // Copies the focus state onto the row's selected state, so the focused row is highlighted.
        int id = v.getId();
        if(R.id.et_input_width == id)
        {
            mWidthLayout.setSelected(hasFocus);
        }
        else if(R.id.et_input_height == id)
        {
            mHeightLayout.setSelected(hasFocus);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // Both fields are read on every edit, and an empty field counts as its hint value. With
        // the ratio locked, the edited field is found by comparing the Editable's reference with
        // each field's text. The partner is then recalculated with truncation while the watcher is
        // detached, so its setText does not start this method again.
        int newWidth = getEditTextSizeValue(mWidthEditText);
        int newHeight = getEditTextSizeValue(mHeightEditText);
        if(mIsLockRatio)
        {
            mWidthEditText.removeTextChangedListener(this);
            mHeightEditText.removeTextChangedListener(this);
            if(s == mWidthEditText.getText())
            {
                // For example, with a ratio of 2.0, typing a width of 801 sets the height to 400
                // (400.5 truncated), and typing a height of 300 sets the width to 600.
                newHeight = (int) (newWidth / mRatio);
                mHeightEditText.setText(String.valueOf(newHeight));
            }
            else if(s == mHeightEditText.getText())
            {
                newWidth = (int) (newHeight * mRatio);
                mWidthEditText.setText(String.valueOf(newWidth));
            }
            mWidthEditText.addTextChangedListener(this);
            mHeightEditText.addTextChangedListener(this);
        }

        // In mm mode the DPI is recalculated from the new millimetre size before the pixels are
        // derived. In px mode the millimetres are derived using the DPI already stored.
        if(2 == mSizeUnit)
        {
            mWidthMM = newWidth;
            mHeightMM = newHeight;
            mDpi = EditManager.getInstance().getEditSizeDPI(mWidthMM, mHeightMM);

            mWidthPx = ConvertUtil.convertMMToPx(mWidthMM, mDpi);
            mHeightPx = ConvertUtil.convertMMToPx(mHeightMM, mDpi);
        }
        else if(1 == mSizeUnit)
        {
            mWidthPx = newWidth;
            mHeightPx = newHeight;

            mWidthMM = ConvertUtil.convertPxToMM(mWidthPx, mDpi);
            mHeightMM = ConvertUtil.convertPxToMM(mHeightPx, mDpi);
        }
    }

    public void onLockClick()
    {
        // Turning the lock on takes the ratio from the current millimetre size, not from the size
        // the dialog opened with. Turning it off leaves mRatio as it was.
        mIsLockRatio = !mIsLockRatio;
        mLockImgView.setImageResource(mIsLockRatio ? R.drawable.ic_lock : R.drawable.ic_unlock);

        if(mIsLockRatio)
        {
            mRatio = (float)mWidthMM / mHeightMM;
        }
    }

    /**
     * An id that is neither label leaves the unit unchanged. Either way the value panel comes
     * back, and the fields are rewritten from the stored sizes in the chosen unit.
     */
    public void onPxUnitClick(View view)
    {
        int id = view.getId();
        if(R.id.txt_px_unit == id)
        {
            mSizeUnit = 1;
        }
        else if(R.id.txt_mm_unit == id)
        {
            mSizeUnit = 2;
        }

        mSizeValueLayout.setVisibility(View.VISIBLE);
        mSizeUnitLayout.setVisibility(View.GONE);
        invalidateSizeUnit();
        invalidateSizeValue();
    }

    /**
     * Swaps the value panel for the unit choice panel.
     */
    public void onInputUnitClick()
    {
        mSizeValueLayout.setVisibility(View.GONE);
        mSizeUnitLayout.setVisibility(View.VISIBLE);
    }

    public void onConfirmClick()
    {
        // The limits apply to the pixel size whichever unit is selected; with the default limits
        // of 60 and 6000, a size of 50 x 800 px is rejected by this check.
        if(mWidthPx < mMinLimitSizePx || mHeightPx < mMinLimitSizePx)
        {
            ToastUtil.showShort(String.format(getString(R.string.custom_size_min_limit_desc_format), mMinLimitSizePx));
            return;
        }

        if(mWidthPx > mMaxLimitSizePx || mHeightPx > mMaxLimitSizePx)
        {
            ToastUtil.showShort(String.format(getString(R.string.custom_size_max_limit_desc_format), mMaxLimitSizePx));
            return;
        }

        // Width over height must stay between 0.05 and 20. For example, 60 x 1300 gives about
        // 0.046 and is rejected, while 6000 x 300 gives exactly 20 and is accepted because the
        // comparisons are strict.
        float ratio = (float) mWidthPx / mHeightPx;
        if(ratio < 5.0f / 100.0f) // 5:100
        {
            ToastUtil.showShort(R.string.custom_size_ratio_min_limit_desc);
            return;
        }
        else if(ratio > 20.0f / 1.0f) // 20:1
        {
            ToastUtil.showShort(R.string.custom_size_ratio_max_limit_desc);
            return;
        }

        // The listener is optional; a size that passes the checks dismisses the dialog whether or
        // not a listener is set.
        if(null != mListener)
        {
            mListener.onGetEditCustomSize(mSizeUnit, mWidthPx, mHeightPx, mWidthMM, mHeightMM);
        }

        dismiss();
    }

    /**
     * 显示对话框
     *
     * @param fragmentManager
     * @param sizeUnit
     * @param widthPx
     * @param heightPx
     * @param widthMM
     * @param heightMM
     * @param minLimitSize     最小尺寸限制
     * @param maxLimitSize     最大尺寸限制
     * @param isLockRatio
     * @param listener
     */
    public static void showDialog(FragmentManager fragmentManager, int sizeUnit, int widthPx, int heightPx, int widthMM, int heightMM, int minLimitSize, int maxLimitSize,
                                  boolean isLockRatio, OnEditCustomSizeListener listener, OnDismissDialogListener onDismissDialogListener)
    {
        // With no FragmentManager nothing is created or shown.
        if(null == fragmentManager)
        {
            return;
        }

        // Every setter runs before the dialog is shown, so initView renders these values; it is
        // shown with an empty tag.
        EditCustomSizeDialog dialog = new EditCustomSizeDialog();
        dialog.setSizeUnit(sizeUnit);
        dialog.setSizeValue(widthPx, heightPx, widthMM, heightMM);
        dialog.setSizeLimitValue(minLimitSize, maxLimitSize);
        dialog.setLockRatio(isLockRatio);
        dialog.setOnCustomSizeListener(listener);
        dialog.setOnDismissListener(onDismissDialogListener);
        dialog.showAllowingStateLoss(fragmentManager, "");
    }

    /**
     * 显示对话框
     *
     * @param fragmentManager
     * @param sizeUnit
     * @param widthPx
     * @param heightPx
     * @param widthMM
     * @param heightMM
     * @param isLockRatio
     * @param listener
     * @param onDismissDialogListener
     */
    public static void showDialog(FragmentManager fragmentManager, int sizeUnit, int widthPx, int heightPx, int widthMM, int heightMM, boolean isLockRatio,
                                  OnEditCustomSizeListener listener, OnDismissDialogListener onDismissDialogListener)
    {
        // Uses the class's default pixel limits of 60 and 6000.
        showDialog(fragmentManager, sizeUnit, widthPx, heightPx, widthMM, heightMM, MIN_CUSTOM_SIZE_PX, MAX_CUSTOM_SIZE_PX,  isLockRatio, listener, onDismissDialogListener);
    }

    /**
     * Receives the unit selected at confirm time together with both the pixel and the millimetre
     * size.
     */
    public interface OnEditCustomSizeListener
    {
        /**
         * 获取到了最新的画布尺寸
         * @param sizeUnit
         * @param widthPx
         * @param heightPx
         * @param widthMM
         * @param heightMM
         */
        void onGetEditCustomSize(int sizeUnit, int widthPx, int heightPx, int widthMM, int heightMM);
    }
}
