/*
 * Activity that receives push clicks through Umeng's click activity. When opened from recent tasks
 * it restarts the app at the splash screen; otherwise it passes the message body to
 * CustomNotificationClickHandler and closes itself.
 */
package com.elrebex.shoppic.push;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.elrebex.base.activity.BaseSplashActivity;
import com.elrebex.shoppic.R;
import com.umeng.message.UmengNotifyClickActivity;

/**
 * 只为接收推送点击事件用
 */
public class PushNotifyActivity extends UmengNotifyClickActivity {
    private static final String TAG = "PushNotifyActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_notify);
    }

    /**
     * Because super is left out, the framework saves and restores no view state for this activity.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //不调用super方法
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        //不调用super方法
    }

    @Override
    public void onMessage(Intent intent) {
        super.onMessage(intent);
        final String message = intent.getStringExtra("body");
        //从最近任务中启动时，跳转至启动页面
        final int intentFlag = getIntent().getFlags();
        runOnUiThread(() -> {
            if ((intentFlag & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
                Intent startIntent = new Intent(PushNotifyActivity.this, BaseSplashActivity.class);
                startActivity(startIntent);
                finish();
                return;
            }
            if (TextUtils.isEmpty(message)) {
                return;
            }
            CustomNotificationClickHandler.handle(PushNotifyActivity.this, message);
            finish();
        });
    }
}
