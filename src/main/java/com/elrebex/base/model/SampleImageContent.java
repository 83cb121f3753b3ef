/*
 * Sample image record with an oriImgUrlMd5 value, the original and mask image URLs, and a matting
 * result string.
 */
package com.elrebex.base.model;

import java.io.Serializable;

public class SampleImageContent implements Serializable
{
    public String oriImgUrlMd5;     // oriImgUrlMd5值
    public String oriImgUrl;        // 原始图片网络地址
    public String maskImgUrl;        //遮罩图网络地址
    public String result;       // 抠图信息
}
