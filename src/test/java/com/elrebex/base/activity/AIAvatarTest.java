/*
 * Runs the AI avatar activities under Robolectric against StandInServer, checking both the screens
 * and what reaches the server through its ORDERS list. Screens are opened by intent or reached
 * with AppRunner.follow from the intent the previous screen started. Background work is awaited
 * with AppRunner.waitFor, whose result is asserted. Package quotas are written straight onto the
 * server's user record by reflection. Records are made through AIAvatarManager and read back from
 * the record list's adapter, also by reflection.
 */
package com.elrebex.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.adapter.AIAvatarRecordListAdapter;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseListResponse;
import com.elrebex.base.manager.AIAvatarManager;
import com.elrebex.base.manager.LoginManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.model.AIAvatarDetail;
import com.elrebex.base.model.UserInfo;
import com.elrebex.base.ui.dialog.AIAvatarCompleteNoticeDialog;
import com.elrebex.base.ui.dialog.AIAvatarRequirementsDialog;
import com.elrebex.base.ui.dialog.ImagePreviewDialog;
import com.elrebex.base.ui.dialog.PaymentMethodPopupDialog;
import com.elrebex.shoppic.AppRunner;
import com.elrebex.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

/** AI avatar screens, started by intent as their callers start them: gender, packages and payment, make, records, preview. */
@RunWith(RobolectricTestRunner.class)
public class AIAvatarTest {
    /**
     * The productId that must show up in the server's orders after paying from the sheet, which
     * opens priced at ¥19.
     */
    private static final long FOUR_STYLES = 4024599245600002L;

    private Application mApp;

    /**
     * Called before each test, so the AppRunner and MediaPhotos setup is redone for every test
     * whatever ran before it.
     */
    @Before
    public void setUp() throws Exception {
        AppRunner.resetAccount();
        AppRunner.installWeChat();
        MediaPhotos.setUp();
        mApp = RuntimeEnvironment.getApplication();
    }

    /**
     * With no package held, the payment screen offers only pay. Paying sends an order but ends
     * with the pay_failed toast, and quota, buttons and screens stay as they were.
     */
    @Test
    public void genderIsChosenThenPackagesArePaidForAndBillingStaysUnpaid() {
        AppRunner.signInWithWeChat();
        AIAvatarGenderSelectActivity gender = open(AIAvatarGenderSelectActivity.class);
        gender.findViewById(R.id.flayout_boy).performClick();
        // Tapping the boy tile stores gender 3 in AIAvatarManager before the payment screen opens.
        assertEquals(3, AIAvatarManager.getInstance().getGender());
        AIAvatarPaymentActivity payment = AppRunner.follow(gender, AIAvatarPaymentActivity.class).get();
        RecyclerView prices = payment.findViewById(R.id.recyv_price_list);
        // Checking both adapter count and child count waits until the two rows are laid out, so
        // visibleText reads bound rows rather than an empty list.
        assertTrue(AppRunner.waitFor(() -> prices.getAdapter().getItemCount() == 2 && prices.getChildCount() == 2, 5000));
        String shown = AppRunner.visibleText(prices);
        assertTrue(shown, shown.contains("AI avatar, 4 styles") && shown.contains("¥19") && shown.contains("¥9"));
        assertEquals(View.VISIBLE, payment.findViewById(R.id.txt_pay).getVisibility());
        assertEquals(View.GONE, payment.findViewById(R.id.txt_make).getVisibility());

        payment.findViewById(R.id.txt_pay).performClick();
        PaymentMethodPopupDialog sheet = AppRunner.waitForFragment(payment, PaymentMethodPopupDialog.class);
        assertNotNull(sheet);
        assertEquals("¥19", ((TextView) sheet.getDialog().findViewById(R.id.tv_price)).getText().toString());
        sheet.getDialog().findViewById(R.id.tv_ali_pay).performClick();
        // Allows up to 5 s for the order to reach the server, then up to 10 s for the failure
        // toast.
        assertTrue(AppRunner.waitFor(() -> orderedProducts().contains(String.valueOf(FOUR_STYLES)), 5000));
        String payFailed = payment.getString(com.elrebex.shoppic.R.string.pay_failed);
        assertTrue(AppRunner.waitFor(() -> payFailed.equals(ShadowToast.getTextOfLatestToast()), 10000));
        // A failed payment grants nothing: aiPortraitQuota2 stays 0 and the make button stays
        // hidden.
        assertEquals(0, UserManager.getInstance().getUserInfo().aiPortraitQuota2);
        assertEquals(View.GONE, payment.findViewById(R.id.txt_make).getVisibility());
        assertFalse(payment.isFinishing());
        assertFalse(gender.isFinishing());
    }

    /**
     * A held one-style package lets make start generation: payment and gender screens close, the
     * record list opens in notice mode, and the completion notice shows the hour count.
     */
    @Test
    public void aPackageInHandIsMadeAndTheRecordsFollowWithTheNotice() {
        AppRunner.signInWithWeChat();
        AIAvatarGenderSelectActivity gender = open(AIAvatarGenderSelectActivity.class);
        gender.findViewById(R.id.flayout_female).performClick();
        AIAvatarPaymentActivity payment = paymentWithOneStylePackage(gender);

        payment.findViewById(R.id.txt_make).performClick();
        assertTrue(AppRunner.waitFor(payment::isFinishing, 5000));
        // payment finishes within 5 s, then gender within a further 2 s.
        assertTrue(AppRunner.waitFor(gender::isFinishing, 2000));
        AIAvatarRecordListActivity records = AppRunner.follow(payment, AIAvatarRecordListActivity.class).get();
        assertTrue(records.fromNotice);
        AIAvatarDetail record = waitForRecord(records);
        assertEquals("Portraits F #0", record.title);
        AIAvatarCompleteNoticeDialog notice = AppRunner.waitForFragment(records, AIAvatarCompleteNoticeDialog.class);
        assertNotNull(notice);
        // The expected text is built from the same format string with 1, so the check holds in any
        // language.
        assertEquals(String.format(records.getString(R.string.ai_avatar_take_hour_desc_format), 1),
                ((TextView) notice.getView().findViewById(R.id.txt_take_hour_desc)).getText().toString());
    }

    /**
     * Make fails in two ways, and both show make_failed and keep the screen open with nothing
     * started: the server refusing because the package is gone, and the server being unreachable.
     */
    @Test
    public void aFailedMakeTellsTheUserAndStays() throws Exception {
        AppRunner.signInWithWeChat();
        AIAvatarPaymentActivity payment = paymentWithOneStylePackage(null);
        String failed = payment.getString(R.string.make_failed);
        // 套餐已在别处用掉（屏幕上还显示有）：服务器拒绝
        holdPackages(0);
        payment.findViewById(R.id.txt_make).performClick();
        assertTrue(AppRunner.waitFor(() -> ShadowToast.showedToast(failed), 10000));
        // Clears the first toast so the second wait can only pass on a new one.
        ShadowToast.reset();
        int port = Integer.parseInt(StandInServer.baseUrl().replaceAll(".*:(\\d+)/$", "$1"));
        StandInServer.stop();
        try {
            payment.findViewById(R.id.txt_make).performClick();
            assertTrue(AppRunner.waitFor(() -> ShadowToast.showedToast(failed), 10000));
        } finally {
            StandInServer.start(port);
        }
        assertFalse(payment.isFinishing());
        assertNull(shadowOf(payment).getNextStartedActivity());
    }

    @Test
    public void recordsArePolledUntilDoneThenOpenThePreviewOrARemake() {
        AppRunner.signInWithWeChat();
        // A fresh record, still processing, is opened with EXTRA_DATAS false, so no completion
        // notice may appear.
        AIAvatarDetail made = make();
        AIAvatarRecordListActivity records = Robolectric.buildActivity(AIAvatarRecordListActivity.class,
                new Intent(mApp, AIAvatarRecordListActivity.class).putExtra("EXTRA_DATAS", false)).setup().get();
        AIAvatarDetail waiting = waitForRecord(records);
        assertEquals(made.aiPortraitId, waiting.aiPortraitId);
        assertEquals(AIAvatarDetail.GENERATE_STATUS_PROCESSING, waiting.status);
        assertNull(AppRunner.findFragment(records.getSupportFragmentManager(), AIAvatarCompleteNoticeDialog.class));
        assertEquals(View.GONE, records.findViewById(R.id.llayout_no_record).getVisibility());

        // 10秒轮询一次
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(AppRunner.waitFor(() -> record(records).status == AIAvatarDetail.GENERATE_STATUS_SUCCEED, 5000));
        assertEquals(4, record(records).images.size());
        RecyclerView list = records.findViewById(R.id.recyv_record_list);
        assertTrue(AppRunner.waitFor(() -> list.getChildAt(0) != null
                && ((RecyclerView) list.getChildAt(0).findViewById(R.id.recyv_photo_list)).getChildCount() > 1, 5000));
        ((RecyclerView) list.getChildAt(0).findViewById(R.id.recyv_photo_list)).getChildAt(1).performClick();
        Intent preview = shadowOf(records).getNextStartedActivity();
        assertEquals(AIAvatarPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(1, preview.getIntExtra("EXTRA_DATAS", 0));
        assertEquals(made.aiPortraitId, AIAvatarManager.getInstance().getCurrentDetail().aiPortraitId);

        list.getChildAt(0).findViewById(R.id.txt_remake).performClick();
        AppRunner.follow(records, AIAvatarMakeActivity.class);
        // Remake opens the make screen and closes the record list.
        assertTrue(records.isFinishing());
    }

    /**
     * Records opened while signed out wait for sign-in, then, with no records, show
     * llayout_no_record and hide the list.
     */
    @Test
    public void loggedOutRecordsSignInFirstThenShowTheEmptyPage() {
        AIAvatarRecordListActivity records = open(AIAvatarRecordListActivity.class);
        AppRunner.signInWithWeChat(records);
        assertTrue(AppRunner.waitFor(() -> records.findViewById(R.id.llayout_no_record).getVisibility() == View.VISIBLE, 5000));
        assertEquals(View.GONE, records.findViewById(R.id.recyv_record_list).getVisibility());
    }

    @Test
    public void payingWhileLoggedOutSignsInFirstThenOpensThePaymentSheet() {
        AIAvatarPaymentActivity payment = open(AIAvatarPaymentActivity.class);
        RecyclerView prices = payment.findViewById(R.id.recyv_price_list);
        assertTrue(AppRunner.waitFor(() -> prices.getChildCount() == 2, 5000));
        payment.findViewById(R.id.txt_pay).performClick();
        // Signed out, the pay tap opens no sheet; the sheet opens only after sign-in completes.
        assertNull(AppRunner.findFragment(payment.getSupportFragmentManager(), PaymentMethodPopupDialog.class));
        AppRunner.signInWithWeChat(payment);
        PaymentMethodPopupDialog sheet = AppRunner.waitForFragment(payment, PaymentMethodPopupDialog.class);
        assertNotNull(sheet);
        assertEquals("¥19", ((TextView) sheet.getDialog().findViewById(R.id.tv_price)).getText().toString());
        // The login result flag is back to RESULT_FLAG_NULL once the sheet opens, so the pending
        // pay is not run again.
        assertEquals(LoginManager.RESULT_FLAG_NULL, LoginManager.getInstance().getLoginResultFlag());
    }

    @Test
    public void previewShowsTheFinishedPicturesAndSavesThemAll() {
        AppRunner.signInWithWeChat();
        AIAvatarDetail done = finished(make());
        // 未完成的形象不打开预览
        AIAvatarDetail waiting = make();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // An unfinished record is refused: start opens nothing.
        AIAvatarPreviewActivity.start(host, waiting, 0);
        assertNull(shadowOf(host).getNextStartedActivity());

        // The picture index reaches the preview as EXTRA_DATAS.
        AIAvatarPreviewActivity.start(host, done, 2);
        assertEquals(2, shadowOf(host).peekNextStartedActivity().getIntExtra("EXTRA_DATAS", 0));
        AIAvatarPreviewActivity preview = AppRunner.follow(host, AIAvatarPreviewActivity.class).get();
        assertEquals(done.title, ((TextView) preview.findViewById(R.id.txt_title)).getText().toString());
        RecyclerView grid = preview.findViewById(R.id.recyv_preview_list);
        assertEquals(4, grid.getAdapter().getItemCount());
        assertTrue(AppRunner.waitFor(() -> grid.getChildCount() > 0, 5000));
        grid.getChildAt(0).performClick();
        preview.getSupportFragmentManager().executePendingTransactions();
        ImagePreviewDialog dialog = AppRunner.findFragment(preview.getSupportFragmentManager(), ImagePreviewDialog.class);
        // 点了反馈，图片取到前就关上：不去反馈页
        dialog.getDialog().findViewById(R.id.imgv_feedback).performClick();
        dialog.getDialog().findViewById(R.id.imgv_takeback).performClick();
        preview.getSupportFragmentManager().executePendingTransactions();
        // The condition is never true, so this is a fixed 1 s wait for anything the feedback tap
        // may start.
        AppRunner.waitFor(() -> false, 1000);
        assertNull(shadowOf(preview).getNextStartedActivity());
        // 图片链接取不到：保存失败，加载框关上
        ImagePreviewDialog.showDialog(preview.getSupportFragmentManager(), "", Collections.singletonList(StandInServer.baseUrl() + "missing.png"), 0, true, false);
        AppRunner.waitForFragment(preview, ImagePreviewDialog.class).getDialog().findViewById(R.id.txt_save_album).performClick();
        String failed = preview.getString(R.string.save_failed);
        assertTrue(AppRunner.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        preview.findViewById(R.id.txt_save_all).performClick();
        String saved = preview.getString(R.string.image_save_album_succeed);
        assertTrue(AppRunner.waitFor(() -> saved.equals(ShadowToast.getTextOfLatestToast()), 10000));
        // Save all writes each of the 4 finished pictures to MediaPhotos.
        assertEquals(4, MediaPhotos.savedCount());
    }

    @Test
    public void makeShowsSamplesAndNewRecordsAndLeadsToRequirementsThenPhotos() throws Exception {
        AppRunner.signInWithWeChat();
        // A finished record is what makes imgv_records_remind visible on the make screen.
        finished(make());
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AIAvatarMakeActivity.start(host, 0);
        AIAvatarMakeActivity make = AppRunner.follow(host, AIAvatarMakeActivity.class).get();
        // The make screen lists 18 sample pictures.
        assertEquals(18, ((RecyclerView) make.findViewById(R.id.recyv_preview_list)).getAdapter().getItemCount());
        View remind = make.findViewById(R.id.imgv_records_remind);
        assertTrue(AppRunner.waitFor(() -> remind.getVisibility() == View.VISIBLE, 5000));

        make.findViewById(R.id.imgv_records).performClick();
        AppRunner.follow(make, AIAvatarRecordListActivity.class);
        // Opening the records hides the reminder.
        assertEquals(View.GONE, remind.getVisibility());

        Thread.sleep(1100); // a second tap within a second is not taken
        make.findViewById(R.id.txt_make_ai_avatar).performClick();
        AIAvatarRequirementsDialog requirements = AppRunner.waitForFragment(make, AIAvatarRequirementsDialog.class);
        assertNotNull(requirements);
        requirements.getView().findViewById(R.id.txt_got_it).performClick();
        // Gives the dialog 300 ms to close and start the photo picker before following it.
        AppRunner.waitFor(() -> false, 300);
        AppRunner.follow(make, PhotoPickerAndImportActivity.class);
    }

    /** Started by intent, as the host starts it. */
    private <T extends android.app.Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type, new Intent(mApp, type)).setup().get();
    }

    /** The payment screen (from `from`, else by intent) once its prices and the user's info are in, the user holding a one-style package. */
    private AIAvatarPaymentActivity paymentWithOneStylePackage(android.app.Activity from) {
        // Set before the screen opens, so the user info it loads already reports the package.
        holdPackages(1);
        UserInfo before = UserManager.getInstance().getUserInfo();
        AIAvatarPaymentActivity payment = from != null ? AppRunner.follow(from, AIAvatarPaymentActivity.class).get()
                : open(AIAvatarPaymentActivity.class);
        RecyclerView prices = payment.findViewById(R.id.recyv_price_list);
        // getUserInfo is compared by reference: a new object means the screen has reloaded user
        // info after holdPackages, so the quota checked next is the server's.
        assertTrue(AppRunner.waitFor(() -> prices.getChildCount() == 2 && UserManager.getInstance().getUserInfo() != before, 5000));
        assertEquals(1, UserManager.getInstance().getUserInfo().aiPortraitQuota1);
        // Selects the first row, then waits 200 ms for the screen to update the make button and
        // prices.
        prices.getChildAt(0).performClick();
        AppRunner.waitFor(() -> false, 200);
        assertEquals(View.VISIBLE, payment.findViewById(R.id.txt_make).getVisibility());
        assertEquals(payment.getString(R.string.start_make_free), ((TextView) payment.findViewById(R.id.txt_make)).getText().toString());
        assertTrue(AppRunner.visibleText(prices), AppRunner.visibleText(prices).contains("¥0"));
        return payment;
    }

    /**
     * Copies the productId of every order while holding the ORDERS lock, so the returned list does
     * not change under the caller.
     */
    private static java.util.List<String> orderedProducts() {
        synchronized (StandInServer.ORDERS) {
            return StandInServer.ORDERS.stream().map(o -> o.get("productId").getAsString()).collect(java.util.stream.Collectors.toList());
        }
    }

    private static AIAvatarDetail record(AIAvatarRecordListActivity records) {
        try {
            java.lang.reflect.Field field = AIAvatarRecordListActivity.class.getDeclaredField("recordAdapter");
            field.setAccessible(true);
            AIAvatarRecordListAdapter adapter = (AIAvatarRecordListAdapter) field.get(records);
            // null when the adapter has no list or an empty one; otherwise the first record.
            return adapter.getRecords() == null || adapter.getRecords().isEmpty() ? null : adapter.getRecords().get(0);
        } catch (ReflectiveOperationException e) {
            // A reflection failure is turned into an AssertionError so it fails the test like any
            // other assertion.
            throw new AssertionError(e);
        }
    }

    /**
     * Polls up to 5 s for the first record, then reads it again.
     */
    private static AIAvatarDetail waitForRecord(AIAvatarRecordListActivity records) {
        assertTrue(AppRunner.waitFor(() -> record(records) != null, 5000));
        return record(records);
    }

    /**
     * Test code alone: the signed-in user holds COUNT AI avatar packages of each kind on the stand-in server, as if
     * bought (billing itself stays unpaid, and nothing in the stand-in gives a package).
     */
    private static void holdPackages(int count) {
        try {
            java.lang.reflect.Field users = StandInServer.class.getDeclaredField("USERS_BY_TOKEN");
            users.setAccessible(true);
            // Needs a signed-in user whose token the server knows; otherwise user is null and the
            // loop throws.
            Object user = ((java.util.Map<?, ?>) users.get(null)).get(UserManager.getInstance().getUserInfo().token);
            // Both quota fields are set, so the count holds whichever package the screen offers.
            for (String kind : new String[]{"aiPortraitQuota1", "aiPortraitQuota2"}) {
                java.lang.reflect.Field quota = user.getClass().getDeclaredField(kind);
                quota.setAccessible(true);
                quota.setInt(user, count);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A new avatar record of the signed-in user, made as the payment screen makes it. */
    private static AIAvatarDetail make() {
        holdPackages(1);
        AIAvatarDetail[] made = new AIAvatarDetail[1];
        // make reports through a callback; the one-element array lets the lambda store the detail
        // for the wait below.
        AIAvatarManager.getInstance().make(1, 1, (id, code, message, detail) -> made[0] = detail);
        assertTrue(AppRunner.waitFor(() -> made[0] != null, 5000));
        return made[0];
    }

    /** The record once the server has finished it (it moves on each time it is read). */
    private static AIAvatarDetail finished(AIAvatarDetail made) {
        AIAvatarDetail[] read = new AIAvatarDetail[1];
        while (read[0] == null || read[0].status != AIAvatarDetail.GENERATE_STATUS_SUCCEED) {
            // Cleared on each pass, so the wait sees the new reply rather than the previous one.
            read[0] = null;
            Api.getInstance().getAIAvatarListByIds(String.valueOf(made.aiPortraitId)).subscribe(new ApiListener<BaseListResponse<AIAvatarDetail>>() {
                @Override
                public void onResponse(BaseListResponse<AIAvatarDetail> response) {
                    read[0] = response.getResultList().getList().get(0);
                }
            });
            // Each read waits up to 5 s; the loop repeats until the status is
            // GENERATE_STATUS_SUCCEED.
            assertTrue(AppRunner.waitFor(() -> read[0] != null, 5000));
        }
        return read[0];
    }
}
