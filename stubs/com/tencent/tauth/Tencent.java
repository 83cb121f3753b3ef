/*
 * Stands in for com.tencent.tauth.Tencent (Tencent QQ open SDK, not served by Maven Central): QQ sign-in and
 * share are not rebuilt.
 */
package com.tencent.tauth;

public class Tencent
{
    public static void setIsPermissionGranted(boolean granted)
    {
    }
}
