/*
 * Sets how a window lays out around the display cutout by writing the given mode into its layout
 * params.
 */
package com.elrebex.base.util.QMUI;

import android.view.WindowManager;

public abstract class DisplayCutoutHelper
{
    public static void setDisplayCutoutMode(WindowManager.LayoutParams layoutParams, int mode)
    {
        layoutParams.layoutInDisplayCutoutMode = mode;
    }
}
