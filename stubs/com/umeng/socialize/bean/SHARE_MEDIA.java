/*
 * Stands in for com.umeng.socialize.bean.SHARE_MEDIA (Umeng share SDK, not served by Maven Central): the
 * platforms the code names, with the package of each platform's app.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA
{
    WEIXIN("com.tencent.mm"),
    WEIXIN_CIRCLE("com.tencent.mm"),
    QQ("com.tencent.mobileqq"),
    QZONE("com.tencent.mobileqq"),
    SINA("com.sina.weibo");

    private final String mAppPackage;

    SHARE_MEDIA(String appPackage)
    {
        mAppPackage = appPackage;
    }

    public String getAppPackage()
    {
        return mAppPackage;
    }
}
