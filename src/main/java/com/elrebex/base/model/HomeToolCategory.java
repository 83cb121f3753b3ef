/*
 * A home-screen tool category with id, title, sort order and a function name.
 */
package com.elrebex.base.model;

import java.io.Serializable;

public class HomeToolCategory implements Serializable
{
    public long id;
    public String title;
    public int sort;
    /******************functionName*****************/
    public static final String FUNC_NAME_AI_PAINTING = "AI_PAINT";     //AI画图
    public static final String FUNC_NAME_AI_BACKGROUND = "AI_BG";      //AI换背景
    public static final String FUNC_NAME_AI_MATTING = "IMG_REMOVE_BG"; //AI抠图
    public static final String FUNC_NAME_AI_PHOTO_EDITING = "AI_MODIFY_IMG"; //AI修图
    public static final String FUNC_NAME_AI_INPAINT = "IMAGE_INPAINT";  //ai涂抹消除
    public static final String FUNC_NAME_AI_CHANGE_CLOTHES = "AI_CHANGE_CLOTHES"; //AI换装
    public static final String FUNC_NAME_AI_FILTER = "IMG_FILTER";     //AI风格转换（滤镜）
    public static final String FUNC_NAME_AI_REMOVE_WATERMARK = "REMOVE_WATERMARK"; //一键去水印

    /**
     * Compared against the FUNC_NAME_ constants above to identify the category's function; they
     * are fixed strings, so matching is by exact text and case.
     */
    public String functionName;


}
