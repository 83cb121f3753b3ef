/*
 * Stands in for com.bytedance.applog.AppLog (ByteDance/Ocean Engine AppLog SDK, not served by Maven Central):
 * ad attribution is not rebuilt, nothing is sent.
 */
package com.bytedance.applog;

import android.content.Context;

public class AppLog
{
    public static void setEncryptAndCompress(boolean enable)
    {
    }

    public static void init(Context context, InitConfig config)
    {
    }
}
