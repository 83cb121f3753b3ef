/*
 * Holds a projection effect: blur, a colour string, an angle and a length ratio. It is active only
 * when lengthScale is positive. CanvasPhotoContent then scales its blur when the component is
 * resized and leaves the angle and the length ratio as they are.
 */
package com.elrebex.base.edit.model;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.io.Serializable;

/**
 * 投影特效
 */
public class CanvasProjection implements Serializable {
    /**
     * 投影平滑效果
     */
    public float blur = 0f;

    /**
     * 投影颜色
     */
    public String color;

    /**
     * 投影角度
     */
    public float angle = 0f;

    /**
     * 投影长度比例
     */
    public float lengthScale = 0f;

    public CanvasProjection() {

    }

    public CanvasProjection(float blur, String color, float angle, float lengthScale) {
        this.blur = blur;
        this.color = color;
        this.angle = angle;
        this.lengthScale = lengthScale;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CanvasProjection that = (CanvasProjection) o;

        // Returns false as soon as any field differs; the floats use !=, so NaN in any of them
        // makes two projections unequal, and two null colours count as equal.
        return ((this.blur != that.blur)
                || !TextUtils.equals(this.color, that.color)
                || (this.angle != that.angle)
                || (this.lengthScale != that.lengthScale)) ? false : true;
    }

    public boolean isEnable() {
        // 投影长度比例大于0才有效果
        return lengthScale > 0f;
    }

    @Override
    public CanvasProjection clone() {
        CanvasProjection projection = new CanvasProjection();
        projection.blur = this.blur;
        projection.color = this.color;
        projection.angle = this.angle;
        projection.lengthScale = this.lengthScale;
        return projection;
    }
}
