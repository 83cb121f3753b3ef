/*
 * Serializable record of one AI avatar generation job with a title, a status code, remaining
 * seconds, creation time, failure text, a count and result image strings, and no behaviour of its
 * own.
 */
package com.elrebex.base.model;

import java.io.Serializable;
import java.util.List;

/**
 * AI头像生成记录
 */
public class AIAvatarDetail implements Serializable {
    /**
     * Status codes 0 to 3 that are compared against status; this class never checks that status
     * holds one of them.
     */
    public static final int GENERATE_STATUS_WAIT = 0;
    public static final int GENERATE_STATUS_PROCESSING = 1;
    public static final int GENERATE_STATUS_SUCCEED = 2;
    public static final int GENERATE_STATUS_FAILED = 3;

    public long aiPortraitId;
    public String title;
    public int status;
    // 预计剩余时间（秒）
    public long dueSec;
    public long createdTime;
    public String failReason;
    public int nums;
    public List<String> images;
}
