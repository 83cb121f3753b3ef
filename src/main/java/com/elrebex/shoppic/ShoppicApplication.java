/*
 * Application entry point that wraps its base context in LogContextWrapper, then fills the
 * BaseApplication hooks by delegating to payment, share, analytics and device-ID helpers. The
 * install, register and payment attribution reports share one pattern: getDeviceOAID yields an
 * OAID, cached in preferences after the first non-empty lookup, and a Runnable posted to the main
 * handler sends the report, reposting itself one second later on failure for at most three
 * attempts. mDeviceIDHelper is created in onCreate, so the report methods depend on onCreate
 * having run.
 */
package com.elrebex.shoppic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.Callback;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.util.AppUtil;
import com.elrebex.base.util.EditUtils;
import com.elrebex.base.util.PhoneUtil;
import com.elrebex.base.util.PreferenceUtil;
import com.elrebex.shoppic.sdk.DeviceIDSDK;
import com.elrebex.shoppic.sdk.OceanEngineSDK;
import com.elrebex.shoppic.sdk.PaySDK;
import com.elrebex.shoppic.sdk.UmengSDK;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.message.PushAgent;
import com.umeng.socialize.UMShareAPI;

import java.util.List;
import java.util.Map;

public class ShoppicApplication extends BaseApplication {
    /**
     * Null until onCreate, yet getDeviceOAID dereferences it whenever no OAID is cached.
     */
    private DeviceIDSDK mDeviceIDHelper;

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping before super stores the wrapper as the application's base context, so receivers
        // registered through this application are logged.
        super.attachBaseContext(new LogContextWrapper(base));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mDeviceIDHelper = new DeviceIDSDK(this);
    }

    @Override
    public void initThirdSDKs() {
        // Base SDK setup runs first; the analytics, attribution and push setup below all go
        // through the default application instance.
        super.initThirdSDKs();
        //初始化友盟
        UmengSDK.preInit(getDefaultApplication());
        UmengSDK.init(getDefaultApplication());
        OceanEngineSDK.init(getDefaultApplication());
        PushAgent.getInstance(getDefaultApplication()).onAppStart();
        UmengSDK.registerPushService(getDefaultApplication());
    }

    /**
     * Hands the OAID to callback either synchronously from the cached preference or later from
     * DeviceIDSDK's callback. Only a non-empty result is cached, so an empty or null result is
     * still passed on and the next call queries the helper again.
     */
    private void getDeviceOAID(Callback.OnComplete1<String> callback) {
        String oaid = PreferenceUtil.getString("PREF_DEVICE_OAID", "");
        if (TextUtils.isEmpty(oaid)) {
            // The three booleans are passed as they stand; of the returned IDs only oaid is used.
            mDeviceIDHelper.getDeviceIds(ShoppicApplication.this, true, false, false, new DeviceIDSDK.OnGetDeviceIdsCallback() {
                @Override
                public void onDeviceIdsArrived(boolean success, boolean isOaidTracking, String oaid, String udid, String vaid) {
                    if (!TextUtils.isEmpty(oaid)) {
                        PreferenceUtil.putString("PREF_DEVICE_OAID", oaid);
                    }
                    callback.onComplete(oaid);
                }
            });
        } else {
            callback.onComplete(oaid);
        }
    }

    /**
     * Sends one install report per run and reposts itself on failure. reportIndex is an array
     * shared with later reposts so the attempt count survives across runs: failures at counts 1
     * and 2 repost, and the third failure brings it to 3 and stops.
     */
    private class ReportInstallRunnable implements Runnable {
        private String mOAID;
        private final int[] reportIndex;

        public ReportInstallRunnable(String oaid, int[] reportIndex) {
            mOAID = oaid;
            this.reportIndex = reportIndex;
        }

        @Override
        public void run() {
            // The first argument is an empty string literal here; only the OAID varies between
            // calls.
            Api.getInstance().reportAdAttributionInstall("", mOAID)
                    .subscribe(new ApiListener<BaseResponse>() {
                        @Override
                        public void onCompleted() {
                            super.onCompleted();
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            // A thrown error counts as an attempt just like an unsuccessful
                            // response.
                            reportIndex[0]++;
                            if (reportIndex[0] < 3) {
                                getMainHandler().postDelayed(ReportInstallRunnable.this, 1000);
                            }
                        }

                        @Override
                        public void onResponse(BaseResponse response) {
                            // Counted on every response, including success; success simply skips
                            // the repost.
                            reportIndex[0]++;
                            if (response == null || !response.isSucceed()) {
                                if (reportIndex[0] < 3) {
                                    getMainHandler().postDelayed(ReportInstallRunnable.this, 1000);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Each call makes a fresh counter, so separate install reports get independent three-attempt
     * budgets.
     */
    @Override
    public void reportAdAttributionInstall() {
        int[] reportIndex = {0};
        getDeviceOAID(new Callback.OnComplete1<String>() {
            @Override
            public void onComplete(String oaid) {
                // Posting puts the first attempt on the main handler, where retries also run,
                // whichever thread delivered the OAID.
                getMainHandler().post(new ReportInstallRunnable(oaid, reportIndex));
            }
        });
    }

    /**
     * Same retry scheme as ReportInstallRunnable, sending the register report: at most three
     * attempts, one second apart, with a counter shared across reposts.
     */
    private class ReportRegisterRunnable implements Runnable {
        private String mOAID;
        private final int[] reportIndex;

        public ReportRegisterRunnable(String oaid, int[] reportIndex) {
            mOAID = oaid;
            this.reportIndex = reportIndex;
        }

        @Override
        public void run() {
            Api.getInstance().reportAdAttributionRegister("", mOAID)
                    .subscribe(new ApiListener<BaseResponse>() {
                        @Override
                        public void onCompleted() {
                            super.onCompleted();
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            reportIndex[0]++;
                            if (reportIndex[0] < 3) {
                                getMainHandler().postDelayed(ReportRegisterRunnable.this, 1000);
                            }
                        }

                        @Override
                        public void onResponse(BaseResponse response) {
                            reportIndex[0]++;
                            if (response == null || !response.isSucceed()) {
                                if (reportIndex[0] < 3) {
                                    getMainHandler().postDelayed(ReportRegisterRunnable.this, 1000);
                                }
                            }
                        }
                    });
        }
    }

    @Override
    public void reportAdAttributionRegister() {
        // A fresh counter per call, as in reportAdAttributionInstall.
        int[] reportIndex = {0};
        getDeviceOAID(new Callback.OnComplete1<String>() {
            @Override
            public void onComplete(String oaid) {
                getMainHandler().post(new ReportRegisterRunnable(oaid, reportIndex));
            }
        });
    }

    /**
     * Same retry scheme again, carrying money and productId unchanged into every attempt so
     * retries resend the identical payment report.
     */
    private class ReportPaymentRunnable implements Runnable {
        private String mOAID;
        private int mMoney;
        private String mProductId;
        private final int[] reportIndex;

        public ReportPaymentRunnable(String oaid, int money, String productId, int[] reportIndex) {
            mOAID = oaid;
            mMoney = money;
            mProductId = productId;
            this.reportIndex = reportIndex;
        }

        @Override
        public void run() {
            Api.getInstance().reportAdAttributionPayment("", mOAID, mMoney, mProductId)
                    .subscribe(new ApiListener<BaseResponse>() {
                        @Override
                        public void onCompleted() {
                            super.onCompleted();
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            reportIndex[0]++;
                            if (reportIndex[0] < 3) {
                                getMainHandler().postDelayed(ReportPaymentRunnable.this, 1000);
                            }
                        }

                        @Override
                        public void onResponse(BaseResponse response) {
                            reportIndex[0]++;
                            if (response == null || !response.isSucceed()) {
                                if (reportIndex[0] < 3) {
                                    getMainHandler().postDelayed(ReportPaymentRunnable.this, 1000);
                                }
                            }
                        }
                    });
        }
    }

    @Override
    public void reportAdAttributionPayment(int money, String productId) {
        // money and productId are captured by the OAID callback, which may fire after this method
        // returns.
        int[] reportIndex = {0};
        getDeviceOAID(new Callback.OnComplete1<String>() {
            @Override
            public void onComplete(String oaid) {
                getMainHandler().post(new ReportPaymentRunnable(oaid, money, productId, reportIndex));
            }
        });
    }

    @Override
    public void weixinPay(Activity activity, String appId, String partnerId, String prepayId, String nonceStr, String timeStamp, String packageValue, String sign, String signType) {
        PaySDK.weixinPay(activity, appId, partnerId, prepayId, nonceStr, timeStamp, packageValue, sign, signType);
    }

    @Override
    public void aliPay(final Activity activity, final String orderInfo, String key) {
        PaySDK.aliPay(activity, orderInfo, key);
    }

    @Override
    public String getUniqueID() {
        // Returns PhoneUtil's device ID, independent of the cached OAID used for attribution.
        return PhoneUtil.getDeviceId();
    }

    @Override
    public boolean checkAppInstalled(Activity activity, int platform) {
        return UmengSDK.checkAppInstalled(activity, platform);
    }

    @Override
    public void getPlatformOauth(Activity activity, int platform,
                                 final Callback.OnComplete3<Boolean, String, Map<String, String>> completeCallback) {
        UmengSDK.getPlatformOauth(activity, platform, completeCallback);
    }

    @Override
    public void shareTextToPlatform(Activity activity, int platform, String text) {
        UmengSDK.shareText(activity, platform, text);
    }

    @Override
    public void shareImageToPlatform(Activity activity, int platform, List<String> filePath, String title, String content, EditUtils.WATER_MARKER_TYPE waterMarkerType) {
        // Platform value 4 is a silent no-op for image sharing; nothing is shared.
        if (4 == platform) {
            return;
        }
        // Media type 0 marks images here, against 1 for videos below; the caller's watermark
        // choice passes through.
        UmengSDK.shareMedia(activity, platform, 0, filePath, title, content, waterMarkerType);
    }

    @Override
    public void shareVideoToPlatform(Activity activity, int platform, List<String> filePath, final String title, String content) {
        if (4 == platform) {
            return;
        }
        // Videos are shared with media type 1 and never watermarked.
        UmengSDK.shareMedia(activity, platform, 1, filePath, title, content, EditUtils.WATER_MARKER_TYPE.NONE_MARKER);
    }

    @Override
    public void shareWebToPlatform(final Activity activity, int platform, String linkUrl, Bitmap thumbBitmap, String title, String description) {
        UmengSDK.shareWeb(activity, platform, linkUrl, thumbBitmap, title, description);
    }

    @Override
    public void reportEvent(String eventId, Map<String, String> param) {
        UmengSDK.reportEvent(eventId, param);
    }

    @Override
    public String getChannelName() {
        // The channel name is AppUtil's lookup of the CHANNEL_NAME meta-data key.
        return AppUtil.getMetaDataValue("CHANNEL_NAME");
    }

    @Override
    public void onShareActivityResult(Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
        // Forwards the activity result to UMShareAPI for the given activity, so share and
        // authorization results reach it through this hook.
        UMShareAPI.get(activity).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void reportRegisterByOceanEngine(String name) {
        OceanEngineSDK.reportRegister(name);
    }

    @Override
    public void openWXMiniProgram(String userName) {
        // Null or empty user names return before any WeChat API object is created.
        if (TextUtils.isEmpty(userName)) {
            return;
        }
        // A new API instance is created per call with the app ID supplied by UmengSDK; a null
        // result skips the launch.
        final IWXAPI api = WXAPIFactory.createWXAPI(this, UmengSDK.getWechatAppID());
        if (api != null) {
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = userName; // 填小程序原始id
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
            api.sendReq(req);
        }
    }
}
