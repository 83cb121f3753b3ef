/*
 * One size preset for a design, giving the pixel and millimetre size, name, type, size type, blend
 * value, image url and tag id.
 */
package com.elrebex.base.model;

import java.io.Serializable;

public class DesignTemplateDimension implements Serializable {
    /**
     * Reserved templateCommonId values: -1 keeps the original ratio, -2 is a custom size, -3
     * through -9 are the fixed ratios noted beside them, and 0 is COMMON_ID_CURRENT.
     */
    public static final long COMMON_ID_ORIGINAL_RATIO = -1L;//原图比例
    public static final long COMMON_ID_CUSTOM = -2L;//自定义尺寸
    public static final long COMMON_ID_FIX_1_1 = -3L;//1:1
    public static final long COMMON_ID_FIX_3_2 = -4L;//3:2
    public static final long COMMON_ID_FIX_2_3 = -5L;//2:3
    public static final long COMMON_ID_FIX_4_3 = -6L;//4:3
    public static final long COMMON_ID_FIX_3_4 = -7L;//3:4
    public static final long COMMON_ID_FIX_16_9 = -8L;//16:9
    public static final long COMMON_ID_FIX_9_16 = -9L;//9:16
    public static final long COMMON_ID_CURRENT = 0L;
    public int height;
    public int width;
    public long templateCommonId;
    public String name;
    public int type;
    public int sizeType;
    public int blend;
    public int mmHeight;
    public int mmWidth;
    public String imgUrl;
    public long templateTagId;
}
