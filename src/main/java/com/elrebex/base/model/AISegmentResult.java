/*
 * Segmentation response with a code, a status value, and data that holds separate lists of
 * instance segments and text segments.
 */
package com.elrebex.base.model;

import java.io.Serializable;
import java.util.List;

/**
 * AI分割结果
 */
public class AISegmentResult implements Serializable {
    public int code;
    // 2:处理中 3:失败
    public int status;
    public AISegmentData data;

    public static class AISegmentData implements Serializable {
        public List<AIInstanceSegmentContent> instance_seg;
        public List<AITextSegmentContent> text_seg;
    }
}
