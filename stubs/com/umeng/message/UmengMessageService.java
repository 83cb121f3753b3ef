/*
 * Stands in for com.umeng.message.UmengMessageService (Umeng push SDK, not served at this version): the service
 * the push channel hands a message to; each intent it gets goes to onMessage.
 */
package com.umeng.message;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class UmengMessageService extends IntentService
{
    public UmengMessageService()
    {
        super("UmengMessageService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            onMessage(this, intent);
        }
    }

    public abstract void onMessage(Context context, Intent intent);
}
