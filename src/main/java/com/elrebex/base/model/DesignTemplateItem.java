/*
 * One page of a template. It exposes its stored size, type template id and urls through
 * DesignContentItem.
 */
package com.elrebex.base.model;

import android.text.TextUtils;

public class DesignTemplateItem extends DesignContentItem {
    public long typeTemplateId;
    public int width;
    public int height;
    public String jsonUrl;
    public String spliceJsonUrl;
    public String previewImgUrl;
    public String imgUrl;

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public long getTypeTemplateID() {
        return typeTemplateId;
    }

    @Override
    public String getJsonURL() {
        return jsonUrl;
    }

    @Override
    public String getImagePreviewURL() {
        // Uses imgUrl when previewImgUrl is null or empty. For example, a null previewImgUrl with
        // imgUrl "p1.png" returns "p1.png".
        return TextUtils.isEmpty(previewImgUrl) ? imgUrl : previewImgUrl;
    }

    @Override
    public String getImageURL() {
        return imgUrl;
    }

    @Override
    public String getSpliceJsonURL() {
        // Returns the stored splice json url, which may be null, while works items always return
        // null here.
        return spliceJsonUrl;
    }
}
