/*
 * Bottom prompt whose main button opens the VIP page and whose cancel button closes it.
 */
package com.elrebex.base.ui.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.elrebex.base.R;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.StartUtil;

public class RemoveWatermarkPromptDialog extends BaseDialog implements View.OnClickListener {

    public static void showDialog(FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            return;
        }

        RemoveWatermarkPromptDialog dialog = new RemoveWatermarkPromptDialog();
        dialog.showAllowingStateLoss(fragmentManager, "");
    }

    @Override
    public int getDialogHeight() {
        // Height is fixed at 128dp converted to pixels, and getDialogGravity places the window at
        // the bottom edge.
        return ScreenUtil.dp2px(128);
    }

    @Override
    public void initView(@NonNull View view, @Nullable Bundle savedInstanceState) {
        view.findViewById(R.id.txt_remove_watermark).setOnClickListener(this);
        view.findViewById(R.id.txt_cancel).setOnClickListener(this);
    }

    @Override
    public int layoutResID() {
        return R.layout.dialog_remove_watermark_prompt;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Opening the VIP page does not dismiss the prompt, so it is still there when the user
        // returns; only cancel closes it.
        if (R.id.txt_remove_watermark == id) {
            // 开通vip去除水印
            StartUtil.gotoVip(getContext());
        } else if (R.id.txt_cancel == id) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public int styleResID() {
        return R.style.BottomDialogTheme;
    }

    @Override
    public int getDialogGravity() {
        return Gravity.BOTTOM;
    }
}
