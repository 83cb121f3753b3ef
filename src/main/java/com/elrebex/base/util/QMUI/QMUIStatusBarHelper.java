/*
 * Sets up an activity's status bar: translucent draws content behind the bar in a chosen color,
 * and setStatusBarLightMode switches the bar's icons to dark. translucent replaces all of the
 * decor view's system UI flags, so it must run before setStatusBarLightMode, which only adds its
 * flag to those already set.
 */
package com.elrebex.base.util.QMUI;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.elrebex.base.util.ScreenUtil;

/**
 * 状态栏相关: 沉浸式、亮色模式
 */
public class QMUIStatusBarHelper
{
    /**
     * 沉浸式状态栏, 内容延伸到状态栏下, 状态栏使用指定颜色
     */
    public static void translucent(Activity activity, int colorOn5x)
    {
        Window window = activity.getWindow();
        // Display cutout modes exist from API 28; short-edges mode lets the window extend into a
        // cutout on the screen's short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            DisplayCutoutHelper.setDisplayCutoutMode(layoutParams, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            window.setAttributes(layoutParams);
        }
        // setStatusBarColor only takes effect with FLAG_TRANSLUCENT_STATUS cleared and
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set, which the next lines ensure.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(colorOn5x);
    }

    /**
     * 状态栏黑色字体图标
     */
    public static boolean setStatusBarLightMode(Activity activity)
    {
        // The light status bar flag exists from API 23; false tells the caller nothing was
        // changed.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return false;
        }
        View decorView = activity.getWindow().getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        return true;
    }

    /**
     * 状态栏高度
     */
    public static int getStatusbarHeight(Context context)
    {
        return ScreenUtil.getStatusBarHeight(context);
    }
}
