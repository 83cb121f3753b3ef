/*
 * Wraps the Umeng analytics, push and social-share SDKs behind static helpers that read their app
 * keys and secrets from manifest meta-data. preInit and init both require the Umeng app key and
 * message secret, and init registers WeChat and QQ only when both of that platform's values are
 * present; a static flag stops init from running twice. fromPlatformType turns the app's integer
 * platform codes into SHARE_MEDIA values, and the install check, OAuth login and the three share
 * methods all go through it. registerPushService installs message and click handlers and saves the
 * device token in preferences, while reportEvent forwards events to MobclickAgent.
 */
package com.elrebex.shoppic.sdk;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.Callback;
import com.elrebex.base.util.AppUtil;
import com.elrebex.base.util.EditUtils;
import com.elrebex.base.util.ImageUtil;
import com.elrebex.base.util.PreferenceUtil;
import com.elrebex.base.util.UrlUtil;
import com.elrebex.shoppic.R;
import com.elrebex.shoppic.provider.PhotoFileProvider;
import com.elrebex.shoppic.push.CustomNotificationClickHandler;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.api.UPushRegisterCallback;
import com.umeng.message.entity.UMessage;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareConfig;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMVideo;
import com.umeng.socialize.media.UMWeb;

import java.util.List;
import java.util.Map;

public class UmengSDK
{
    private static final String TAG = UmengSDK.class.getSimpleName();

    /**
     * Set only as the last step of init, so an early return for missing keys leaves it false and a
     * later init call can try again.
     */
    private static boolean mIsInit = false;

    public static boolean checkAppInstalled(Activity activity, int platform)
    {
        // The integer code goes through fromPlatformType, so an unknown code checks whether WeChat
        // is installed.
        return UMShareAPI.get(activity).isInstall(activity, fromPlatformType(platform));
    }

    /**
     * Maps code 0 to WeChat session, 1 to WeChat moments, 2 to QQ, 3 to QZone and 8 to Sina. Any
     * other code, such as 5, keeps the initial WEIXIN value.
     */
    private static SHARE_MEDIA fromPlatformType(int platformType)
    {
        SHARE_MEDIA shareMedia = SHARE_MEDIA.WEIXIN;
        if(0 == platformType)
        {
            shareMedia = SHARE_MEDIA.WEIXIN;
        }
        else if(1 == platformType)
        {
            shareMedia = SHARE_MEDIA.WEIXIN_CIRCLE;
        }
        else if(2 == platformType)
        {
            shareMedia = SHARE_MEDIA.QQ;
        }
        else if(3 == platformType)
        {
            shareMedia = SHARE_MEDIA.QZONE;
        }
        else if (8 == platformType)
        {
            shareMedia = SHARE_MEDIA.SINA;
        }

        return shareMedia;
    }

    public static String getOppoAppKey()
    {
        return AppUtil.getMetaDataValue("OPPO_APP_KEY");
    }

    public static String getOppoSecret()
    {
        return AppUtil.getMetaDataValue("OPPO_SECRET");
    }

    /**
     * Runs the platform's login and reports back through one callback as (success, message,
     * user-info map). It returns without calling the callback when activity is null.
     */
    public static void getPlatformOauth(final Activity activity, int platformType, final Callback.OnComplete3<Boolean, String, Map<String, String>> callback)
    {
        if(activity == null)
        {
            return;
        }

        //授权认证
        UMShareAPI umShareAPI = UMShareAPI.get(activity);
        UMShareConfig config = new UMShareConfig();
        // Asks the share API to run authorization before it fetches user info, and applies the
        // setting to the shared instance before the request.
        config.isNeedAuthOnGetUserInfo(true);
        umShareAPI.setShareConfig(config);
        umShareAPI.getPlatformInfo(activity, fromPlatformType(platformType), new UMAuthListener()
        {
            @Override
            public void onStart(SHARE_MEDIA share_media)
            {

            }

            @Override
            public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map)
            {
                if(callback != null)
                {
                    // On success the message is an empty string and the map holds the user info
                    // returned by the platform.
                    callback.onComplete(true, "", map);
                }
            }

            @Override
            public void onError(SHARE_MEDIA share_media, int i, Throwable throwable)
            {
                if(callback != null)
                {
                    // On error the map is null and the message comes from the throwable.
                    callback.onComplete(false, throwable.getMessage(), null);
                }
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int i)
            {
                if(callback != null)
                {
                    // Cancellation counts as a failure and carries the localized cancel text.
                    callback.onComplete(false, activity.getString(R.string.cancel_operate), null);
                }
            }
        });
    }

    public static String getQQAppID()
    {
        return AppUtil.getMetaDataValue("QQ_APP_ID");
    }

    public static String getQQAppKey()
    {
        return AppUtil.getMetaDataValue("QQ_APP_KEY");
    }

    public static String getUmengAppKey()
    {
        return AppUtil.getMetaDataValue("UMENG_APPKEY");
    }

    public static String getUmengMessageSecret()
    {
        return AppUtil.getMetaDataValue("UMENG_MESSAGE_SECRET");

    }

    public static String getWechatAppID()
    {
        return AppUtil.getMetaDataValue("WECHAT_APP_ID");
    }
    public static String getWechatAppKey()
    {
        return AppUtil.getMetaDataValue("WECHAT_APP_KEY");
    }

    public static String getXiaomiAppID()
    {
        return AppUtil.getMetaDataValue("XIAOMI_APP_ID");
    }

    public static String getXiaomiAppKey()
    {
        return AppUtil.getMetaDataValue("XIAOMI_APP_KEY");
    }

    public static void init(Context context)
    {
        if(mIsInit)
        {
            return;
        }

        //初始化
        String appKey = getUmengAppKey();
        String umengMessageSecret = getUmengMessageSecret();
        // Without both the app key and the message secret nothing is configured and mIsInit stays
        // false.
        if(TextUtils.isEmpty(appKey) || TextUtils.isEmpty(umengMessageSecret))
        {
            return;
        }

        // Passes the channel name from the default application, the phone device type and the push
        // message secret.
        UMConfigure.init(context, appKey, BaseApplication.getDefaultApplication().getChannelName(), UMConfigure.DEVICE_TYPE_PHONE, umengMessageSecret);

        //设置统计模式
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);

        //SDK开启日志
        UMConfigure.setLogEnabled(true);


        //微信设置
        String wechatAppId = getWechatAppID();
        String wechatAppSecret = getWechatAppKey();
        // WeChat is configured only when both the app id and the key are non-empty.
        if(!TextUtils.isEmpty(wechatAppId) && !TextUtils.isEmpty(wechatAppSecret))
        {
            PlatformConfig.setWeixin(wechatAppId, wechatAppSecret);
            //设置FileProvider
            PlatformConfig.setWXFileProvider(PhotoFileProvider.class.getName());

        }

        //QQ设置
        String qqAppID = getQQAppID();
        String qqAppKey = getQQAppKey();
        if(!TextUtils.isEmpty(qqAppID) && !TextUtils.isEmpty(qqAppKey))
        {
            // QQ follows the same rule: both values must be present.
            PlatformConfig.setQQZone(qqAppID, qqAppKey);
            //设置FileProvider
            PlatformConfig.setQQFileProvider(PhotoFileProvider.class.getName());
        }

        // Creates the share API instance now, after the platform configuration above has been set.
        UMShareAPI.get(context);

        //QQ SDK授权
        Tencent.setIsPermissionGranted(true);

        // The flag is set only after every step above has run.
        mIsInit = true;
    }

    /**
     * Makes the same key check as init but sets no flag, so each call with valid keys reaches
     * UMConfigure.preInit again.
     */
    public static void preInit(Context context)
    {
        //初始化
        String appKey = getUmengAppKey();
        String umengMessageSecret = getUmengMessageSecret();
        if(TextUtils.isEmpty(appKey) || TextUtils.isEmpty(umengMessageSecret))
        {
            return;
        }

        // 日志设置
        UMConfigure.setLogEnabled(true);
        UMConfigure.preInit(context, appKey, BaseApplication.getDefaultApplication().getChannelName());
    }

    public static void registerPushService(Context context)
    {
        PushAgent agent = PushAgent.getInstance(context);
        agent.setResourcePackageName("com.elrebex.shoppic");
        agent.setDisplayNotificationNumber(0);

        //注册消息处理器
        UmengMessageHandler messageHandler = new UmengMessageHandler()
        {
            /**
             * 通知的回调方法（通知送达时会回调）
             */
            @Override
            public void dealWithNotificationMessage(Context context, UMessage msg)
            {
                // Calling super keeps the SDK's default notification handling, and the override
                // only adds logging.
                super.dealWithNotificationMessage(context, msg);

                Log.i(TAG, "notification receiver:" + msg.getRaw().toString());
            }

            /**
             * 自定义消息的回调方法
             */
            @Override
            public void dealWithCustomMessage(final Context context, final UMessage msg)
            {
                super.dealWithCustomMessage(context, msg);

                Log.i(TAG, "custom receiver:" + msg.getRaw().toString());
            }

            @Nullable
            @Override
            public Notification getNotification(Context context, UMessage msg)
            {
                // Returns the SDK's default notification unchanged.
                return super.getNotification(context, msg);
            }
        };
        agent.setMessageHandler(messageHandler);
        agent.setNotificationClickHandler(new CustomNotificationClickHandler());

        agent.register(new UPushRegisterCallback()
        {
            @Override
            public void onSuccess(final String deviceToken)
            {
                Log.i(TAG, "deviceToken --> " + deviceToken);
                // The token is saved under PREF_PUSH_DEVICE_TOKEN so other code can read it later.
                PreferenceUtil.putString("PREF_PUSH_DEVICE_TOKEN", deviceToken);
            }

            @Override
            public void onFailure(String code, String desc)
            {
                Log.e(TAG, "register failure：--> code:" + code + ",desc:" + desc);
            }
        });

        //注册厂商推送渠道
        registerDeviceChannel(context);
    }

    private static void registerDeviceChannel(Context context)
    {
    }

    /**
     * 统计事件
     */
    public static void reportEvent(String eventId, Map<String, String> params)
    {
        // Events with an empty id are dropped.
        if(TextUtils.isEmpty(eventId))
        {
            return;
        }

        // A null or empty map uses the overload without parameters, so no empty attribute map is
        // sent.
        if(params == null || params.isEmpty())
        {
            MobclickAgent.onEvent(BaseApplication.getDefaultApplication(), eventId);
        }
        else
        {
            MobclickAgent.onEvent(BaseApplication.getDefaultApplication(), eventId, params);
        }
    }

    /**
     * 分享媒体
     */
    public static void shareMedia(Activity activity, int platformType, int mediaType, List<String> paths, String title, String description, EditUtils.WATER_MARKER_TYPE watermarkType)
    {
        // Shares nothing when the activity is null or the path list is null or empty.
        if(activity == null || paths == null || paths.isEmpty())
        {
            return;
        }

        SHARE_MEDIA shareMedia = fromPlatformType(platformType);
        // mediaType 0 shares images and 1 shares a video. Any other value shares nothing.
        if(mediaType == 0)
        {
            // WeChat session, moments and Sina receive only the first path as one image with a
            // thumbnail.
            if(0 == platformType || 1 == platformType || 8 == platformType)
            {
                // The decoded file is copied into a mutable ARGB_8888 bitmap, and that copy is
                // used for both the thumbnail and the watermark.
                Bitmap bmp = BitmapFactory.decodeFile(paths.get(0)).copy(Bitmap.Config.ARGB_8888, true);
                Bitmap thumb;

                if(bmp.getWidth() > 512 || bmp.getHeight() > 512)
                {
                    // The smaller ratio keeps the aspect ratio with both sides at most 512. For
                    // example, 1024x768 gives min(0.5, 0.667) = 0.5, which scales to 512x384.
                    float scaleFactor = Math.min(512.0f / bmp.getWidth(), 512.0f / bmp.getHeight());
                    thumb = ImageUtil.scaleBitmap(bmp, scaleFactor, scaleFactor);
                }
                else
                {
                    thumb = bmp;
                }

                // The watermark is applied to the full-size bitmap, not to the thumbnail.
                Bitmap shareBitmap = EditUtils.getWatermarkBitmap(activity, bmp, watermarkType);

                UMImage umImage = new UMImage(activity, shareBitmap);
                umImage.setTitle(title);
                umImage.setDescription(description);
                umImage.setThumb(new UMImage(activity, thumb));//设置缩略图

                new ShareAction(activity).setPlatform(shareMedia).withMedia(umImage).share();
            }
            else if(2 == platformType || 3 == platformType)
            {
                //多图分享兼容qq空间
                UMImage[] images = new UMImage[paths.size()];
                for(int i = 0; i < paths.size(); i++)
                {
                    Bitmap bmp = BitmapFactory.decodeFile(paths.get(i)).copy(Bitmap.Config.ARGB_8888, true);
                    Bitmap shareBitmap = EditUtils.getWatermarkBitmap(activity, bmp, watermarkType);

                    images[i] = new UMImage(activity, shareBitmap);
                    images[i].setTitle(title);
                    images[i].setDescription(description);
                }

                new ShareAction(activity).setPlatform(shareMedia).withMedias(images).share();
            }
        }
        else if(mediaType == 1)
        {
            // The first path is used as the video source, and the thumbnail comes from a URL
            // derived from it by UrlUtil.
            UMVideo umVideo = new UMVideo(paths.get(0));
            umVideo.setThumb(new UMImage(activity, UrlUtil.getFirstScreenUrlFromVideoUrl(paths.get(0))));//设置缩略图
            umVideo.setTitle(title);
            umVideo.setDescription(description);

            new ShareAction(activity).setPlatform(shareMedia).withMedia(umVideo).share();
        }
    }

    public static void shareText(Activity activity, int platformType, String context)
    {
        // The parameter named context is the text to share, and empty text is not shared.
        if(activity == null || TextUtils.isEmpty(context))
        {
            return;
        }

        SHARE_MEDIA shareMedia = fromPlatformType(platformType);
        new ShareAction(activity).setPlatform(shareMedia).withText(context).share();
    }

    public static void shareWeb(Activity activity,
                                int platformType,
                                String url,
                                Bitmap thumb,
                                String title,
                                String description)
    {
        // A thumbnail bitmap is required, and a null one cancels the share.
        if(activity == null || TextUtils.isEmpty(url) || thumb == null)
        {
            return;
        }

        UMWeb web = new UMWeb(url);
        web.setTitle(title);
        web.setDescription(description);
        // The thumbnail is cropped to a square by ImageUtil.cropMaxSquare before it is wrapped.
        web.setThumb(new UMImage(activity, ImageUtil.cropMaxSquare(thumb)));

        SHARE_MEDIA shareMedia = fromPlatformType(platformType);
        new ShareAction(activity).setPlatform(shareMedia).withMedia(web).share();
    }
}
