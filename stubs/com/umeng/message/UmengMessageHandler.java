/*
 * Stands in for com.umeng.message.UmengMessageHandler (Umeng push SDK, not served at this version): plain
 * stand-in. handleMessage takes a message from the push channel: a notification message is shown as a
 * notification whose tap hands the message to PushAgent's notification click handler; a custom message goes
 * to dealWithCustomMessage.
 */
package com.umeng.message;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

/**
 * Builds a plain notification on the upush_default channel whenever getNotification returns null,
 * as it does unless overridden. Its tap is a broadcast carrying the message JSON, which a receiver
 * registered once per handler on the application context turns back into a UMessage for
 * PushAgent's click handler.
 */
public class UmengMessageHandler
{
    private static final String CHANNEL_ID = "upush_default";

    private BroadcastReceiver mClickReceiver;

    public void handleMessage(Context context, UMessage msg)
    {
        if("notification".equals(msg.display_type))
        {
            dealWithNotificationMessage(context, msg);
        }
        else if("custom".equals(msg.display_type))
        {
            dealWithCustomMessage(context, msg);
        }
    }

    public void dealWithNotificationMessage(Context context, UMessage msg)
    {
        Context app = context.getApplicationContext();
        String clickAction = app.getPackageName() + ".umeng.message.CLICK";
        if(mClickReceiver == null)
        {
            mClickReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context c, Intent intent)
                {
                    try
                    {
                        UMessage clicked = new UMessage(new JSONObject(intent.getStringExtra("body")));
                        PushAgent.getInstance(c).getNotificationClickHandler().handleMessage(c, clicked);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            };
            if(Build.VERSION.SDK_INT >= 33)
            {
                app.registerReceiver(mClickReceiver, new IntentFilter(clickAction), Context.RECEIVER_NOT_EXPORTED);
            }
            else
            {
                app.registerReceiver(mClickReceiver, new IntentFilter(clickAction));
            }
        }

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = getNotification(app, msg);
        if(notification == null)
        {
            Notification.Builder builder;
            if(Build.VERSION.SDK_INT >= 26)
            {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        PushAgent.getInstance(app).getNotificationChannelName(), NotificationManager.IMPORTANCE_DEFAULT));
                builder = new Notification.Builder(app, CHANNEL_ID);
            }
            else
            {
                builder = new Notification.Builder(app);
            }
            notification = builder.setContentTitle(msg.title).setContentText(msg.text).setTicker(msg.ticker)
                    .setSmallIcon(app.getApplicationInfo().icon).setAutoCancel(true).build();
        }
        int id = (int) System.currentTimeMillis();
        Intent click = new Intent(clickAction).setPackage(app.getPackageName()).putExtra("body", msg.getRaw().toString());
        notification.contentIntent = PendingIntent.getBroadcast(app, id, click, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(id, notification);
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
