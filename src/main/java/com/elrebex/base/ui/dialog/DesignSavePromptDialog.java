/*
 * Non-cancelable bottom sheet asking whether to save in HD, which requires VIP, or in SD. Choosing
 * SD calls the listener and closes at once. Choosing HD opens the VIP screen and leaves the dialog
 * up; the dialog then closes and calls the same listener only when broadcast event 3 arrives while
 * the user is VIP. Registration for that event happens in initView.
 */
package com.elrebex.base.ui.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.elrebex.base.R;
import com.elrebex.base.activity.VipActivity;
import com.elrebex.base.manager.BroadcastReceiverManager;
import com.elrebex.base.manager.UserManager;

/**
 * 保存作品提示对话框，提示选择高清或标清保存
 */
public class DesignSavePromptDialog extends BaseDialog implements View.OnClickListener, BroadcastReceiverManager.OnEventReceiveListener{

    private ConstraintLayout mHDSaveLayout;
    private ConstraintLayout mSDSaveLayout;

    // 保存作品监听
    private OnDesignSavePromptListener mListener;

    /**
     * 显示对话框
     */
    public static void showDialog(FragmentManager fragmentManager, OnDesignSavePromptListener listener)
    {
        // With no manager, nothing is shown. A null listener is allowed and only means save clicks
        // go unreported.
        if(fragmentManager == null)
        {
            return;
        }
        DesignSavePromptDialog dialog = new DesignSavePromptDialog();
        if(listener != null)
        {
            dialog.setOnDesignSavePromptListener(listener);
        }
        dialog.showAllowingStateLoss(fragmentManager, "");
    }

    @Override
    public int layoutResID() {
        return R.layout.dialog_design_save_prompt;
    }

    @Override
    public int styleResID() {
        return R.style.BottomDialogTheme;
    }

    @Override
    public int getDialogGravity() {
        return Gravity.BOTTOM;
    }

    @Override
    public void initView(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Back presses and outside taps are ignored, so the dialog closes only through the SD
        // choice or a VIP event that finds the user is VIP.
        setCancelable(false);

        mHDSaveLayout = view.findViewById(R.id.clayout_hd_save);
        mSDSaveLayout = view.findViewById(R.id.clayout_sd_save);

        mHDSaveLayout.setOnClickListener(this);
        mSDSaveLayout.setOnClickListener(this);

        // 注册订阅事件， VIP购买结果接受
        BroadcastReceiverManager.getInstance().registerEventReceive(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(R.id.clayout_hd_save == id)
        {
            // The dialog stays open here; the outcome comes back through onEventReceive.
            VipActivity.launchActivity(getContext());
        }
        else if(R.id.clayout_sd_save == id)
        {
            if(mListener != null)
            {
                mListener.onSaveDesignClick();
            }
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onEventReceive(int eventID, Intent intent) {
        // Only event 3 is handled. If the user is still not VIP after it, the dialog stays open so
        // they can choose again.
        switch (eventID)
        {
            // VIP购买结果
            case 3:
            {
                // 购买成功
                if(UserManager.getInstance().isVip())
                {
                    if(mListener != null)
                    {
                        mListener.onSaveDesignClick();
                    }
                    dismissAllowingStateLoss();
                }
                break;
            }
        }
    }

    /**
     * 设置保存作品监听
     */
    public void setOnDesignSavePromptListener(OnDesignSavePromptListener listener)
    {
        mListener = listener;
    }

    public interface OnDesignSavePromptListener
    {
        void onSaveDesignClick();
    }
}
