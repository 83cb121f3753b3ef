/*
 * Centered confirm/cancel dialog whose width is the screen width minus 120 dp, shown through
 * showDialog. Confirm closes it and then calls the listener's onConfrim; cancel only closes it.
 */
package com.elrebex.base.ui.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.elrebex.base.R;
import com.elrebex.base.util.ScreenUtil;

public class BackPromptDialog extends BaseDialog implements View.OnClickListener {
    private TextView mConfirmTxtView;
    private TextView mCancelTxtView;
    private OnBackPromptDialogListener mListener;

    /**
     * The listener may be null; confirm then just closes the dialog.
     */
    public static void showDialog(FragmentManager fragmentManager, OnBackPromptDialogListener listener) {
        if (null == fragmentManager) {
            return;
        }

        BackPromptDialog dialog = new BackPromptDialog();
        dialog.setOnBackPromptDialogListener(listener);
        dialog.showAllowingStateLoss(fragmentManager, "");
    }

    @Override
    public int layoutResID() {
        return R.layout.dialog_back_prompt;
    }

    @Override
    public int getDialogWidth() {
        // Example: a screen 1080 px wide at density 3 gives 1080 - 360 = 720 px.
        return ScreenUtil.getScreenWidthPx(getContext()) - ScreenUtil.dp2px(120);
    }

    @Override
    public int styleResID() {
        return R.style.DialogTheme;
    }

    @Override
    public void initView(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mConfirmTxtView = view.findViewById(R.id.txt_confrim);
        mCancelTxtView = view.findViewById(R.id.txt_cancel);

        mConfirmTxtView.setOnClickListener(this);
        mCancelTxtView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.txt_confrim == id) {
            // The dismiss comes first, so the dialog is already closing when the listener runs.
            dismissAllowingStateLoss();
            if (null != mListener) {
                mListener.onConfrim();
            }
        } else if (R.id.txt_cancel == id) {
            dismissAllowingStateLoss();
        }
    }

    public interface OnBackPromptDialogListener {
        void onConfrim();
    }

    public void setOnBackPromptDialogListener(OnBackPromptDialogListener listener) {
        mListener = listener;
    }
}
