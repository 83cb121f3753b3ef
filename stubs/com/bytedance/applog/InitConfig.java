/*
 * Stands in for com.bytedance.applog.InitConfig (ByteDance AppLog SDK, not served by Maven Central).
 */
package com.bytedance.applog;

public class InitConfig
{
    public InitConfig(String appId, String channel)
    {
    }

    public void setUriConfig(int uriConfig)
    {
    }

    public void setImeiEnable(boolean enable)
    {
    }

    public void setAndroidIdEnabled(boolean enable)
    {
    }

    public void setAutoTrackEnabled(boolean enable)
    {
    }

    public void setLogEnable(boolean enable)
    {
    }

    public void setEnablePlay(boolean enable)
    {
    }
}
