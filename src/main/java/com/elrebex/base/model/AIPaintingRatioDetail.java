/*
 * Value holder for one image ratio option: an integer ID, a float aspect, a name and an icon
 * bitmap, all set by the single constructor.
 */
package com.elrebex.base.model;

import android.graphics.Bitmap;

/**
 * AI绘画图片比例
 */
public class AIPaintingRatioDetail {
    // 跟随原图的比例
    public static final int ORIGIN_RATIO_ID = 0;

    public int id;
    /**
     * Stored exactly as given; the constructor never checks it against id.
     */
    public float aspect;
    public String name;
    public Bitmap icon;

    public AIPaintingRatioDetail(int id, float aspect, String name, Bitmap icon) {
        this.id = id;
        this.aspect = aspect;
        this.name = name;
        this.icon = icon;
    }
}
