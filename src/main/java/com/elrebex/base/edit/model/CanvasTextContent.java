/*
 * Models a text element of the canvas: the string, its font and layout options, and optional
 * styling parts such as stroke, shadow, texture, reflection, background, extra effect layers and a
 * draw path. adjustScaleAndPosition rescales the size-based values of those parts after the parent
 * call. getEffectStyle packs the styling into one layered style. The image helpers collect or
 * rewrite the texture and mask URIs. clone rebuilds the element through the measuring constructor
 * and then deep-copies each part.
 */
package com.elrebex.base.edit.model;

import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.elrebex.base.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class CanvasTextContent extends CanvasContent {
    public static final String ALIGNMENT_TYPE_LEFT = "left";
    public static final String ALIGNMENT_TYPE_RIGHT = "right";
    public static final String ALIGNMENT_TYPE_CENTER = "center";

    public static final String ORIENTATION_TYPE_VERTICAL = "vertical";
    public static final String ORIENTATION_TYPE_HORIZONTAL = "horizontal";

    public String text;
    public float textSize;
    public String textFontName = "";
    public String textTypeface = "";
    public String textMinTypeface = "";
    public String textAlignment = ALIGNMENT_TYPE_LEFT;
    public String textOrientation = ORIENTATION_TYPE_HORIZONTAL;
    public boolean textBold = false;
    public boolean textItalic = false;
    public boolean textUnderline = false;

    public float textLetterSpacing = 0;
    public float textLineSpacing = 1;
    public CanvasColour textColour = null;
    public CanvasStroke textStroke = null;
    public CanvasShadow textShadow = null;
    public CanvasTexture textTexture = null;
    public CanvasReflection textReflection = null;
    public CanvasBackground textBackground = null;
    /**
     * getEffectStyle appends these after a base layer built from textColour, textStroke,
     * textShadow and textTexture.
     */
    public List<CanvasEffectLayer> textEffectLayers = null;
    public CanvasDrawPath textDrawPath = null;

    /**
     * Multiplies every size given in screen units by s. With s = 2, a textSize of 20 becomes 40
     * and a shadow offset of 3 becomes 6. Disabled strokes and shadows are left untouched, so a
     * shadow's negative blur marker stays as it was.
     */
    public void adjustScaleAndPosition(float s, float ox, float oy) {
        super.adjustScaleAndPosition(s, ox, oy);

        textSize = textSize * s ;

        if (textStroke != null && textStroke.isEnable()) {
            textStroke.width = textStroke.width * s ;
        }

        if (textShadow != null && textShadow.isEnable()) {
            textShadow.dx = textShadow.dx * s ;
            textShadow.dy = textShadow.dy * s ;
            textShadow.blur = textShadow.blur * s ;
        }

        if (textReflection != null && textReflection.isEnable()) {
            textReflection.gap = textReflection.gap * s ;
        }

        if(textBackground != null){
            if(textBackground.expandSize != null && !textBackground.expandSize.isEmpty()){
                for(int i = 0; i < textBackground.expandSize.size(); i ++){
                    float value = textBackground.expandSize.get(i);
                    value = value * s;
                    textBackground.expandSize.set(i, value);
                }
            }
        }

        // This early return only works because the effect layers are the last step; any scaling
        // added after this check would be skipped when there are no layers.
        if (textEffectLayers == null || textEffectLayers.isEmpty()) {
            return;
        }

        // Layer offsets dx and dy are scaled for every layer, enabled or not. A layer's stroke and
        // shadow follow the same enabled checks as the top-level ones.
        for (CanvasEffectLayer item : textEffectLayers) {
            item.dx = item.dx * s ;
            item.dy = item.dy * s ;

            if (item.stroke != null && item.stroke.isEnable()) {
                item.stroke.width = item.stroke.width * s ;
            }

            if (item.shadow != null && item.shadow.isEnable()) {
                item.shadow.dx = item.shadow.dx * s ;
                item.shadow.dy = item.shadow.dy * s ;
                item.shadow.blur = item.shadow.blur * s ;
            }
        }
    }

    /**
     * Nested parts count as equal when both are null, or when the first one's equals accepts the
     * second. Effect layers are compared in order through List.equals. Floats are compared with
     * ==, so NaN values never match.
     */
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if(!super.equals(o)) {
            return false;
        }
        CanvasTextContent that = (CanvasTextContent) o;
        return TextUtils.equals(text, that.text) &&
                textSize == that.textSize &&
                TextUtils.equals(textFontName, that.textFontName) &&
                TextUtils.equals(textTypeface, that.textTypeface) &&
                TextUtils.equals(textMinTypeface, that.textMinTypeface) &&
                TextUtils.equals(textAlignment, that.textAlignment) &&
                TextUtils.equals(textOrientation, that.textOrientation) &&
                textBold == that.textBold &&
                textItalic == that.textItalic &&
                textUnderline == that.textUnderline &&
                textLetterSpacing == that.textLetterSpacing &&
                textLineSpacing == that.textLineSpacing &&
                (textColour == that.textColour  ||(textColour != null && textColour.equals(that.textColour))) &&
                (textStroke == that.textStroke || (textStroke != null && textStroke.equals(that.textStroke))) &&
                (textShadow == that.textShadow || (textShadow != null && textShadow.equals(that.textShadow))) &&
                (textTexture == that.textTexture || (textTexture != null && textTexture.equals(that.textTexture))) &&
                (textReflection == that.textReflection || (textReflection != null && textReflection.equals(that.textReflection))) &&
                (textBackground == that.textBackground || (textBackground != null && textBackground.equals(that.textBackground))) &&
                (textEffectLayers == that.textEffectLayers || (textEffectLayers != null && textEffectLayers.equals(that.textEffectLayers))) &&
                (textDrawPath == that.textDrawPath || (textDrawPath != null && textDrawPath.equals(that.textDrawPath)));

    }

    /**
     * Builds a style whose first layer carries the base colour, stroke, shadow and texture,
     * followed by textEffectLayers in order. The layer and background fields point at this
     * content's own objects rather than copies, so changing them through the style also changes
     * this text.
     */
    public CanvasEffectStyle getEffectStyle() {
        CanvasEffectStyle effectStyle = new CanvasEffectStyle();
        effectStyle.effects = new ArrayList<>();

        CanvasEffectLayer layer1 = new CanvasEffectLayer();
        layer1.colour = textColour;
        layer1.stroke = textStroke;
        layer1.shadow = textShadow;
        layer1.texture = textTexture;
        effectStyle.effects.add(layer1);

        if(textEffectLayers != null && !textEffectLayers.isEmpty()){
            effectStyle.effects.addAll(textEffectLayers);
        }

        effectStyle.textAdjustSize = textSize;
        effectStyle.background = textBackground;

        return effectStyle;
    }


    /**
     * Collects URIs that match the given prefixes. It takes the main texture's URI when that
     * texture is enabled, then, for each effect layer, its mask URI and, if enabled, its texture
     * URI. The result is never null and is empty when nothing matches.
     */
    public List<String> getImageList(String[] fixes){
        List<String> list = new ArrayList<>();
        if(textTexture != null && textTexture.isEnable()){
            if(StringUtil.startsWith(textTexture.uri, fixes)){
                list.add(textTexture.uri);
            }
        }

        if(textEffectLayers != null && !textEffectLayers.isEmpty()){
            for(CanvasEffectLayer layer : textEffectLayers){
                if(StringUtil.startsWith(layer.maskURI, fixes)) {
                    list.add(layer.maskURI);
                }

                if(layer.texture != null &&  layer.texture.isEnable()){
                    if(StringUtil.startsWith(layer.texture.uri, fixes)){
                        list.add(layer.texture.uri);
                    }
                }
            }
        }

        return list;
    }

    /**
     * Returns a one-item list holding textMinTypeface, or an empty list when it is null or empty.
     */
    public List<String> getMinTypefaceList(){
        List<String> list = new ArrayList<>();
        if(!TextUtils.isEmpty(textMinTypeface)) {
            list.add(textMinTypeface);
        }
        return list;
    }


    /**
     * Walks the same fields under the same checks as getImageList. Each match keeps the part that
     * StringUtil.getLastStrBySlashSplit yields and puts to in front of it.
     */
    public void replaceImagePrefix(String[] fixes, String to){
        if(textTexture != null && textTexture.isEnable()){
            if(StringUtil.startsWith(textTexture.uri, fixes)) {
                textTexture.uri = to + StringUtil.getLastStrBySlashSplit(textTexture.uri);
            }
        }

        if(textEffectLayers != null && !textEffectLayers.isEmpty()){
            for(CanvasEffectLayer layer : textEffectLayers){
                if(StringUtil.startsWith(layer.maskURI, fixes)) {
                    layer.maskURI = to + StringUtil.getLastStrBySlashSplit(layer.maskURI);
                }

                if(layer.texture != null &&  layer.texture.isEnable()){
                    if(StringUtil.startsWith(layer.texture.uri, fixes)){
                        layer.texture.uri = to + StringUtil.getLastStrBySlashSplit(layer.texture.uri);
                    }
                }
            }
        }
    }


    /**
     * Sets type to "text"; the measuring constructor, and clone through it, reach this via this().
     */
    public CanvasTextContent() {
        super();
        this.type = "text";
    }
    public CanvasTextContent(String text, float textSize, String textAlignment,  String textOrientation, boolean bold, boolean italic, boolean underline, float letterSpacing, float lineSpacing){
        this();
        this.text = text;
        this.textSize = textSize;
        this.textAlignment = textAlignment;
        this.textOrientation = textOrientation;
        this.textBold = bold;
        this.textItalic = italic;
        this.textUnderline = underline;
        this.textLetterSpacing = letterSpacing;
        this.textLineSpacing = lineSpacing;
        // The transform starts at the origin with the measured size of the text at textSize on a
        // default TextPaint. Width comes from measureText, and height is the sum of the descent,
        // ascent and leading magnitudes. Font name, bold and spacing do not affect this
        // measurement.
        this.transform = new CanvasTransform();
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(textSize);
        Paint.FontMetrics fontmetrics = textPaint.getFontMetrics();
        this.transform.width = textPaint.measureText(text);
        this.transform.height = Math.abs(fontmetrics.descent) + Math.abs(fontmetrics.ascent) + Math.abs(fontmetrics.leading);
    }

    /**
     * The measuring constructor computes a fresh size, but transform is then replaced by a copy of
     * this one, so the clone keeps the current geometry. customData is shared, and every other
     * nested part is cloned when present.
     */
    public CanvasTextContent clone(){
        CanvasTextContent contentType = new CanvasTextContent(text, textSize, textAlignment, textOrientation,
                textBold, textItalic, textUnderline, textLetterSpacing, textLineSpacing);
        contentType.type = type;
        contentType.name = name;
        contentType.zorder = zorder;
        contentType.opacity = opacity;
        contentType.transform = transform.clone();

        contentType.textFontName = textFontName;
        contentType.textTypeface = textTypeface;
        contentType.textMinTypeface = textMinTypeface;

        contentType.customData = customData;

        if(this.textColour != null){
            contentType.textColour = textColour.clone();
        }
        if (textStroke != null) {
            contentType.textStroke = textStroke.clone();
        }
        if(textShadow != null){
            contentType.textShadow = textShadow.clone();
        }

        if(this.textTexture != null){
            contentType.textTexture = textTexture.clone();
        }

        if(textReflection != null){
            contentType.textReflection = textReflection.clone();
        }

        if(textBackground != null){
            contentType.textBackground = textBackground.clone();
        }

        // A null list stays null in the clone, while an empty list becomes a new empty list, so
        // equals still holds between them.
        if(this.textEffectLayers != null){
            contentType.textEffectLayers = new ArrayList<>();
            for(CanvasEffectLayer layer : this.textEffectLayers){
                contentType.textEffectLayers.add(layer.clone());
            }
        }

        if(textDrawPath != null){
            contentType.textDrawPath = textDrawPath.clone();
        }

        return contentType;
    }
}
