/*
 * Stands in for com.umeng.message.UmengNotificationClickHandler (Umeng push SDK, not served at this version).
 */
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler
{
    public void handleMessage(Context context, UMessage msg)
    {
    }
}
