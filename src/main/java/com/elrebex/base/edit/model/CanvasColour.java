/*
 * Describes a fill as either one solid colour or a gradient of colour strings with matching stop
 * positions and an angle. It offers a validity check, a helper that turns an angle and an area
 * into gradient line end points, value equality, and a copy with its own lists.
 */
package com.elrebex.base.edit.model;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 颜色（纯色或渐变色）
 */
public class CanvasColour implements Serializable {
    public static final String COLOUR_TYPE_SOLID = "solid";
    public static final String COLOUR_TYPE_GRADIENT = "gradient";

    /*颜色类型：solid、gradient*/
    public String type;
    /*颜色值列表，如 #FF0000 或 #80FF0000*/
    public List<String> colors;
    /*渐变色的位置列表（0~1）*/
    public List<Float> positions;
    /*渐变方向，单位是度，0为从左到右，顺时针增加*/
    public float direction = 0;

    /**
     * A solid fill needs at least one colour. A gradient also needs a non-null positions list of
     * exactly the same size as colors, so three colours with two positions are rejected. Any other
     * type string returns false.
     */
    public boolean isEnable() {
        if (colors == null || colors.isEmpty()) {
            return false;
        }
        if (TextUtils.equals(COLOUR_TYPE_SOLID, type)) {
            return true;
        }
        return TextUtils.equals(COLOUR_TYPE_GRADIENT, type) && positions != null && positions.size() == colors.size();
    }

    /**
     * 获取渐变线在 width*height 区域中的起止坐标 {x0, y0, x1, y1}，渐变线经过区域中心并覆盖整个区域
     */
    public static float[] getGradientCoordinates(int width, int height, float direction) {
        double radian = Math.toRadians(direction);
        float cos = (float) Math.cos(radian);
        float sin = (float) Math.sin(radian);
        // Half the length of the rectangle projected onto the direction vector, so the line
        // reaches the far corners. Example: width 100, height 50, direction 0 gives cos 1, sin 0,
        // halfLength 50 and {0, 25, 100, 25}. Direction 90 gives about {50, 0, 50, 50}.
        float halfLength = (Math.abs(width * cos) + Math.abs(height * sin)) / 2f;
        float centerX = width / 2f;
        float centerY = height / 2f;
        return new float[]{centerX - cos * halfLength, centerY - sin * halfLength,
                centerX + cos * halfLength, centerY + sin * halfLength};
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CanvasColour that = (CanvasColour) o;
        // Lists are compared element by element in order, and a null list equals only another null
        // list.
        return TextUtils.equals(type, that.type) && direction == that.direction
                && (colors == that.colors || (colors != null && colors.equals(that.colors)))
                && (positions == that.positions || (positions != null && positions.equals(that.positions)));
    }

    @Override
    public CanvasColour clone() {
        CanvasColour colour = new CanvasColour();
        colour.type = type;
        colour.direction = direction;
        if (colors != null) {
            // The lists are copied so the clone can be edited without changing the source. The
            // elements themselves are shared.
            colour.colors = new ArrayList<>(colors);
        }
        if (positions != null) {
            colour.positions = new ArrayList<>(positions);
        }
        return colour;
    }
}
