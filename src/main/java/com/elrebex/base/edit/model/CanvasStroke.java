/*
 * Holds an outline's placement type, width and color, where a width of zero or less means no
 * outline. equals compares all three fields, effectEquals treats null and any disabled stroke as
 * alike, and clone copies the fields into a new object.
 */
package com.elrebex.base.edit.model;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.io.Serializable;

public class CanvasStroke implements Serializable {
    public static final String STROKE_TYPE_OUTER = "outer";
    public static final String STROKE_TYPE_INNER = "inner";
    public static final String STROKE_TYPE_CENTER = "center";
    //"inner"，"center"， "outer"
    public String type = STROKE_TYPE_CENTER;

    //描边大小（在容器默认屏幕尺寸下） 当为0或NULL时，不启用描边
    public float width = 0;

    //描边的颜色
    public String color;

    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CanvasStroke that = (CanvasStroke) o;
        return TextUtils.equals(type, that.type) &&
                 that.width == width &&
                 TextUtils.equals(color, that.color);
    }

    /**
     * Compares by visible result: a null stroke matches a stroke of width 0 or less. Two disabled
     * strokes match whatever their type or color, so width 0 "outer" equals width -1 "center".
     * Once either stroke is enabled, type, width and color must all be equal.
     */
    public static boolean effectEquals(CanvasStroke stroke1, CanvasStroke stroke2) {
        if (stroke1 == null && stroke2 == null) {
            return true;
        }

        if (stroke1 == null && stroke2 != null) {
            return stroke2.width <= 0;
        }else if(stroke1 != null && stroke2 == null) {
            return stroke1.width <= 0;
        }else {
            if (stroke1.width <= 0 && stroke2.width <= 0) {
                return true;
            }

            return stroke1.equals(stroke2);
        }
    }


    public boolean isEnable() {
        return width > 0;
    }

    public CanvasStroke() {
    }

    public CanvasStroke(String type, float width, String color) {
        this.type = type;
        this.width = width;
        this.color = color;
    }


    public CanvasStroke clone() {
        CanvasStroke stroke = new CanvasStroke();
        stroke.type = type;
        stroke.width = width;
        stroke.color = color;
        return stroke;
    }
}
