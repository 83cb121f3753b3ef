/*
 * Shows a requirements notice that the user can leave only through its "got it" or close button,
 * since initView turns off cancelling. The caller's dismiss listener is attached before the dialog
 * is shown.
 */
package com.elrebex.base.ui.dialog;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.elrebex.base.R;

import com.elrebex.base.util.ScreenUtil;

public class AIAvatarRequirementsDialog extends BaseDialog implements View.OnClickListener
{
    public static void show(FragmentManager fm, OnDismissDialogListener dismissListener)
    {
        if(fm == null)
        {
            return;
        }
        BaseDialog aiAvatarRequirementsDialog = new AIAvatarRequirementsDialog();
        // The listener is attached before showing, so it is already set when either button
        // dismisses the dialog.
        aiAvatarRequirementsDialog.setOnDismissListener(dismissListener);
        aiAvatarRequirementsDialog.showAllowingStateLoss(fm,"");
    }

    @Override
    public void initView(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        // Back presses and outside taps are ignored, so the two buttons wired below are the only
        // way out.
        setCancelable(false);

        view.findViewById(R.id.txt_got_it).setOnClickListener(this);
        view.findViewById(R.id.imgv_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        final int id = v.getId();
        // Both buttons do the same thing; neither reports which one was tapped.
        if(R.id.txt_got_it == id || R.id.imgv_close == id)
        {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public int getDialogWidth()
    {
        return ScreenUtil.dp2px(330f);
    }

    @Override
    public int layoutResID()
    {
        return R.layout.dialog_ai_avatar_requirements;
    }

    @Override
    public int styleResID()
    {
        return R.style.BottomDialogTheme;
    }
}
