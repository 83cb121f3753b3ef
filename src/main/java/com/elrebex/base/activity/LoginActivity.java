/*
 * Runs the WeChat login screen, with a consent checkbox for the user agreement and privacy policy.
 * A tap on WeChat login needs consent, given by the checkbox or by agreeing in PrivacyAlertDialog.
 * It then checks that WeChat is installed and builds an Rx chain. The chain turns the platform
 * OAuth callback into a map, maps it to a token, calls the third-party login API, and hands the
 * reply to loginSucceed or loginFailed on the main thread. Leaving with the title-bar back or the
 * system back reports a cancel through LoginUtils.
 */
package com.elrebex.base.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.Callback;
import com.elrebex.base.PlatformType;
import com.elrebex.base.R;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.model.LoginUserInfo;
import com.elrebex.base.model.Token;
import com.elrebex.base.model.UserInfo;
import com.elrebex.base.ui.common.TitleBar;
import com.elrebex.base.ui.dialog.PrivacyAlertDialog;
import com.elrebex.base.util.ConvertUtil;
import com.elrebex.base.util.LoginUtils;
import com.elrebex.base.util.ProgressUtils;
import com.elrebex.base.util.ToastUtil;
import com.elrebex.base.util.UrlUtil;

import java.util.Map;

import rx.Emitter;
import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class LoginActivity extends BaseFragmentActivity implements View.OnClickListener, TitleBar.OnBackClickListener
{
    private TitleBar mTitleBarCustomView;
    private TextView mAgreementAndPolicyTxtView;
    /**
     * Consent state. The WeChat button checks it before logging in, and a tap on the protocol row
     * toggles it.
     */
    private CheckBox mProtocolCheckBox;

    /**
     * No FLAG_ACTIVITY_NEW_TASK is added, so callers pass an Activity context; an Application
     * context would need that flag.
     */
    public static void launchActivity(Context context)
    {
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getStateBarColor()
    {
        return Color.WHITE;
    }

    @Override
    protected boolean isHandleStateBar()
    {
        return true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        mTitleBarCustomView = (TitleBar) findViewById(R.id.customv_titlebar);
        mAgreementAndPolicyTxtView = (TextView) findViewById(R.id.txt_agreement_and_policy);
        mProtocolCheckBox = (CheckBox) findViewById(R.id.cb_protocol);

        mTitleBarCustomView.setBackClickListener(this);
        findViewById(R.id.llayout_wechat_login).setOnClickListener(this);
        findViewById(R.id.llayout_password_login).setOnClickListener(this);
        // The whole protocol row is clickable, so tapping the text next to the checkbox toggles
        // consent too.
        findViewById(R.id.llayout_protocol_content).setOnClickListener(this);
        //隐藏密码登录入口
        findViewById(R.id.llayout_password_login).setVisibility(View.GONE);
        initProtocolContent();
    }

    /**
     * Builds "read and agree <agreement> and <policy>", where the two names are separate clickable
     * spans that open the matching page in WebViewActivity.
     */
    private void initProtocolContent()
    {
        // 拼接协议内容
        SpannableString userAgreement = new SpannableString(getString(R.string.user_agreement));
        // The span covers the whole string from 0 to length, so every character of the agreement
        // name is tappable.
        userAgreement.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                WebViewActivity.launchActivity(LoginActivity.this, getString(R.string.user_agreement), UrlUtil.getUserAgreeUrl());
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // The base call is made first so the blue color and the removed underline override
                // the default link style.
                super.updateDrawState(ds);
                ds.setColor(ConvertUtil.convertColorToInt("#61A5EA"));
                ds.setUnderlineText(false);
            }
        }, 0, userAgreement.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString privacyPolicy = new SpannableString(getString(R.string.privacy_policy));
        privacyPolicy.setSpan(new ClickableSpan()
        {
            @Override
            public void onClick(View v)
            {
                WebViewActivity.launchActivity(LoginActivity.this, getString(R.string.privacy_policy), UrlUtil.getPrivacyPolicyUrl());
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds)
            {
                super.updateDrawState(ds);
                ds.setColor(ConvertUtil.convertColorToInt("#61A5EA"));
                ds.setUnderlineText(false);
            }
        }, 0, privacyPolicy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // setText resets the view before the appends, so calling this again does not double the
        // text.
        mAgreementAndPolicyTxtView.setText(getString(R.string.read_and_agree));
        mAgreementAndPolicyTxtView.append(" ");
        mAgreementAndPolicyTxtView.append(userAgreement);
        mAgreementAndPolicyTxtView.append(" ");
        mAgreementAndPolicyTxtView.append(getString(R.string.and));
        mAgreementAndPolicyTxtView.append(" ");
        mAgreementAndPolicyTxtView.append(privacyPolicy);
        // Without LinkMovementMethod, the TextView never sends taps to the ClickableSpans.
        mAgreementAndPolicyTxtView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The title-bar back does not go through onBackPressed, so it reports the cancel itself before
     * finishing.
     */
    @Override
    public void onBackClick()
    {
        LoginUtils.loginCancel();
        finish();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        LoginUtils.loginCancel();
    }

    /**
     * Hands the user to LoginUtils and then closes the screen.
     */
    private void loginSucceed(UserInfo userInfo)
    {
        // 登录成功
        LoginUtils.loginSucceed(this, userInfo);
        finish();
    }

    /**
     * Unlike loginSucceed, this keeps the screen open so the user can retry after the toast.
     */
    private void loginFailed(Throwable throwable)
    {
        // 登录失败
        LoginUtils.loginFailed(this);
        String msg;
        // A null throwable or an empty message falls back to "unknown error.", so the toast is
        // never blank.
        if (throwable != null && !TextUtils.isEmpty(throwable.getMessage()))
        {
            msg = throwable.getMessage();
        }
        else
        {
            msg = "unknown error.";
        }

        ToastUtil.showShort(msg);
    }

    /**
     * Called only after consent, from the checked box or from the privacy dialog.
     */
    private void wechatLoginImpl()
    {
        // Stops before any OAuth request when WeChat is missing, and no loading dialog is shown.
        if(!BaseApplication.getDefaultApplication().checkAppInstalled(this, PlatformType.PLATFORM_TYPE_WECHAT))
        {
            ToastUtil.showShort(R.string.please_install_wechat);
            return;
        }

        // The loading dialog appears on subscribe. observeOn(newThread) moves the token parsing
        // and the login request off the main thread. The second observeOn brings the reply back to
        // the main thread for UI work.
        getThirdPlatformOauth(this, PlatformType.PLATFORM_TYPE_WECHAT)
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        ProgressUtils.showLoadingDialog(LoginActivity.this, getString(R.string.logining), 0);
                    }
                })
                .observeOn(Schedulers.newThread())
                .flatMap(new Func1<Map<String, String>, Observable<BaseResponse<LoginUserInfo>>>() {
                    @Override
                    public Observable<BaseResponse<LoginUserInfo>> call(Map<String, String> stringStringMap) {
                        // A null authorization map is reported as a "data error" failure at this
                        // point, before any server call.
                        if (stringStringMap == null) {
                            // 第三方授权结果为空
                            ProgressUtils.dismissLoadingDialog();
                            loginFailed(new Throwable("data error"));
                            return null;
                        }

                        // Turns the OAuth map into unionid, openId, uid and token, which are
                        // passed with the WeChat platform source to thirdPartyLogin.
                        Token token = LoginUtils.parseToken(stringStringMap, PlatformType.PLATFORM_TYPE_WECHAT);
                        return Api.getInstance().getApiService()
                                .thirdPartyLogin(token.getUnionid(), token.getOpenId(), token.getUid(), PlatformType.getPlatformSource(PlatformType.PLATFORM_TYPE_WECHAT), token.getToken());
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<BaseResponse<LoginUserInfo>>() {
                    // Nothing to do here, because onNext and onError already dismiss the loading
                    // dialog.
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed OAuth emitted from getThirdPlatformOauth also lands here, with
                        // the platform's message.
                        ProgressUtils.dismissLoadingDialog();
                        loginFailed(e);
                    }

                    @Override
                    public void onNext(BaseResponse<LoginUserInfo> loginUserInfoBaseResponse) {
                        ProgressUtils.dismissLoadingDialog();
                        // A non-zero ret counts as failure even though the request succeeded. The
                        // server message is toasted.
                        if (loginUserInfoBaseResponse.getRet() != 0) {
                            loginFailed(new Throwable(loginUserInfoBaseResponse.getMsg() + " "));
                            return;
                        }

                        LoginUserInfo loginUserInfo = loginUserInfoBaseResponse.getResult();
                        if (loginUserInfo != null) {
                            // isRegister equal to 1 marks an account created by this login, and
                            // only then are the two registration reports sent.
                            if(1 == loginUserInfo.isRegister)
                            {
                                // 上报新用户注册事件
                                BaseApplication.getDefaultApplication().reportRegisterByOceanEngine("wechat");
                                //广告归因上报
                                BaseApplication.getDefaultApplication().reportAdAttributionRegister();
                            }

                            loginSucceed(loginUserInfoBaseResponse.getResult());
                        } else {
                            // Success with no result is still treated as a failure.
                            loginFailed(new Throwable(loginUserInfoBaseResponse.getMsg()));
                        }
                    }
                });
    }

    /**
     * Wraps the callback-based getPlatformOauth in an Observable. Each callback emits at most one
     * map, so no backpressure buffering is set up.
     */
    private Observable<Map<String, String>> getThirdPlatformOauth(final Activity activity, final int type) {
        return Observable.create(new Action1<Emitter<Map<String, String>>>() {
            @Override
            public void call(final Emitter<Map<String, String>> mapEmitter) {

                BaseApplication.getDefaultApplication().getPlatformOauth(activity, type, new Callback.OnComplete3<Boolean, String, Map<String, String>>() {
                    @Override
                    public void onComplete(Boolean aBoolean, String s, Map<String, String> stringObjectMap) {
                        // On success the map is emitted and the stream completes. On failure the
                        // platform's message becomes the error.
                        if (aBoolean) {
                            mapEmitter.onNext(stringObjectMap);
                            mapEmitter.onCompleted();
                        } else {
                            mapEmitter.onError(new Throwable(s));
                            mapEmitter.onCompleted();
                        }
                    }
                });
            }
        }, Emitter.BackpressureMode.NONE);
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if(R.id.llayout_wechat_login == id)
        {
            // Without consent the privacy dialog is shown instead, and the click ends here.
            if(!mProtocolCheckBox.isChecked())
            {
                PrivacyAlertDialog.showDialog(getSupportFragmentManager(), new PrivacyAlertDialog.OnPrivacyAlertDialogListener()
                {
                    @Override
                    public void onAgreePrivacyClick()
                    {
                        // Agreeing in the dialog starts the login directly and leaves the checkbox
                        // unticked.
                        wechatLoginImpl();
                    }
                });
                return;
            }

            wechatLoginImpl();
        }
        else if(R.id.llayout_password_login == id)
        {
            // This entry is hidden in onCreate. If it is shown, this screen closes and the test
            // login screen opens.
            finish();
            TestLoginActivity.launchActivity(LoginActivity.this);
        }
        else if(R.id.llayout_protocol_content == id)
        {
            // Flips the current state, so each tap on the row alternates agree and disagree.
            mProtocolCheckBox.setChecked(!mProtocolCheckBox.isChecked());
        }
    }
}
