/*
 * Abstract view of a design that templates and user works both implement. It exposes ids, pixel
 * and millimetre sizes, bleed, type, edit state, preview and cover urls, the collect, buy and VIP
 * flags, and the page items, so callers can handle either kind the same way.
 */
package com.elrebex.base.model;

import java.io.Serializable;
import java.util.List;

public abstract class DesignContent implements Serializable {
    public abstract long getID();

    public abstract String getName();

    public abstract void setName(String name);

    public abstract long getUserID();

    public abstract long getTemplateID();

    /**
     * Id of the object itself: a template returns its templateId, while a user work returns its
     * userWorksId rather than the template it was based on.
     */
    public abstract long getConcreteID();

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract int getWidthMM();

    public abstract int getHeightMM();

    public abstract int getBleedMM();

    public abstract int getDesignType();

    public abstract int getEditState();

    public abstract void setEditState(int editState);

    public abstract String getPreviewImageURL();

    public abstract String getCover();

    public abstract String getResDomain();

    public abstract boolean isCollect();

    public abstract void setCollect(boolean isCollect);

    public abstract boolean isBuy();

    public abstract void setBuy(boolean isBuy);

    public abstract boolean isVip();

    public abstract int getSizeType();

    public abstract int getShareType();

    /**
     * The wildcard lets each subclass return a list of its own item type.
     */
    public abstract List<? extends DesignContentItem> getItemList();
}
