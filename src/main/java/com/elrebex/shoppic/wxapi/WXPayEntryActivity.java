/*
 * Receives WeChat callback responses, passes every request and response to the Umeng
 * WXCallbackActivity parent, and then handles pay responses itself. On a successful payment it
 * reads price and product id from the extData JSON, reports the purchase when a price is present,
 * refreshes user info, broadcasts events 8888 and 72, and finishes. Cancelled and failed payments
 * only show a toast.
 */
package com.elrebex.shoppic.wxapi;

import android.content.Intent;
import android.text.TextUtils;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.manager.BroadcastReceiverManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.util.ToastUtil;
import com.elrebex.shoppic.R;
import com.elrebex.shoppic.sdk.OceanEngineSDK;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.umeng.socialize.weixin.view.WXCallbackActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信支付回调页面
 */

public class WXPayEntryActivity extends WXCallbackActivity
{
    private static final String TAG = "WXPayEntryActivity";
    // IWXAPI 是第三方app和微信通信的openapi接口
    private IWXAPI mWxApi;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onReq(BaseReq baseReq)
    {
        super.onReq(baseReq);
    }

    @Override
    public void onResp(BaseResp baseResp)
    {
        // The parent runs first, so Umeng share and auth responses are still handled before the
        // pay check.
        super.onResp(baseResp);

        // Only pay responses are handled here; all other types are left to the parent.
        if(baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX)
        {
            if(baseResp.errCode == BaseResp.ErrCode.ERR_OK)
            {
                PayResp payResp = (PayResp) baseResp;

                // These defaults remain when extData is empty or is not valid JSON, and an empty
                // price skips purchase reporting.
                long productId = -1;
                String price = "";
                if(!TextUtils.isEmpty(payResp.extData))
                {
                    try
                    {
                        JSONObject extDataJson = new JSONObject(payResp.extData);
                        extDataJson.optString("paysource");
                        price = extDataJson.optString("payprice");
                        extDataJson.optInt("enterprisecombo");
                        productId = extDataJson.optLong("productId");
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }

                if(!TextUtils.isEmpty(price))
                {
                    // The price must be an integer string. For example, "30" reports 30 to
                    // OceanEngineSDK and 30 * 100 = 3000 to ad attribution, along with the product
                    // id as text.
                    int orderPrice = Integer.parseInt(price);
                    //微信支付成功统计
                    OceanEngineSDK.reportPurchase("", "", "", 1, "wechat", orderPrice);
                    BaseApplication.getDefaultApplication().reportAdAttributionPayment(orderPrice * 100, String.valueOf(productId));
                }

                // 微信支付 成功
                UserManager.getInstance().updateUserInfo();
                BroadcastReceiverManager.getInstance().sendEvent(new Intent(), 8888);
                BroadcastReceiverManager.getInstance().sendEvent(new Intent(), 72);
                // The activity is closed only in the success branch.
                WXPayEntryActivity.this.finish();
            }
            else if(baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) // 支付取消
            {
                ToastUtil.showShort(R.string.user_cancel);
            }
            else
            {
                ToastUtil.showShort(R.string.pay_failed);
            }
        }
    }
}
