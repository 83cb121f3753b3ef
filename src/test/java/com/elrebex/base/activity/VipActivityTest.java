/*
 * Exercises VipActivity, its payment sheet, login redirection and VipPromotionManager under
 * Robolectric, judging results by started activities, fragments, toasts, LoginManager's result
 * flag and the orders StandInServer records. Each test begins logged out after
 * AppRunner.resetAccount and installWeChat. The orders helper counts recorded orders by kind and
 * user, and signInOn completes a LoginActivity through its protocol and wechat rows. When a
 * purchase needs a login, the tests check the result flag LoginManager holds for after the login,
 * and that it returns to RESULT_FLAG_NULL once used.
 */
package com.elrebex.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.manager.BroadcastReceiverManager;
import com.elrebex.base.manager.LoginManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.manager.VipPromotionManager;
import com.elrebex.base.ui.dialog.PaymentMethodPopupDialog;
import com.elrebex.base.ui.dialog.VipDialog;
import com.elrebex.base.ui.dialog.VipDiscountDialog;
import com.elrebex.base.util.PreferenceUtil;
import com.elrebex.shoppic.AppRunner;
import com.elrebex.standin.StandInServer;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** VIP page: server prices, payment sheet and unpaid billing, restore, the first-run offer and the discount offer rules. */
@RunWith(RobolectricTestRunner.class)
public class VipActivityTest {
    @Before
    public void setUp() throws Exception {
        AppRunner.resetAccount();
        AppRunner.installWeChat();
    }

    static long orders(String kind, long userId) {
        // Counts orders whose kind and userId both match while holding the lock on ORDERS; an
        // order lacking either field would throw a NullPointerException.
        synchronized (StandInServer.ORDERS) {
            return StandInServer.ORDERS.stream().filter(o -> kind.equals(o.get("kind").getAsString())
                    && o.get("userId").getAsLong() == userId).count();
        }
    }

    static void signInOn(LoginActivity login) {
        // Taps the protocol row before the wechat login row, then waits up to 5000 ms for
        // LoginActivity to finish, which marks a completed sign-in here.
        login.findViewById(R.id.llayout_protocol_content).performClick();
        login.findViewById(R.id.llayout_wechat_login).performClick();
        assertTrue(AppRunner.waitFor(login::isFinishing, 5000));
    }

    @Test
    public void pricesComeFromTheServerAndPaymentStaysUnpaid() {
        // Signs in first, so buying goes straight to the payment sheet.
        AppRunner.signInWithWeChat();
        long userId = UserManager.getInstance().getUserId();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.txt_open_vip).performClick();
        VipActivity vip = AppRunner.follow(setting, VipActivity.class).get();
        RecyclerView prices = vip.findViewById(R.id.recyv_vip_price);
        // Four plans must load from the server; the poll for ¥12 after it only waits for the bound
        // rows and is not asserted.
        assertTrue(AppRunner.waitFor(() -> prices.getAdapter().getItemCount() == 4, 5000));
        AppRunner.waitFor(() -> AppRunner.visibleText(prices).contains("¥12"), 1000);
        // The visible text doubles as the failure message, so a miss shows what the list held.
        assertTrue(AppRunner.visibleText(prices), AppRunner.visibleText(prices).contains("Year"));

        vip.findViewById(R.id.txt_open_vip).performClick();
        PaymentMethodPopupDialog sheet = AppRunner.waitForFragment(vip, PaymentMethodPopupDialog.class);
        assertNotNull(sheet);
        // The sheet shows the price of the plan selected on the page, ¥12.
        assertEquals("¥12", ((TextView) sheet.getDialog().findViewById(R.id.tv_price)).getText().toString());

        sheet.getDialog().findViewById(R.id.tv_ali_pay).performClick();
        // Choosing the first method records exactly one ali order for this user; with no payment
        // made, the flow ends in the pay_failed toast, polled for up to 10000 ms.
        assertTrue(AppRunner.waitFor(() -> orders("ali", userId) == 1, 5000));
        String payFailed = vip.getString(com.elrebex.shoppic.R.string.pay_failed);
        assertTrue(AppRunner.waitFor(() -> payFailed.equals(ShadowToast.getTextOfLatestToast()), 10000));

        sheet.getDialog().findViewById(R.id.tv_wx_pay).performClick();
        // The second method records one wx order; the 1000 ms idle lets any follow-up work run
        // before the final checks.
        assertTrue(AppRunner.waitFor(() -> orders("wx", userId) == 1, 5000));
        AppRunner.waitFor(() -> false, 1000);

        // Neither attempt grants VIP, and the VIP page stays open.
        assertFalse(UserManager.getInstance().isVip());
        assertFalse(vip.isFinishing());
    }

    @Test
    public void buyingWhileLoggedOutSignsInFirstThenReopensThePaymentSheet() {
        VipActivity vip = Robolectric.buildActivity(VipActivity.class).setup().get();
        RecyclerView prices = vip.findViewById(R.id.recyv_vip_price);
        assertTrue(AppRunner.waitFor(() -> prices.getAdapter().getItemCount() > 0, 5000));
        // Tapping buy while logged out opens no sheet and instead sets
        // RESULT_FLAG_PAYMENT_ACTIVITY for after the login.
        vip.findViewById(R.id.txt_open_vip).performClick();
        assertNull(AppRunner.findFragment(vip.getSupportFragmentManager(), PaymentMethodPopupDialog.class));
        assertEquals(LoginManager.RESULT_FLAG_PAYMENT_ACTIVITY, LoginManager.getInstance().getLoginResultFlag());

        signInOn(AppRunner.follow(vip, LoginActivity.class).get());
        // Once signed in, the sheet opens without another tap and the flag is cleared.
        assertNotNull(AppRunner.waitForFragment(vip, PaymentMethodPopupDialog.class));
        assertEquals(LoginManager.RESULT_FLAG_NULL, LoginManager.getInstance().getLoginResultFlag());
    }

    @Test
    public void restoreSignsInAndTellsANonVipUserThereIsNothingToRestore() {
        VipActivity vip = Robolectric.buildActivity(VipActivity.class).setup().get();
        TextView links = vip.findViewById(R.id.txt_agreement_and_policy);
        Spanned text = (Spanned) links.getText();
        ClickableSpan restore = null;
        // Picks the span whose covered text equals restore_vip; if several match, the last one
        // wins.
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(vip.getString(R.string.restore_vip))) {
                restore = span;
            }
        }
        assertNotNull(restore);
        // Restoring while logged out first opens LoginActivity, which the next line completes.
        restore.onClick(links);

        signInOn(AppRunner.follow(vip, LoginActivity.class).get());
        AppRunner.waitFor(() -> false, 500);
        // After the login, restore reports no_vip_prompt because the new user holds no VIP.
        assertEquals(vip.getString(R.string.no_vip_prompt), ShadowToast.getTextOfLatestToast());
        assertFalse(UserManager.getInstance().isVip());
    }

    @Test
    public void theFirstRunOffersVipWhenTheConfigSaysSo() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity shows VipDialog on this first run, and its price list must fill with four
        // plans.
        VipDialog offer = AppRunner.waitForFragment(main, VipDialog.class);
        assertNotNull(offer);
        RecyclerView prices = offer.getDialog().findViewById(R.id.recyv_vip_price);
        assertTrue(AppRunner.waitFor(() -> prices.getAdapter().getItemCount() == 4, 5000));
    }

    @Test
    public void theDiscountOfferFollowsItsRulesAndLeadsToItsPrice() {
        SettingActivity host = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // closed before its price arrives: no error is shown
        VipDiscountDialog.showDialog(host.getSupportFragmentManager());
        // executePendingTransactions applies the close at once, and the 1000 ms idle gives a late
        // price response time to raise a toast.
        AppRunner.waitForFragment(host, VipDiscountDialog.class).getDialog().findViewById(R.id.imgv_close).performClick();
        host.getSupportFragmentManager().executePendingTransactions();
        AppRunner.waitFor(() -> false, 1000);
        assertNotEquals(host.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
        VipPromotionManager promotion = VipPromotionManager.getInstance();
        // no finished works yet
        assertFalse(promotion.canShowDiscountDialog());
        // Setting PREF_IS_FIRST_FINISH_WORKS to false records a finished work, which lets the
        // offer show.
        PreferenceUtil.putBoolean("PREF_IS_FIRST_FINISH_WORKS", false);
        assertTrue(promotion.canShowDiscountDialog());

        // The rules now allow the offer, so the dialog appears and its description must reach the
        // ¥48 price.
        promotion.checkAndShowDiscountDialog(host);
        VipDiscountDialog offer = AppRunner.waitForFragment(host, VipDiscountDialog.class);
        assertNotNull(offer);
        TextView desc = offer.getDialog().findViewById(R.id.txt_price_desc);
        assertTrue(AppRunner.waitFor(() -> desc.getText().toString().contains("¥48"), 5000));
        // shown: not again within 3 days, again after them
        assertFalse(promotion.canShowDiscountDialog());
        // Backdating the last-shown time by AlarmManager.INTERVAL_DAY * 3 = 259200000 ms makes
        // exactly three days count as passed, so the boundary itself allows showing again.
        PreferenceUtil.putLong("PREF_VIP_DISCOUNT_DIALOG_LAST_SHOW_TIMESTAMP", System.currentTimeMillis() - AlarmManager.INTERVAL_DAY * 3);
        assertTrue(promotion.canShowDiscountDialog());

        // logged out: "use" signs in first, then opens the VIP page on the offer's price with its payment sheet
        offer.getDialog().findViewById(R.id.txt_use).performClick();
        // Use while logged out sets RESULT_FLAG_VIP_ACTIVITY instead of opening the page.
        assertEquals(LoginManager.RESULT_FLAG_VIP_ACTIVITY, LoginManager.getInstance().getLoginResultFlag());
        signInOn(AppRunner.follow(host, LoginActivity.class).get());
        // After the login the host starts VipActivity, which opens on the sheet carrying the
        // offer's ¥48 price.
        VipActivity vip = AppRunner.follow(host, VipActivity.class).get();
        PaymentMethodPopupDialog sheet = AppRunner.waitForFragment(vip, PaymentMethodPopupDialog.class);
        assertNotNull(sheet);
        assertEquals("¥48", ((TextView) sheet.getDialog().findViewById(R.id.tv_price)).getText().toString());

        // a VIP user (set by the test) is never offered the discount, nor sent to the VIP page after login
        UserManager.getInstance().getUserInfo().isVip = 1;
        assertFalse(promotion.canShowDiscountDialog());
        // Re-arms the flag and sends an event through BroadcastReceiverManager; for a VIP user no
        // activity starts, yet the flag still returns to RESULT_FLAG_NULL.
        LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_VIP_ACTIVITY);
        BroadcastReceiverManager.getInstance().sendEvent(new Intent(), 0);
        AppRunner.waitFor(() -> false, 300);
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals(LoginManager.RESULT_FLAG_NULL, LoginManager.getInstance().getLoginResultFlag());
    }
}
