/*
 * One segmented instance: a class name, a left-top-right-bottom float box, and mask_contours as a
 * three-level nested float list.
 */
package com.elrebex.base.model;

import java.io.Serializable;
import java.util.List;

/**
 * 实例分割内容
 */
public class AIInstanceSegmentContent implements Serializable {
    public String cls_name;
    // left, top, right, bottom
    public List<Float> box;
    public List<List<List<Float>>> mask_contours;
}
