/*
 * One feedback entry holding a photo path and a flag that marks it as the add-photo item rather
 * than a real photo.
 */
package com.elrebex.base.model;

/**
 * 反馈图片
 */
public class FeedbackPhotoContent {
    public String mPhotoPath;
    // 是否为"添加图片"项
    public boolean mIsAddPhotoItem;

    public FeedbackPhotoContent(String photoPath, boolean isAddPhotoItem) {
        mPhotoPath = photoPath;
        mIsAddPhotoItem = isAddPhotoItem;
    }
}
