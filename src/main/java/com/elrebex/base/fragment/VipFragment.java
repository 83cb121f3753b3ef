/*
 * Shows a membership purchase screen that lists plans, tracks the chosen one and starts payment
 * for it. The application's isOverseasVersion flag picks one of two paths throughout. On the
 * overseas path, plans come from a local constant list and are paid through Google billing. On the
 * domestic path, plans come from an API request and are paid through a payment-method dialog, with
 * logged-out users sent to login first. initView wires the views and then fills the links, the
 * user state and the plans; mSelectedPrice is shared by list taps, the open button and the
 * automatic payment driven by mPaymentPriceID.
 */
package com.elrebex.base.fragment;

import android.content.Intent;
import android.graphics.Rect;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.Callback;
import com.elrebex.base.R;
import com.elrebex.base.activity.LoginActivity;
import com.elrebex.base.activity.WebViewActivity;
import com.elrebex.base.adapter.VipPriceListAdapter;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseListResponse;
import com.elrebex.base.glide.GlideRoundCornerTransformation;
import com.elrebex.base.glide.GlideTransparentTransformation;
import com.elrebex.base.manager.BroadcastReceiverManager;
import com.elrebex.base.manager.LoginManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.model.UserInfo;
import com.elrebex.base.model.VipComboContent;
import com.elrebex.base.ui.dialog.PaymentMethodPopupDialog;
import com.elrebex.base.ui.popupWindow.OptionWindow;
import com.elrebex.base.util.ConvertUtil;
import com.elrebex.base.util.DateTimeUtil;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.ToastUtil;
import com.elrebex.base.util.UrlUtil;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VipFragment extends BaseFragment implements View.OnClickListener, VipPriceListAdapter.OnVipPriceClickListener {
    /**
     * Read only in initView, where it narrows the header and tightens the margins for dialog
     * display, so setting it after initView changes nothing.
     */
    private boolean mIsAdaptDialog = false;

    // View
    private ImageView mTopBgImgView;
    private TextView mAppNameTxtView;
    private TextView mOpenViptxtView;
    private TextView mVipDescribe;
    private TextView mAgreementAndPolicyTxtView;
    private RecyclerView mPriceListRecyView;
    private ConstraintLayout mPriceDescLayout;
    private TextView mPricePromptTxtView;

    private VipPriceListAdapter mPriceListAdapter;
    /**
     * Plan that openVipImpl pays for. setPriceListImpl sets it to the first item by default, and
     * item taps replace it. While it is null, opening does nothing.
     */
    private VipComboContent mSelectedPrice;
    /**
     * Optional: only the close icon notifies it, and when it is null the close icon does nothing.
     */
    private OnVipFragmentListener mListener;
    // 需要传入自动发起支付的会员period ID
    private String mPaymentPriceID;

    /**
     * Callback to the host for the close icon; the fragment does not close itself.
     */
    public interface OnVipFragmentListener {
        void onCloseClick();
    }

    /**
     * Builds display text from a price string and an optional JSON extra whose "unit" field is
     * appended as a suffix; e.g. price "30" with extra {"unit":"/mo"} gives "¥30/mo". Malformed or
     * non-object JSON is swallowed and leaves the suffix empty. Only the exact string "0" becomes
     * the free label; "0.00" still formats as "¥0.00".
     */
    private CharSequence formatPrice(String price, String extraJson) {
        String priceSuffix = "";
        try {
            if (!TextUtils.isEmpty(extraJson)) {
                JsonObject jsonObject = new JsonParser().parse(extraJson).getAsJsonObject();
                if (jsonObject != null && jsonObject.has("unit")) {
                    priceSuffix = jsonObject.get("unit").getAsString();
                }
            }
        } catch (Exception e) {
        }

        CharSequence ret;
        if (TextUtils.equals(price, "0")) {
            ret = "免费";
        } else {
            ret = String.format("¥%s%s", price, priceSuffix);
        }

        return ret;
    }

    /**
     * Sets up the plan list: vertical layout, a new adapter reporting taps to this fragment, and a
     * 2dp gap above and below every item. It must run before setPriceListImpl, which fills this
     * adapter.
     */
    private void initPriceContent() {
        mPriceListRecyView.setLayoutManager(new LinearLayoutManager(getLifecycleActivity()));
        mPriceListAdapter = new VipPriceListAdapter();
        mPriceListAdapter.setOnVipPriceClickListener(this);

        mPriceListRecyView.setAdapter(mPriceListAdapter);

        mPriceListRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.set(0, ScreenUtil.dp2px(2), 0, ScreenUtil.dp2px(2));
            }
        });
    }

    /**
     * Starts payment for mSelectedPrice. Overseas, the plan's Google product ID goes to the
     * application's Google billing, and a broadcast event is sent only when billing reports
     * success. Domestic, a payment model with the effective price and plan ID opens the
     * payment-method dialog. For a logged-out user, the model is instead stored as JSON with
     * LoginManager before login opens.
     */
    private void openVipImpl() {
        if (mSelectedPrice == null) {
            return;
        }

        if (BaseApplication.getDefaultApplication().isOverseasVersion()) {
            BaseApplication.getDefaultApplication().doGooglePay(getLifecycleActivity(), mSelectedPrice.googleProductId, new Callback.OnComplete1<Boolean>() {
                @Override
                public void onComplete(Boolean bSuccess) {
                    if (bSuccess) {
                        // 支付成功
                        BroadcastReceiverManager.getInstance().sendEvent(new Intent(), 72);
                    }
                }
            });
        } else {
            // The discounted price wins when present, so the dialog shows the same amount as the
            // price prompt.
            String dialogPrice = mSelectedPrice.price;
            if (!TextUtils.isEmpty(mSelectedPrice.discountPrice)) {
                dialogPrice = mSelectedPrice.discountPrice;
            }
            PaymentMethodPopupDialog.PaymentModel paymentmodel = new PaymentMethodPopupDialog.PaymentModel(dialogPrice, mSelectedPrice.id, 1, 1, "", "unknown");
            // 如果用户未登录,先登录再进入此支付流程
            if (!UserManager.getInstance().isUserLogin()) {
                LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_PAYMENT_ACTIVITY);
                // Stored as JSON beside the payment flag; this call stops after launching login
                // and shows no dialog.
                LoginManager.getInstance().setLoginResultFlagParamString(new Gson().toJson(paymentmodel));
                LoginActivity.launchActivity(getLifecycleActivity());
                return;
            }

            PaymentMethodPopupDialog.showDialog(getChildFragmentManager(), paymentmodel);
        }
    }

    /**
     * Fills the plan list from one of two sources. Overseas plans are built from a local constant
     * list and set synchronously. Domestic plans arrive from an asynchronous API request and are
     * set in its callback, so mSelectedPrice stays null until the response comes.
     */
    private void requestAndSetPriceList() {
        if (BaseApplication.getDefaultApplication().isOverseasVersion()) {
            // 海外版把VIP套餐写死在本地
            ArrayList<VipComboContent> vipComboList = new ArrayList<>();
            // Taken from the monthly plan so the yearly plan can show its saving. This relies on
            // the monthly entry coming before the yearly one in the constant list; otherwise the
            // pure configured monthly value is used.
            float monthlyVipPriceValue = 0;
            for (VipComboContent vipCombo : VipComboContent.LIST_OF_VIP_OVERSEAS) {
                VipComboContent vipComboContent = vipCombo.clone();
                if (TextUtils.equals(vipComboContent.googleProductId, VipComboContent.OVERSEAS_MONTHLY_SUB_PRODUCT_ID)) {
                    monthlyVipPriceValue = vipComboContent.priceValue;
                    // 月度套餐
                    vipComboContent.name = getString(R.string.vip_month_combo_name);
                    vipComboContent.priceDesc = String.format(getString(R.string.vip_month_price_desc_format), vipComboContent.price);
                } else if (TextUtils.equals(vipComboContent.googleProductId, VipComboContent.OVERSEAS_YEARLY_SUB_PRODUCT_ID)) {
                    // 年度套餐
                    String monthlyPrice = "";
                    String discount = "";
                    if (vipComboContent.priceValue != 0) {
                        // Per-month cost of the yearly plan, with two decimals and its currency
                        // prefix; e.g. a yearly priceValue of 60 gives the currency followed by
                        // 5.00.
                        monthlyPrice = String.format("%s%.2f", vipComboContent.priceCurrency, vipComboContent.priceValue / 12);
                        if (0 == monthlyVipPriceValue) {
                            // 月度会员为0时，取纯配置
                            monthlyVipPriceValue = VipComboContent.getPureMonthlyVipPriceValueOverseas();
                        }
                        if (monthlyVipPriceValue != 0) {
                            // Saving versus paying monthly, truncated to a whole percent. Example:
                            // a yearly 60 over 12 is 5; against a monthly 10 that gives 1 - 0.5 =
                            // 0.5, shown as "50%OFF".
                            discount = String.format("%d%%OFF", (int) ((1 - vipComboContent.priceValue / 12f / monthlyVipPriceValue) * 100));
                        }
                    }

                    vipComboContent.name = getString(R.string.vip_year_combo_name);
                    vipComboContent.priceDesc = String.format(getString(R.string.vip_year_price_desc_format), vipComboContent.price);
                    // The monthly equivalent is appended in full-width parentheses only when the
                    // yearly priceValue is non-zero.
                    if (!TextUtils.isEmpty(monthlyPrice)) {
                        vipComboContent.priceDesc += "（" + String.format(getString(R.string.vip_month_price_desc_format), monthlyPrice) + "）";
                    }

                    if (!TextUtils.isEmpty(discount)) {
                        vipComboContent.descr2 = discount;
                    }
                }
                vipComboList.add(vipComboContent);
            }
            setPriceListImpl(vipComboList);
        } else {
            Api.getInstance().getVipPriceList(0, 0).subscribe(new ApiListener<BaseListResponse<VipComboContent>>() {
                @Override
                public void onCompleted() {
                    super.onCompleted();
                }

                @Override
                public void onError(Throwable throwable) {
                    super.onError(throwable);
                }

                @Override
                public void onResponse(BaseListResponse<VipComboContent> response) {
                    // A null response ends silently. A failed response shows its message as a
                    // toast, if it has one. A null or empty plan list leaves the current list and
                    // selection untouched.
                    if (response == null) {
                        return;
                    }

                    if (response.isSucceed()) {
                        List<VipComboContent> vipPriceList = response.getResultList().getList();
                        if (vipPriceList == null || vipPriceList.isEmpty()) {
                            return;
                        }
                        // 格式化显示的价格
                        for (VipComboContent vipPrice : vipPriceList) {
                            if (!TextUtils.isEmpty(vipPrice.discountPrice)) {
                                vipPrice.priceDesc = formatPrice(vipPrice.discountPrice, vipPrice.ext).toString();
                            }
                            if (!TextUtils.isEmpty(vipPrice.price)) {
                                vipPrice.priceDesc = formatPrice(vipPrice.price, vipPrice.ext).toString();
                            }
                        }
                        setPriceListImpl(vipPriceList);
                    } else {
                        if (!TextUtils.isEmpty(response.getMsg())) {
                            ToastUtil.showShort(response.getMsg());
                        }
                    }
                }
            });
        }
    }

    /**
     * Restores an earlier purchase. Overseas, it asks the application to restore Google purchases
     * and ignores the callback. Domestic, it acts only for a logged-out user, setting the restore
     * flag before opening login; a logged-in domestic user gets no action here.
     */
    private void restoreVipImpl() {
        if (BaseApplication.getDefaultApplication().isOverseasVersion()) {
            BaseApplication.getDefaultApplication().restoreGooglePay(() -> {
            });
        } else {
            // 如果用户未登录,先登录再绑定上个人的服务会员
            if (!UserManager.getInstance().isUserLogin()) {
                LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_RESTORE_VIP);
                LoginActivity.launchActivity(getLifecycleActivity());
            }
        }
    }

    /**
     * Shows a plan list and sets the selection. Null or empty input is ignored, keeping any
     * earlier list and selection. The first item is selected unless one matches mPaymentPriceID;
     * that plan is then selected and payment starts at once. The price prompt follows whichever
     * plan ends up selected.
     */
    private void setPriceListImpl(List<VipComboContent> list) {
        if (list == null || list.isEmpty()) {
            return;
        }

        if (mPriceListAdapter != null) {
            mPriceListAdapter.setPriceList(list);
        }

        // 按条目数计算列表高度
        ViewGroup.LayoutParams layoutParams = mPriceListRecyView.getLayoutParams();
        // Fixed 70dp per item, so the list height follows its content; e.g. three plans give
        // 210dp.
        layoutParams.height = ScreenUtil.dp2px(list.size() * 70);
        mPriceListRecyView.setLayoutParams(layoutParams);

        // 默认选中第一个
        mSelectedPrice = list.get(0);
        // 如果有需要进行支付的，则选定该支付项
        for (VipComboContent vipComboItem : list) {
            // Domestic plans match by their id as text, overseas plans by Google product ID, so
            // the value passed to setPaymentPriceID must use the form of the active version.
            String vipPriceID = String.valueOf(vipComboItem.id);
            if (BaseApplication.getDefaultApplication().isOverseasVersion()) {
                vipPriceID = vipComboItem.googleProductId;
            }
            if (TextUtils.equals(vipPriceID, mPaymentPriceID)) {
                mSelectedPrice = vipComboItem;
                openVipImpl();
                // Only the first match triggers payment; later entries with the same ID are
                // skipped.
                break;
            }
        }

        // Same order as onVipPriceItemClick: discounted price first, then price. If both are
        // empty, the prompt keeps its previous text.
        if (!TextUtils.isEmpty(mSelectedPrice.discountPrice)) {
            mPricePromptTxtView.setText(String.format(getString(R.string.vip_price_prompt_format), mSelectedPrice.discountPrice));
        } else if (!TextUtils.isEmpty(mSelectedPrice.price)) {
            mPricePromptTxtView.setText(String.format(getString(R.string.vip_price_prompt_format), mSelectedPrice.price));
        }
    }

    @Override
    public void initData() {
        super.initData();
    }

    /**
     * Binds views and listeners, sizes the header, applies the dialog adjustments and switches the
     * footer by version. It then fills the links, the user state and the plans; initPriceContent
     * must come before requestAndSetPriceList so the adapter exists when the list is set.
     */
    @Override
    public void initView() {
        super.initView();
        mTopBgImgView = mContentView.findViewById(R.id.imgv_topbg);
        mAppNameTxtView = mContentView.findViewById(R.id.txt_appname);
        mPriceListRecyView = mContentView.findViewById(R.id.recyv_vip_price);
        mOpenViptxtView = mContentView.findViewById(R.id.txt_open_vip);
        mVipDescribe = mContentView.findViewById(R.id.tv_vip_describe);
        mAgreementAndPolicyTxtView = mContentView.findViewById(R.id.txt_agreement_and_policy);
        mPriceDescLayout = mContentView.findViewById(R.id.clayout_price_desc);
        mPricePromptTxtView = mContentView.findViewById(R.id.txt_price_prompt);

        mContentView.findViewById(R.id.imgv_close).setOnClickListener(this);
        mContentView.findViewById(R.id.txt_help).setOnClickListener(this);
        mOpenViptxtView.setOnClickListener(this);

        // 背景图高度为宽度的0.684倍
        ViewGroup.LayoutParams layoutParams = mTopBgImgView.getLayoutParams();
        layoutParams.width = ScreenUtil.getScreenWidthPx(getContext());
        // The header keeps a height of 0.684 times its width; e.g. a 1080px-wide screen gives
        // 738px.
        layoutParams.height = (int) (layoutParams.width * 0.684f);
        mTopBgImgView.setLayoutParams(layoutParams);

        // Dialog mode narrows the header by 50dp, rounds its top two corners by 12dp and tightens
        // several margins. Any exception, such as a null view or a layout params cast that does
        // not match, is printed, and the rest of initView still runs.
        if (mIsAdaptDialog) {
            try {
                ViewGroup.LayoutParams topBgLayoutParams = mTopBgImgView.getLayoutParams();
                topBgLayoutParams.width = ScreenUtil.getScreenWidthPx(getContext()) - ScreenUtil.dp2px(50);
                topBgLayoutParams.height = (int) (layoutParams.width * 0.684f);
                mTopBgImgView.setLayoutParams(topBgLayoutParams);

                // 圆角
                Glide.with(getLifecycleActivity()).load(R.drawable.vip_top_bg).transform(new GlideTransparentTransformation(),
                        new GlideRoundCornerTransformation(ScreenUtil.dp2px(12), ScreenUtil.dp2px(12), 0, 0)).into(mTopBgImgView);

                // APP名字margin
                LinearLayout.LayoutParams appNameLayoutParams = (LinearLayout.LayoutParams) mContentView.findViewById(R.id.llayout_appname).getLayoutParams();
                appNameLayoutParams.topMargin = ScreenUtil.dp2px(4);

                // vip描述margin
                LinearLayout.LayoutParams layoutParamsVipDesc1 = (LinearLayout.LayoutParams) mContentView.findViewById(R.id.llayout_vip_desc1).getLayoutParams();
                layoutParamsVipDesc1.topMargin = ScreenUtil.dp2px(8);

                LinearLayout.LayoutParams layoutParamsVipDesc2 = (LinearLayout.LayoutParams) mContentView.findViewById(R.id.llayout_vip_desc2).getLayoutParams();
                layoutParamsVipDesc2.topMargin = ScreenUtil.dp2px(4);

                LinearLayout.LayoutParams layoutParamsVipDesc3 = (LinearLayout.LayoutParams) mContentView.findViewById(R.id.llayout_vip_desc3).getLayoutParams();
                layoutParamsVipDesc3.topMargin = ScreenUtil.dp2px(4);

                LinearLayout.LayoutParams layoutParamsVipDesc4 = (LinearLayout.LayoutParams) mContentView.findViewById(R.id.llayout_vip_desc4).getLayoutParams();
                layoutParamsVipDesc4.topMargin = ScreenUtil.dp2px(4);

                LinearLayout.LayoutParams layoutParamsVipDesc5 = (LinearLayout.LayoutParams) mContentView.findViewById(R.id.llayout_vip_desc5).getLayoutParams();
                layoutParamsVipDesc5.topMargin = ScreenUtil.dp2px(4);

                // 开通
                ViewGroup.LayoutParams openApproveLayoutParams = mOpenViptxtView.getLayoutParams();
                openApproveLayoutParams.height = ScreenUtil.dp2px(49);

                // 描述项
                LinearLayout.LayoutParams descLayoutParams = (LinearLayout.LayoutParams) mPriceDescLayout.getLayoutParams();
                descLayoutParams.topMargin = ScreenUtil.dp2px(12);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (BaseApplication.getDefaultApplication().isOverseasVersion()) {
            // 海外隐藏协议和政策，显示续费类型描述
            mAgreementAndPolicyTxtView.setVisibility(View.GONE);
            mPriceDescLayout.setVisibility(View.VISIBLE);
        } else {
            // 国内显示协议和政策，隐藏自动续费的描述
            mAgreementAndPolicyTxtView.setVisibility(View.VISIBLE);
            mPriceDescLayout.setVisibility(View.GONE);
        }

        initPriceContent();
        updateProtocolContent();
        updateUserInfo();
        requestAndSetPriceList();
    }

    @Override
    public int layoutResID() {
        return R.layout.fragment_vip;
    }

    /**
     * Dispatches the three clickable views by id. The help icon opens a menu whose entries carry
     * the tags "0", "1" and "2" for restore, agreement and privacy. Restore appears under the same
     * condition as in updateProtocolContent, and the agreement appears only on the domestic path.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (R.id.imgv_close == id) {
            if (mListener != null) {
                mListener.onCloseClick();
            }
        } else if (R.id.txt_open_vip == id) {
            openVipImpl();
        } else if (R.id.txt_help == id) {
            OptionWindow.Builder builder = new OptionWindow.Builder(getContext());
            // 海外或未登录时显示恢复购买
            if (BaseApplication.getDefaultApplication().isOverseasVersion() || !UserManager.getInstance().isUserLogin()) {
                builder.addItems(getString(R.string.restore_vip), "0");
            }
            if (!BaseApplication.getDefaultApplication().isOverseasVersion()) {
                builder.addItems(getString(R.string.vip_agreement), "1");
            }
            builder.addItems(getString(R.string.privacy_policy), "2");

            builder.setOptionSelectListener(new OptionWindow.OptionSelectListener() {
                @Override
                public void onItemClick(OptionWindow popupWindow, String itemName, int position, Object item) {
                    if (TextUtils.equals(String.valueOf(item), "0")) {
                        restoreVipImpl();
                    } else if (TextUtils.equals(String.valueOf(item), "1")) {
                        WebViewActivity.launchActivity(getLifecycleActivity(), getString(R.string.vip_agreement), UrlUtil.getVipAgreementUrl());
                    } else if (TextUtils.equals(String.valueOf(item), "2")) {
                        WebViewActivity.launchActivity(getLifecycleActivity(), getString(R.string.privacy_policy), UrlUtil.getPrivacyPolicyUrl());
                    }
                }

                @Override
                public void onCancleItemClick() {
                }

                @Override
                public void onDismissWindow() {

                }
            });
            builder.build().show(mContentView);
        }
    }

    /**
     * Called by the adapter when a plan is tapped. It only records the choice and updates the
     * prompt; payment waits for the open button.
     */
    @Override
    public void onVipPriceItemClick(VipComboContent vipComboContent) {
        mSelectedPrice = vipComboContent;
        if (!TextUtils.isEmpty(vipComboContent.discountPrice)) {
            mPricePromptTxtView.setText(String.format(getString(R.string.vip_price_prompt_format), vipComboContent.discountPrice));
        } else if (!TextUtils.isEmpty(vipComboContent.price)) {
            mPricePromptTxtView.setText(String.format(getString(R.string.vip_price_prompt_format), vipComboContent.price));
        }
    }

    /**
     * Must be called before initView, the only place that reads this flag.
     */
    public void setAdpatDialog(boolean isAdaptDialog) {
        mIsAdaptDialog = isAdaptDialog;
    }

    public void setOnVipFragmentListener(OnVipFragmentListener listener) {
        mListener = listener;
    }

    /**
     * Plan to pay for automatically once a list is set. On the overseas path the list is set
     * inside initView, so this must be called before then.
     */
    public void setPaymentPriceID(String paymentPriceID) {
        mPaymentPriceID = paymentPriceID;
    }

    /**
     * Rebuilds the footer links from an emptied view, so calling it again replaces the text rather
     * than appending to it. Each link is a ClickableSpan with a fixed colour and no underline, and
     * LinkMovementMethod is what lets the spans receive taps. Domestic shows agreement | privacy,
     * overseas shows only privacy, and restore is appended for overseas or logged-out users.
     */
    public void updateProtocolContent() {
        mAgreementAndPolicyTxtView.setText("");
        SpannableString agreementText = new SpannableString(getString(R.string.vip_agreement));
        agreementText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                WebViewActivity.launchActivity(getLifecycleActivity(), getString(R.string.vip_agreement), UrlUtil.getVipAgreementUrl());
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ConvertUtil.convertColorToInt("#61A5EA"));
                ds.setUnderlineText(false);
            }
        }, 0, agreementText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString privacyText = new SpannableString(getString(R.string.privacy_policy));
        privacyText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                WebViewActivity.launchActivity(getLifecycleActivity(), getString(R.string.privacy_policy), UrlUtil.getPrivacyPolicyUrl());
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ConvertUtil.convertColorToInt("#61A5EA"));
                ds.setUnderlineText(false);
            }
        }, 0, privacyText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (!BaseApplication.getDefaultApplication().isOverseasVersion()) {
            mAgreementAndPolicyTxtView.append(agreementText);
            mAgreementAndPolicyTxtView.append(" | ");
        }
        mAgreementAndPolicyTxtView.append(privacyText);
        mAgreementAndPolicyTxtView.setMovementMethod(LinkMovementMethod.getInstance());

        if (BaseApplication.getDefaultApplication().isOverseasVersion() || !UserManager.getInstance().isUserLogin()) {
            // 恢复购买
            SpannableString restoreText = new SpannableString(getString(R.string.restore_vip));
            restoreText.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    restoreVipImpl();
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(ConvertUtil.convertColorToInt("#61A5EA"));
                    ds.setUnderlineText(false);
                }
            }, 0, restoreText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // 海外或未登录，添加恢复购买
            mAgreementAndPolicyTxtView.append(" | ");
            mAgreementAndPolicyTxtView.append(restoreText);
        }
    }

    /**
     * Updates the open button and description from the logged-in user; when logged out or without
     * user info, the layout's default texts stay. A VIP sees the continue label and, if an expiry
     * time exists, that date formatted as yyyy-MM-dd.
     */
    public void updateUserInfo() {
        if (!UserManager.getInstance().isUserLogin()) {
            // 只有登录情况下才需要设置用户的到期时间
            return;
        }

        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        if (userInfo == null) {
            return;
        }

        if (!UserManager.getInstance().isVip()) {
            mOpenViptxtView.setText(R.string.open_now);
            mVipDescribe.setText(R.string.open_vip_enjoy_equity);
        } else {
            mOpenViptxtView.setText(R.string.open_continue);
            if (userInfo.vipExpireTime != null) {
                // Multiplying by 1l widens the value to long, and Date reads it as milliseconds
                // since the epoch.
                String dataStr = DateTimeUtil.getFormatDate(new Date(userInfo.vipExpireTime * 1l), "yyyy-MM-dd");
                mVipDescribe.setText(String.format(getString(R.string.individual_vip_expired_format), dataStr));
            }
        }
    }
}
