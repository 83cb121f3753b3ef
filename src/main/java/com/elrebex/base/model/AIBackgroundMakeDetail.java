/*
 * Holds one AI background generation job. It carries the inputs sent with the task, a pass-through
 * name, and the result fields that are filled in later, with status holding one of three int
 * codes. The six-argument constructor starts a job in the processing state with an empty negative
 * prompt and no subject or result. clone builds a second instance with copied values, and it
 * duplicates the subject rect and passes each bitmap through Bitmap.createBitmap instead of
 * sharing the reference.
 */
package com.elrebex.base.model;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * AI背景制作详情
 *
 */
public class AIBackgroundMakeDetail {


    /**
     * Codes kept in status: 0 while processing, 1 on success, 2 on failure.
     */
    public static int MAKE_STATUS_SUCCEED = 1;
    public static int MAKE_STATUS_FAILED = 2;
    public static int MAKE_STATUS_PROCESSING = 0;

    // 提交参数
    public String taskId;
    public int status;

    /**
     * 透传参数
     */
    public String name;

    /**
     * 以下是提交任务的参数
     */
    public long styleId;
    public String prompt;
    public String negativePrompt;
    public float aspect;
    public int targetWidth;
    public int targetHeight;
    public Bitmap subjectBitmap;
    public Rect subjectRt;
    public float subjectRotate;

    /**
     * 以下是结果参数
     */
    public String resultUrl;
    public Bitmap resultDigOutBitmap;
    public Bitmap resultPreviewBitmap;
    public boolean isUnsafeResult;
    public int queuePos;
    public int queueTotal;

    /**
     * Leaves every field at its Java default, so status is 0, which equals MAKE_STATUS_PROCESSING,
     * and every reference is null. clone starts from this state and then copies each field.
     */
    public AIBackgroundMakeDetail() {
    }

    public AIBackgroundMakeDetail(String name, long styleId, String prompt, float aspect, int targetWidth, int targetHeight) {
        status = MAKE_STATUS_PROCESSING;

        this.name = name;
        this.styleId = styleId;
        this.prompt = prompt;
        // A fresh job carries an empty string, not null, as its negative prompt.
        this.negativePrompt = "";
        this.aspect = aspect;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;

        this.subjectBitmap = null;
        this.subjectRt = null;
        this.subjectRotate = 0;

        this.resultUrl = null;
        this.resultDigOutBitmap = null;
        this.resultPreviewBitmap = null;
        this.isUnsafeResult = false;
        this.queuePos = 0;
        this.queueTotal = 0;

    }

    /**
     * Builds the copy field by field instead of calling super.clone, so no
     * CloneNotSupportedException can arise and the class need not implement Cloneable. Strings are
     * shared because they are immutable.
     */
    @Override
    public AIBackgroundMakeDetail clone() {
        AIBackgroundMakeDetail aiBackgroundMakeDetail = new AIBackgroundMakeDetail();

        aiBackgroundMakeDetail.taskId = this.taskId;
        aiBackgroundMakeDetail.status = this.status;

        aiBackgroundMakeDetail.name = this.name;
        aiBackgroundMakeDetail.styleId = this.styleId;
        aiBackgroundMakeDetail.prompt = this.prompt;
        aiBackgroundMakeDetail.negativePrompt = this.negativePrompt;
        aiBackgroundMakeDetail.aspect = this.aspect;
        aiBackgroundMakeDetail.targetWidth = this.targetWidth;
        aiBackgroundMakeDetail.targetHeight = this.targetHeight;

        // A null bitmap stays null in the copy because the new instance already holds null.
        if (this.subjectBitmap != null) {
            // Android documents that createBitmap may return the source itself for an immutable
            // bitmap, so the copy is not certain to be a distinct object.
            aiBackgroundMakeDetail.subjectBitmap = Bitmap.createBitmap(this.subjectBitmap);
        }

        if (this.subjectRt != null) {
            // The Rect copy constructor makes a separate rectangle, so changing the clone's
            // subject rect leaves the original unchanged.
            aiBackgroundMakeDetail.subjectRt = new Rect(this.subjectRt);
        }

        aiBackgroundMakeDetail.subjectRotate = this.subjectRotate;

        aiBackgroundMakeDetail.resultUrl = this.resultUrl;

        if (this.resultDigOutBitmap != null) {
            aiBackgroundMakeDetail.resultDigOutBitmap = Bitmap.createBitmap(this.resultDigOutBitmap);
        }

        if (this.resultPreviewBitmap != null) {
            aiBackgroundMakeDetail.resultPreviewBitmap = Bitmap.createBitmap(this.resultPreviewBitmap);
        }

        aiBackgroundMakeDetail.isUnsafeResult = this.isUnsafeResult;

        aiBackgroundMakeDetail.queuePos = this.queuePos;
        aiBackgroundMakeDetail.queueTotal = this.queueTotal;

        return aiBackgroundMakeDetail;
    }
}
