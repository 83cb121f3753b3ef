/*
 * Shows a prompt with caller-supplied text and two ways forward: open the VIP page, or open the
 * invite code screen. The invite path goes through login first when no user is signed in. The
 * dialog listens to broadcast events between initView and onDestroyView. It closes itself on
 * action 8888 or 0 once the user has become VIP.
 */
package com.elrebex.base.ui.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.elrebex.base.R;
import com.elrebex.base.activity.InviteCodeActivity;
import com.elrebex.base.activity.LoginActivity;
import com.elrebex.base.manager.BroadcastReceiverManager;
import com.elrebex.base.manager.LoginManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.StartUtil;

public class QuotaPromptDialog extends BaseDialog implements View.OnClickListener, BroadcastReceiverManager.OnEventReceiveListener {
    private TextView mDescTxtView;
    private TextView mVipTxtView;
    private TextView mInviteTxtView;

    /**
     * Set before showing. When null or empty, the layout's own text stays.
     */
    private String mPromptDesc;

    public static void showDialog(FragmentManager fragmentManager, String promptDesc) {
        if (fragmentManager == null) {
            return;
        }

        QuotaPromptDialog dialog = new QuotaPromptDialog();
        dialog.setPromptDesc(promptDesc);
        dialog.showAllowingStateLoss(fragmentManager, "");
    }

    @Override
    public int getDialogWidth() {
        return ScreenUtil.dp2px(294);
    }

    @Override
    public void initView(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mDescTxtView = view.findViewById(R.id.txt_quota_desc);
        mVipTxtView = view.findViewById(R.id.txt_vip);
        mInviteTxtView = view.findViewById(R.id.txt_invite);

        mVipTxtView.setOnClickListener(this);
        mInviteTxtView.setOnClickListener(this);
        view.findViewById(R.id.imgv_close).setOnClickListener(this);

        if (!TextUtils.isEmpty(mPromptDesc)) {
            mDescTxtView.setText(mPromptDesc);
        }
        // Paired with the unregister in onDestroyView, so the listener lives only as long as the
        // view.
        BroadcastReceiverManager.getInstance().registerEventReceive(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BroadcastReceiverManager.getInstance().unregisterEventReceive(this);
    }

    @Override
    public int layoutResID() {
        return R.layout.dialog_quota_prompt;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The VIP and invite branches both leave the dialog open; only the close icon dismisses
        // it.
        if (R.id.txt_vip == id) {
            StartUtil.gotoVip(getLifecycleActivity());
        } else if (R.id.txt_invite == id) {
            if (!UserManager.getInstance().isUserLogin()) {
                // 记录要登录跳转的页面
                LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_INVITE_CODE_ACTIVITY);
                LoginActivity.launchActivity(getLifecycleActivity());
            } else {
                InviteCodeActivity.launchActivity(getLifecycleActivity());
            }
        } else if (R.id.imgv_close == id) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onEventReceive(int action, Intent extras) {
        // Either action code closes the dialog only if UserManager now reports VIP; otherwise it
        // stays open.
        if (8888 == action || action == 0){
            if (UserManager.getInstance().isVip()) {
                dismissAllowingStateLoss();
            }
        }
    }

    public void setPromptDesc(String promptDesc) {
        mPromptDesc = promptDesc;
    }

    @Override
    public int styleResID() {
        return R.style.BottomDialogTheme;
    }
}
