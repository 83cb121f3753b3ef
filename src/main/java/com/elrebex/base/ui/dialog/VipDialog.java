/*
 * Bottom-anchored dialog whose only content is a VipFragment placed in flayout_container. It is
 * sized to the raw screen width minus dp2px(50) and the raw height minus dp2px(110). The fragment
 * reports its close action through onCloseClick, which dismisses the dialog.
 */
package com.elrebex.base.ui.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elrebex.base.R;
import com.elrebex.base.fragment.VipFragment;
import com.elrebex.base.util.ScreenUtil;

public class VipDialog extends BaseDialog implements VipFragment.OnVipFragmentListener {
    private VipFragment mVipFragment;
    @Override
    public int layoutResID() {
        return R.layout.dialog_vip;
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
    public int getDialogWidth() {
        return ScreenUtil.getRawScreenWidth(getContext()) - ScreenUtil.dp2px(50);
    }

    @Override
    public int getDialogHeight() {
        return ScreenUtil.getRawScreenHeight(getContext()) - ScreenUtil.dp2px(110);
    }

    @Override
    public void initView(@NonNull View root, @Nullable Bundle savedInstanceState) {
        mVipFragment = new VipFragment();
        mVipFragment.setOnVipFragmentListener(this);
        mVipFragment.setAdpatDialog(true);
        // Using replace rather than add keeps a single VipFragment in the container if initView
        // runs again, and the child fragment manager binds the fragment's lifecycle to this
        // dialog.
        getChildFragmentManager().beginTransaction().replace(R.id.flayout_container, mVipFragment, "Sub").commit();
    }

    @Override
    public void onCloseClick() {
        this.dismissAllowingStateLoss();
    }
}
