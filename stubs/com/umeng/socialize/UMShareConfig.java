/*
 * Stands in for com.umeng.socialize.UMShareConfig (Umeng share SDK, not served by Maven Central).
 */
package com.umeng.socialize;

public class UMShareConfig
{
    private boolean mNeedAuthOnGetUserInfo;

    public void isNeedAuthOnGetUserInfo(boolean need)
    {
        mNeedAuthOnGetUserInfo = need;
    }
}
