/*
 * Task result wrapper in which data holds a list of result images, and each image has a URL string
 * and an integer unsafe flag.
 */
package com.elrebex.base.model;

import java.io.Serializable;
import java.util.List;

/**
 * AI绘画/AI背景的任务结果
 */
public class AIPaintingResult implements Serializable {
    public AIPaintingData data;

    public static class AIPaintingData implements Serializable {
        public List<ResultImage> result_images;
    }

    public static class ResultImage implements Serializable {
        public String imageUrl;
        // 大于0代表图片不安全
        public int isUnsafe;
    }
}
