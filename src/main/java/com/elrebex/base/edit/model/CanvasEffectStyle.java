/*
 * Serializable model of an effect style: a frame, a background, default text and image scale, and
 * an ordered list of effect layers. getEffectStyleColors flattens the editable colours of the
 * layers and background into CanvasEffectColor entries, and modifyEffectStyleColor writes one
 * edited entry back using the same layer numbering (list position minus one) and the same type
 * strings. toJsonString serializes the style only when it holds more than one plain layer, while
 * equals and clone give value comparison and deep copies.
 */
package com.elrebex.base.edit.model;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.elrebex.base.util.ConvertUtil;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CanvasEffectStyle implements Serializable {
    /*效果边框*/
    public CanvasFrame frame;
    /*背景设定*/
    public CanvasBackground background;
    /*textAdjustSize、imageAdjustSize指文本、图片在该风格下的默认缩放设置*/
    public float textAdjustSize;
    public List<Float> imageAdjustSize;
    /*效果图层列表*/
    public List<CanvasEffectLayer> effects;

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        CanvasEffectStyle that = (CanvasEffectStyle) obj;
        // textAdjustSize is compared with ==, so a NaN value never equals itself; the other fields
        // are compared null-safe.
        return textAdjustSize == that.textAdjustSize
                && (imageAdjustSize == that.imageAdjustSize || (imageAdjustSize != null && imageAdjustSize.equals(that.imageAdjustSize)))
                && (background == that.background || (background != null && background.equals(that.background)))
                && (frame == that.frame || (frame != null && frame.equals(that.frame)))
                && (effects == that.effects || (effects != null && effects.equals(that.effects)));
    }

    // 所有的颜色属性，用于颜色Tab的显示
    public List<CanvasEffectColor> getEffectStyleColors() {
        List<CanvasEffectColor> result = new ArrayList<>();

        //效果图层
        if (effects != null) {
            // index is the layer's list position minus one: the first layer is -1, the second 0,
            // and so on; it grows once per layer at the end of the loop, whether or not any entry
            // was added.
            int index = -1;
            // Fill colours are listed for the first layer and for later layers with a non-zero dx
            // or dy, and only when the colour is enabled and the layer has no enabled texture;
            // stroke and shadow colours are listed for every layer where they are enabled.
            for (CanvasEffectLayer effect : effects) {
                // 第一个图层或有位移的图层才展示颜色
                if ((effect.colour != null && effect.colour.isEnable())
                        && ((-1 == index) || ((-1 != index) && (0 != effect.dx || 0 != effect.dy)))) {
                    // 只处理无纹理的图层
                    if ((effect.texture == null || !effect.texture.isEnable())) {
                        // 纯色
                        if (effect.colour.type.equals("solid")) {
                            // A solid colour gives one entry at stop 0; a gradient gives one per
                            // stop, so a three-stop gradient on the second layer yields entries
                            // (0, "gradient", 0), (0, "gradient", 1) and (0, "gradient", 2).
                            result.add(new CanvasEffectColor(index, "solid", 0, ConvertUtil.convertColorToInt(effect.colour.colors.get(0))));
                        }

                        // 渐变色
                        else if (effect.colour.type.equals("gradient")) {
                            for (int i = 0; i < effect.colour.colors.size(); i++) {
                                result.add(new CanvasEffectColor(index, "gradient", i, ConvertUtil.convertColorToInt(effect.colour.colors.get(i))));
                            }
                        }
                    }
                }

                if (effect.stroke != null && effect.stroke.isEnable()) {
                    result.add(new CanvasEffectColor(index, "stroke", 0, ConvertUtil.convertColorToInt(effect.stroke.color)));
                }

                if (effect.shadow != null && effect.shadow.isEnable()) {
                    result.add(new CanvasEffectColor(index, "shadow", 0, ConvertUtil.convertColorToInt(effect.shadow.color)));
                }

                index++;
            }
        }

        //背景图颜色
        if (background != null && background.colour != null) {
            //纯色
            if (background.colour.type.equals("solid")) {
                // Background entries also use layer index -1 and are told apart from the first
                // layer only by their "background_" type.
                result.add(new CanvasEffectColor(-1, "background_solid", 0, ConvertUtil.convertColorToInt(background.colour.colors.get(0))));
            }

            //渐变色
            else if (background.colour.type.equals("gradient")) {
                for (int i = 0; i < background.colour.colors.size(); i++) {
                    result.add(new CanvasEffectColor(-1, "background_gradient", i, ConvertUtil.convertColorToInt(background.colour.colors.get(i))));
                }
            }
        }

        return result;
    }

    // 替换对应的颜色
    public boolean modifyEffectStyleColor(CanvasEffectColor effectColor) {
        // Returns false only for null; any other input returns true, even when no layer or type
        // matched and nothing changed.
        if (null == effectColor) {
            return false;
        }

        final String convertString = ConvertUtil.convertColorToString(effectColor.color, true);

        //效果图层
        if (effects != null && !effects.isEmpty()) {
            CanvasEffectLayer layer = null;

            // Adding 1 turns the index from getEffectStyleColors back into a list position: -1
            // selects effects[0] and 1 selects effects[2]; an out-of-range value leaves layer
            // null.
            if ((effectColor.layerIndex + 1 >= 0) && (effectColor.layerIndex + 1 < effects.size())) {
                layer = effects.get(effectColor.layerIndex + 1);
            }

            if (null != layer) {
                // 纯色、渐变色
                if (effectColor.type.equals("solid") || effectColor.type.equals("gradient")) {
                    // Solid and gradient share this path because both keep their stops in colors,
                    // and effectColor.index picks the stop.
                    if ((layer.colour != null) && (layer.colour.colors != null) && (effectColor.index < layer.colour.colors.size())) {
                        layer.colour.colors.set(effectColor.index, convertString);
                    }
                }

                // 描边
                else if (effectColor.type.equals("stroke")) {
                    if (null != layer.stroke) {
                        layer.stroke.color = convertString;
                    }
                }

                // 阴影
                else if (effectColor.type.equals("shadow")) {
                    if (null != layer.shadow) {
                        layer.shadow.color = convertString;
                    }
                }
            }
        }

        //背景图颜色
        if (background != null) {
            // 纯色、渐变色
            if (effectColor.type.equals("background_solid") || effectColor.type.equals("background_gradient")) {
                // A background entry carries layer index -1, which also selects effects[0] above,
                // but its "background_" type matches none of the layer branches, so only the
                // background colour is written.
                if ((background.colour != null) && (background.colour.colors != null) && (effectColor.index < background.colour.colors.size())) {
                    background.colour.colors.set(effectColor.index, convertString);
                }
            }
        }

        return true;
    }

    /**
     * Returns an empty string when there is no enabled background colour, no frame URI, exactly
     * one effect layer, and that layer has no enabled colour, stroke, shadow or texture and no
     * mask. effects must be non-null unless the background or frame test already passed; an empty
     * list passes the size test, so effects.get(0) is reached only when the list has exactly one
     * element.
     */
    public String toJsonString() {
        boolean isEffectStyle = false;
        // Layer > 1 或者 Layer = 1且基底图存在（纯色、边框、线稿图）
        if (((null != background) && (null != background.colour) && (background.colour.isEnable())) ||
                ((null != frame) && (!TextUtils.isEmpty(frame.uri))) ||
                (1 != effects.size()) ||
                (((null != effects.get(0).colour) && (effects.get(0).colour.isEnable())) ||
                        ((null != effects.get(0).stroke) && (effects.get(0).stroke.isEnable())) ||
                        ((null != effects.get(0).shadow) && (effects.get(0).shadow.isEnable())) ||
                        ((null != effects.get(0).texture) && (effects.get(0).texture.isEnable())) ||
                        (!TextUtils.isEmpty(effects.get(0).maskURI)))) {
            isEffectStyle = true;
        }

        if (!isEffectStyle) {
            return "";
        }

        // A new Gson with no registered adapters writes every non-null field by reflection.
        return new Gson().toJson(this);
    }

    @Override
    public CanvasEffectStyle clone() {
        // Lists are rebuilt and nested models cloned, so the copy shares no mutable state with
        // this style; a null field stays null in the copy.
        CanvasEffectStyle newEffectStyle = new CanvasEffectStyle();
        newEffectStyle.textAdjustSize = textAdjustSize;
        if (imageAdjustSize != null) {
            newEffectStyle.imageAdjustSize = new ArrayList<>();
            for (Float size : imageAdjustSize) {
                newEffectStyle.imageAdjustSize.add(size);
            }
        }
        if (background != null) {
            newEffectStyle.background = background.clone();
        }
        if (frame != null) {
            newEffectStyle.frame = frame.clone();
        }
        if (effects != null) {
            newEffectStyle.effects = new ArrayList<>();
            for (CanvasEffectLayer effectLayer : effects) {
                newEffectStyle.effects.add(effectLayer.clone());
            }
        }
        return newEffectStyle;
    }
}
