/*
 * Shows a bottom sheet with the price and two payment choices. Each choice first places an order
 * on the server, then hands the returned payment data to the application's WeChat or Alipay
 * launcher. The caller fills the product fields through a PaymentModel before showing, and those
 * fields feed both the order request and the extra JSON passed with each payment. A loading dialog
 * covers each order request and is dismissed when the request completes or errors. The dialog
 * registers for broadcast events in initView and closes itself when action 8888 arrives.
 */
package com.elrebex.base.ui.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.R;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.manager.BroadcastReceiverManager;
import com.elrebex.base.model.WxPrePayInfo;
import com.elrebex.base.util.ProgressUtils;
import com.elrebex.base.util.QMUI.QMUIDisplayHelper;
import com.elrebex.base.util.ToastUtil;
import com.google.gson.internal.LinkedTreeMap;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PaymentMethodPopupDialog extends BaseDialog implements View.OnClickListener, BroadcastReceiverManager.OnEventReceiveListener {
    private TextView mPriceTxtView;
    private TextView mWechatTxtView;
    private TextView mAlipayTxtView;

    // 需要传入进来的参数
    private String mPrice;
    private long mProductId;
    private int mProductType;
    private int mBuyNum;
    /**
     * Passed unchanged to both order requests.
     */
    private String mCouponCode;
    private String mLaunchSource;

    /**
     * Builds the extra JSON only when both price and launch source are set; otherwise an empty
     * string goes to the launcher. Example: source "home", price "12" and product 5 give
     * {"paysource": "home", "payprice": "12", "enterprisecombo": 0, "productId": 5}, where
     * enterprisecombo is always 0 here.
     */
    private void aliPay(String orderInfo) {
        String paramsJson = "";
        if (!TextUtils.isEmpty(mPrice) && !TextUtils.isEmpty(mLaunchSource)) {
            paramsJson = String.format("{\"paysource\": \"%s\", \"payprice\": \"%s\", \"enterprisecombo\": %d, \"productId\": %d}",
                    mLaunchSource, mPrice, 0, mProductId);
        }
        BaseApplication.getDefaultApplication().aliPay(getLifecycleActivity(), orderInfo, paramsJson);
    }

    private void aliPaySubmitOrder() {
        ProgressUtils.showLoadingDialog(getContext(), getString(R.string.requesting), 0, false, false, -1, null);
        // Places the Alipay order with the current product fields. The two trailing arguments
        // match those used for the WeChat order.
        Api.getInstance().aliPlaceOrder(mProductId, mProductType, mBuyNum, mCouponCode, mLaunchSource, 0, -1L)
                .subscribe(new ApiListener<BaseResponse>() {
                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                        ProgressUtils.dismissLoadingDialog();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);
                        ProgressUtils.dismissLoadingDialog();
                    }

                    @Override
                    public void onResponse(BaseResponse response) {
                        // A null response returns quietly and shows no toast.
                        if (response == null) {
                            return;
                        }

                        // The untyped result arrives as Gson's LinkedTreeMap, so the order string
                        // is read from its payInfo key. On failure, the server message is appended
                        // to the toast text.
                        if (response.isSucceed()) {
                            // 调用支付宝支付
                            String orderInfo = (String) ((LinkedTreeMap) response.getResult()).get("payInfo");
                            aliPay(orderInfo);
                        } else {
                            ToastUtil.showShort(getString(R.string.create_ali_order_fail) + response.getMsg());
                        }
                    }
                });
    }

    /**
     * The model is applied before showing, so the fields are in place when the view is built. A
     * null manager makes this a no-op.
     */
    public static void showDialog(FragmentManager fragmentManager, PaymentModel paymentModel) {
        if (fragmentManager == null) {
            return;
        }

        PaymentMethodPopupDialog dialog = new PaymentMethodPopupDialog();
        dialog.setPaymentModel(paymentModel);
        dialog.showAllowingStateLoss(fragmentManager, "");
    }

    /**
     * Builds the same extra JSON as aliPay and forwards each prepay field to the application's
     * WeChat launcher. The timestamp is turned into a string by concatenation.
     */
    private void wxPay(WxPrePayInfo wxPrePayInfo) {
        String paramsJson = "";
        if (!TextUtils.isEmpty(mPrice) && !TextUtils.isEmpty(mLaunchSource)) {
            paramsJson = String.format("{\"paysource\": \"%s\", \"payprice\": \"%s\", \"enterprisecombo\": %d, \"productId\": %d}",
                    mLaunchSource, mPrice, 0, mProductId);
        }
        BaseApplication.getDefaultApplication().weixinPay(getLifecycleActivity(), wxPrePayInfo.getAppid(), wxPrePayInfo.getNoncestr(),
                wxPrePayInfo.getTimestamp() + "", wxPrePayInfo.getmPackage(), wxPrePayInfo.getSign(), wxPrePayInfo.getPrepayid(),
                wxPrePayInfo.getPartnerid(), paramsJson);
    }

    private void wxPaySubmitOrder() {
        ProgressUtils.showLoadingDialog(getContext(), getString(R.string.requesting), 0, false, false, -1, null);
        // Unlike the Alipay call, this response is typed, so the result is already a WxPrePayInfo
        // and needs no map lookup.
        Api.getInstance().wxPlaceOrder(mProductId, mProductType, mBuyNum, mCouponCode, mLaunchSource, 0, -1L)
                .subscribe(new ApiListener<BaseResponse<WxPrePayInfo>>() {
                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                        ProgressUtils.dismissLoadingDialog();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);
                        ProgressUtils.dismissLoadingDialog();
                    }

                    @Override
                    public void onResponse(BaseResponse<WxPrePayInfo> response) {
                        if (response == null) {
                            return;
                        }

                        if (response.isSucceed()) {
                            // 调用微信支付
                            wxPay(response.getResult());
                        } else {
                            ToastUtil.showShort(getString(R.string.create_wx_order_fail) + response.getMsg());
                        }
                    }
                });
    }

    @Override
    public void initView(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Gravity is set on the window attributes so the sheet sits at the bottom of the screen.
        // getDialog() must already exist when initView runs.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams wmlp = window.getAttributes();
        wmlp.gravity = Gravity.BOTTOM;
        window.setAttributes(wmlp);

        mPriceTxtView = view.findViewById(R.id.tv_price);
        mWechatTxtView = view.findViewById(R.id.tv_wx_pay);
        mAlipayTxtView = view.findViewById(R.id.tv_ali_pay);

        mWechatTxtView.setOnClickListener(this);
        mAlipayTxtView.setOnClickListener(this);

        // The price is shown after the ¥ sign. The span covers only index 0 to 1, so just that
        // sign is drawn at 18sp while the digits keep the layout's text size. Example: mPrice "12"
        // gives "¥12" with only "¥" resized.
        String priceContent = String.format("\u00a5%s", mPrice);
        SpannableString spannableString = new SpannableString(priceContent);
        AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(QMUIDisplayHelper.sp2px(BaseApplication.getDefaultApplication(), 18));
        spannableString.setSpan(absoluteSizeSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        mPriceTxtView.setText(spannableString);
        // Registering here lets onEventReceive close the sheet when the broadcast arrives.
        BroadcastReceiverManager.getInstance().registerEventReceive(this);
    }

    @Override
    public int layoutResID() {
        return R.layout.window_payment_method;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (R.id.tv_wx_pay == id) {
            wxPaySubmitOrder();
        } else if (R.id.tv_ali_pay == id) {
            aliPaySubmitOrder();
        }
    }

    @Override
    public void onEventReceive(int action, Intent extras) {
        // Any other action code is ignored.
        if (8888 == action) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * The model must be non-null. If its price is empty, nothing is copied and every field keeps
     * its default: null strings and zero numbers. The nested class's private fields are read
     * directly, which Java allows from the enclosing class.
     */
    public void setPaymentModel(PaymentModel paymentModel) {
        if (TextUtils.isEmpty(paymentModel.price)) {
            return;
        }

        mPrice = paymentModel.price;
        mProductId = paymentModel.productId;
        mProductType = paymentModel.productType;
        mBuyNum = paymentModel.buyNum;
        mCouponCode = paymentModel.couponCode;
        mLaunchSource = paymentModel.launchSource;
    }

    @Override
    public int styleResID() {
        return R.style.BottomDialogTheme;
    }

    /**
     * Carries the product data the dialog needs. The no-argument constructor with the setters
     * stores the price as given, while the full constructor keeps only the first run of digits.
     */
    public static class PaymentModel {
        private String price;
        private long productId;
        private int productType;
        private int buyNum;
        private String couponCode;
        private String launchSource;

        public int getBuyNum() {
            return buyNum;
        }

        public String getCouponCode() {
            return couponCode;
        }

        public String getLaunchSource() {
            return launchSource;
        }

        public String getPrice() {
            return price;
        }

        public long getProductId() {
            return productId;
        }

        public int getProductType() {
            return productType;
        }

        public void setBuyNum(int buyNum) {
            this.buyNum = buyNum;
        }

        public void setCouponCode(String couponCode) {
            this.couponCode = couponCode;
        }

        public void setLaunchSource(String launchSource) {
            this.launchSource = launchSource;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        public void setProductId(long productId) {
            this.productId = productId;
        }

        public void setProductType(int productType) {
            this.productType = productType;
        }

        public PaymentModel() {}

        /**
         * price must be non-null, since Pattern.matcher throws on null. Example: "¥12.50" matches
         * "12" first, so the stored price is "12"; a price with no digits, such as "free", is
         * stored unchanged.
         */
        public PaymentModel(String price, long productId, int productType, int buyNum, String couponCode, String launchSource) {
            // 取价格中的第一段数字
            Pattern p = Pattern.compile("\\d+");
            Matcher m = p.matcher(price);
            String tempPrice = price;
            while(m.find()){
                String priceStr = m.group();
                if (!TextUtils.isEmpty(priceStr)){
                    tempPrice = priceStr;
                    break;
                }
            }
            this.price = tempPrice;
            this.productId = productId;
            this.productType = productType;
            this.buyNum = buyNum;
            this.couponCode = couponCode;
            this.launchSource = launchSource;
        }
    }
}
