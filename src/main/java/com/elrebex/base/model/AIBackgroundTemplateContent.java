/*
 * Serializable template entry with a title, an image URL string and a numeric style value.
 */
package com.elrebex.base.model;

import java.io.Serializable;

/**
 * AI背景模板内容
 */
public class AIBackgroundTemplateContent implements Serializable {
    public String title;
    public String imgUrl;
    public long style;
}
