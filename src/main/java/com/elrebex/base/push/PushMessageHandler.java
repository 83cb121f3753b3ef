/*
 * Routes a push message by its content alone: an http or https URL opens the web page screen with
 * an empty title, and anything else opens the main screen; messageId is never read.
 */
package com.elrebex.base.push;

import android.content.Context;
import android.webkit.URLUtil;

import com.elrebex.base.activity.MainActivity;
import com.elrebex.base.activity.WebViewActivity;

/**
 * 推送消息分发处理器
 */
public class PushMessageHandler
{
    public static void handleMessage(Context context, int messageId, String messageContent)
    {
        // 消息内容是网页链接时打开该网页, 否则打开首页
        if (URLUtil.isNetworkUrl(messageContent))
        {
            WebViewActivity.launchActivity(context, "", messageContent);
        }
        else
        {
            // URLUtil.isNetworkUrl is false for null, empty or non-http(s) text such as a plain
            // notice, so those messages land on the home page.
            MainActivity.launchActivity(context, MainActivity.PAGE_INDEX_HOME);
        }
    }
}
