/*
 * Lets the user pick a price combo for an AI avatar and then either pay for it or, when a matching
 * quota covers it, start the make request. Prices come from the server and the combo with id
 * 4024599245600002 is preselected. refreshPriceState shows a combo's price as "0" and swaps the
 * pay button for the make button whenever the logged-in user's matching quota field is above zero.
 * Guests who tap pay have the payment parameters saved in LoginManager as JSON and are sent to
 * login, and onEventReceive later restores them and shows the payment dialog. selectedCombo is
 * shared by all these paths, and the pay and make actions return early while it is null.
 */
package com.elrebex.base.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.Callback;
import com.elrebex.base.R;
import com.elrebex.base.adapter.AIAvatarPriceListAdapter;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseListResponse;
import com.elrebex.base.model.AIAvatarDetail;
import com.elrebex.base.model.UserInfo;
import com.elrebex.base.model.VipComboContent;
import com.elrebex.base.ui.dialog.PaymentMethodPopupDialog;
import com.google.gson.Gson;

import java.util.List;

import com.elrebex.base.manager.AIAvatarManager;
import com.elrebex.base.manager.BroadcastReceiverManager;
import com.elrebex.base.manager.LoginManager;
import com.elrebex.base.manager.UserManager;

import com.elrebex.base.util.UrlUtil;
import com.elrebex.base.util.ProgressUtils;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.ToastUtil;
import com.elrebex.base.util.StartUtil;

public class AIAvatarPaymentActivity extends BaseFragmentActivity implements View.OnClickListener, AIAvatarPriceListAdapter.OnAIAvatarPriceClickListener
{
    private RecyclerView priceList;
    private TextView vipRightsText;
    private TextView payText;
    private TextView makeText;

    private AIAvatarPriceListAdapter priceAdapter;

    /**
     * The combo that the pay and make actions act on. It stays null until the price list arrives
     * containing the preselected id, or until the user taps a combo.
     */
    private VipComboContent selectedCombo;

    /**
     * Takes no extras; the gender is read from AIAvatarManager when the make request starts.
     */
    public static void start(Context context)
    {
        Intent intent = new Intent(context, AIAvatarPaymentActivity.class);
        context.startActivity(intent);
    }

    private void makeAvatar()
    {
        if (selectedCombo == null)
        {
            return;
        }

        // A guest is only sent to login here. Unlike showPaymentDialog, nothing is saved to resume
        // this action afterwards.
        if (!UserManager.getInstance().isUserLogin())
        {
            LoginActivity.launchActivity(this);
            return;
        }

        // The loading dialog stays up until the make callback dismisses it, on success and on
        // failure alike.
        ProgressUtils.showLoadingDialog(this, getString(R.string.generating), 0, false, false, -1, null);
        int gender = AIAvatarManager.getInstance().getGender();
        // the combo 4024599234500001 is made as type 0, every other combo as type 1
        int type = 4024599234500001L == selectedCombo.id ? 0 : 1;
        AIAvatarManager.getInstance().make(gender, type, new Callback.OnComplete4<String, Integer, String, AIAvatarDetail>()
        {
            @Override
            public void onComplete(String recordId, Integer code, String message, AIAvatarDetail detail)
            {
                ProgressUtils.dismissLoadingDialog();
                // Success opens the records list with true as its flag, sends event codes 74, 67
                // and 75 to other listeners, and closes this screen. Any other code only shows a
                // failure toast and leaves the screen open.
                if (code == 0)
                {
                    AIAvatarRecordListActivity.start(AIAvatarPaymentActivity.this, true);
                    BroadcastReceiverManager.getInstance().sendEvent(new Intent(), 74);
                    BroadcastReceiverManager.getInstance().sendEvent(new Intent(), 67);
                    BroadcastReceiverManager.getInstance().sendEvent(new Intent(), 75);
                    finish();
                }
                else
                {
                    ToastUtil.showShort(R.string.make_failed);
                }

                // Runs on both outcomes, so the cached user info, including the quota fields read
                // by refreshPriceState, is refreshed after every make attempt.
                UserManager.getInstance().updateUserInfo();
            }
        });
    }

    private void showPaymentDialog()
    {
        if (selectedCombo == null)
        {
            return;
        }

        // A non-empty discount price replaces the list price. For example, price "30" with
        // discount "18" charges "18", while an empty discount charges "30".
        String amount = selectedCombo.price;
        if (!TextUtils.isEmpty(selectedCombo.discountPrice))
        {
            amount = selectedCombo.discountPrice;
        }

        // The model is built before the login check because a guest's copy is serialized to JSON
        // and stored in LoginManager, to be parsed back in onEventReceive after login.
        PaymentMethodPopupDialog.PaymentModel paymentParams = new PaymentMethodPopupDialog.PaymentModel(amount, selectedCombo.id, 11, 1, "", "unknown");
        if (!UserManager.getInstance().isUserLogin())
        {
            LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_PAYMENT_ACTIVITY);
            LoginManager.getInstance().setLoginResultFlagParamString(new Gson().toJson(paymentParams));
            LoginActivity.launchActivity(this);
        }
        else
        {
            PaymentMethodPopupDialog.showDialog(getSupportFragmentManager(), paymentParams);
        }
    }

    private void refreshPriceState()
    {
        // In this method a guest always gets the pay button, whatever combo is selected.
        if (!UserManager.getInstance().isUserLogin())
        {
            payText.setVisibility(View.VISIBLE);
            makeText.setVisibility(View.GONE);
        }
        else
        {
            UserInfo userInfo = UserManager.getInstance().getUserInfo();
            if (userInfo == null)
            {
                // Without cached user info nothing changes here, so both buttons keep their
                // previous state until a later refresh.
                return;
            }

            if (priceAdapter != null)
            {
                // Each quota field maps to one fixed combo id, and a positive quota shows that
                // combo's price as "0" in the list.
                if (userInfo.aiPortraitQuota1 > 0)
                {
                    priceAdapter.updatePrice(4024599234500001L, "0");
                }

                if (userInfo.aiPortraitQuota2 > 0)
                {
                    priceAdapter.updatePrice(4024599245600002L, "0");
                }
            }

            // Example: with quota1 = 0 and quota2 = 2, selecting combo 4024599245600002 shows the
            // make button. Selecting 4024599234500001, or any other combo id, shows pay instead.
            if (selectedCombo != null)
            {
                if (4024599234500001L == selectedCombo.id && userInfo.aiPortraitQuota1 > 0 ||
                        4024599245600002L == selectedCombo.id && userInfo.aiPortraitQuota2 > 0)
                {
                    payText.setVisibility(View.GONE);
                    makeText.setVisibility(View.VISIBLE);
                    makeText.setText(getString(R.string.start_make_free));
                }
                else
                {
                    payText.setVisibility(View.VISIBLE);
                    makeText.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onComboClick(VipComboContent vipComboContent)
    {
        // A null click keeps the previous selection, but the state is still refreshed.
        if (vipComboContent != null)
        {
            selectedCombo = vipComboContent;
        }

        refreshPriceState();
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        if (R.id.imgv_back == id)
        {
            finish();
        }
        else if (R.id.txt_vip_rights == id)
        {
            StartUtil.gotoVip(AIAvatarPaymentActivity.this);
        }
        else if (R.id.txt_pay == id)
        {
            showPaymentDialog();
        }
        else if (R.id.txt_make == id)
        {
            makeAvatar();
        }
        else if (R.id.txt_user_agreement == id)
        {
            WebViewActivity.launchActivity(this, getString(R.string.user_agreement), UrlUtil.getUserAgreeUrl());
        }
        else if (R.id.txt_privary_policy == id)
        {
            WebViewActivity.launchActivity(this, getString(R.string.privacy_policy), UrlUtil.getPrivacyPolicyUrl());
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_avatar_payment);

        priceList = (RecyclerView) findViewById(R.id.recyv_price_list);
        vipRightsText = (TextView) findViewById(R.id.txt_vip_rights);
        payText = (TextView) findViewById(R.id.txt_pay);
        makeText = (TextView) findViewById(R.id.txt_make);

        findViewById(R.id.imgv_back).setOnClickListener(this);
        vipRightsText.setOnClickListener(this);
        payText.setOnClickListener(this);
        makeText.setOnClickListener(this);
        findViewById(R.id.txt_user_agreement).setOnClickListener(this);
        findViewById(R.id.txt_privary_policy).setOnClickListener(this);

        priceList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        priceAdapter = new AIAvatarPriceListAdapter();
        priceAdapter.setOnAIAvatarPriceClickListener(this);
        priceList.setAdapter(priceAdapter);
        priceList.addItemDecoration(new RecyclerView.ItemDecoration()
        {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state)
            {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.set(ScreenUtil.dp2px(17f), ScreenUtil.dp2px(19f), ScreenUtil.dp2px(17f), ScreenUtil.dp2px(0f));
            }
        });

        // setFlags replaces the paint's whole flag set with the underline flag rather than adding
        // it to the existing flags.
        vipRightsText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        // The price list answer calls refreshPriceState, and onEventReceive calls it again on
        // codes 0, 1 and 3.
        loadPriceList();

        UserManager.getInstance().updateUserInfo();
    }

    @Override
    public void onEventReceive(int requestCode, Intent data)
    {
        super.onEventReceive(requestCode, data);
        switch (requestCode)
        {
            case 0:
            {
                // Acts only when login was started by this screen's pay path, which stored
                // RESULT_FLAG_PAYMENT_ACTIVITY together with the JSON parameters.
                if (LoginManager.RESULT_FLAG_PAYMENT_ACTIVITY == LoginManager.getInstance().getLoginResultFlag())
                {
                    UserInfo userInfo = UserManager.getInstance().getUserInfo();
                    if (userInfo != null && selectedCombo != null)
                    {
                        // The saved payment dialog reopens only if the selected combo still needs
                        // payment. If the user info shows a positive quota for that combo, the
                        // dialog is skipped and refreshPriceState below shows the make button
                        // instead. A combo other than the two known ids matches neither test, so
                        // its saved dialog is not reopened.
                        if (4024599234500001L == selectedCombo.id && userInfo.aiPortraitQuota1 <= 0 ||
                                4024599245600002L == selectedCombo.id && userInfo.aiPortraitQuota2 <= 0)
                        {
                            String paymentParams = LoginManager.getInstance().getLoginResultFlagParamString();
                            if (!TextUtils.isEmpty(paymentParams))
                            {
                                PaymentMethodPopupDialog.PaymentModel params = new Gson().fromJson(paymentParams, PaymentMethodPopupDialog.PaymentModel.class);
                                PaymentMethodPopupDialog.showDialog(getSupportFragmentManager(), params);
                            }
                        }
                    }

                    // The flag is reset whether or not the dialog was shown, so a later login
                    // event does not reopen it.
                    LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_NULL);
                    LoginManager.getInstance().setLoginResultFlagParamList(null);
                }

                refreshPriceState();
                break;
            }
            case 2:
            case 5:
            {
                // On codes 2 and 5, a pending payment-after-login request is dropped without
                // showing anything.
                if (LoginManager.RESULT_FLAG_PAYMENT_ACTIVITY == LoginManager.getInstance().getLoginResultFlag())
                {
                    LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_NULL);
                    LoginManager.getInstance().setLoginResultFlagParamList(null);
                }
                break;
            }
            case 1:
            case 3:
            {
                refreshPriceState();
                break;
            }
            // Code 8888 starts the make request directly with the current selection; makeAvatar
            // still checks selectedCombo and login first.
            case 8888:
            {
                makeAvatar();
                break;
            }
        }
    }

    private void loadPriceList()
    {
        // A null, failed or empty answer leaves selectedCombo and the buttons unchanged. A failure
        // shows the server message only when it is non-empty.
        Api.getInstance().getVipPriceList(4, 0).subscribe(new ApiListener<BaseListResponse<VipComboContent>>()
        {
            @Override
            public void onResponse(BaseListResponse<VipComboContent> response)
            {
                if (response == null)
                {
                    return;
                }

                if (response.isSucceed())
                {
                    List<VipComboContent> contentList = response.getResultList().getList();
                    if (contentList == null || contentList.isEmpty())
                    {
                        return;
                    }

                    if (priceAdapter != null)
                    {
                        priceAdapter.setItems(contentList);
                    }

                    // Preselects the first combo with id 4024599245600002. If none is present,
                    // selectedCombo keeps its previous value and no position is set here.
                    for (int i = 0; i < contentList.size(); i++)
                    {
                        VipComboContent comboContent = contentList.get(i);
                        if (4024599245600002L == comboContent.id)
                        {
                            selectedCombo = comboContent;
                            priceAdapter.setSelectedPosition(i);
                            break;
                        }
                    }

                    refreshPriceState();
                }
                else
                {
                    if (!TextUtils.isEmpty(response.getMsg()))
                    {
                        ToastUtil.showShort(response.getMsg());
                    }
                }
            }

            @Override
            public void onCompleted()
            {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e)
            {
                super.onError(e);
            }
        });
    }


    @Override
    protected int getStateBarColor()
    {
        return Color.WHITE;
    }

    @Override
    protected boolean isHandleStateBar()
    {
        return true;
    }
}
