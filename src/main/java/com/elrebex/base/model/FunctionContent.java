/*
 * Entry with a type and a name plus either a drawable resource ID or a thumbnail bitmap; each
 * constructor sets one of them, leaving iconResId at 0 or thumbBitmap null.
 */
package com.elrebex.base.model;

import android.graphics.Bitmap;

/**
 * 功能入口
 */
public class FunctionContent {
    public int type;
    public String name;
    public int iconResId;
    public Bitmap thumbBitmap;

    public FunctionContent(int type, String name, int iconResId) {
        this.type = type;
        this.name = name;
        this.iconResId = iconResId;
    }

    public FunctionContent(int type, String name, Bitmap thumbBitmap) {
        this.type = type;
        this.name = name;
        this.thumbBitmap = thumbBitmap;
    }
}
