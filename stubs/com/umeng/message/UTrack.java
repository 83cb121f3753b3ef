/*
 * Stands in for com.umeng.message.UTrack (Umeng push SDK, not served at this version): push statistics are not
 * rebuilt.
 */
package com.umeng.message;

import android.app.Notification;

import com.umeng.message.entity.UMessage;

public class UTrack
{
    private static final UTrack sInstance = new UTrack();

    public static UTrack getInstance()
    {
        return sInstance;
    }

    public void trackMsgShow(UMessage msg, Notification notification)
    {
    }
}
