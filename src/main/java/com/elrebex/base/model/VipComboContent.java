/*
 * Describes one VIP purchase plan with display text, price text and a numeric price parsed from
 * it. Two overseas subscription plans are built statically from the two product ids and held in
 * unmodifiable lists. The six-argument constructor fills the text fields and then calls
 * updatePriceCurrencyAndValue to split price into a currency symbol and a number. clone copies
 * every field as it stands.
 */
package com.elrebex.base.model;

import android.text.TextUtils;

import com.elrebex.base.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VipComboContent
{
    public long id;
    public String descr1;
    public String descr2;
    public String discount;         // 折扣信息
    public String discountPrice;    // 折扣后的价格
    public int isForever;
    public String ext;
    public String price;            // 对应的文本显示
    public String priceDesc; // 商品描述
    public String name;             // 名字

    public String priceCurrency; // 价格货币
    public float priceValue; // 价格数值

    public static String OVERSEAS_MONTHLY_SUB_PRODUCT_ID = "month_subscribe";
    public static String OVERSEAS_YEARLY_SUB_PRODUCT_ID = "year_subscribe";

    /**
     * Wrapped by Collections.unmodifiableList, so add or remove calls throw
     * UnsupportedOperationException.
     */
    public static List<String> LIST_OF_SUB_PRODUCT_ID_OVERSEAS =
            Collections.unmodifiableList(new ArrayList<String>()
            {
                {
                    add(OVERSEAS_MONTHLY_SUB_PRODUCT_ID);
                    add(OVERSEAS_YEARLY_SUB_PRODUCT_ID);
                }
            });

    public String googleProductId; // 用于google支付的productId

    /**
     * Same unmodifiable wrapping; the list cannot change, but each VipComboContent in it stays
     * mutable.
     */
    public static List<VipComboContent> LIST_OF_VIP_OVERSEAS = Collections.unmodifiableList(new ArrayList<VipComboContent>()
    {
        {
            // 月度订阅
            add(new VipComboContent(OVERSEAS_MONTHLY_SUB_PRODUCT_ID, "Monthly-Free 3-day trial",
                    "$9.99", "$9.99/month", "", ""));

            // 年度订阅
            add(new VipComboContent(OVERSEAS_YEARLY_SUB_PRODUCT_ID, "Yearly-Free 3-day trial",
                    "$39.99", "$39.99/year", "", "60%OFF"));
        }
    });

    // 获取国际版月会员的纯价格
    public static float getPureMonthlyVipPriceValueOverseas()
    {
        // Scans the overseas list for the monthly product id and returns its parsed price, or 0
        // when none matches or its price did not parse.
        for(VipComboContent vipComboContent : LIST_OF_VIP_OVERSEAS)
        {
            if(TextUtils.equals(vipComboContent.googleProductId, OVERSEAS_MONTHLY_SUB_PRODUCT_ID))
            {
                return vipComboContent.priceValue;
            }
        }

        return 0;
    }

    public VipComboContent()
    {

    }

    /**
     * content1 and content2 fill descr1 and descr2, so the yearly plan's 60%OFF lands in descr2;
     * price parsing runs last, after price is set.
     */
    public VipComboContent(String productId, String name, String price, String priceDesc, String content1, String content2)
    {
        this.googleProductId = productId;
        this.name = name;
        this.price = price;
        this.priceDesc = priceDesc;
        this.descr1 = content1;
        this.descr2 = content2;
        updatePriceCurrencyAndValue();
    }

    public void updatePriceCurrencyAndValue()
    {
        // do/while(false) runs once and lets each break skip the rest: an empty price leaves both
        // derived fields as they were, and a missing symbol stores that empty result in
        // priceCurrency and leaves priceValue unchanged.
        do
        {
            if(TextUtils.isEmpty(price))
            {
                break;
            }

            priceCurrency = StringUtil.getCurrencySymbol(price);
            if(TextUtils.isEmpty(priceCurrency))
            {
                break;
            }

            try
            {
                // The number is the text after the symbol; if the symbol is "$", "$9.99" gives
                // 9.99, and any parse failure sets priceValue to 0.
                String valueStr = price.substring(priceCurrency.length());
                priceValue = Float.parseFloat(valueStr);
            }
            catch (Exception e)
            {
                priceValue = 0;
            }
        }
        while (false);
    }

    @Override
    public VipComboContent clone()
    {
        // Copies the stored priceCurrency and priceValue directly instead of parsing price again.
        VipComboContent vipComboContent = new VipComboContent();
        vipComboContent.id = id;
        vipComboContent.price = price;
        vipComboContent.priceDesc = priceDesc;
        vipComboContent.priceCurrency = priceCurrency;
        vipComboContent.priceValue = priceValue;
        vipComboContent.isForever = isForever;
        vipComboContent.name = name;
        vipComboContent.descr1 = descr1;
        vipComboContent.descr2 = descr2;
        vipComboContent.discount = discount;
        vipComboContent.discountPrice = discountPrice;
        vipComboContent.googleProductId = googleProductId;
        vipComboContent.ext = ext;
        return vipComboContent;
    }
}
