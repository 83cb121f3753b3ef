/*
 * Stands in for com.umeng.socialize.PlatformConfig (Umeng share SDK, not served by Maven Central): the platform
 * keys are not used by the stand-in.
 */
package com.umeng.socialize;

public class PlatformConfig
{
    public static void setWeixin(String appId, String appSecret)
    {
    }

    public static void setWXFileProvider(String authority)
    {
    }

    public static void setQQZone(String appId, String appKey)
    {
    }

    public static void setQQFileProvider(String authority)
    {
    }
}
