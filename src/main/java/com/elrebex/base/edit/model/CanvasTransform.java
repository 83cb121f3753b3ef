/*
 * Stores an element's pixel size and top-left position, its rotation in degrees, its scale factors
 * and its flip flags. equals compares every field exactly, and clone copies them all into a new
 * object.
 */
package com.elrebex.base.edit.model;

import android.graphics.RectF;

import androidx.annotation.Nullable;

import java.io.Serializable;

public class CanvasTransform implements Serializable {

    //单位px,浮点数
    public float width;

    //单位px,浮点数
    public float height;

    // 元素矩形区域左上角相对于设计区域左上角的x坐标，单位是px,浮点数
    public float left = 0;

    // 元素矩形区域左上角相对于设计区域左上角的y坐标，单位是px,浮点数
    public float top = 0;

    //元素绕自身中心旋转的角度，单位是度
    public float rotate = 0;

    //水平缩放系数
    public float scaleX = 1;

    //垂直缩放系数
    public float scaleY = 1;

    //水平翻转
    public int flipX = 0;

    //垂直翻转
    public int flipY = 0;

    /**
     * Floats are compared with ==, so 0.0 and -0.0 match but NaN never does.
     */
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CanvasTransform that = (CanvasTransform) o;
        return that.width == width &&
                that.height == height &&
                that.left == left &&
                that.top == top &&
                that.rotate == rotate &&
                that.scaleX == scaleX &&
                that.scaleY == scaleY &&
                flipX == that.flipX &&
                flipY == that.flipY;
    }

    /**
     * Gives the axis-aligned box from the top-left corner with the scaled size, ignoring rotate
     * and the flips. For example, left 10, top 20, width 100, height 50, scaleX 2 and scaleY 0.5
     * give the rectangle 10, 20, 210, 45.
     */
    public RectF getBoundRect(){
       return new RectF(left, top, left + width * scaleX, top + height * scaleY);
    }

    public CanvasTransform clone() {
        CanvasTransform transform1 = new CanvasTransform();
        transform1.width = width;
        transform1.height = height;

        transform1.left = left;
        transform1.top = top;
        transform1.rotate = rotate;

        transform1.scaleX = scaleX;
        transform1.scaleY = scaleY;

        transform1.flipX = flipX;
        transform1.flipY = flipY;
        return transform1;
    }
}
