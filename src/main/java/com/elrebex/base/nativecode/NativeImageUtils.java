/*
 * Declares static JNI entry points for bitmap work whose bodies are native, so the Java side only
 * passes arguments across. Each call returns only a boolean, a float or an int. Any image, contour
 * or rectangle data must therefore come back through the Bitmap, int[] or List arguments the
 * caller supplies. The class has no static initializer, so the native library must be loaded
 * before the first call, or the runtime throws UnsatisfiedLinkError.
 */
package com.elrebex.base.nativecode;

import android.graphics.Bitmap;

import java.util.List;

public class NativeImageUtils
{
    // 模糊位图
    public static native boolean blurBitmap(Bitmap srcBitmap, Bitmap outBitmap, int blurRadius);

    public static native boolean writeBitmap(Bitmap srcBitmap, String path);

    // 查看像素是否存在半透明
    public static native boolean hasTranslucentPixels(Bitmap srcBitmap, int threashold, int step);

    public static native boolean convertToColorMask(Bitmap srcBitmap, Bitmap maskBitmap, int maskColorRed, int maskColorGreen, int maskColorBlue, float alphaThreshold);

    public static native boolean setSolidColor(Bitmap maskBitmap, Bitmap outBitmap, int maskColorRed, int maskColorGreen, int maskColorBlue, float alphaThreshold);

    public static native boolean applyMaskBitmap(Bitmap originBitmap, Bitmap translucentOriginBitmap, Bitmap maskBitmap);

    public static native boolean resizeBitmap(Bitmap srcBitmap, Bitmap outBitmap, int width, int height, int interPolation);

    /**
     * The outer list is passed in rather than returned, so the caller must create it before the
     * call; the boolean return carries no contours itself.
     */
    public static native boolean getWholeContours(Bitmap binaryBitmap, List<List<int[]>> outCoutours);
    /**
     * No length for outROI is set on the Java side, so the caller must allocate an array as long
     * as the native side expects.
     */
    public static native boolean getWholeCoutoursROI(Bitmap binaryBitmap, int[] outROI);

    public static native boolean getWholeAndErodeContours(Bitmap binaryBitmap, int maskErodeLength, List<List<int[]>> wholeCoutours, List<List<int[]>> erodeContours);

    /**
     * The only method here that takes no bitmap and returns a float. Each rectangle is passed as
     * centre, size and angle, ten plain floats in total.
     */
    public static native float getRotatedRectIntersectArea(float centerX1, float centerY1, float width1, float height1, float angle1,
                                                           float centerX2, float centerY2, float width2, float height2, float angle2);

    public static native boolean splitBitmapChannels(Bitmap srcBitmap, Bitmap maskBitmap, Bitmap colorBitmap);

    public static native boolean drawMaskContours(Bitmap maskBitmap, Bitmap outputBitmap, Bitmap colorBitmap, int colorRed, int colorGreen, int colorBlue, int colorAlpha, int contourWidth);

    public static native boolean getMaskExpandROI(Bitmap maskBitmap, int[] outROI);

    public static native boolean dilateBitmap(Bitmap maskBitmap, Bitmap outputBitmap, int kernalRadius);

    public static native int countMaskNonZero(Bitmap maskBitmap);

    public static native boolean removeTranslucent(Bitmap srcBitmap, Bitmap outputBitmap);

    public static native boolean generateMaskByColor(Bitmap srcBitmap, Bitmap resultBitmap, int removeColorHue,
                                                     int removeColorSaturation, int removeColorLightness,
                                                     float removeColorThreashold, int removeColorRed,
                                                     int removeColorGreen, int removeColorBlue, float alphaThreashold);

    public static native boolean drawLine(Bitmap srcBitmap, int x1, int y1, int x2, int y2, int colorRed, int colorGreen, int colorBlue, int colorAlpha, int lineWidth);

    public static native boolean hasTransparentPixels(Bitmap srcBitmap);

}
