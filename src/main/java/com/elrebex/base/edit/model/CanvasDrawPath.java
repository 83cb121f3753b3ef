/*
 * Holds the path that text is drawn along (a type and an arc angle in degrees), with value
 * equality and a field-by-field copy.
 */
package com.elrebex.base.edit.model;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.io.Serializable;

/**
 * 文字绘制路径
 */
public class CanvasDrawPath implements Serializable {
    /*路径类型：none、circular_arc*/
    public String type = "none";
    /*圆弧的圆心角，单位是度*/
    public float centralAngle = 0;

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CanvasDrawPath that = (CanvasDrawPath) o;
        // Two paths are equal only when the type text and the angle match exactly. Floats are
        // compared with ==.
        return TextUtils.equals(type, that.type) && centralAngle == that.centralAngle;
    }

    @Override
    public CanvasDrawPath clone() {
        CanvasDrawPath drawPath = new CanvasDrawPath();
        drawPath.type = type;
        drawPath.centralAngle = centralAngle;
        return drawPath;
    }
}
