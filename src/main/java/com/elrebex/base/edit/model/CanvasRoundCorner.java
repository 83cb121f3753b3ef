/*
 * Holds four corner radii for a component. It counts as enabled when any radius is positive, so
 * the all-zero default is off, and CanvasPhotoContent multiplies every radius by the resize scale
 * only while it is enabled.
 */
package com.elrebex.base.edit.model;

import androidx.annotation.Nullable;

import java.io.Serializable;

/**
 * 圆角
 */
public class CanvasRoundCorner implements Serializable {
    /**
     * 左上角圆角半径
     */
    public float ltRadius = 0f;

    /**
     * 右上角圆角半径
     */
    public float rtRadius = 0f;

    /**
     * 左下角圆角半径
     */
    public float lbRadius = 0f;

    /**
     * 右下角圆角半径
     */
    public float rbRadius = 0f;

    public CanvasRoundCorner() {
    }

    public CanvasRoundCorner(float ltRadius, float rtRadius, float lbRadius, float rbRadius) {
        this.ltRadius = ltRadius;
        this.rtRadius = rtRadius;
        this.lbRadius = lbRadius;
        this.rbRadius = rbRadius;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CanvasRoundCorner that = (CanvasRoundCorner) o;

        return ((this.ltRadius != that.ltRadius)
                || (this.rtRadius != that.rtRadius)
                || (this.lbRadius != that.lbRadius)
                || (this.rbRadius != that.rbRadius)) ? false : true;
    }

    public boolean isEnable() {
        // One positive radius is enough: radii 0, 0, 0, 8 give true, while negative radii never
        // enable it.
        return ltRadius > 0f || rtRadius > 0f || lbRadius > 0f || rbRadius > 0;
    }

    @Override
    public CanvasRoundCorner clone() {
        // The argument order must match the constructor's ltRadius, rtRadius, lbRadius, rbRadius
        // order, or the corners are swapped in the copy.
        return new CanvasRoundCorner(this.ltRadius, this.rtRadius, this.lbRadius, this.rbRadius);
    }
}
