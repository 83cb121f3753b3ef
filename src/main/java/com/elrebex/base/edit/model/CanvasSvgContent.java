/*
 * Extends the photo content model with color replacement settings for an SVG image: a flag for
 * whether to swap colors and a list of origin-to-replace color pairs. equals adds these two fields
 * to the parent comparison. The image helpers look only at imageURI. clone builds a deep copy of
 * the transform, stroke, round corner and color list.
 */
package com.elrebex.base.edit.model;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.elrebex.base.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CanvasSvgContent extends CanvasPhotoContent {
    //0=>不替换颜色，1=>替换颜色
    public int changeColor = 1;

    /**
     * Null and an empty list both hold no pairs, but equals treats them as different, because it
     * needs either the same reference or a true List.equals.
     */
    public List<CanvasColorReplace> colorMap;

    public void adjustScaleAndPosition(float s, float ox, float oy) {
        super.adjustScaleAndPosition(s, ox, oy);
    }

    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        CanvasSvgContent that = (CanvasSvgContent) o;
        return changeColor == that.changeColor &&
                (colorMap == that.colorMap || (colorMap != null && colorMap.equals(that.colorMap)));
    }

    /**
     * Returns a list holding imageURI when StringUtil.startsWith accepts it for the given
     * prefixes, and an empty list otherwise; the result is never null.
     */
    public List<String> getImageList(String[] fixes){
        List<String> list = new ArrayList<>();
        if(StringUtil.startsWith(imageURI, fixes)){
            list.add(imageURI);
        }
        return list;
    }

    public void replaceImagePrefix(String[] fixes, String to){
        if(StringUtil.startsWith(imageURI, fixes)) {
            imageURI = to + StringUtil.getLastStrBySlashSplit(imageURI);
        }
    }


    public CanvasSvgContent() {
        super();
    }

    public CanvasSvgContent(String url, int w, int h) {
        super(url, w, h);
        this.type = "svg";
    }


    public CanvasSvgContent clone() {
        // The int-cast width and height passed here do not last: transform is replaced below by a
        // full copy, so the clone keeps fractional sizes.
        CanvasSvgContent clone = new CanvasSvgContent(imageURI, (int) this.transform.width, (int) this.transform.height);
        clone.type = type;
        clone.name = name;
        clone.zorder = zorder;
        clone.opacity = opacity;
        clone.transform = this.transform.clone();
        clone.changeColor = changeColor;

        if (imageStroke != null) {
            clone.imageStroke = imageStroke.clone();
        }

        if (imageRoundCorner != null) {
            clone.imageRoundCorner = imageRoundCorner.clone();
        }

        if (colorMap != null) {
            clone.colorMap = new ArrayList<>();
            for (CanvasColorReplace item : colorMap) {
                clone.colorMap.add(item.clone());
            }
        }

        // customData is shared by reference rather than copied, so the clone and the original see
        // the same object.
        clone.customData = customData;
        return clone;
    }

    public static class CanvasColorReplace implements Serializable {
        public String origin;
        public String replace;

        public boolean equals(@Nullable Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            CanvasColorReplace that = (CanvasColorReplace) o;
            return TextUtils.equals(origin, that.origin) &&
                    TextUtils.equals(replace, that.replace);
        }


        public CanvasColorReplace clone() {
            CanvasColorReplace color = new CanvasColorReplace();
            color.origin = origin;
            color.replace = replace;
            return color;
        }
    }
}
