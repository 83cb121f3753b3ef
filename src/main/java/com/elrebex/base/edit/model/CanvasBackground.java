/*
 * Serializable model of a canvas background holding transform, expand margins, colour, texture,
 * frame, stroke, shadow, mask URI, effect layers and custom data. Besides value equality and deep
 * cloning it collects image URIs that start with given prefixes and rewrites those URIs onto a new
 * prefix; both methods use the same selection tests, so the URIs one lists are the ones the other
 * changes. The nested Serializer writes it to JSON without the transform's width and height.
 */
package com.elrebex.base.edit.model;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.elrebex.base.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CanvasBackground implements Serializable {
    /*背景变换*/
    public CanvasTransform transform;
    /*延伸区域(指定详细坐标后，图片显示区域将由expandSize的值来决定，不由外框（width、height）来指定)，[X左边外延，Y上边外延，X右边外延,Y下边外延]*/
    public List<Float> expandSize;
    /*背景颜色，注意背景颜色目前只有solid和gradient*/
    public CanvasColour colour;
    /*背景纹理*/
    public CanvasTexture texture;
    /*背景边框*/
    public CanvasFrame frame;
    public CanvasStroke stroke;
    public CanvasShadow shadow;
    /*一级蒙板*/
    public String maskURI;
    /*第一级效果图层列表*/
    public List<CanvasEffectLayer> effectLayers;
    /*自定义数据*/
    public String customData;

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        CanvasBackground that = (CanvasBackground) obj;
        // Every field is compared null-safe: two nulls match, lists compare element by element
        // through their own equals, and strings go through TextUtils.equals.
        return (expandSize == that.expandSize || (expandSize != null && expandSize.equals(that.expandSize)))
                && (colour == that.colour || (colour != null && colour.equals(that.colour)))
                && (texture == that.texture || (texture != null && texture.equals(that.texture)))
                && (frame == that.frame || (frame != null && frame.equals(that.frame)))
                && (stroke == that.stroke || (stroke != null && stroke.equals(that.stroke)))
                && (shadow == that.shadow || (shadow != null && shadow.equals(that.shadow)))
                && (effectLayers == that.effectLayers || (effectLayers != null && effectLayers.equals(that.effectLayers)))
                && (transform == that.transform || (transform != null && transform.equals(that.transform)))
                && TextUtils.equals(maskURI, that.maskURI)
                && TextUtils.equals(customData, that.customData);
    }

    /**
     * URIs are gathered in the order texture, frame, each effect layer's texture, then mask;
     * texture, frame and layer textures count only when enabled, while the mask has no enable flag
     * and only has to match a prefix, and a URI shared by two parts appears twice.
     */
    public List<String> getImageList(String[] needReplacePrefix) {
        List<String> imageList = new ArrayList<>();
        if (texture != null && texture.isEnable() && StringUtil.startsWith(texture.uri, needReplacePrefix)) {
            imageList.add(texture.uri);
        }

        if (frame != null && frame.isEnable() && StringUtil.startsWith(frame.uri, needReplacePrefix)) {
            imageList.add(frame.uri);
        }

        if (effectLayers != null && !effectLayers.isEmpty()) {
            for (CanvasEffectLayer layer : effectLayers) {
                if (layer.texture != null && layer.texture.isEnable() && StringUtil.startsWith(layer.texture.uri, needReplacePrefix)) {
                    imageList.add(layer.texture.uri);
                }
            }
        }

        if (StringUtil.startsWith(maskURI, needReplacePrefix)) {
            imageList.add(maskURI);
        }

        return imageList;
    }

    public void replaceImagePrefix(String[] needReplacePrefix, String newPrefix) {
        if (texture != null && texture.isEnable() && StringUtil.startsWith(texture.uri, needReplacePrefix)) {
            // newPrefix is joined directly to what StringUtil.getLastStrBySlashSplit returns for
            // the old URI, with no separator added between them.
            texture.uri = (newPrefix + StringUtil.getLastStrBySlashSplit(texture.uri));
        }

        if (frame != null && frame.isEnable() && StringUtil.startsWith(frame.uri, needReplacePrefix)) {
            frame.uri = (newPrefix + StringUtil.getLastStrBySlashSplit(frame.uri));
        }

        if (effectLayers != null && !effectLayers.isEmpty()) {
            for (CanvasEffectLayer layer : effectLayers) {
                if (layer.texture != null && layer.texture.isEnable() && StringUtil.startsWith(layer.texture.uri, needReplacePrefix)) {
                    layer.texture.uri = ((newPrefix + StringUtil.getLastStrBySlashSplit(layer.texture.uri)));
                }
            }
        }

        if (StringUtil.startsWith(maskURI, needReplacePrefix)) {
            maskURI = (newPrefix + StringUtil.getLastStrBySlashSplit(maskURI));
        }
    }

    /**
     * Lists are rebuilt and each nested model cloned, so editing the copy leaves this object
     * unchanged; the two strings are shared, which needs no copy because Java strings are
     * immutable.
     */
    @Override
    public CanvasBackground clone() {
        CanvasBackground newBackground = new CanvasBackground();

        if (expandSize != null) {
            newBackground.expandSize = new ArrayList<>();
            // expandSize must hold no null element, since each is unboxed to float here.
            for (float value : expandSize) {
                newBackground.expandSize.add(value);
            }
        }
        if (colour != null) {
            newBackground.colour = colour.clone();
        }
        if (texture != null) {
            newBackground.texture = texture.clone();
        }
        if (frame != null) {
            newBackground.frame = frame.clone();
        }
        if (stroke != null) {
            newBackground.stroke = stroke.clone();
        }
        if (shadow != null) {
            newBackground.shadow = shadow.clone();
        }
        if (effectLayers != null) {
            newBackground.effectLayers = new ArrayList<>();
            for (CanvasEffectLayer layer : effectLayers) {
                newBackground.effectLayers.add(layer.clone());
            }
        }
        if (transform != null) {
            newBackground.transform = transform.clone();
        }
        newBackground.maskURI = (maskURI);
        newBackground.customData = (customData);
        return newBackground;
    }

    // 序列化时去掉transform中的宽高
    public static class Serializer implements JsonSerializer<CanvasBackground> {
        @Override
        public JsonElement serialize(CanvasBackground canvasBackground, Type type, JsonSerializationContext jsonSerializationContext) {
            // A new Gson with no adapters registered serializes by reflection and does not call
            // back into this serializer, so there is no recursion.
            JsonElement canvasBackgroundJsonElement = new Gson().toJsonTree(canvasBackground);
            // Gson leaves null fields out by default, so a null transform has no "transform" key
            // and this step is skipped.
            if (canvasBackgroundJsonElement.getAsJsonObject().has("transform")) {
                JsonElement transformJsonElement = canvasBackgroundJsonElement.getAsJsonObject().get("transform");
                JsonObject transformJsonObject = transformJsonElement.getAsJsonObject();
                transformJsonObject.remove("width");
                transformJsonObject.remove("height");
            }
            return canvasBackgroundJsonElement;
        }
    }
}
