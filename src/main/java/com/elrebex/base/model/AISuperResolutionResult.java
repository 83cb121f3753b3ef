/*
 * Upscale response with an outer code; the status and the upsample_image string sit one level
 * down, inside data.
 */
package com.elrebex.base.model;

import java.io.Serializable;

/**
 * 图片超分结果
 */
public class AISuperResolutionResult implements Serializable {
    public int code;
    public AISuperResolutionData data;

    public static class AISuperResolutionData implements Serializable {
        // 2:处理中 3:失败
        public int status;
        public String upsample_image;
    }
}
