/*
 * Prepay parameters held in private fields with no setters or constructor, so they can only be
 * read through the getters.
 */
package com.elrebex.base.model;

import com.google.gson.annotations.SerializedName;

/**
 * 微信预支付信息
 */
public class WxPrePayInfo
{
    private String appid;
    private String partnerid;
    private String prepayid;
    private String noncestr;
    private String timestamp;
    private String sign;
    /**
     * package is a Java keyword and cannot be a field name, so this Gson annotation maps the JSON
     * key package onto mPackage.
     */
    @SerializedName("package")
    private String mPackage;

    public String getAppid()
    {
        return appid;
    }

    public String getNoncestr()
    {
        return noncestr;
    }

    public String getPartnerid()
    {
        return partnerid;
    }

    public String getPrepayid()
    {
        return prepayid;
    }

    public String getSign()
    {
        return sign;
    }

    public String getTimestamp()
    {
        return timestamp;
    }

    public String getmPackage()
    {
        return mPackage;
    }
}
