/*
 * State of one matting job: input bitmap and its alpha flag, source path, status and result.
 */
package com.elrebex.base.model;

import android.graphics.Bitmap;

import java.io.Serializable;

public class MattingDetail implements Serializable
{
    public static int MATTING_STATUS_WAIT = 0; // 未抠图
    public static int MATTING_STATUS_PROCESSING = 1; // 抠图中
    public static int MATTING_STATUS_SUCCEED = 2; // 抠图成功
    public static int MATTING_STATUS_FAILED = 3; // 抠图失败

    // 抠图结果
    public MattingResult result;

    /**
     * Holds one of the MATTING_STATUS_ values; it starts at 0, the wait status, until set.
     */
    public int status;

    public Bitmap inputBitmap;

    public boolean inputBitmapHasAlpha;

    // 原图片存储路径
    public String originPhotoPath;
}
