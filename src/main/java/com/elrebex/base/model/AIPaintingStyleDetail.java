/*
 * Serializable style entry with an integer style ID, a name and an image URL.
 */
package com.elrebex.base.model;

import java.io.Serializable;

/**
 * AI绘画风格
 */
public class AIPaintingStyleDetail implements Serializable {
    public int styleId;
    public String name;
    public String imgUrl;
}
