/*
 * Template record with prompt text, a style ID kept as a string, an integer ratio ID, an image URL
 * and pixel width and height.
 */
package com.elrebex.base.model;

import java.io.Serializable;

/**
 * AI绘画模板内容
 */
public class AIPaintingTemplateContent implements Serializable {
    public String prompt;
    // 风格ID
    public String style;
    // 比例ID
    public int rate;
    public String imgUrl;
    public int width;
    public int height;
}
