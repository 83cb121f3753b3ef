/*
 * Pairs a TypefaceDetail with its local file name, download state and progress, and its normal and
 * selected preview bitmaps.
 */
package com.elrebex.base.model;

import android.graphics.Bitmap;

/**
 * 用于表示字体，是否已下载等，由于导入的版权字体与服务下发下来的字体处理方式重复，所以此部分强制使用TypefaceDetail字段
 * 其中版权字体的fileUrl使用标记
 */

public class TypefaceEntry
{
    /**
     * state starts at 0, TYPEFACE_STATE_NULL, until set.
     */
    public static final int TYPEFACE_STATE_NULL = 0;    // 未下载
    public static final int TYPEFACE_STATE_DOWNLOADING = 1; // 下载中
    public static final int TYPEFACE_STATE_EXIST = 2;   // 已下载（本地有fileName字体）

    public TypefaceDetail detail;

    // 文件名称（与TypefaceManager相对应）
    public String fileName;

    public int state;   // 下载状态（包含已下载，下载中，未下载）

    public Bitmap mPreviewBitmap;   // 预览图

    public Bitmap mSelectedPreviewBitmap;   // 选中预览图

    public int downloadProgress;    // 下载进度
}
