/*
 * Shows a full-width bottom popup that wraps a ColorPickerView starting at a given color. Each
 * color the picker emits goes to an OnColorChangeListener, and the final color is reported when
 * the popup closes. The picker subscription is attached only after a short delay. Closing, from
 * the confirm button or any other caller, runs through the overridden dismiss, so the confirm
 * callback fires before the window closes.
 */
package com.elrebex.base.ui.edit;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elrebex.base.Const;
import com.elrebex.base.R;
import com.elrebex.base.ui.colorPicker.ColorPickerView;
import com.elrebex.base.util.ScreenUtil;

public class EditColorPickerWindow extends PopupWindow implements View.OnClickListener {
    private TextView tvWindowTitle;
    private ColorPickerView mColorPickerView;
    private Activity mActivity;

    private OnColorChangeListener mListener = null;

    public interface OnColorChangeListener {
        void onColorChange(int color);
        void onColorConfirm(int color);
    }

    public EditColorPickerWindow(Context context, Activity activity, int color) {
        super(context);

        mActivity = activity;
        View contentView = View.inflate(context, R.layout.window_edit_custom_color_picker, null);
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // Height is 273 dp in pixels, multiplied by Const.WIDTH_RATIO and then truncated to int.
        setHeight((int) (ScreenUtil.dp2px(273) * Const.WIDTH_RATIO));
        setBackgroundDrawable(new ColorDrawable());
        setAnimationStyle(R.style.BottomDialogTheme);
        setFocusable(true);
        setOutsideTouchable(true);

        tvWindowTitle = contentView.findViewById(R.id.tv_window_title);
        mColorPickerView = contentView.findViewById(R.id.colorPicker);
        mColorPickerView.setInitialColor(color);
        // The subscription is posted 100 ms later on the looper of the constructing thread, so
        // picker emissions before then, including any caused by setInitialColor, are not
        // forwarded. mListener is read on each emission, so a listener set after construction
        // still receives changes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mColorPickerView.subscribe((color, fromUser, shouldPropagate) -> {
                    if (mListener != null) {
                        mListener.onColorChange(color);
                    }
                });
            }
        }, 100);
        contentView.findViewById(R.id.imgv_confirm).setOnClickListener(this);
    }

    /**
     * Every dismiss call reports the picker's current color through onColorConfirm before the
     * window closes, so a listener sees a confirm even when dismiss is reached by some path other
     * than the confirm button.
     */
    @Override
    public void dismiss() {
        if (mListener != null) {
            mListener.onColorConfirm(mColorPickerView.getColor());
        }
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        if (R.id.imgv_confirm == v.getId()) {
            //确认按钮
            dismiss();
        }
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        mListener = listener;
    }

    public void setWindowTitle(String title) {
        tvWindowTitle.setText(title);
    }
}
