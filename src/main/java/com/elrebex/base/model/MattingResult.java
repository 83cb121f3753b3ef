/*
 * Output of matting: the transparent bitmap, crop rectangle, cropped image path and an applied
 * bitmap, with a bottom-edge test and a copy method.
 */
package com.elrebex.base.model;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.Serializable;

public class MattingResult implements Serializable
{
    // 透明的结果Bitmap
    public Bitmap resultBitmap;

    public Rect cropArea;

    public String croppedImagePath;

    public Bitmap resultApplyBitmap;

    /**
     * 裁剪区域是否紧贴底部
     */
    public Boolean cropAreaIsLayoutBottom()
    {
        // True only when the crop's bottom edge is within 10 px of the bitmap's bottom; height
        // 1000 with bottom 995 gives 5, true, while bottom 980 gives 20, false.
        if (resultBitmap == null || cropArea.isEmpty())
        {
            return false;
        }
        return (resultBitmap.getHeight() - cropArea.bottom) < 10;
    }

    @Override
    public MattingResult clone()
    {
        // The Rect is copied, so editing the clone's cropArea leaves this one alone; bitmaps go
        // through Bitmap.createBitmap and the path string is shared.
        MattingResult mattingResult = new MattingResult();
        if (resultBitmap != null)
        {
            mattingResult.resultBitmap = Bitmap.createBitmap(resultBitmap);
        }

        if (cropArea != null)
        {
            mattingResult.cropArea = new Rect(cropArea);
        }

        mattingResult.croppedImagePath = croppedImagePath;

        if (resultApplyBitmap != null)
        {
            mattingResult.resultApplyBitmap = Bitmap.createBitmap(resultApplyBitmap);
        }
        return mattingResult;
    }
}
