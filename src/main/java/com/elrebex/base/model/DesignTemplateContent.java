/*
 * Adapts a template record to DesignContent. Most getters return a field unchanged. The int flags
 * isCollect, isBuyTemplate and isVipTemplate become booleans by comparison with zero, and the
 * matching setters write back 1 or 0. A few values are fixed rather than stored: user id 0, edit
 * state 0 and share type 1.
 */
package com.elrebex.base.model;

import android.text.TextUtils;

import java.util.List;

public class DesignTemplateContent extends DesignContent {
    public long templateId;
    public String name;
    public int width;
    public int height;
    public int mmWidth;
    public int mmHeight;
    public int mmBleed;
    public int type;
    public String imgDomain;
    public String previewImgUrl;//该模板预览图大图地址，如果没有则使用cover代替，cover为列表中的小图
    public List<DesignTemplateItem> itemList;
    public String cover;
    public int isBuyTemplate;
    public int isVipTemplate;
    public int isCollect;
    public int isSplice;
    public int sizeType;

    @Override
    public long getID() {
        return templateId;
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
        // Always returns 0, whereas DesignWorksContent returns its userId field.
        return 0L;
    }

    @Override
    public long getTemplateID() {
        return templateId;
    }

    @Override
    public long getConcreteID() {
        // Concrete id and template id are the same value here because the object is the template
        // itself.
        return templateId;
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
        // Edit state is fixed at 0 for templates.
        return 0;
    }

    @Override
    public void setEditState(int editState) {

    }

    @Override
    public String getPreviewImageURL() {
        // Falls back to cover when previewImgUrl is null or empty. For example, a null
        // previewImgUrl with cover set to "small.jpg" returns "small.jpg".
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
        // Any nonzero value counts as collected, so 2 also reads as true, while setCollect only
        // ever stores 1 or 0.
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
    public int getSizeType() {
        return sizeType;
    }

    @Override
    public int getShareType() {
        // Share type is fixed at 1 for templates, while works report their stored shareType.
        return 1;
    }

    @Override
    public List<? extends DesignContentItem> getItemList() {
        return itemList;
    }
}
