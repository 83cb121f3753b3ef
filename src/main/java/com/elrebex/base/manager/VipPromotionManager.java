/*
 * Decides whether a VIP discount dialog may appear and shows it through the activity's fragment
 * manager. Non-VIP users qualify only after the first-finished-works flag has been cleared, and
 * then at most once every three days. That window is measured from a timestamp stored when the
 * dialog is shown.
 */
package com.elrebex.base.manager;

import android.app.AlarmManager;

import androidx.fragment.app.FragmentActivity;

import com.elrebex.base.ui.dialog.VipDiscountDialog;
import com.elrebex.base.util.PreferenceUtil;

public class VipPromotionManager
{
    private static VipPromotionManager mInstance;

    public static VipPromotionManager getInstance()
    {
        if (mInstance == null)
        {
            synchronized (VipPromotionManager.class)
            {
                if (mInstance == null)
                {
                    mInstance = new VipPromotionManager();
                }
            }
        }
        return mInstance;
    }

    public boolean canShowDiscountDialog()
    {
        // 是会员，不需要显示
        if(UserManager.getInstance().isVip())
        {
            return false;
        }

        // 首次完成作品之前不弹出
        boolean isFirstRequest = PreferenceUtil.getBoolean("PREF_IS_FIRST_FINISH_WORKS", true);
        // The flag defaults to true, so the dialog stays suppressed until another part of the app
        // stores false.
        if(isFirstRequest)
        {
            return false;
        }

        // 3天内不重复弹出
        long lastShowTimestamp = PreferenceUtil.getLong("PREF_VIP_DISCOUNT_DIALOG_LAST_SHOW_TIMESTAMP", -1L);
        // The window is 3 × 86,400,000 = 259,200,000 ms. For example, a dialog shown two days ago
        // gives 172,800,000, which is below that, so the result is false. A missing timestamp (-1)
        // always allows the dialog.
        return -1L == lastShowTimestamp || System.currentTimeMillis() - lastShowTimestamp  >= AlarmManager.INTERVAL_DAY * 3;
    }

    public void checkAndShowDiscountDialog(FragmentActivity activity)
    {
        if(canShowDiscountDialog())
        {
            VipDiscountDialog.showDialog(activity.getSupportFragmentManager());
            // Recording the time after showing starts a new three-day window. If the dialog is
            // never shown, no timestamp is written.
            PreferenceUtil.putLong("PREF_VIP_DISCOUNT_DIALOG_LAST_SHOW_TIMESTAMP", System.currentTimeMillis());
        }
    }
}
