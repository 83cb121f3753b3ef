/*
 * Describes one element found in an image: its position on the canvas, a cut-image marker, and a
 * name and value pair.
 */
package com.elrebex.base.model;

import com.elrebex.base.edit.model.CanvasTransform;

import java.io.Serializable;

/**
 * 一张图中元素信息
 */
public class DesignDetectItem implements Serializable {
    //元素位置信息
    public CanvasTransform imageTransform;
    //是否为切图[小于等于0不是，大于0为weburl=='' ? 2：1]
    public int isCutImage;
    public String name;
    public String value;
}
