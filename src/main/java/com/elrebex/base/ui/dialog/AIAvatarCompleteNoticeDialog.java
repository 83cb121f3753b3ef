/*
 * Shows a notice saying how many hours a job will take, with a prompt that depends on whether this
 * app's notifications are enabled. The static show method creates the dialog, stores the hour
 * count and displays it. initView reads that count once to fill the text and checks the
 * notification setting to pick the prompt. Tapping OK opens the app's details settings only when
 * notifications are still off, then closes the dialog.
 */
package com.elrebex.base.ui.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentManager;

import com.elrebex.base.R;

import com.elrebex.base.util.StartUtil;
import com.elrebex.base.util.ScreenUtil;

public class AIAvatarCompleteNoticeDialog extends BaseDialog implements View.OnClickListener
{
    private TextView takeHourDescText;
    private TextView promptText;
    /**
     * Used only if setHours is never called; initView reads it once, so later changes do not
     * update the text already shown.
     */
    private int hours = 1;

    public static void show(FragmentManager fm, int hours)
    {
        // With no FragmentManager the call returns silently and nothing is shown.
        if(fm == null)
        {
            return;
        }

        AIAvatarCompleteNoticeDialog aiAvatarCompleteNoticeDialog = new AIAvatarCompleteNoticeDialog();
        aiAvatarCompleteNoticeDialog.setHours(hours);
        // The hours are stored before showing so that initView can format them into the text.
        aiAvatarCompleteNoticeDialog.showAllowingStateLoss(fm,"");
    }

    @Override
    public void initView(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        takeHourDescText = view.findViewById(R.id.txt_take_hour_desc);
        promptText = view.findViewById(R.id.txt_prompt);

        view.findViewById(R.id.imgv_close).setOnClickListener(this);
        view.findViewById(R.id.txt_ok).setOnClickListener(this);

        // 所用时间
        takeHourDescText.setText(String.format(getString(R.string.ai_avatar_take_hour_desc_format), hours));

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getContext());
        // Checked once when the view is built; the prompt is not refreshed if the user changes the
        // setting while the dialog is open.
        if(notificationManagerCompat.areNotificationsEnabled())
        {
            promptText.setText(R.string.complete_notice_prompt2);
        }
        else
        {
            promptText.setText(R.string.complete_notice_prompt);
        }
    }

    @Override
    public void onClick(View v)
    {
        final int id = v.getId();
        if(R.id.imgv_close == id)
        {
            dismissAllowingStateLoss();
        }
        else if(R.id.txt_ok == id)
        {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getContext());
            // Checked again at tap time instead of reusing the initView result, so a setting
            // changed since the dialog opened is respected; when notifications are enabled, OK
            // only dismisses.
            if(!notificationManagerCompat.areNotificationsEnabled())
            {
                StartUtil.gotoAppDetailsSettings(getActivity());
            }

            dismissAllowingStateLoss();
        }
    }

    @Override
    public int getDialogWidth()
    {
        // A fixed 297dp width, converted to pixels for the current screen density.
        return ScreenUtil.dp2px(297f);
    }

    @Override
    public int layoutResID()
    {
        return R.layout.dialog_ai_avatar_complete_notice;
    }

    @Override
    public int styleResID()
    {
        return R.style.BottomDialogTheme;
    }

    /**
     * Must be called before the view is built; show does this for callers.
     */
    public void setHours(int hours)
    {
        this.hours = hours;
    }
}
