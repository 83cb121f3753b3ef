/*
 * One banner item: its id, its display name and a drawable ready to show, all set through the
 * constructor.
 */
package com.elrebex.base.model;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class BannerContent implements Serializable {
    public Drawable imgDrawable;
    public String name;
    public long bannerId;

    public BannerContent(long bannerId, String name, Drawable imgDrawable) {
        this.bannerId = bannerId;
        this.name = name;
        this.imgDrawable = imgDrawable;
    }
}
