/*
 * Declares instance native methods on this object, with path and Bitmap overloads for loading the
 * input and scribble images; each returns only a boolean, and any image result goes into a
 * caller-supplied Bitmap or file path.
 */
package com.elrebex.base.nativecode;

import android.graphics.Bitmap;

public class NativeLazySnapping
{
    public native boolean initialize();

    public native boolean excuteSegment(Bitmap outputBitmap);

    public native boolean excuteMatting(String outputFilePath);

    public native boolean excuteMatting(Bitmap outputBitmap, boolean useFineEdgeMatting);

    public native boolean loadInputImage(String inputImagePath);

    public native boolean loadInputImage(Bitmap inputBitmap);

    public native boolean loadScribbleImage(Bitmap scribbleBitmap);

    public native boolean loadScribbleImage(String scribbleImagePath);

    // 根据结果的mask图，从原图中扣取结果
    public native boolean genarateMattingImage(Bitmap originBitmap, Bitmap mattingBitmap, boolean isInnerMatting);
}
