/*
 * Dialog with the bottom dialog style and a fixed dp2px(294) width that invites the user to enter
 * an invite code. Close and forgo both dismiss it, while the invite button opens
 * InviteCodeActivity and leaves the dialog open.
 */
package com.elrebex.base.ui.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.elrebex.base.R;
import com.elrebex.base.activity.InviteCodeActivity;
import com.elrebex.base.util.ScreenUtil;

public class VipInviteDialog extends BaseDialog implements View.OnClickListener {

    /**
     * A null manager is ignored; otherwise the dialog is shown with an empty tag, allowing state
     * loss.
     */
    public static void showDialog(FragmentManager fm) {
        if(fm == null) {
            return;
        }

        VipInviteDialog dialog = new VipInviteDialog();
        dialog.showAllowingStateLoss(fm, "");
    }

    @Override
    public int layoutResID() {
        return R.layout.dialog_vip_invite;
    }

    @Override
    public void initView(@NonNull View root, @Nullable Bundle savedInstanceState) {
        root.findViewById(R.id.txt_invite).setOnClickListener(this);
        root.findViewById(R.id.txt_forgo).setOnClickListener(this);
        root.findViewById(R.id.imgv_close).setOnClickListener(this);
    }

    @Override
    public int styleResID() {
        return R.style.BottomDialogTheme;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.imgv_close == id || R.id.txt_forgo == id) {
            dismissAllowingStateLoss();
        } else if (R.id.txt_invite == id) {

            // The dialog is not dismissed on this path, unlike the close and forgo buttons.
            startActivity(new Intent(getContext(), InviteCodeActivity.class));

        }
    }

    @Override
    public int getDialogWidth() {
        return ScreenUtil.dp2px(294);
    }
}
