/*
 * Value holder for one writing option: ID, name, icon, keyword hint, prompt format and style list,
 * all set by the single constructor.
 */
package com.elrebex.base.model;

import android.graphics.Bitmap;

import java.util.List;

/**
 * AI文案配置
 */
public class AIWritingConfig {
    public int configId;
    public String name;
    public Bitmap icon;
    public String keywordHint;
    public String promptFormat;
    public List<String> styleList;

    public AIWritingConfig(int configId, String name, Bitmap icon, String keywordHint, String promptFormat, List<String> styleList) {
        this.configId = configId;
        this.name = name;
        this.icon = icon;
        this.keywordHint = keywordHint;
        this.promptFormat = promptFormat;
        // Stores the caller's list reference, so later changes to that list show up here.
        this.styleList = styleList;
    }
}
