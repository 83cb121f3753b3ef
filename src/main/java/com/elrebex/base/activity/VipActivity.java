/*
 * Hosts a VipFragment, which can be preselected with a payment price ID passed as an Intent extra,
 * and closes when the fragment asks it to. Events either refresh the fragment or resume a
 * subscription step left in LoginManager's result flag. If the user is already VIP, the screen
 * closes; otherwise a saved payment choice is reopened as a PaymentMethodPopupDialog. Leaving the
 * screen without VIP status broadcasts event 20.
 */
package com.elrebex.base.activity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.elrebex.base.R;
import com.elrebex.base.fragment.VipFragment;
import com.elrebex.base.manager.BroadcastReceiverManager;
import com.elrebex.base.manager.LoginManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.ui.dialog.PaymentMethodPopupDialog;
import com.elrebex.base.util.ConvertUtil;
import com.elrebex.base.util.ToastUtil;
import com.google.gson.Gson;

public class VipActivity extends BaseFragmentActivity implements VipFragment.OnVipFragmentListener
{
    private VipFragment mVipFragment;

    public static void launchActivity(Context context, String paymentPriceID)
    {
        Intent intent = new Intent(context, VipActivity.class);
        intent.putExtra("EXTRA_DATAS", paymentPriceID);
        // Starting an activity from an Application context needs FLAG_ACTIVITY_NEW_TASK, because
        // there is no calling activity task to join.
        if (context instanceof Application)
        {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Without the extra, getStringExtra in onCreate returns null, so the fragment receives null
     * rather than an empty string.
     */
    public static void launchActivity(Context context)
    {
        Intent intent = new Intent(context, VipActivity.class);
        if (context instanceof Application)
        {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected boolean isHandleStateBar()
    {
        return true;
    }

    @Override
    protected int getStateBarColor()
    {
        return ConvertUtil.convertColorToInt("#ffffff");
    }

    @Override
    public void onCloseClick()
    {
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vip);

        String paymentPriceID = "";
        if(getIntent() != null)
        {
            // Replaces the empty default with the extra, which is null when the screen was
            // launched without a price ID.
            paymentPriceID = getIntent().getStringExtra("EXTRA_DATAS");
        }

        mVipFragment = new VipFragment();
        mVipFragment.setOnVipFragmentListener(this);
        mVipFragment.setPaymentPriceID(paymentPriceID);
        addAndShowFragment(R.id.flayout_container, mVipFragment);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Runs on every destroy, so event 20 is sent each time the screen goes away while the user
        // is not VIP.
        if(!UserManager.getInstance().isVip())
        {
            BroadcastReceiverManager.getInstance().sendEvent(new Intent(), 20);
        }
    }

    @Override
    public void onEventReceive(int code, Intent data)
    {
        switch (code)
        {
            case 0:
            {
                // The fragment is touched only while attached; before it is added, or after it is
                // removed, the call is skipped.
                if (mVipFragment != null && mVipFragment.isAdded())
                {
                    mVipFragment.updateProtocolContent();
                }

                // 继续之前的订阅操作
                if (LoginManager.RESULT_FLAG_PAYMENT_ACTIVITY == LoginManager.getInstance().getLoginResultFlag()
                        || LoginManager.RESULT_FLAG_RESTORE_VIP == LoginManager.getInstance().getLoginResultFlag())
                {
                    // Reached only for RESULT_FLAG_PAYMENT_ACTIVITY or RESULT_FLAG_RESTORE_VIP. A
                    // user who is VIP by now has nothing left to buy, so the screen just closes.
                    if(UserManager.getInstance().isVip())
                    {
                        finish();
                    }
                    else
                    {
                        if (LoginManager.RESULT_FLAG_PAYMENT_ACTIVITY == LoginManager.getInstance().getLoginResultFlag())
                        {
                            // The payment choice was saved as a JSON string. It is parsed back
                            // into a PaymentModel so the same dialog can be shown again; an empty
                            // string skips the dialog.
                            String paymentJsonString = LoginManager.getInstance().getLoginResultFlagParamString();
                            if (!TextUtils.isEmpty(paymentJsonString))
                            {
                                Gson gson = new Gson();
                                PaymentMethodPopupDialog.PaymentModel paymentModel = gson.fromJson(paymentJsonString, PaymentMethodPopupDialog.PaymentModel.class);
                                PaymentMethodPopupDialog.showDialog(getSupportFragmentManager(), paymentModel);
                            }
                        }
                        else
                        {
                            // For RESULT_FLAG_RESTORE_VIP without VIP status, only a prompt is
                            // shown.
                            ToastUtil.showShort(R.string.no_vip_prompt);
                        }
                    }

                    // Cleared on every path, so a later event does not repeat the step.
                    LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_NULL);
                    LoginManager.getInstance().setLoginResultFlagParamList(null);
                }
                break;
            }

            case 2:
            case 5:
            {
                // Codes 2 and 5 drop a pending payment or restore step without acting on it.
                if (LoginManager.RESULT_FLAG_PAYMENT_ACTIVITY == LoginManager.getInstance().getLoginResultFlag()
                        || LoginManager.RESULT_FLAG_RESTORE_VIP == LoginManager.getInstance().getLoginResultFlag())
                {
                    LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_NULL);
                    LoginManager.getInstance().setLoginResultFlagParamList(null);
                }
                break;
            }

            case 3:
            {
                if (mVipFragment != null && mVipFragment.isAdded())
                {
                    // Code 3 refreshes the user details shown by the fragment, again only while it
                    // is attached.
                    mVipFragment.updateUserInfo();
                }
                break;
            }

            case 72:
            {
                // Code 72 closes the screen.
                finish();
                break;
            }
        }
    }
}
