/*
 * Dialog with the bottom dialog style that offers one discounted VIP plan. It fills a price line
 * and routes the use button to buying that plan. initView chooses the price source from
 * isOverseasVersion: overseas builds read the local overseas combo list, and other builds read a
 * server price list. onClick checks the same flag to choose which identifier to pass on, either
 * INDULGENCE_PRICE_ID as text or the overseas product id. When no plan matches, the price line
 * keeps the text the layout supplies.
 */
package com.elrebex.base.ui.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.R;
import com.elrebex.base.activity.LoginActivity;
import com.elrebex.base.activity.VipActivity;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseListResponse;
import com.elrebex.base.manager.LoginManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.model.VipComboContent;
import com.elrebex.base.util.ToastUtil;

import java.util.List;

public class VipDiscountDialog extends BaseDialog implements View.OnClickListener{

    /**
     * Price entry matched against VipComboContent.id in the server list, and sent as text when the
     * user taps use in non-overseas builds.
     */
    private static final long INDULGENCE_PRICE_ID = 4024594574704704L;
    /**
     * Matched against googleProductId in the overseas list, and passed on in place of the numeric
     * id in overseas builds.
     */
    private static final String INDULGENCE_PRODUCT_ID_OVERSEAS = VipComboContent.OVERSEAS_YEARLY_SUB_PRODUCT_ID;

    private TextView mPriceDescTxtView;

    /**
     * A null manager is ignored. Otherwise the dialog is shown with an empty tag, allowing state
     * loss, so showing it after the state has been saved does not throw.
     */
    public static void showDialog(FragmentManager fm) {

        if (fm == null) {
            return;
        }
        VipDiscountDialog dialog = new VipDiscountDialog();
        dialog.showAllowingStateLoss(fm, "");
    }

    @Override
    public int layoutResID() {
        return R.layout.dialog_vip_discount;
    }

    @Override
    public void initView(@NonNull View root, @Nullable Bundle savedInstanceState) {
        mPriceDescTxtView = root.findViewById(R.id.txt_price_desc);
        root.findViewById(R.id.txt_use).setOnClickListener(this);
        root.findViewById(R.id.imgv_close).setOnClickListener(this);

        if(BaseApplication.getDefaultApplication().isOverseasVersion())
        {
            List<VipComboContent> vipComboList = VipComboContent.LIST_OF_VIP_OVERSEAS;
            if(vipComboList == null || vipComboList.isEmpty())
            {
                return;
            }

            // Stops at the first combo whose googleProductId equals the overseas product id. Its
            // price is inserted as-is, with no currency sign added here.
            for(VipComboContent vipCombo : vipComboList)
            {
                if(TextUtils.equals(vipCombo.googleProductId, INDULGENCE_PRODUCT_ID_OVERSEAS))
                {
                    mPriceDescTxtView.setText(String.format(getString(R.string.indulgence_price_desc), vipCombo.price));
                    break;
                }
            }
        }
        else
        {
            // The list is fetched asynchronously, so the price line keeps its layout text until a
            // successful response arrives.
            Api.getInstance().getVipPriceList(0, 0).subscribe(new ApiListener<BaseListResponse<VipComboContent>>() {
                @Override
                public void onCompleted() {
                    super.onCompleted();
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                }

                @Override
                public void onResponse(BaseListResponse<VipComboContent> response) {
                    // isAdded guards against a response that arrives after the dialog has been
                    // removed, because getString needs the fragment attached to a context.
                    if(response == null || !isAdded())
                    {
                        return;
                    }

                    if(response.isSucceed())
                    {
                        List<VipComboContent> vipComboList = response.getResultList().getList();
                        if(vipComboList == null || vipComboList.isEmpty())
                        {
                            return;
                        }

                        for(VipComboContent vipCombo : vipComboList)
                        {
                            if(vipCombo.id == INDULGENCE_PRICE_ID)
                            {
                                // Server prices get a ¥ prefix before formatting; for example, a
                                // price of 98 is shown as ¥98 inside the description string.
                                String price = "¥" + vipCombo.price;
                                mPriceDescTxtView.setText(String.format(getString(R.string.indulgence_price_desc), price));
                                break;
                            }
                        }
                    }
                    else
                    {
                        // On failure the server message is toasted only when it is non-empty, and
                        // the price line is left unchanged.
                        if(!TextUtils.isEmpty(response.getMsg()))
                        {
                            ToastUtil.showShort(response.getMsg());
                        }
                    }
                }
            });
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(R.id.txt_use == id) {
            String indulgencePriceId = String.valueOf(INDULGENCE_PRICE_ID);
            if(BaseApplication.getDefaultApplication().isOverseasVersion())
            {
                indulgencePriceId = INDULGENCE_PRODUCT_ID_OVERSEAS;
            }

            // A logged-out user is sent to login after the VIP result flag and the plan identifier
            // are stored in LoginManager. A logged-in user goes straight to VipActivity. The
            // dialog closes in both cases.
            if(!UserManager.getInstance().isUserLogin())
            {
                LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_VIP_ACTIVITY);
                LoginManager.getInstance().setLoginResultFlagParamString(indulgencePriceId);
                LoginActivity.launchActivity(getContext());
            }
            else
            {
                VipActivity.launchActivity(getLifecycleActivity(), indulgencePriceId);
            }
            dismissAllowingStateLoss();
        } else if (R.id.imgv_close == id) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public int styleResID() {
        return R.style.BottomDialogTheme;
    }
}
