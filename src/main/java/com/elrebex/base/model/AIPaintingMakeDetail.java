/*
 * Tracks one AI painting job: its task id, status code and aspect ratio, and then its result
 * bitmap, url, safety flag, queue position and a selection flag.
 */
package com.elrebex.base.model;

import android.graphics.Bitmap;

public class AIPaintingMakeDetail {
    public static int MAKE_STATUS_SUCCEED = 1;
    public static int MAKE_STATUS_FAILED = 2;
    public static int MAKE_STATUS_PROCESSING = 0;

    // 提交参数
    public String taskId;
    /**
     * The initializer sets status to 0 (processing) before the constructor body runs, so every new
     * job starts out as processing.
     */
    public int status = MAKE_STATUS_PROCESSING;
    public float aspect;

    // 以下是结果参数
    public Bitmap resultBitmap;
    public String resultUrl;
    public boolean isUnsafeResult;
    public int queuePos;
    public int queueTotal;

    public boolean isSelected;

    public AIPaintingMakeDetail(float aspect) {
        this.aspect = aspect;
        this.resultBitmap = null;
        this.resultUrl = null;
        this.isUnsafeResult = false;
        this.queuePos = 0;
        this.queueTotal = 0;
        this.isSelected = false;
    }
}
