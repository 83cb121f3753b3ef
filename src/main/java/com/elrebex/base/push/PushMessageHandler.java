package com.elrebex.base.push;

import android.content.Context;

/**
 * 推送消息分发处理器
 */
public class PushMessageHandler
{
    public static void handleMessage(Context context, int messageId, String messageContent)
    {
    }
}
