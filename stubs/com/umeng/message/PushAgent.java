/*
 * Stands in for com.umeng.message.PushAgent (Umeng push SDK: the registry's only push build, 6.0.1, lacks the
 * api.UPushRegisterCallback the code uses). Push is not rebuilt: a plain stand-in with the called members;
 * the host has no push channel, so register() answers with a failure. It keeps the registered handlers: a
 * message handed to getMessageHandler() shows as a notification, and tapping it goes to
 * getNotificationClickHandler().
 */
package com.umeng.message;

import android.content.Context;

import com.umeng.message.api.UPushRegisterCallback;

public class PushAgent
{
    private static PushAgent sInstance;

    private String mNotificationChannelName = "Default";
    private UmengMessageHandler mMessageHandler = new UmengMessageHandler();
    private UmengNotificationClickHandler mNotificationClickHandler = new UmengNotificationClickHandler();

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
        mMessageHandler = handler;
    }

    public UmengMessageHandler getMessageHandler()
    {
        return mMessageHandler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler)
    {
        mNotificationClickHandler = handler;
    }

    public UmengNotificationClickHandler getNotificationClickHandler()
    {
        return mNotificationClickHandler;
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
