/*
 * Applies visual effects to Android bitmaps through GPUImage. doFilter maps an integer effect code
 * to one GPUImage filter and renders the bitmap through it. The brightness, contrast and
 * saturation methods first check their parameter, then use native helpers to split the bitmap into
 * a colour image and a mask. They run the GPU filter on the colour image only and merge the result
 * back with the mask. If the split fails they filter the whole bitmap instead. Each call builds
 * its own GPUImage, so calls share no state.
 */
package com.elrebex.base.filter;

import android.content.Context;
import android.graphics.Bitmap;

import com.elrebex.base.nativecode.NativeImageUtils;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;

public class FilterHelper
{
    /**
     * Effect codes accepted by doFilter; TYPE_FILTER_NONE and any value outside 0 to 9 leave the
     * bitmap untouched.
     */
    public static final int TYPE_FILTER_GRAY = 0;
    public static final int TYPE_FILTER_LOMO = 1;
    public static final int TYPE_FILTER_SKIN = 2;
    public static final int TYPE_FILTER_ENHANCE = 3;
    public static final int TYPE_FILTER_CRAYON = 4;
    public static final int TYPE_FILTER_ANTIQUE = 5;
    public static final int TYPE_FILTER_PIXAR = 6;
    public static final int TYPE_FILTER_SKETCH = 7;
    public static final int TYPE_FILTER_WARM = 8;
    public static final int TYPE_FILTER_WATERCOLOUR = 9;
    public static final int TYPE_FILTER_NONE = -1;

    /**
     * Returns the very same bitmap object when context is null, the type is NONE or the type is
     * unknown; otherwise returns a new rendered bitmap. The bitmap argument is not null-checked.
     */
    public static Bitmap doFilter (Context context,int type, Bitmap bitmap)
    {
        if (null == context || TYPE_FILTER_NONE == type)
        {
            return bitmap;
        }

        // A fresh GPUImage per call; the filter classes below also receive the context.
        GPUImage gpuImage = new GPUImage(context);
        switch (type)
        {
            case TYPE_FILTER_GRAY:
                gpuImage.setFilter(new GPUImageGrayscaleFilter());
                break;
            case TYPE_FILTER_LOMO:
                gpuImage.setFilter(new GPUImageLomoFilter(context));
                break;
            case TYPE_FILTER_SKIN:
                gpuImage.setFilter(new GPUImageBeautyFilter(context));
                break;
            // TYPE_FILTER_ENHANCE selects the skin whiten filter.
            case TYPE_FILTER_ENHANCE:
                gpuImage.setFilter(new GPUImageSkinWhitenFilter(context));
                break;
            case TYPE_FILTER_CRAYON:
                gpuImage.setFilter(new GPUImageCrayonFilter(context));
                break;
            case TYPE_FILTER_ANTIQUE:
                gpuImage.setFilter(new GPUImageAntiqueFilter(context));
                break;
            case TYPE_FILTER_PIXAR:
                gpuImage.setFilter(new GPUImagePixarFilter(context));
                break;
            case TYPE_FILTER_SKETCH:
                gpuImage.setFilter(new GPUImageSketch2Filter(context));
                break;
            case TYPE_FILTER_WARM:
                gpuImage.setFilter(new GPUImageWarmFilter(context));
                break;
            case TYPE_FILTER_WATERCOLOUR:
                gpuImage.setFilter(new GPUImageWaterColourFilter(context));
                break;
            // Leaves before setImage, so an unknown code does no GPU work.
            default:
                return bitmap;
        }
        gpuImage.setImage(bitmap);
        // Renders the image through the chosen filter and returns the rendered bitmap.
        return gpuImage.getBitmapWithFilterApplied();
    }

    /**
     * Brightness must lie in -1..1, and 0 means no change; for example 1.5 or 0 both return the
     * input object as-is.
     */
    public static Bitmap setBitmapBrightness(Context context, Bitmap bitmap, float brightness)
    {
        if (null == context)
        {
            return bitmap;
        }

        if (brightness < -1.0 || brightness > 1.0)
        {
            return bitmap;
        }

        if (0 == brightness)
        {
            return bitmap;
        }

        //将图片的透明度和颜色信息分开
        boolean success;
        // Both output buffers match the source size and are filled by splitBitmapChannels.
        Bitmap colorBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
        Bitmap maskBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
        success = NativeImageUtils.splitBitmapChannels(bitmap, colorBitmap, maskBitmap);
        // Fallback when the native split fails: the original bitmap, alpha included, goes straight
        // through the brightness filter.
        if (!success)
        {
            GPUImage gpuImage = new GPUImage(context);
            gpuImage.setFilter(new GPUImageBrightnessFilter(brightness));
            gpuImage.setImage(bitmap);
            return gpuImage.getBitmapWithFilterApplied();
        }

        //非透明部分，创建BrightnessFilter滤镜，并设置亮度
        GPUImage gpuImage = new GPUImage(context);
        gpuImage.setFilter(new GPUImageBrightnessFilter(brightness));
        // Only the colour image is filtered, so the mask keeps the pixels it holds as they are.
        gpuImage.setImage(colorBitmap);
        Bitmap filterResultBitmap = gpuImage.getBitmapWithFilterApplied();

        //将设置亮度之后的图像和透明度合并
        if (null != maskBitmap)
        {
            // ARGB_8888 so the merged result can hold transparency again; sized from the filter
            // output, not from the source.
            Bitmap endBitmap = Bitmap.createBitmap(filterResultBitmap.getWidth(), filterResultBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            success = NativeImageUtils.applyMaskBitmap(filterResultBitmap, maskBitmap, endBitmap);
            // If the merge fails, the filtered RGB_565 colour image is returned instead, without
            // the source transparency.
            if (success)
            {
                filterResultBitmap = endBitmap;
            }
        }

        return filterResultBitmap;
    }

    /**
     * Contrast must lie in 0..4, and 1 means no change; for example 4.5 returns the input object
     * unchanged.
     */
    public static Bitmap setBitmapContrast(Context context, Bitmap bitmap, float contrast)
    {
        if (null == context)
        {
            return bitmap;
        }

        if (contrast < 0.0f || contrast > 4.0f)
        {
            return bitmap;
        }

        if (1 == contrast)
        {
            return bitmap;
        }

        //将图片的透明度和颜色信息分开
        Bitmap colorBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
        Bitmap maskBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
        // Same split as in setBitmapBrightness; on failure the whole bitmap goes through the
        // contrast filter.
        boolean success = NativeImageUtils.splitBitmapChannels(bitmap, colorBitmap, maskBitmap);
        if (!success)
        {
            GPUImage gpuImage = new GPUImage(context);
            gpuImage.setFilter(new GPUImageContrastFilter(contrast));
            gpuImage.setImage(bitmap);
            return gpuImage.getBitmapWithFilterApplied();
        }

        //非透明部分，创建ContrastFilter滤镜，并设置对比度
        GPUImage gpuImage = new GPUImage(context);
        gpuImage.setFilter(new GPUImageContrastFilter(contrast));
        // The contrast filter sees only the colour image; the mask is merged back below.
        gpuImage.setImage(colorBitmap);
        Bitmap filterResultBitmap = gpuImage.getBitmapWithFilterApplied();

        //将设置对比度之后的图像和透明度合并
        if (null != maskBitmap)
        {
            Bitmap endBitmap = Bitmap.createBitmap(filterResultBitmap.getWidth(), filterResultBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            success = NativeImageUtils.applyMaskBitmap(filterResultBitmap, maskBitmap, endBitmap);
            // On a failed merge the unmasked RGB_565 filter output is what gets returned.
            if (success)
            {
                filterResultBitmap = endBitmap;
            }
        }

        return filterResultBitmap;
    }

    /**
     * Saturation must lie in 0..2, and 1 means no change; for example 2.5 returns the input object
     * unchanged.
     */
    public static Bitmap setBitmapSaturation(Context context, Bitmap bitmap, float saturation)
    {
        if (null == context)
        {
            return bitmap;
        }

        if (saturation < 0.0f || saturation > 2.0f)
        {
            return bitmap;
        }

        if (1 == saturation)
        {
            return bitmap;
        }

        //将图片的透明度和颜色信息分开
        Bitmap colorBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
        Bitmap maskBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
        // Split into colour image and mask, as in the other two adjustments.
        boolean success = NativeImageUtils.splitBitmapChannels(bitmap, colorBitmap, maskBitmap);
        if (!success)
        {
            GPUImage gpuImage = new GPUImage(context);
            gpuImage.setFilter(new GPUImageSaturationFilter(saturation));
            gpuImage.setImage(bitmap);
            return gpuImage.getBitmapWithFilterApplied();
        }

        //非透明部分，创建SaturationFilter滤镜，并设置饱和度
        GPUImage gpuImage = new GPUImage(context);
        gpuImage.setFilter(new GPUImageSaturationFilter(saturation));
        // Saturation is applied to the colour image only.
        gpuImage.setImage(colorBitmap);
        Bitmap filterResultBitmap = gpuImage.getBitmapWithFilterApplied();

        //将设置饱和度之后的图像和透明度合并
        if (null != maskBitmap)
        {
            Bitmap endBitmap = Bitmap.createBitmap(filterResultBitmap.getWidth(), filterResultBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            success = NativeImageUtils.applyMaskBitmap(filterResultBitmap, maskBitmap, endBitmap);
            // On success the ARGB_8888 merged bitmap replaces the filter output.
            if (success)
            {
                filterResultBitmap = endBitmap;
            }
        }

        // Either the merged bitmap or, when the merge failed, the bare filtered colour image.
        return filterResultBitmap;
    }
}
