/*
 * Base model for one canvas element, holding the fields common to every kind: type, name, layer
 * order, opacity, transform and custom data. It can rescale and shift its transform, compare by
 * value and copy itself. Its nested Gson deserialiser reads the "type" field and hands the JSON to
 * the matching subclass. Subclasses override the resize, equality and clone methods, so each kind
 * keeps its own fields.
 */
package com.elrebex.base.edit.model;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.Serializable;
import java.lang.reflect.Type;

/**
 * 画布内容（图片、文字、SVG、隐私图层、组合）的基类
 */
public class CanvasContent implements Serializable {
    /**
     * 内容类型：photo、text、svg、mark、group
     */
    public String type;

    /**
     * 内容名称
     */
    public String name;

    /**
     * 层级
     */
    public int zorder = 0;

    /**
     * 透明度
     */
    public float opacity = 1f;

    /**
     * 内容变换
     */
    public CanvasTransform transform = null;

    /**
     * 自定义数据（JSON字符串）
     */
    public String customData;

    public CanvasContent() {
    }

    /**
     * 根据调整大小的比例来修改位置和缩放
     */
    public void adjustScaleAndPosition(float scale, float offsetW, float offsetH) {
        // Content without a transform has no position or scale to change, so it is left as is.
        if (this.transform == null) {
            return;
        }
        // The position is scaled about the canvas origin and then shifted. For example, left 10
        // with scale 2 and offsetW 5 becomes 25. Both scale factors are multiplied by the same
        // value.
        this.transform.left = this.transform.left * scale + offsetW;
        this.transform.top = this.transform.top * scale + offsetH;
        this.transform.scaleX *= scale;
        this.transform.scaleY *= scale;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        // Comparing getClass means a subclass instance is never equal to a plain CanvasContent,
        // even when the base fields match.
        if (o == null || getClass() != o.getClass()) return false;
        CanvasContent that = (CanvasContent) o;
        return TextUtils.equals(type, that.type) && TextUtils.equals(name, that.name) && zorder == that.zorder && opacity == that.opacity
                && (transform == that.transform || (null != transform && transform.equals(that.transform)))
                && TextUtils.equals(customData, that.customData);
    }

    @Override
    public CanvasContent clone() {
        // Only base fields are copied and the result is always a plain CanvasContent. Each
        // subclass overrides this method to keep its own type and fields.
        CanvasContent content = new CanvasContent();
        content.type = this.type;
        content.name = this.name;
        content.zorder = this.zorder;
        content.opacity = this.opacity;
        content.customData = this.customData;
        if (this.transform != null) {
            // The transform is cloned rather than shared, so moving the copy does not move the
            // original.
            content.transform = this.transform.clone();
        }
        return content;
    }

    /**
     * 根据type字段解析为对应的内容类型（组合成员也经由此解析）
     */
    public static class Deserialiser implements JsonDeserializer<CanvasContent> {
        @Override
        public CanvasContent deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Non-object JSON, including a JSON null, gives a null element instead of an
            // exception.
            if (json == null || !json.isJsonObject()) {
                return null;
            }
            JsonObject jsonObject = json.getAsJsonObject();
            JsonElement typeElement = jsonObject.get("type");
            // A missing or null type becomes the empty string. That string matches no branch below
            // and ends in the unknown-type exception.
            String type = (typeElement == null || typeElement.isJsonNull()) ? "" : typeElement.getAsString();
            Class<? extends CanvasContent> clazz;
            if (type.equals("photo")) {
                clazz = CanvasPhotoContent.class;
            } else if (type.equals("text")) {
                clazz = CanvasTextContent.class;
            } else if (type.equals("svg")) {
                clazz = CanvasSvgContent.class;
            } else if (type.equals("mark")) {
                clazz = CanvasMarkContent.class;
            } else if (type.equals("group")) {
                clazz = CanvasGroupContent.class;
            } else {
                throw new JsonParseException("unknown content type: " + type);
            }
            // The deserialiser is handed a concrete class, not CanvasContent. This lets Gson read
            // the subclass fields instead of calling this deserialiser again for the same element.
            return context.deserialize(json, clazz);
        }
    }
}
