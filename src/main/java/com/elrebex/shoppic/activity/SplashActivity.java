/*
 * Welcome screen activity that adds no behavior of its own and leaves all startup work to
 * BaseSplashActivity.
 */
package com.elrebex.shoppic.activity;

import android.os.Bundle;

import com.elrebex.base.activity.BaseSplashActivity;

/**
 * 欢迎界面
 */

public class SplashActivity extends BaseSplashActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
