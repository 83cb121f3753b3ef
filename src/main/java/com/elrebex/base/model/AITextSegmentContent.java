/*
 * One text segment, with box_coord kept as a list of float lists.
 */
package com.elrebex.base.model;

import java.io.Serializable;
import java.util.List;

/**
 * 文字分割内容
 */
public class AITextSegmentContent implements Serializable {
    public List<List<Float>> box_coord;
}
