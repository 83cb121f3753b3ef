/*
 * Stands in for com.umeng.message.PushAgent (Umeng push SDK: the registry's only push build, 6.0.1, lacks the
 * api.UPushRegisterCallback the code uses). Push is not rebuilt: a plain stand-in with the called members;
 * the host has no push channel, so register() answers with a failure.
 */
package com.umeng.message;

import android.content.Context;

import com.umeng.message.api.UPushRegisterCallback;

public class PushAgent
{
    private static PushAgent sInstance;

    private String mNotificationChannelName = "Default";

    public static synchronized PushAgent getInstance(Context context)
    {
        if(sInstance == null)
        {
            sInstance = new PushAgent();
        }
        return sInstance;
    }

    public void onAppStart()
    {
    }

    public void setResourcePackageName(String packageName)
    {
    }

    public void setDisplayNotificationNumber(int number)
    {
    }

    public void setMessageHandler(UmengMessageHandler handler)
    {
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler)
    {
    }

    public void register(UPushRegisterCallback callback)
    {
        if(callback != null)
        {
            callback.onFailure("-1", "push service not available");
        }
    }

    public String getNotificationChannelName()
    {
        return mNotificationChannelName;
    }
}
