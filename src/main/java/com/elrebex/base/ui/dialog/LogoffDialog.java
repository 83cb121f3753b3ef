/*
 * Confirms account deletion. The user must type a fixed confirmation phrase before a tap on
 * confirm sends the delete request. A loading dialog shows while the request runs and is closed
 * when the stream completes or fails. On a successful response the local session is logged out, a
 * success toast shows and the dialog closes. A failed response only shows a toast and leaves the
 * dialog open for another try.
 */
package com.elrebex.base.ui.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.elrebex.base.R;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.util.LoginUtils;
import com.elrebex.base.util.ProgressUtils;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.ToastUtil;

public class LogoffDialog extends BaseDialog implements View.OnClickListener {
    private EditText mInputEt;

    /**
     * A null manager makes this a silent no-op, so callers need not check it.
     */
    public static void showDialog(FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            return;
        }

        LogoffDialog dialog = new LogoffDialog();
        dialog.showAllowingStateLoss(fragmentManager, "");
    }

    @Override
    public int getDialogWidth() {
        // Fixed 280dp width, converted to pixels for the current screen density.
        return ScreenUtil.dp2px(280);
    }

    @Override
    public void initView(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mInputEt = view.findViewById(R.id.et_input);

        view.findViewById(R.id.txt_cancel).setOnClickListener(this);
        view.findViewById(R.id.txt_confrim).setOnClickListener(this);
    }

    @Override
    public int layoutResID() {
        return R.layout.dialog_logoff;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.txt_confrim == id) {
            String confirmInput = getResources().getString(R.string.confirm_delete_account_text);

            // TextUtils.equals compares the typed Editable with the resource string character by
            // character, so the match must be exact, including spaces and case. On a mismatch, the
            // toast puts the phrase into the format string so the user sees what to type.
            if (!TextUtils.equals(mInputEt.getText(), confirmInput)) {
                ToastUtil.showShort(String.format(getString(R.string.please_input_format) ,confirmInput));
                return;
            }

            ProgressUtils.showLoadingDialog(getContext(), getString(R.string.logoffing), 0);
            Api.getInstance().destroyUserData().subscribe(new ApiListener<BaseResponse>() {
                @Override
                public void onCompleted() {
                    super.onCompleted();
                    ProgressUtils.dismissLoadingDialog();
                }

                @Override
                public void onError(Throwable throwable) {
                    super.onError(throwable);
                    ProgressUtils.dismissLoadingDialog();
                    ToastUtil.showShort(R.string.logoff_failed);
                }

                @Override
                public void onResponse(BaseResponse response) {
                    // A null or unsuccessful response keeps the dialog open. The loading dialog is
                    // still dismissed by onCompleted or onError.
                    if (response == null || !response.isSucceed()) {
                        ToastUtil.showShort(R.string.logoff_failed);
                        return;
                    }

                    // 注销成功
                    LoginUtils.logout(LogoffDialog.this.getContext());
                    ToastUtil.showShort(R.string.logoff_succeed);
                    dismissAllowingStateLoss();
                }
            });
        } else if (R.id.txt_cancel == id) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public int styleResID() {
        return R.style.BottomDialogTheme;
    }
}
