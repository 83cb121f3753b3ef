/*
 * Splash screen that first shows a user-agreement window or goes straight on. After a one-second
 * delay it opens the guide or main screen and finishes itself. The agreement window appears only
 * in non-overseas builds while its preference flag is still true, and closing it without agreeing
 * finishes the activity. doStart runs the application's deferred initialization before it
 * schedules the hand-off.
 */
package com.elrebex.base.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.R;
import com.elrebex.base.ui.popupWindow.UserAgreementPopupWindow;
import com.elrebex.base.util.PreferenceUtil;

public class BaseSplashActivity extends BaseFragmentActivity {
    private UserAgreementPopupWindow mUserAgreementWindow = null;
    private Handler mHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        initView();

        requestPermission();
    }

    private void requestPermission()
    {
        // Defaults to true; this class only reads the flag and never writes it.
        boolean needUserAgreement = PreferenceUtil.getBoolean("PREF_NEED_USER_AGREEMENT_POPUPWINDOW", true);
        if (!BaseApplication.getDefaultApplication().isOverseasVersion() && needUserAgreement)
        {
            mUserAgreementWindow = new UserAgreementPopupWindow(this);
            mUserAgreementWindow.setCancelable(true);
            // Back can dismiss the window but an outside tap cannot. Every dismissal goes through
            // the listener below, where getAgreeFlag decides whether to continue or finish.
            mUserAgreementWindow.setCanceledOnTouchOutside(false);
            mUserAgreementWindow.show();
            mUserAgreementWindow.setOnDismissListener(dialog -> {
                boolean agreeFlag = mUserAgreementWindow.getAgreeFlag();
                if (agreeFlag)
                {
                    doStart();
                    // Install attribution is reported only when the user agrees.
                    BaseApplication.getDefaultApplication().reportAdAttributionInstall();
                }
                else
                {
                    finish();
                }
            });
        }
        else
        {
            doStart();
        }
    }

    @Override
    protected int getStateBarColor()
    {
        // White, together with isHandleStateBar returning true, makes handleStateBar turn on light
        // status-bar mode.
        return Color.WHITE;
    }


    private void initView()
    {

    }

    private void doStart()
    {
        BaseApplication.getDefaultApplication().laterInitialize();
        // The handler is bound to the main looper, because onCreate runs on the main thread. The
        // 1000 ms delay keeps the splash on screen, and the activity finishes only after it starts
        // the next one.
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable()
        {
            public void run()
            {
                if (BaseApplication.getDefaultApplication().isOverseasVersion())
                {
                    // Overseas builds show GuideActivity while PREF_NEED_SPLASH_GUIDE is true,
                    // which is the default; this class never clears the flag.
                    boolean firstTime = PreferenceUtil.getBoolean("PREF_NEED_SPLASH_GUIDE", true);
                    if (firstTime)
                    {
                        Intent intent = new Intent(BaseSplashActivity.this, GuideActivity.class);
                        startActivity(intent);
                    }
                    else
                    {
                        Intent intent = new Intent(BaseSplashActivity.this, MainActivity.class);
                        startActivity(intent);
                    }
                }
                else
                {
                    Intent intent = new Intent(BaseSplashActivity.this, MainActivity.class);
                    startActivity(intent);
                }
                BaseSplashActivity.this.finish();
            }

        }, 1000);
    }

    @Override
    protected void onDestroy()
    {
        if (mHandler != null)
        {
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    protected boolean isHandleStateBar()
    {
        return true;
    };
}
