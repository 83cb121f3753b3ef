/*
 * Initialises the AppLog analytics SDK once per process and reports game-style register and
 * purchase events through GameReportHelper.
 */
package com.elrebex.shoppic.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.elrebex.base.BaseApplication;
import com.bytedance.applog.AppLog;
import com.bytedance.applog.InitConfig;
import com.bytedance.applog.game.GameReportHelper;

public class OceanEngineSDK {
    private static final String TAG = "OceanEngineSDK";
    private static boolean mIsInit = false;

    public static void init(Context context) {
        // The static flag turns repeated init calls into no-ops. It is set only after AppLog.init
        // returns.
        if (mIsInit) {
            return;
        }

        String channelName = BaseApplication.getDefaultApplication().getChannelName();
        // A null or empty channel name is reported as unknown.
        if (TextUtils.isEmpty(channelName)) {
            channelName = "unknown";
        }

        String appId = "YOUR_OCEAN_ENGINE_APP_ID";
        InitConfig config = new InitConfig(appId, channelName);
        config.setUriConfig(0);

        // 关闭采集 IMEI
        config.setImeiEnable(false);
        // 开启采集 AndroidId
        config.setAndroidIdEnabled(true);

        // 是否自动采集部分事件
        config.setAutoTrackEnabled(true);
        // 单独打开调试日志
        config.setLogEnable(false);
        // 开启游戏标记
        config.setEnablePlay(true);
        // 开启加密存储
        AppLog.setEncryptAndCompress(true);
        AppLog.init(context, config);

        mIsInit = true;
    }

    public static void reportRegister(String provider) {
        GameReportHelper.onEventRegister(provider, true);
    }

    public static void reportPurchase(String paymentType, String itemName, String id, int quantity, String currencyType,
                                      int payPrice) {
        // The currency symbol and the success flag are fixed here, so callers supply only the
        // other fields. For example, PaySDK passes quantity 1, ali and the price.
        GameReportHelper.onEventPurchase(paymentType, itemName, id, quantity, currencyType, "¥", true, payPrice);
    }
}
