/*
 * Tag for grid splicing that keeps each icon both as a URL and as an optional decoded Bitmap, in
 * normal and highlighted forms.
 */
package com.elrebex.base.model;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * 网格拼接的标签数据
 */

public class GridSpliceTag implements Serializable
{
    public static long ID_ALL = -1;

    public long spliceTemplateTagId;
    public String name;
    public String imgUrl;
    public Bitmap imgBitmap;

    public String highlightImgUrl;
    public Bitmap highlightImgBitmap;
}
