/*
 * Converts between dp, sp and pixels and reports screen, status bar and navigation bar sizes.
 * Methods without a Context use the application object, and checkNavMenuShow inspects the
 * application's current top activity. Raw sizes come from the display's real metrics, and the
 * plain resource metrics are used as a fallback when that lookup throws.
 */
package com.elrebex.base.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.util.QMUI.QMUIDisplayHelper;

import java.lang.reflect.Field;

public class ScreenUtil {
    /**
     * 判断virtual按键是否显示
     */
    public static boolean checkNavMenuShow(){
        // With no top activity the navigation bar is reported as hidden, so getNavMenuHeightEx
        // returns 0 in that case.
        Activity activity = BaseApplication.getDefaultApplication().getTopActivity();
        if (null != activity) {
            Display display = activity.getWindow().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getRealSize(size);
            View decorView = activity.getWindow().getDecorView();
            int orientation = activity.getResources().getConfiguration().orientation;
            boolean isShow;
            // In landscape the navigation bar normally takes width, so a content view narrower
            // than the real display width counts as a shown bar. In portrait a visible frame whose
            // bottom falls short of the real display height counts as shown.
            if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
                View contentView = decorView.findViewById(android.R.id.content);
                isShow = size.x != contentView.getWidth();
            } else {
                Rect rect = new Rect();
                decorView.getWindowVisibleDisplayFrame(rect);
                isShow = rect.bottom != size.y;
            }
            return isShow;
        }
        return false;
    }

    public static int dp2px(float dp) {
        Context context = BaseApplication.getDefaultApplication();
        return dp2px(context, dp);
    }

    public static int sp2px(float spValue) {
        Context context = BaseApplication.getDefaultApplication();
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        // Adding 0.5 before the int cast rounds to nearest; for example, 10 at a scale of 2.75
        // gives 27.5 + 0.5 = 28. dp2px and px2sp round the same way.
        return (int) (spValue * fontScale + 0.5f);
    }

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 虚拟按键显示时返回其高度，否则返回0
     */
    public static int getNavMenuHeightEx(Context context){
        if (!checkNavMenuShow()) {
            return 0;
        }
        return QMUIDisplayHelper.getNavMenuHeight(context);
    }

    /**
     * 获取屏幕原始尺寸，包括虚拟功能键高度
     */
    private static void getRawScreenDimen(Context context, int[] xy) throws Exception{
        // getRealMetrics covers the full physical display, including areas taken by system bars.
        // The results go into xy[0] (width) and xy[1] (height), so the array needs at least two
        // slots.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        xy[0] = screenWidth;
        xy[1] = screenHeight;
    }

    /**
     * 屏幕原始高度
     */
    public static int getRawScreenHeight(Context context) {
        try {
            int[] screenDimen = new int[2];
            getRawScreenDimen(context, screenDimen);
            return screenDimen[1];
        } catch (Exception e) {
            // Falls back to the resource display metrics, which may leave out the system bar
            // areas, so the value can be smaller than the raw height.
            return getScreenHeightPx(context);
        }
    }

    /**
     * 屏幕原始宽度
     */
    public static int getRawScreenWidth(Context context) {
        try {
            int[] screenDimen = new int[2];
            getRawScreenDimen(context, screenDimen);
            return screenDimen[0];
        } catch (Exception e) {
            return getScreenWidthPx(context);
        }
    }

    /**
     * 屏幕高度(px)
     */
    public static int getScreenHeightPx(Context context) {
        // A null context is replaced by the application object, so this method never needs a
        // caller-supplied Context.
        if (context == null) {
            context = BaseApplication.getDefaultApplication();
        }
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * 屏幕宽度(px)
     */
    public static int getScreenWidthPx(Context context) {
        if (context == null) {
            context = BaseApplication.getDefaultApplication();
        }
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /*** 获取当前的状态栏高度 */

    public static int getStatusBarHeight(Context context) {
        // Fixed pixel fallback returned when the reflective lookup below throws for any reason.
        int statusBarHeight = 75;
        try {
            // Reads the integer resource id of the internal status_bar_height dimension through
            // reflection, then resolves it to pixels against the given context's resources.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = context.getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusBarHeight	;
    }

    public static int px2sp(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        // Inverse of sp2px: divides by scaledDensity and rounds to nearest; for example, 42 px at
        // 3.0 gives 14.
        return (int) (pxValue / scale + 0.5f);
    }
}
