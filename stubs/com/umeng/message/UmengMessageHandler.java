/*
 * Stands in for com.umeng.message.UmengMessageHandler (Umeng push SDK, not served at this version): plain
 * stand-in; the host shows no push notification of its own.
 */
package com.umeng.message;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler
{
    public void dealWithNotificationMessage(Context context, UMessage msg)
    {
    }

    public void dealWithCustomMessage(Context context, UMessage msg)
    {
    }

    public Notification getNotification(Context context, UMessage msg)
    {
        return null;
    }

    public PendingIntent getDismissPendingIntent(Context context, UMessage msg)
    {
        return null;
    }
}
