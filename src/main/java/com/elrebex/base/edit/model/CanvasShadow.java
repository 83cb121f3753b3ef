/*
 * Holds a drop shadow's offset, blur and color as public fields, with a negative blur meaning the
 * shadow is off. equals compares every field exactly, while effectEquals compares by visible
 * effect. clone gives an independent copy whose fields can be scaled without touching the
 * original.
 */
package com.elrebex.base.edit.model;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.io.Serializable;

public class CanvasShadow implements Serializable {
    //阴影向右水平位移尺寸（在容器默认屏幕尺寸下 向左时为负）
    public float dx = 0;

    //阴影向下垂直位移尺寸（在容器默认屏幕尺寸下 向上时为负）
    public float dy = 0;

    //阴影的虚化尺寸（正数，模糊度）（在容器默认屏幕尺寸下） 当为负数时，表示此阴影未启用 等同于此对象为null
    public float blur = -1;

    //阴影的颜色
    public String color;

    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CanvasShadow that = (CanvasShadow) o;
        return that.dx == dx &&
                that.dy == dy &&
                that.blur == blur &&
                TextUtils.equals(color, that.color);
    }

    /**
     * Compares what would be drawn, so null and a shadow with negative blur both mean no shadow.
     * For example, null against blur -1 gives true, and blur -1 against blur -2 with different
     * colors also gives true. Only when at least one shadow is enabled does it fall back to full
     * field equality.
     */
    public static boolean effectEquals(CanvasShadow shadow1, CanvasShadow shadow2) {
        if (shadow1 == null && shadow2 == null) {
            return true;
        }

        if (shadow1 == null && shadow2 != null) {
            return shadow2.blur < 0;
        } else if (shadow1 != null && shadow2 == null) {
        return shadow1.blur < 0;
        }else {
            if (shadow1.blur < 0 && shadow2.blur < 0) {
                return true;
            }

            return shadow1.equals(shadow2);
        }
    }


    public boolean isEnable() {
        return blur >= 0;
    }

    public CanvasShadow() {
    }

    public CanvasShadow(float dx, float dy, float blur, String color) {
        this.dx = dx;
        this.dy = dy;
        this.blur = blur;
        this.color = color;
    }


    public CanvasShadow clone() {
        CanvasShadow shadow = new CanvasShadow();
        shadow.dx = dx;
        shadow.dy = dy;
        shadow.blur = blur;
        shadow.color = color;
        return shadow;
    }
}
