/*
 * Splash screen that shows a user-agreement dialog until it has been accepted, unless a preference
 * turns it off, and otherwise continues at once. Continuing initializes the SDKs and, after one
 * second, opens the guide or the main screen depending on a preference.
 */
package com.elrebex.base.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;

import b1.AppContext;

import com.elrebex.base.R;

import q1.UserAgreementDialog;

import r1.PrefUtils;

public class SplashActivity extends BaseFragmentActivity {
    private UserAgreementDialog agreementDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        initViews();
        showAgreementOrProceed();
    }

    private void initViews() {

    }

    private void showAgreementOrProceed(){
        // The dialog is shown only when not yet accepted and PREF_NEED_USER_AGREEMENT_POPUPWINDOW
        // is unset or true.
        boolean pref = PrefUtils.getBoolean("PREF_NEED_USER_AGREEMENT_POPUPWINDOW", true);

        if(!AppContext.getInstance().isAgreementAccepted() && pref){
            agreementDialog = new UserAgreementDialog(this);
            agreementDialog.setCancelable(true);
            agreementDialog.setCanceledOnTouchOutside(false);
            agreementDialog.show();
            // Every way the dialog closes, including back since it is cancelable, goes through
            // onAgreementDismissed; declining finishes this screen.
            agreementDialog.setOnDismissListener(this::onAgreementDismissed);
        } else {
            goToNextPage();
        }
    }

    private void onAgreementDismissed(DialogInterface dialog) {
        if (agreementDialog.isAgreed()) {
            goToNextPage();
            AppContext.getInstance().setAgreementAccepted();
        } else {
            finish();
        }
    }

    private void goToNextPage(){
        AppContext.getInstance().initSdks();

        // The next screen opens after a fixed 1000 ms delay, and the splash then finishes so back
        // does not return to it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (PrefUtils.getBoolean("PREF_NEED_SPLASH_GUIDE", true)) {
                    startActivity(new Intent(SplashActivity.this, GuideActivity.class));
                } else {
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                }
                finish();
            }
        }, 1000);
    }

    @Override
    protected int getStatusBarColor() {
        return Color.WHITE;
    }

    @Override
    protected boolean isStatusBarLightMode() {
        return true;
    }
}
