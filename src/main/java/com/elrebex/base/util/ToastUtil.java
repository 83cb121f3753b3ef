/*
 * Shows short toasts with the application context from any thread, skipping null or empty text.
 */
package com.elrebex.base.util;

import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.elrebex.base.BaseApplication;

/**
 * Toast工具类
 */
public class ToastUtil {
    public static void showShort(int resId) {
        // The resource is turned into text first, so an empty string resource is skipped like
        // empty text.
        showShort(BaseApplication.getDefaultApplication().getString(resId));
    }

    public static void showShort(final String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // 非主线程时切到主线程显示
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The posted call re-enters showShort on the main thread, where the looper check
            // passes and the toast is shown.
            BaseApplication.getDefaultApplication().getMainHandler().post(() -> showShort(text));
            return;
        }
        Toast.makeText(BaseApplication.getDefaultApplication(), text, Toast.LENGTH_SHORT).show();
    }
}
