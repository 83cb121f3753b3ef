/*
 * Declares instance native methods that run against this object, with path and Bitmap overloads of
 * loadInputImage and loadScribbleImage; every method reports only a boolean.
 */
package com.elrebex.base.nativecode;

import android.graphics.Bitmap;

public class NativeInpainter
{
    public native boolean initialize();

    public native boolean unInitialize();

    public native boolean loadInputImage(String inputImagePath);

    public native boolean loadInputImage(Bitmap inputBitmap);

    public native boolean loadScribbleImage(String scribbleImagePath);

    public native boolean loadScribbleImage(Bitmap scribbleBitmap);

    public native boolean excuteInpaintSmartly(Bitmap outputBitmap);

    public native boolean excuteInpaintDirectly(Bitmap outputBitmap);
}
