/*
 * Describes one reference image for photo editing, held either as an in-memory bitmap or as a url,
 * with a flag that marks whether it came from a template.
 */
package com.elrebex.base.model;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.Serializable;

public class AIPhotoEditingReferenceImageContent implements Serializable {
    public Bitmap image;//可能为null,或者为用户上传的本地图
    public String imageUrl;//可能为null，或者为template下载的图片url
    public boolean isFromTemplate;//是否来自template

    public AIPhotoEditingReferenceImageContent(Bitmap image, String imageUrl, boolean isFromTemplate) {
        this.image = image;
        this.imageUrl = imageUrl;
        this.isFromTemplate = isFromTemplate;
    }

    /**
     * Checks the bitmap first and then the url. For example, a null bitmap with a null or empty
     * url returns false, while any non-null bitmap returns true whatever the url holds.
     */
    public boolean hasImage() {
        if (image != null) {
            return true;
        }

        if (!TextUtils.isEmpty(imageUrl)) {
            return true;
        }
        return false;
    }
}
