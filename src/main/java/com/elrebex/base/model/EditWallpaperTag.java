/*
 * A serializable wallpaper category entry holding its id, icon URL and name.
 */
package com.elrebex.base.model;

import java.io.Serializable;

public class EditWallpaperTag implements Serializable
{
    public long wallpaperCategoryId;
    public String imgUrl;
    public String name;
}
