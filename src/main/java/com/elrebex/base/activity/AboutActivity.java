/*
 * Shows the app version, checks the server for a newer release and shows links to the user
 * agreement and privacy policy. onCreate fills in the current version, hides the new-version and
 * update views, builds the agreement text and starts the update request. When the request returns
 * data, the response handler stores it in mUpdateInfo and reveals the two hidden views. Tapping
 * either view then opens an AppUpdateDialog built from that stored info.
 */
package com.elrebex.base.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.R;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseAppUpdateResponse;
import com.elrebex.base.model.AppUpdateInfo;
import com.elrebex.base.ui.dialog.AppUpdateDialog;
import com.elrebex.base.util.ConvertUtil;
import com.elrebex.base.util.PhoneUtil;
import com.elrebex.base.util.UrlUtil;

public class AboutActivity extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * Set only by an update check that returns data; it stays null if the request fails or comes
     * back empty, and onClick does nothing while it is null.
     */
    private AppUpdateInfo mUpdateInfo;

    private TextView mAppVersionTxtView;// 当前版本
    private TextView mNewAppVersionTxtView;// 最新版本
    private TextView mAppUpdateTxtView;// 升级提示
    private TextView mAgreementAndPolicyTxtView;// 协议、隐私策略

    public static void launchActivity(Context context) {
        Intent intent = new Intent(context, AboutActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        mAppVersionTxtView = findViewById(R.id.txt_app_version);
        mNewAppVersionTxtView = findViewById(R.id.txt_app_newversion);
        mAppUpdateTxtView = findViewById(R.id.txt_app_update);
        mAgreementAndPolicyTxtView = findViewById(R.id.txt_agreement_and_policy);

        mAppUpdateTxtView.setOnClickListener(this);
        mNewAppVersionTxtView.setOnClickListener(this);
        mAppUpdateTxtView.setOnClickListener(this);

        // A version name containing "-debug" is shown with that text removed, so a debug build
        // displays the same version as its release.
        String versionName = PhoneUtil.getAppVersionName();
        if (versionName.contains("-debug")) {
            versionName = versionName.replace("-debug", "");
        }
        mAppVersionTxtView.setText(getString(R.string.version_num) + versionName);
        // INVISIBLE rather than GONE keeps their layout space, so revealing them later in
        // onResponse does not shift the rest of the screen.
        mNewAppVersionTxtView.setVisibility(View.INVISIBLE);
        mAppUpdateTxtView.setVisibility(View.INVISIBLE);

        // 软件使用协议、隐私协议
        initProtocolContent();

        // 检查更新
        checkAppUpdate();
    }

    @Override
    protected boolean isHandleStateBar() {
        return true;
    }

    @Override
    protected int getStateBarColor() {
        return Color.WHITE;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The new-version text and the update prompt open the same dialog.
        if (R.id.txt_app_newversion == id || R.id.txt_app_update == id) {
            if (mUpdateInfo != null) {
                // A new dialog is built on each tap from the stored update info.
                AppUpdateDialog appUpdateDialog = new AppUpdateDialog(this, mUpdateInfo, false);
                appUpdateDialog.show();
                appUpdateDialog.setOnDownListener(progress -> {

                });
            }
        }
    }

    private void checkAppUpdate() {
        String channelName = BaseApplication.getDefaultApplication().getChannelName();
        // Sends the package name, the channel name from the application and the current version
        // code; the last argument is passed as 1.
        Api.getInstance().getAppUpdateInfo(getPackageName(), channelName, PhoneUtil.getAppVersionCode(), 1)
                .subscribe(new ApiListener<BaseAppUpdateResponse<AppUpdateInfo>>() {
            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
            }

            @Override
            public void onResponse(BaseAppUpdateResponse<AppUpdateInfo> response) {
                // Only a response with data changes the screen; a null response or null data
                // leaves the version views hidden.
                if (response != null && response.getData() != null) {
                    mUpdateInfo = response.getData();

                    // 设置最新版本字符串
                    SpannableString spannableString = new SpannableString(getString(R.string.new_version) + mUpdateInfo.getVersionName());
                    // Both spans start at the length of the new_version prefix, so only the
                    // version name after it is coloured and underlined. For a 4-character prefix
                    // and a 5-character name, the spans cover positions 4 to 9.
                    spannableString.setSpan(new ForegroundColorSpan(ConvertUtil.convertColorToInt("#3FB59D")), getString(R.string.new_version).length(), spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(new UnderlineSpan(), getString(R.string.new_version).length(), spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mNewAppVersionTxtView.setText(spannableString);
                    mNewAppVersionTxtView.setVisibility(View.VISIBLE);
                    mAppUpdateTxtView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void initProtocolContent() {
        //设置协议点击事件
        SpannableString agreementSpannableString = new SpannableString(getString(R.string.user_agreement));
        // Each span covers its whole string and opens the matching web page in WebViewActivity,
        // with that same string as the page title.
        ClickableSpan agreementClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                WebViewActivity.launchActivity(AboutActivity.this, getString(R.string.user_agreement), UrlUtil.getUserAgreeUrl());
            }

            // Replaces the default link look with a fixed colour and no underline.
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ConvertUtil.convertColorToInt("#61A5EA"));
                ds.setUnderlineText(false);
            }
        };
        agreementSpannableString.setSpan(agreementClickableSpan, 0, agreementSpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        //设置隐私政策点击事件
        SpannableString policySpannableString = new SpannableString(getString(R.string.privacy_policy));
        ClickableSpan policyClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                WebViewActivity.launchActivity(AboutActivity.this, getString(R.string.privacy_policy), UrlUtil.getPrivacyPolicyUrl());
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ConvertUtil.convertColorToInt("#61A5EA"));
                ds.setUnderlineText(false);
            }
        };
        policySpannableString.setSpan(policyClickableSpan, 0, policySpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        mAgreementAndPolicyTxtView.setText(agreementSpannableString);
        // append keeps the spans already set, so the two clickable parts stay separate, with a
        // plain " | " between them.
        mAgreementAndPolicyTxtView.append(" | ");
        mAgreementAndPolicyTxtView.append(policySpannableString);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
        mAgreementAndPolicyTxtView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
