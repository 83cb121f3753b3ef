/*
 * Describes one handle placed on the edge, corner or centre of a parent rectangle: its unscaled
 * size, drawable, gravity flags, an offset and a hit-test code from the HT_ constants.
 * getGravityBound turns these into a rectangle centred on the parent's left, right or middle
 * column and top, bottom or middle row, with size and offset multiplied by the scale.
 * setGravityOffset rewrites the offset array that later getGravityBound calls read.
 */
package com.elrebex.base.edit.view;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

/**
 * 可透明区域边角描述
 */
public class CanvasAlphaAreaCorner {
    //无
    public static final int HT_NONE = -1;
    //边角显示内容
    public static final int HT_CONTENT_VIEW = 0;
    //边角左
    public static final int HT_CORNER_LEFT = 1001;
    //边角上
    public static final int HT_CORNER_TOP = 1002;
    //边角右
    public static final int HT_CORNER_RIGHT = 1003;
    //边角下
    public static final int HT_CORNER_BOTTOM = 1004;
    //边角左上
    public static final int HT_CORNER_LEFT_TOP = 1005;
    //边角右上
    public static final int HT_CORNER_RIGHT_TOP = 1006;
    //边角左下
    public static final int HT_CORNER_LEFT_BOTTOM = 1007;
    //边角右下
    public static final int HT_CORNER_RIGHT_BOTTOM = 1008;
    //宽度
    public int width;
    //高度
    public int height;
    //是否可见 true-可见 false-不可见
    public boolean visible;
    //边角显示内容
    public Drawable drawable;
    //重力定位
    public int gravity;
    //重力偏移量
    public int[] gravityOffset;
    //点击事件类型
    public int hitTest;

    //边角位置
    public Rect bound;

    public CanvasAlphaAreaCorner(int width, int height, Drawable drawable, int gravity, int hitTest) {
        this.width = width;
        this.height = height;
        this.drawable = drawable;
        this.gravity = gravity;
        // Each corner gets its own array, so setGravityOffset changes only this corner.
        this.gravityOffset = new int[]{0, 0};
        this.hitTest = hitTest;
        // New corners start visible with zero offset.
        this.visible = true;
    }

    /**
     * 利用父View和边角到父View边界的关系计算它的位置
     *
     * @param parentBound 父View的边界
     * @param scale       缩放比例
     * @return 边角的位置
     */
    public Rect getGravityBound(Rect parentBound, float scale) {
        int centerX;
        int centerY;
        float cornerWidth = width * scale;
        float cornerHeight = height * scale;
        // Only the horizontal bits are kept, so START also masks down to LEFT and END to RIGHT;
        // any other value, CENTER_HORIZONTAL or none, anchors on the parent's centre.
        int horizontalGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (Gravity.LEFT == horizontalGravity) {
            centerX = parentBound.left;
        } else if (Gravity.RIGHT == horizontalGravity) {
            centerX = parentBound.right;
        } else {
            centerX = parentBound.centerX();
        }

        // Same rule vertically: TOP and BOTTOM anchor on that edge, anything else on the centre
        // row.
        int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        if (Gravity.TOP == verticalGravity) {
            centerY = parentBound.top;
        } else if (Gravity.BOTTOM == verticalGravity) {
            centerY = parentBound.bottom;
        } else {
            centerY = parentBound.centerY();
        }

        // The offset is subtracted, so positive values move the corner left and up; casts truncate
        // toward zero. Example: parent (0,0,200,100), size 40x20, scale 2, RIGHT|BOTTOM, offset
        // (5,5) gives (150,70,230,110).
        int left = (int) (centerX - cornerWidth / 2f - gravityOffset[0] * scale);
        int top = (int) (centerY - cornerHeight / 2f - gravityOffset[1] * scale);
        int right = (int) (centerX + cornerWidth / 2f - gravityOffset[0] * scale);
        int bottom = (int) (centerY + cornerHeight / 2f - gravityOffset[1] * scale);
        return new Rect(left, top, right, bottom);
    }

    /**
     * 设置重力偏移量
     *
     * @param offsetX 水平偏移
     * @param offsetY 垂直偏移
     */
    public void setGravityOffset(int offsetX, int offsetY) {
        // Writes into the existing array; the change shows on the next getGravityBound call.
        this.gravityOffset[0] = offsetX;
        this.gravityOffset[1] = offsetY;
    }
}
