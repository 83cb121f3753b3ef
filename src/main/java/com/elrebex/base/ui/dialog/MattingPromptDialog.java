/*
 * Shows a bottom-sheet prompt with a VIP button, an invite-code button and a close icon. show
 * builds and displays it; initView wires the three clicks and registers the dialog for broadcast
 * events, and onDestroyView unregisters it, so the listener lasts only as long as the view. Each
 * click either opens another screen or closes the dialog. When a matching event arrives and the
 * user is now VIP, the dialog closes itself.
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
import com.elrebex.base.activity.InviteCodeActivity;
import com.elrebex.base.activity.LoginActivity;
import com.elrebex.base.manager.BroadcastReceiverManager;
import com.elrebex.base.manager.LoginManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.StartUtil;

public class MattingPromptDialog extends BaseDialog implements View.OnClickListener, BroadcastReceiverManager.OnEventReceiveListener {
    private TextView vipText;
    private TextView inviteText;

    /**
     * Does nothing when the manager is null; the state-loss variant lets it show even after the
     * host has saved its state.
     */
    public static void show(FragmentManager fragmentManager) {
        if(fragmentManager == null) {
            return;
        }

        MattingPromptDialog dialog = new MattingPromptDialog();
        dialog.showAllowingStateLoss(fragmentManager, "");
    }

    @Override
    public int getDialogHeight() {
        // Fixed height of 294 dp, converted to pixels for the current screen density.
        return ScreenUtil.dp2px(294.0F);
    }

    @Override
    public void initView(@NonNull View view, @Nullable Bundle savedInstanceState) {
        vipText = view.findViewById(R.id.txt_vip);
        inviteText = view.findViewById(R.id.txt_invite);
        vipText.setOnClickListener(this);
        inviteText.setOnClickListener(this);

        view.findViewById(R.id.imgv_close).setOnClickListener(this);
        // Paired with the unregister in onDestroyView; skipping that would leave this dialog
        // registered after its view is gone.
        BroadcastReceiverManager.getInstance().registerEventReceive(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BroadcastReceiverManager.getInstance().unregisterEventReceive(this);
    }

    @Override
    public int layoutResID() {
        return R.layout.dialog_matting_prompt;
    }

    @Override
    public int styleResID() {
        return R.style.BottomDialogTheme;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if(R.id.txt_vip == viewId) {
            StartUtil.gotoVip(getActivity());
        } else if(R.id.txt_invite == viewId) {
            if(!UserManager.getInstance().isUserLogin()) {
                // Guests are sent to login first, with the flag naming the invite-code screen set
                // before the launch.
                LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_INVITE_CODE_ACTIVITY);
                LoginActivity.launchActivity(getActivity());
            } else {
                InviteCodeActivity.launchActivity(getActivity());
            }
        } else if(R.id.imgv_close == viewId) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onEventReceive(int requestCode, Intent data) {
        // Events 8888 and 0 may change the user's status; close once it qualifies
        if((8888 == requestCode || requestCode == 0) && UserManager.getInstance().isVip()) {
            // Uses the state-loss variant because the event may arrive after the host has saved
            // its state.
            dismissAllowingStateLoss();
        }
    }
}
