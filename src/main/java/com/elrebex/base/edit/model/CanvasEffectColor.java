/*
 * Plain holder that locates one colour inside an effect style by layer index, colour kind and list
 * position, and carries its int colour value. Every field is set by the constructor.
 */
package com.elrebex.base.edit.model;

/**
 * 特效式样中的一个颜色（用于颜色Tab的显示与修改）
 */
public class CanvasEffectColor {
    /*图层索引，-1为基础图层（及背景）*/
    public int layerIndex;
    /*类型：solid、gradient、stroke、shadow、background_solid、background_gradient*/
    public String type;
    /*颜色在列表中的索引*/
    public int index;
    /*颜色值*/
    public int color;

    public CanvasEffectColor(int layerIndex, String type, int index, int color) {
        this.layerIndex = layerIndex;
        this.type = type;
        this.index = index;
        this.color = color;
    }
}
