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
import com.elrebex.base.manager.EventManager;
import com.elrebex.base.manager.TrackManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.util.DensityUtil;
import com.elrebex.base.util.VipNavigator;

public class MattingPromptDialog extends BaseDialog implements View.OnClickListener, EventManager.EventReceiver {
    private TextView vipText;
    private TextView inviteText;

    public static void show(FragmentManager fragmentManager) {
        if(fragmentManager == null) {
            return;
        }

        MattingPromptDialog dialog = new MattingPromptDialog();
        dialog.showDialog(fragmentManager, "");
    }

    @Override
    public int getDialogHeight() {
        return DensityUtil.dpToPx(294.0F);
    }

    @Override
    public void initView(@NonNull View view, @Nullable Bundle savedInstanceState) {
        vipText = view.findViewById(R.id.txt_vip);
        inviteText = view.findViewById(R.id.txt_invite);
        vipText.setOnClickListener(this);
        inviteText.setOnClickListener(this);

        view.findViewById(R.id.imgv_close).setOnClickListener(this);
        EventManager.getInstance().registerEventReceive(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_matting_prompt;
    }

    @Override
    public int getThemeId() {
        return R.style.BottomDialogTheme;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if(R.id.txt_vip == viewId) {
            VipNavigator.open(getActivity());
        } else if(R.id.txt_invite == viewId) {
            if(!UserManager.getInstance().isLoggedIn()) {
                TrackManager.getInstance().track(TrackManager.INVITE_LOGIN);
                LoginActivity.launch(getActivity());
            } else {
                InviteCodeActivity.launch(getActivity());
            }
        } else if(R.id.imgv_close == viewId) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, Intent data) {
        // Events 8888 and 0 may change the user's status; close once it qualifies
        if((8888 == requestCode || requestCode == 0) && UserManager.getInstance().isVip()) {
            dismissAllowingStateLoss();
        }
    }
}
