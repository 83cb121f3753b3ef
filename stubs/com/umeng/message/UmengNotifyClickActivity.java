/*
 * Stands in for com.umeng.message.UmengNotifyClickActivity (Umeng push SDK, not served at this version): the
 * activity a vendor push click opens; the intent it was started with goes to onMessage after onCreate.
 */
package com.umeng.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class UmengNotifyClickActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        new Handler(Looper.getMainLooper()).post(() -> onMessage(getIntent()));
    }

    public void onMessage(Intent intent)
    {
    }
}
