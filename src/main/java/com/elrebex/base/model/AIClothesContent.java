/*
 * One entry in the clothes template list, with its image url, category, secondary category and
 * sort number.
 */
package com.elrebex.base.model;

/**
 * AI换装静态模板内容
 */
public class AIClothesContent {
    //区分为模板列表中"上传服装"的item
    public static final int CLOTHES_WITH_UPLOAD_ID = -100;

    public int id;
    public String imgUrl;
    public int category;
    public String categorySecond;
    public int sortNum;

}
