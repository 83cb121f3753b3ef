/*
 * One template category, with its id, name, image url, tag id, search name and size.
 */
package com.elrebex.base.model;

import java.io.Serializable;

public class DesignTemplateCategory implements Serializable {
    public long templateCategoryId;
    public String name;
    public String imgUrl;
    public long templateTagId;
    public String searchName;
    public int width;
    public int height;
}
