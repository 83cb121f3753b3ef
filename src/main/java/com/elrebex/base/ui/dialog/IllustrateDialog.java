/*
 * Small 224dp-wide explanation popup anchored at the top of the screen, showing a title and a
 * description from its layout. A custom description replaces the layout's text only if it is
 * non-empty and set through setIllustrateDesc before the view is created. showDialog sets none, so
 * that path shows the layout's own text.
 */
package com.elrebex.base.ui.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.elrebex.base.R;
import com.elrebex.base.util.ScreenUtil;

/**
 * 说明弹窗
 */
public class IllustrateDialog extends BaseDialog {

    // 标题
    private TextView mTitleTxtView;
    // 描述
    private TextView mDescTxtView;
    // 描述
    private String mIllustrateDesc;


    /**
     * 显示对话框
     */
    public static void showDialog(FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            return;
        }

        IllustrateDialog dialog = new IllustrateDialog();

        dialog.showAllowingStateLoss(fragmentManager, "");
    }

    @Override
    public int layoutResID() {
        return R.layout.dialog_illustrate;
    }

    @Override
    public int styleResID() {
        return R.style.BottomDialogTheme;
    }

    @Override
    public int getDialogGravity() {
        return Gravity.TOP;
    }

    @Override
    public int getDialogWidth() {
        return ScreenUtil.dp2px(224);
    }

    @Override
    public void initView(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mTitleTxtView = view.findViewById(R.id.txt_title);
        mDescTxtView = view.findViewById(R.id.txt_desc);

        // A null or empty value leaves the layout's default description in place.
        if(!TextUtils.isEmpty(mIllustrateDesc)) {
            mDescTxtView.setText(mIllustrateDesc);
        }
    }

    /**
     * The value is read once in initView, so calling this after the view exists has no visible
     * effect.
     */
    public void setIllustrateDesc(String illustrateDesc){
        mIllustrateDesc = illustrateDesc;
    }
}
