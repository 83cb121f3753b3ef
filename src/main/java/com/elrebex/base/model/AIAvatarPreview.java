/*
 * Pairs a preview image with its source image, either as two drawables or as two URL strings; each
 * constructor fills only its own pair, so the other two fields stay null.
 */
package com.elrebex.base.model;

import android.graphics.drawable.Drawable;

/**
 * AI头像预览：效果图和原图
 */
public class AIAvatarPreview {
    public Drawable previewDrawable;
    public Drawable originDrawable;
    public String previewURL;
    public String originURL;

    public AIAvatarPreview(Drawable previewDrawable, Drawable originDrawable) {
        this.previewDrawable = previewDrawable;
        this.originDrawable = originDrawable;
    }

    public AIAvatarPreview(String previewURL, String originURL) {
        this.previewURL = previewURL;
        this.originURL = originURL;
    }
}
