/*
 * Adapts a user's saved work to DesignContent. Unlike a template, it stores its own edit state,
 * owning user id and share type, and it keeps templateId as a link to the template it was based
 * on. The int flags are read as booleans by comparison with zero, and the preview url falls back
 * to the cover.
 */
package com.elrebex.base.model;

import android.text.TextUtils;

import java.util.List;

public class DesignWorksContent extends DesignContent {
    public long userWorksId;
    public String name;
    public int width;
    public int height;
    public int type;
    public String previewImgUrl;//该作品预览图大图地址，如果没有则使用cover代替，cover为列表中的小图
    public int editState;
    public String cover;
    /**
     * size, createdTimeMillis and updatedTimeMillis have no getter in DesignContent, so code must
     * hold a DesignWorksContent to read them.
     */
    public long size;
    public long templateId;
    public String imgDomain;
    public int isCollect;
    public int isBuyTemplate;
    public int isVipTemplate;
    public long updatedTimeMillis;
    public long createdTimeMillis;
    public int mmHeight;
    public int mmWidth;
    public int mmBleed;
    public int shareType;
    public int sizeType;
    public long userId;
    public List<DesignWorksItem> itemList;

    @Override
    public long getID() {
        return userWorksId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public long getUserID() {
        // Returns the stored owner id, where templates return a fixed 0.
        return userId;
    }

    @Override
    public long getTemplateID() {
        // Template id and concrete id differ here: this returns templateId, while getID and
        // getConcreteID return userWorksId.
        return templateId;
    }

    @Override
    public long getConcreteID() {
        return userWorksId;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getWidthMM() {
        return mmWidth;
    }

    @Override
    public int getHeightMM() {
        return mmHeight;
    }

    @Override
    public int getBleedMM() {
        return mmBleed;
    }

    @Override
    public int getDesignType() {
        return type;
    }

    @Override
    public int getEditState() {
        return editState;
    }

    @Override
    public void setEditState(int editState) {
        // Keeps the new edit state, unlike templates, which discard it.
        this.editState = editState;
    }

    @Override
    public String getPreviewImageURL() {
        // Falls back to cover when previewImgUrl is null or empty.
        return TextUtils.isEmpty(previewImgUrl) ? cover : previewImgUrl;
    }

    @Override
    public String getCover() {
        return cover;
    }

    @Override
    public String getResDomain() {
        return imgDomain;
    }

    @Override
    public boolean isCollect() {
        // Any nonzero value reads as collected, and setCollect stores only 1 or 0.
        return isCollect != 0;
    }

    @Override
    public void setCollect(boolean isCollect) {
        this.isCollect = isCollect ? 1 : 0;
    }

    @Override
    public boolean isBuy() {
        return isBuyTemplate != 0;
    }

    @Override
    public void setBuy(boolean isBuy) {
        isBuyTemplate = isBuy ? 1 : 0;
    }

    @Override
    public boolean isVip() {
        return isVipTemplate != 0;
    }

    @Override
    public int getShareType() {
        // Returns the stored share type, while templates always report 1.
        return shareType;
    }

    @Override
    public int getSizeType() {
        return sizeType;
    }

    @Override
    public List<? extends DesignContentItem> getItemList() {
        return itemList;
    }
}
