/*
 * Holds nine-patch settings for a component image: a mode of stretch or repeat, a stretch area as
 * a list of floats, and an X and Y scale. equals requires the exact same class and every field,
 * and clone returns a copy with its own stretchArea list, which CanvasFrame and CanvasPhotoContent
 * rely on when they clone.
 */
package com.elrebex.base.edit.model;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 画布组件九宫图
 */
public class CanvasNinePatch implements Serializable {
    /**
     * 图片模式：
     * stretch：拉伸
     * repeat：平铺
     */
    public static final String NINE_PATCH_MODE_STRETCH = "stretch";
    public static final String NINE_PATCH_MODE_REPEAT = "repeat";
    public String mode = NINE_PATCH_MODE_STRETCH;

    /**
     * 九宫图拉伸区域
     */
    public List<Float> stretchArea;

    /**
     * 图片缩放X
     */
    public float scaleX = 1.0f;

    /**
     * 图片缩放Y
     */
    public float scaleY = 1.0f;

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CanvasNinePatch ninePatch = (CanvasNinePatch) o;
        // Two null stretchArea lists count as equal; the scales compare with float ==, so 1.0f and
        // 1.0000001f differ.
        return TextUtils.equals(mode, ninePatch.mode) && (stretchArea == ninePatch.stretchArea || (null != stretchArea && stretchArea.equals(ninePatch.stretchArea))) && scaleX == ninePatch.scaleX && scaleY == ninePatch.scaleY;
    }

    @Override
    public CanvasNinePatch clone() {
        CanvasNinePatch ninePatch = new CanvasNinePatch();
        ninePatch.mode = this.mode;
        if (this.stretchArea != null) {
            ninePatch.stretchArea = new ArrayList<>();
            for (Float value : this.stretchArea) {
                ninePatch.stretchArea.add(value);
            }
        }
        ninePatch.scaleX = this.scaleX;
        ninePatch.scaleY = this.scaleY;

        return ninePatch;
    }
}
