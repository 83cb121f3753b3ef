/*
 * Bridges web pages to native UI: a page's shareToGetVip call opens the invite-code share dialog
 * on the app's current top activity, not on the attached mActivity.
 */
package com.elrebex.base.web;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import androidx.fragment.app.FragmentActivity;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.ui.dialog.InviteCodeShareDialog;

public class JsInterface {
    protected Activity mActivity;

    public void attachActivity(Activity activity) {
        mActivity = activity;
    }

    @JavascriptInterface
    public void shareToGetVip(String data) {
        Activity activity = BaseApplication.getDefaultApplication().getTopActivity();
        // A top activity that is null or not a FragmentActivity gets no dialog.
        if (activity != null && activity instanceof FragmentActivity) {
            InviteCodeShareDialog.showDialog(((FragmentActivity) activity).getSupportFragmentManager());
        }
    }

}
