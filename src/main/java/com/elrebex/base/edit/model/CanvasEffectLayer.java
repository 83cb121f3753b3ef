/*
 * One effect layer drawn over the base content. It has an x/y offset, an optional colour, stroke,
 * shadow and texture, and a mask URI. Equality compares each part, where a null part matches only
 * null. The copy clones each nested object that is present and shares the immutable mask string.
 */
package com.elrebex.base.edit.model;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.io.Serializable;

/**
 * 特效图层
 */
public class CanvasEffectLayer implements Serializable {
    /*图层相对原图的位移*/
    public float dx = 0;
    public float dy = 0;
    /*图层颜色*/
    public CanvasColour colour;
    /*图层描边*/
    public CanvasStroke stroke;
    /*图层阴影*/
    public CanvasShadow shadow;
    /*图层纹理*/
    public CanvasTexture texture;
    /*图层蒙板*/
    public String maskURI;

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CanvasEffectLayer that = (CanvasEffectLayer) o;
        // Offsets are compared exactly as floats. Each nested object uses its own equals, and a
        // null on this side matches only a null on the other.
        return dx == that.dx && dy == that.dy
                && (colour == that.colour || (colour != null && colour.equals(that.colour)))
                && (stroke == that.stroke || (stroke != null && stroke.equals(that.stroke)))
                && (shadow == that.shadow || (shadow != null && shadow.equals(that.shadow)))
                && (texture == that.texture || (texture != null && texture.equals(that.texture)))
                && TextUtils.equals(maskURI, that.maskURI);
    }

    @Override
    public CanvasEffectLayer clone() {
        CanvasEffectLayer layer = new CanvasEffectLayer();
        layer.dx = dx;
        layer.dy = dy;
        // Each part is cloned only when present, so the copy keeps the same null slots as the
        // source.
        if (colour != null) {
            layer.colour = colour.clone();
        }
        if (stroke != null) {
            layer.stroke = stroke.clone();
        }
        if (shadow != null) {
            layer.shadow = shadow.clone();
        }
        if (texture != null) {
            layer.texture = texture.clone();
        }
        layer.maskURI = maskURI;
        return layer;
    }
}
