/*
 * Serializable category entry that holds a numeric item ID and a title.
 */
package com.elrebex.base.model;

import java.io.Serializable;

/**
 * AI背景模板分类
 */
public class AIBackgroundTemplateCategory implements Serializable {
    public long itemId;
    public String title;
}
