/*
 * A test login screen that signs in with an 11-digit phone number and a password. The input is
 * checked locally, the password is passed through PhoneUtil.getMD5, and both are sent to passwordLogin,
 * whose result goes to LoginUtils. On success the screen closes; on any failure it stays open and
 * shows a toast.
 */
package com.elrebex.base.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.elrebex.base.R;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.model.UserInfo;
import com.elrebex.base.util.LoginUtils;
import com.elrebex.base.util.PhoneUtil;
import com.elrebex.base.util.ToastUtil;

public class TestLoginActivity extends BaseFragmentActivity implements View.OnClickListener {
    private EditText mEtPhoneNumber;
    private EditText mEtPassword;

    public static void launchActivity(Context context) {
        Intent intent = new Intent(context, TestLoginActivity.class);
        context.startActivity(intent);
    }

    /**
     * Falls back to a fixed text when the throwable is null or has no message, so a failure
     * without a server message still shows a toast.
     */
    private void loginFailed(Throwable throwable) {
        LoginUtils.loginFailed(this);
        String msg = "unknown error.";
        if (throwable != null && !TextUtils.isEmpty(throwable.getMessage())) {
            msg = throwable.getMessage();
        }
        ToastUtil.showShort(msg);
    }

    private void loginSucceed(UserInfo userInfo) {
        LoginUtils.loginSucceed(TestLoginActivity.this, userInfo);
        finish();
    }

    /**
     * 密码登录
     */
    private void passwordLoginImpl() {
        String phoneNumber = mEtPhoneNumber.getText().toString();
        //手机号格式判断，不为空，不包含空格和汉字，长度为11
        if (!checkIsPhoneNumber(phoneNumber)) {
            ToastUtil.showShort("手机号格式不正确");
            return;
        }

        String password = mEtPassword.getText().toString();
        if (TextUtils.isEmpty(password)) {
            ToastUtil.showShort("请输入密码");
            return;
        }

        // Only the encoded password is sent, not the text typed into the field.
        Api.getInstance().passwordLogin(phoneNumber, PhoneUtil.getMD5(password, false)).subscribe(new ApiListener<BaseResponse<UserInfo>>() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                loginFailed(e);
            }

            @Override
            public void onResponse(BaseResponse<UserInfo> response) {
                if (response == null || !response.isSucceed()) {
                    // A null response produces a Throwable with no message, so loginFailed shows
                    // its fallback text; otherwise the server's message is shown with a trailing
                    // space.
                    loginFailed(new Throwable(response != null ? response.getMsg() + " " : null));
                    return;
                }

                UserInfo userInfo = response.getResult();
                loginSucceed(userInfo);
            }
        });
    }

    /**
     * Accepts exactly 11 characters, all of which TextUtils.isDigitsOnly counts as digits.
     * Example: 12345678901 passes, while a 10-digit string or one containing a space fails.
     */
    public boolean checkIsPhoneNumber(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return false;
        }

        if (TextUtils.isDigitsOnly(phone) && phone.length() == 11) {
            return true;
        }

        return false;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Only the password login button is wired to this listener.
        if (R.id.llayout_password_login ==  id) {
            passwordLoginImpl();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_login);

        mEtPhoneNumber = (EditText) findViewById(R.id.et_input_phone);
        mEtPassword = (EditText) findViewById(R.id.et_input_password);
        findViewById(R.id.llayout_password_login).setOnClickListener(this);
    }

    @Override
    protected int getStateBarColor() {
        return Color.WHITE;
    }

    @Override
    protected boolean isHandleStateBar() {
        return true;
    }
}
