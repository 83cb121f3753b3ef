/*
 * Describes a frame image placed around a canvas component, adding an image uri, an opacity and a
 * display area to the nine-patch mode, stretch area and scales it inherits. equals runs the
 * nine-patch comparison before checking its own fields, and clone builds a copy whose lists are
 * new ArrayLists. isEnable decides whether CanvasPhotoContent scales the frame and whether it
 * lists or rewrites the frame's uri.
 */
package com.elrebex.base.edit.model;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * 画布上组件的相框
 */
public class CanvasFrame extends CanvasNinePatch {
    /**
     * 相框图片的URI
     */
    public String uri;

    /**
     * 相框透明度
     */
    public float opacity = 1.0f;

    /**
     * 相框的可显示区域
     */
    public List<Float> displayArea;

    public CanvasFrame() {

    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        CanvasFrame frame = (CanvasFrame) o;
        // Two displayArea lists match when both are null or equal element by element; opacity uses
        // float ==, so a NaN opacity never matches.
        return TextUtils.equals(uri, frame.uri) && (displayArea == frame.displayArea || (null != displayArea && displayArea.equals(frame.displayArea))) && opacity == frame.opacity;
    }

    public boolean isEnable() {
        return !TextUtils.isEmpty(uri);
    }

    @Override
    public CanvasFrame clone() {
        CanvasFrame canvasFrame = new CanvasFrame();
        canvasFrame.mode = this.mode;
        canvasFrame.uri = this.uri;
        canvasFrame.scaleX = this.scaleX;
        canvasFrame.scaleY = this.scaleY;
        canvasFrame.opacity = this.opacity;
        if (this.stretchArea != null) {
            canvasFrame.stretchArea = new ArrayList<>();
            for (Float value : this.stretchArea) {
                canvasFrame.stretchArea.add(value);
            }
        }
        if (this.displayArea != null) {
            canvasFrame.displayArea = new ArrayList<>();
            for (Float value : this.displayArea) {
                canvasFrame.displayArea.add(value);
            }
        }
        return canvasFrame;
    }
}
