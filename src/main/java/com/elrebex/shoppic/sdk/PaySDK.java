/*
 * Starts in-app payments through Alipay and WeChat. The Alipay path runs payV2 on a new thread and
 * handles the result on the main thread. On success it reports the purchase, refreshes the user
 * and broadcasts payment events; on failure it shows a toast. The WeChat path only builds and
 * sends a PayReq, and its result is not handled here.
 */
package com.elrebex.shoppic.sdk;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.elrebex.base.BaseApplication;
import com.elrebex.base.manager.BroadcastReceiverManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.model.PayResult;
import com.elrebex.base.util.ToastUtil;
import com.elrebex.shoppic.R;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class PaySDK {

    public static void aliPay(final Activity activity, final String info, String extra) {
        String payprice = "";
        long productId = -1L;
        // extra is optional JSON. If it is empty or fails to parse, payprice stays empty and
        // productId stays -1. If it parses but lacks productId, optLong gives 0 instead.
        if(!TextUtils.isEmpty(extra)) {
            try {
                JSONObject extraObject = new JSONObject(extra);
                extraObject.optString("paysource");
                payprice = extraObject.optString("payprice");
                extraObject.optInt("enterprisecombo");
                productId = extraObject.optLong("productId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        final String finalpayprice = payprice;
        final long finalProductId = productId;
        Observable.just(null)
                .subscribeOn(Schedulers.newThread())
                .map(new Func1<Object, Boolean>() {

                    @Override
                    public Boolean call(Object param) {
                        // Only the status string 9000 counts as success. Any other status, or an
                        // exception from the payment call, yields false.
                        Boolean deelResult = false;
                        try {
                            PayTask pay = new PayTask(activity);
                            Map<String, String> result = pay.payV2(info, true);
                            PayResult payResult = new PayResult(result);

                            payResult.getResult();
                            if (TextUtils.equals(payResult.getResultStatus(), "9000")) {
                                deelResult = true;
                            } else {
                                deelResult = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return deelResult;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        // 支付成功后对用户刷新用户
                        if (aBoolean) {
                            // Reporting needs a price, and payprice must parse as an int. Example:
                            // payprice 30 reports 30 to OceanEngineSDK and 3000, with the product
                            // id, to ad attribution.
                            if (!TextUtils.isEmpty(finalpayprice)) {
                                int price = Integer.parseInt(finalpayprice);
                                // 上报巨量引擎的付费事件
                                OceanEngineSDK.reportPurchase("", "", "", 1, "ali", Integer.parseInt(finalpayprice));
                                // 广告归因付费上报
                                BaseApplication.getDefaultApplication().reportAdAttributionPayment(price * 100, String.valueOf(finalProductId));
                            }

                            // The user refresh and both broadcasts run on every success, even when
                            // no price was supplied.
                            UserManager.getInstance().updateUserInfo();

                            Intent paidIntent = new Intent();
                            BroadcastReceiverManager.getInstance().sendEvent(paidIntent, 8888);

                            Intent goldIntent = new Intent();
                            BroadcastReceiverManager.getInstance().sendEvent(goldIntent, 72);
                        } else {
                            ToastUtil.showShort(R.string.pay_failed);
                        }
                    }
                }, new Action1<Throwable>() {
                    // Errors from anywhere in the chain end here and show the same failure toast
                    // as an unsuccessful payment.
                    @Override
                    public void call(Throwable throwable) {
                        ToastUtil.showShort(R.string.pay_failed);
                    }
                });
    }

    /**
     * 微信支付
     */
    public static void weixinPay(Activity context, String appId, String nonceStr, String timeStamp, String packageValue, String sign, String prepayId, String partnerId, String extData) {
        // The API is created and registered with the app id from UmengSDK, while the request
        // itself carries the appId passed in by the caller.
        IWXAPI api = WXAPIFactory.createWXAPI(context, UmengSDK.getWechatAppID());
        if (api == null) {
            return;
        }
        api.registerApp(UmengSDK.getWechatAppID());
        PayReq req = new PayReq();
        req.appId = appId;
        req.nonceStr = nonceStr;
        req.timeStamp = timeStamp;
        req.packageValue = packageValue;
        req.sign = sign;
        req.prepayId = prepayId;
        req.partnerId = partnerId;
        // extData is set only when it is non-empty; otherwise the request keeps its default value.
        if(!TextUtils.isEmpty(extData)) {
            req.extData = extData;
        }
        api.sendReq(req);
    }
}
