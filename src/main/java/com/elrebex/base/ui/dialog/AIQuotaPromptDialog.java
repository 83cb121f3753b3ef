/*
 * Fixed-width dialog, 287 dp wide, that tells the user about AI quota and offers a route to the
 * VIP page or a close button. It listens for app events through BroadcastReceiverManager from view
 * creation until the view is destroyed. It closes itself once an event arrives and the user is now
 * VIP.
 */
package com.elrebex.base.ui.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.elrebex.base.R;
import com.elrebex.base.manager.BroadcastReceiverManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.StartUtil;

public class AIQuotaPromptDialog extends BaseDialog implements View.OnClickListener, BroadcastReceiverManager.OnEventReceiveListener
{
    private TextView mVipTxtView;

    public static void showDialog(FragmentManager fragmentManager)
    {
        if(fragmentManager == null)
        {
            return;
        }

        AIQuotaPromptDialog dialog = new AIQuotaPromptDialog();
        dialog.showAllowingStateLoss(fragmentManager, "");
    }

    @Override
    public int layoutResID()
    {
        return R.layout.dialog_ai_quota_prompt;
    }

    @Override
    public int getDialogWidth()
    {
        return ScreenUtil.dp2px(287);
    }

    @Override
    public int styleResID()
    {
        return R.style.BottomDialogTheme;
    }

    @Override
    public void initView(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        mVipTxtView = (TextView) view.findViewById(R.id.txt_vip);
        mVipTxtView.setOnClickListener(this);

        View closeView = view.findViewById(R.id.imgv_close);
        closeView.setOnClickListener(this);

        // Registered here and unregistered in onDestroyView, so each registration has one matching
        // removal and the listener lives as long as the dialog's view.
        BroadcastReceiverManager.getInstance().registerEventReceive(this);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        BroadcastReceiverManager.getInstance().unregisterEventReceive(this);
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if(R.id.txt_vip == id)
        {
            // The VIP screen is opened before the dismiss, while getLifecycleActivity still
            // returns the host.
            StartUtil.gotoVip(getLifecycleActivity());
            dismissAllowingStateLoss();
        }
        else if(R.id.imgv_close == id)
        {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onEventReceive(int event, Intent intent)
    {
        // Only event codes 8888 and 0 lead to the check. The event alone does not close the
        // dialog; it closes only if UserManager now reports VIP.
        if(8888 == event || 0 == event)
        {
            // 成为VIP了，关闭窗口
            if(UserManager.getInstance().isVip())
            {
                dismissAllowingStateLoss();
            }
        }
    }
}
