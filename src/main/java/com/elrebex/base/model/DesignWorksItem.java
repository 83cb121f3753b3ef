/*
 * One page of a user work. It holds a design id and a status beside the stored size, type template
 * id and urls.
 */
package com.elrebex.base.model;

import android.text.TextUtils;

public class DesignWorksItem extends DesignContentItem {
    public long designId;
    public long typeTemplateId;
    public int status;
    public int width;
    public int height;
    public String imgUrl;
    public String jsonUrl;
    public String previewImgUrl;//该作品item预览图大图地址，如果没有则使用imgUrl代替，imgUrl为图片的小图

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
        // Uses imgUrl when previewImgUrl is null or empty. For example, an empty previewImgUrl
        // with imgUrl "w1.png" returns "w1.png".
        return TextUtils.isEmpty(previewImgUrl) ? imgUrl : previewImgUrl;
    }

    @Override
    public String getImageURL() {
        return imgUrl;
    }

    @Override
    public String getSpliceJsonURL() {
        // Always returns null, so any caller of getSpliceJsonURL on a works item must handle null.
        return null;
    }
}
