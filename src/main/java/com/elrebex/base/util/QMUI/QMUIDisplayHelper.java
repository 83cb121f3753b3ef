/*
 * Gives screen measurements in pixels. Status bar and screen height come from ScreenUtil,
 * navigation bar height from the platform's dimension resource, and sp2px scales by the
 * font-scaled density.
 */
package com.elrebex.base.util.QMUI;

import android.content.Context;
import android.content.res.Resources;

import com.elrebex.base.util.ScreenUtil;

/**
 * 屏幕尺寸相关
 */
public class QMUIDisplayHelper
{
    /**
     * 状态栏高度
     */
    public static int getStatusBarHeight(Context context)
    {
        return ScreenUtil.getStatusBarHeight(context);
    }

    /**
     * 虚拟导航栏高度(不判断是否显示)
     */
    public static int getNavMenuHeight(Context context)
    {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        // getIdentifier returns 0 when no such resource exists, and the height is then 0.
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * 屏幕高度
     */
    public static int getScreenHeight(Context context)
    {
        return ScreenUtil.getScreenHeightPx(context);
    }

    public static int sp2px(Context context, int sp)
    {
        // Adding 0.5 before truncating rounds to nearest: 14 sp at scaledDensity 2.75 is 38.5,
        // plus 0.5 is 39.0, giving 39 px.
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }
}
