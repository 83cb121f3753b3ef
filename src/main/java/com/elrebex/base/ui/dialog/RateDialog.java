/*
 * Asks the user to rate the app, with three exits: feedback, the market page, or close. Only the
 * rate choice stores false under PREF_NEED_SHOW_RATE_DIALOG. Feedback and close leave that flag as
 * it was.
 */
package com.elrebex.base.ui.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.elrebex.base.R;
import com.elrebex.base.activity.FeedbackActivity;
import com.elrebex.base.util.PreferenceUtil;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.StartUtil;

public class RateDialog extends BaseDialog implements View.OnClickListener {

    public static void showDialog(FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            return;
        }

        RateDialog dialog = new RateDialog();
        dialog.showAllowingStateLoss(fragmentManager, "");
    }

    @Override
    public int getDialogWidth() {
        // Fixed 295dp width. getDialogGravity centers the window even though it uses the bottom
        // dialog style.
        return ScreenUtil.dp2px(295);
    }

    @Override
    public void initView(@NonNull View view, @Nullable Bundle savedInstanceState) {
        view.findViewById(R.id.imgv_close).setOnClickListener(this);
        view.findViewById(R.id.txt_rate).setOnClickListener(this);
        view.findViewById(R.id.txt_report).setOnClickListener(this);
    }

    @Override
    public int layoutResID() {
        return R.layout.dialog_rate;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (R.id.txt_report == id) {
            FeedbackActivity.launchActivity(getLifecycleActivity());
            dismissAllowingStateLoss();
        } else if (R.id.txt_rate == id) {
            StartUtil.gotoMarket(getLifecycleActivity());
            // The flag is written right after the market page is opened, so a tap on rate clears
            // it whatever the user does there.
            PreferenceUtil.putBoolean("PREF_NEED_SHOW_RATE_DIALOG", false);
            dismissAllowingStateLoss();
        } else if (R.id.imgv_close == id) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public int styleResID() {
        return R.style.BottomDialogTheme;
    }

    @Override
    public int getDialogGravity() {
        return Gravity.CENTER;
    }
}
