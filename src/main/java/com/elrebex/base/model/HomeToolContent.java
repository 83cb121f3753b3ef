/*
 * One tool entry under a home category, linked by typeId, with title, sort, two images and style.
 */
package com.elrebex.base.model;

import java.io.Serializable;

public class HomeToolContent implements Serializable
{
    public long id;
    public long typeId; //分类id
    public String title;
    public int sort;
    public String imgUrl;
    public String imgUrl2;
    public long style;
}
