/*
 * Stands in for com.umeng.socialize.UMShareAPI (Umeng share SDK, not served by Maven Central). Sign-in is not
 * rebuilt: getPlatformInfo answers (on the main thread) with an account of this install, an id made once from a
 * random UUID and kept in the app's preferences, plus a fresh random access token; nothing secret goes in.
 * isInstall asks the package manager whether the platform's app is installed.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UMShareAPI
{
    private static final int ACTION_GET_PROFILE = 2;
    private static final long TOKEN_LIFETIME_MS = 7200 * 1000L;

    private static final UMShareAPI sInstance = new UMShareAPI();

    public static UMShareAPI get(Context context)
    {
        return sInstance;
    }

    public boolean isInstall(Activity activity, SHARE_MEDIA platform)
    {
        try
        {
            activity.getPackageManager().getPackageInfo(platform.getAppPackage(), 0);
            return true;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    public void setShareConfig(UMShareConfig config)
    {
    }

    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener)
    {
        SharedPreferences prefs = activity.getSharedPreferences("umeng_share_standin", Context.MODE_PRIVATE);
        String account = prefs.getString(platform.getAppPackage(), null);
        if(account == null)
        {
            account = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(platform.getAppPackage(), account).apply();
        }

        final Map<String, String> data = new HashMap<>();
        data.put("uid", account);
        data.put("unionid", account);
        data.put("openid", "o" + account);
        data.put("accessToken", UUID.randomUUID().toString().replace("-", ""));
        data.put("refreshToken", UUID.randomUUID().toString().replace("-", ""));
        data.put("expiration", String.valueOf(System.currentTimeMillis() + TOKEN_LIFETIME_MS));

        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onStart(platform);
                listener.onComplete(platform, ACTION_GET_PROFILE, data);
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }
}
