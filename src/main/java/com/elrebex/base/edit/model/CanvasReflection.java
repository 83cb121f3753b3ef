/*
 * Holds a reflection effect: the gap to the image, its opacity and a fade length. With the
 * defaults of opacity 1 and fade 0 it starts disabled, and CanvasPhotoContent scales only the gap
 * of an enabled reflection.
 */
package com.elrebex.base.edit.model;

import androidx.annotation.Nullable;

import java.io.Serializable;

/**
 * 映像特效
 */
public class CanvasReflection implements Serializable {

    /**
     * 倒影间隙
     */
    public float gap = 0f;

    /**
     * 倒影透明度
     */
    public float opacity = 1f;

    /**
     * 倒影渐变长度
     */
    public float fade = 0f;

    public CanvasReflection() {

    }

    public CanvasReflection(float gap, float opacity, float fade) {
        this.gap = gap;
        this.opacity = opacity;
        this.fade = fade;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CanvasReflection that = (CanvasReflection) o;

        return ((this.gap != that.gap)
                || (this.opacity != that.opacity)
                || (this.fade != that.fade)) ? false : true;
    }

    /**
     * Both conditions must hold: opacity 0.5 with fade 0 is disabled, and fade 20 with opacity 0
     * is disabled too.
     */
    public boolean isEnable() {
        // 渐变长度，透明度
        return opacity > 0f && fade > 0f;
    }

    @Override
    public CanvasReflection clone() {
        CanvasReflection reflection = new CanvasReflection();
        reflection.gap = this.gap;
        reflection.opacity = this.opacity;
        reflection.fade = this.fade;
        return reflection;
    }
}
