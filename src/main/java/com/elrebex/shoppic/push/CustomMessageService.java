/*
 * Receives raw push payloads, parses the JSON body extra into a UMessage and dispatches on its
 * display type. Notification messages become a system notification: tapping it opens
 * PushNotifyActivity with the raw JSON, and dismissing it is reported through the Umeng handler.
 * The shown notification is then tracked with UTrack. Custom messages are only logged.
 */
package com.elrebex.shoppic.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengMessageService;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

public class CustomMessageService extends UmengMessageService {
    private static final String TAG = "CustomMessageService";

    @Override
    public void onMessage(Context context, Intent intent) {
        // Any failure here, such as a missing body extra or malformed JSON, is caught and printed,
        // and no notification is shown. Display types other than notification and custom are
        // ignored.
        try {
            String message = intent.getStringExtra("body");
            UMessage msg = new UMessage(new JSONObject(message));
            if ("notification".equals(msg.display_type)) {
                handleNotificationMessage(msg);
            } else if ("custom".equals(msg.display_type)) {
                handleCustomMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleNotificationMessage(UMessage msg) {
        NotificationManager manager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From API 26 every notification must belong to a channel. The fixed upush_default channel
        // is looked up first and created only when absent, using the name PushAgent supplies.
        if (Build.VERSION.SDK_INT >= 26) {
            String channelName = PushAgent.getInstance(this).getNotificationChannelName();
            String channelId = "upush_default";
            NotificationChannel mChannel = manager.getNotificationChannel(channelId);
            if (mChannel == null) {
                mChannel = new NotificationChannel("upush_default", channelName, NotificationManager.IMPORTANCE_DEFAULT);
                manager.createNotificationChannel(mChannel);
            }

            builder = new Notification.Builder(this, channelId);
        } else {
            builder = new Notification.Builder(this);
        }

        builder.setSmallIcon(this.getApplicationInfo().icon).setContentTitle(msg.title).setContentText(msg.text).setTicker(msg.ticker).setWhen(System.currentTimeMillis()).setAutoCancel(true);
        Notification mNotification = builder.getNotification();
        PendingIntent mClickIntent = this.getClickPendingIntent(this, msg);
        PendingIntent mDisClickIntent = this.getDismissPendingIntent(this, msg);
        mNotification.deleteIntent = mDisClickIntent;
        mNotification.contentIntent = mClickIntent;
        // Taking the id from the elapsed-realtime clock gives successive notifications different
        // ids, so a new notification does not replace the previous one.
        int id = (int) SystemClock.elapsedRealtime();
        manager.notify(id, mNotification);
        UTrack.getInstance().trackMsgShow(msg, mNotification);
    }

    private void handleCustomMessage(UMessage uMessage) {
        Log.i(TAG, "handleCustomMessage: " + uMessage.getRaw().toString());
    }

    /**
     * The tap intent carries the whole raw message under body, which PushNotifyActivity reads
     * back. The request code comes from the current time, and FLAG_CANCEL_CURRENT replaces any
     * matching pending intent. FLAG_IMMUTABLE is added from API 23.
     */
    public PendingIntent getClickPendingIntent(Context c, UMessage uMessage) {
        Intent intent = new Intent(c, PushNotifyActivity.class);
        intent.setPackage(c.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("body", uMessage.getRaw().toString());
        int flags;
        if (Build.VERSION.SDK_INT >= 23) {
            flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            flags = PendingIntent.FLAG_CANCEL_CURRENT;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(c, (int)System.currentTimeMillis(), intent, flags);
        return pendingIntent;
    }

    public PendingIntent getDismissPendingIntent(Context c, UMessage uMessage) {
        return (new UmengMessageHandler()).getDismissPendingIntent(c, uMessage);
    }
}
