/*
 * Keeps at most one loading dialog alive in a static field. Showing always dismisses and drops any
 * previous dialog first, so callers never need to close the old one before opening another. The
 * field holds the dialog's Context until dismissLoadingDialog runs.
 */
package com.elrebex.base.util;

import android.content.Context;

import com.elrebex.base.ui.dialog.LoadingDialog;

public class ProgressUtils {
    private static LoadingDialog mLoadingDialog;

    public static void dismissLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismissDialog();
        }

        // Cleared even when the dialog was not showing, so a later show starts fresh and the old
        // dialog's Context is released.
        mLoadingDialog = null;
    }

    public static void showLoadingDialog(final Context context, String message,
                                         int backgroundMode, boolean cancelable, boolean canceledOnTouchOutside,
                                         int cancelShowInterval, final Runnable cb) {
        dismissLoadingDialog();
        mLoadingDialog = new LoadingDialog(context, message);
        mLoadingDialog.setBackgroundMode(backgroundMode);
        mLoadingDialog.setCancelable(cancelable);
        mLoadingDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        mLoadingDialog.setCancelShowIntervalAndClickCb(cancelShowInterval, cb);
        mLoadingDialog.showDialog();
    }

    /**
     * Defaults to a dialog that can be cancelled by the back key or an outside touch, with cancel
     * interval -1 and no click callback.
     */
    public static void showLoadingDialog(final Context context, String message, int backgroundMode) {
        showLoadingDialog(context, message, backgroundMode, true, true,-1, null);
    }
}
