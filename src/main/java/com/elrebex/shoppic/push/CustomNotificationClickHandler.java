/*
 * Turns a clicked push message into an app action. The raw JSON is walked along body, custom and
 * info, and the msgType and data found in info are handed to PushMessageHandler. The Umeng click
 * callback and PushNotifyActivity both feed into the same static handle path.
 */
package com.elrebex.shoppic.push;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.push.PushMessageHandler;
import com.elrebex.base.util.PhoneUtil;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义消息点击处理
 */
public class CustomNotificationClickHandler extends UmengNotificationClickHandler {
    public static void handle(Context context, UMessage uMessage) {
        handle(context, uMessage.getRaw().toString());
    }

    public static void handle(Context context, String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(msg);

            // isNull is true for a missing key as well as for a JSON null, so any absent level
            // ends handling quietly without reaching PushMessageHandler.
            if (jsonObject.isNull("body")) {
                return;
            }

            JSONObject bodyObject = jsonObject.getJSONObject("body");
            // The value is unused, but getString throws when title is absent, which ends handling
            // in the catch below.
            bodyObject.getString("title");

            if (bodyObject.isNull("custom")) {
                return;
            }

            JSONObject customObject = bodyObject.getJSONObject("custom");
            if (customObject.isNull("info")) {
                return;
            }

            JSONObject infoObject = customObject.getJSONObject("info");
            int type = infoObject.getInt("msgType");
            String data = infoObject.getString("data");
            PushMessageHandler.handleMessage(context, type, data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static boolean isNeedJumpToMain(Context context) {
        //如果应用进程已经完全杀死或者不在前台，需要进行跳转至启动页面
        boolean needJump = true;
        if (PhoneUtil.isAppActive(context)) {
            //应用在运行时，只有栈顶为PushNotifyActivity（或栈为空）才需要跳转
            Stack<Activity> activities = BaseApplication.getDefaultApplication().getActivityStack();
            // Trace: with the app active and any other activity on top, needJump is false. With
            // PushNotifyActivity on top, or with a null or empty stack, it is true.
            needJump = !(activities != null && !activities.isEmpty() && !(activities.peek() instanceof PushNotifyActivity));
        }
        return needJump;
    }


    @Override
    public void handleMessage(Context context, UMessage uMessage) {
        handle(context, uMessage);
    }
}
