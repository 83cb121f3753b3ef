/*
 * Touch-mode constants and static helpers that read the first two pointers of a MotionEvent to
 * give their distance, midpoint and angle, each returning NaN when fewer than two pointers are
 * down.
 */
package com.elrebex.base.edit.view;

import android.graphics.PointF;
import android.view.MotionEvent;

public class CanvasTouchDefine {
    /* note:初始状态*/
    public final static int TOUCH_MODE_NONE = 0;
    /* note:移动状态*/
    public final static int TOUCH_MODE_DRAG = 1;
    /* note:缩放状态*/
    public final static int TOUCH_MODE_ZOOM = 2;

    /**
     * 获取触摸点之间距离
     * return NaN 无效果
     */
    public static float getTouchSpacing(MotionEvent event) {
        // Uses pointer indices 0 and 1, not pointer ids. For example, pointers at (0,0) and (3,4)
        // give a spacing of 5.
        if (event.getPointerCount() >= 2) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        } else {
            return Float.NaN;
        }
    }

    /**
     * 获取触摸点中点
     */
    public static PointF getTouchMidPoint(MotionEvent event) {
        PointF point = new PointF();
        if (event.getPointerCount() >= 2) {
            float x = event.getX(0) + event.getX(1);
            float y = event.getY(0) + event.getY(1);
            point.set(x / 2, y / 2);
        } else {
            // A NaN point tells callers that no midpoint exists.
            point.set(Float.NaN, Float.NaN);
        }
        return point;
    }

    /**
     * 计算两点旋转的角度
     */
    public static float getTouchRotation(MotionEvent event) {
        float rotation;
        if (event.getPointerCount() >= 2) {
            float x0 = event.getX(0);
            float y0 = event.getY(0);
            float x1 = event.getX(1);
            float y1 = event.getY(1);
            // atan2 of the first pointer minus the second gives an angle between -180 and 180
            // degrees. For example, the first pointer at (0,10) and the second at (0,0) give 90.
            // Callers comparing two readings must handle the jump at ±180.
            double radians = Math.atan2(y0 - y1, x0 - x1);
            rotation = (float) Math.toDegrees(radians);
        } else {
            rotation = Float.NaN;
        }
        return rotation;
    }
}
