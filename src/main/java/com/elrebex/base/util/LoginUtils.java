/*
 * Applies login state changes: logout clears the user through UserManager, and loginSucceed stores
 * the user and persists the last user id and token in preferences. Each transition is announced
 * with a ReceiverAction event sent through BroadcastReceiverManager. parseToken turns an
 * authorization result map into a Token for the given platform.
 */
package com.elrebex.base.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.elrebex.base.PlatformType;
import com.elrebex.base.ReceiverAction;
import com.elrebex.base.manager.BroadcastReceiverManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.model.Token;
import com.elrebex.base.model.UserInfo;

import java.util.Map;

public class LoginUtils
{
    /**
     * 登出
     *
     * @param context
     */
    public static void logout(Context context)
    {
        // 1.清理用户信息
        UserManager.getInstance().clearUserInfo();
        // 2.发送登出成功广播
        BroadcastReceiverManager.getInstance().sendEvent(new Intent(), ReceiverAction.ACTION_USER_LOGOUT);
        // 添加广播 刷新订单(清理掉订单)
        BroadcastReceiverManager.getInstance().sendEvent(new Intent(), ReceiverAction.ACTION_USER_INFO_CHANGED);
    }

    /**
     * 登录成功调用
     *
     * @param context
     * @param userInfo
     */
    public static void loginSucceed(Context context, UserInfo userInfo)
    {
        // A null userInfo stores nothing and sends no broadcast.
        if (userInfo == null)
        {
            return;
        }

        // 1.设置用户信息
        UserManager.getInstance().setUserInfo(userInfo);
        // 2.设置UserId和token
        PreferenceUtil.putLong("PREF_LAST_LOGIN_USER_ID", userInfo.userId);
        // User state and preferences are written before the broadcasts below, so they are already
        // in place when the events go out.
        PreferenceUtil.putString("PREF_LAST_LOGIN_USER_TOKEN", userInfo.token);
        // 3.发送登录成功广播
        BroadcastReceiverManager.getInstance().sendEvent(new Intent(), ReceiverAction.ACTION_USER_INFO_CHANGED);
        // The info-changed event is sent before the login event.
        BroadcastReceiverManager.getInstance().sendEvent(new Intent(), ReceiverAction.ACTION_USER_LOGIN);
    }

    /**
     * 登录失败时调用
     */
    public static void loginFailed(Context context)
    {
        // 发送登录失败广播
        BroadcastReceiverManager.getInstance().sendEvent(new Intent(), ReceiverAction.ACTION_USER_LOGIN_FAILED);
    }

    /**
     * 登录取消时调用
     */
    public static void loginCancel()
    {
        // 发送登录取消广播
        BroadcastReceiverManager.getInstance().sendEvent(new Intent(), ReceiverAction.ACTION_USER_LOGIN_CANCEL);
    }

    /**
     * 将分享的内容转化为Token
     * @param p             授权返回的Map
     * @param platformType  登录平台
     * @return
     */
    public static Token parseToken(Map<String, String> p, int platformType)
    {
        // Keys are looked up in camelCase first, with snake_case tried only when the first value
        // is empty, so either map style works.
        String openId = p.get("openid");
        String unionId = p.get("unionid");
        String uid = p.get("uid");
        String token = p.get("accessToken");
        if(TextUtils.isEmpty(token)) {
            token = p.get("access_token");
        }
        String refreshToken = p.get("refreshToken");
        if(TextUtils.isEmpty(refreshToken)){
            refreshToken = p.get("refresh_token");
        }
        String expiresTime = p.get("expiration");
        if (TextUtils.isEmpty(expiresTime)){
            expiresTime = p.get("expires_in");
        }

        // Long.parseLong throws NumberFormatException when neither expiration nor expires_in holds
        // a number, including when both are missing; {"expires_in":"7200"} gives 7200.
        return new Token.Builder().unionid(unionId)
                .openId(openId)
                .uid(uid)
                .token(token)
                .refreshToken(refreshToken)
                .expiresTime(Long.parseLong(expiresTime))
                .source(PlatformType.getPlatformSource(platformType))
                .build();
    }
}
