package com.elrebex.shoppic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.elrebex.base.BaseApplication;
import com.elrebex.base.R;
import com.elrebex.base.manager.UserManager;
import com.elrebex.shoppic.activity.SplashActivity;
import com.elrebex.standin.StandInServer;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.stream.Collectors;

/** Ad attribution: install (after agreeing), payment reports reach the server; a failed report is tried three times. */
@RunWith(RobolectricTestRunner.class)
public class AttributionTest {
    @Before
    public void setUp() throws Exception {
        AppRunner.resetAccount();
    }

    /**
     * Copies the recorded reports whose "kind" equals the argument while holding the lock on
     * REPORTS, so callers get their own list and can stream it without the lock.
     */
    static List<JsonObject> reports(String kind) {
        synchronized (StandInServer.REPORTS) {
            return StandInServer.REPORTS.stream().filter(r -> kind.equals(r.get("kind").getAsString())).collect(Collectors.toList());
        }
    }

    static int port() {
        return Integer.parseInt(StandInServer.baseUrl().replaceAll(".*:(\\d+)/", "$1"));
    }

    @Test
    public void agreeingReportsTheInstall() {
        int before = reports("install").size();
        Robolectric.buildActivity(SplashActivity.class).setup();
        AppRunner.waitFor(() -> false, 500);
        // After 500 ms without agreeing, the install count must be unchanged.
        assertEquals(before, reports("install").size());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_user_agreement_ok).performClick();
        // Agreeing must add exactly one install report within 5 s.
        assertTrue(AppRunner.waitFor(() -> reports("install").size() == before + 1, 5000));
    }

    @Test
    public void aPaymentReportReachesTheServer() {
        AppRunner.installWeChat();
        AppRunner.signInWithWeChat();
        // The user id tells this test's payment report apart from payment reports that other tests
        // left in the shared list.
        long userId = UserManager.getInstance().getUserId();
        // as the billing code calls it once an order is paid
        BaseApplication.getDefaultApplication().reportAdAttributionPayment(6800, "2");
        assertTrue(AppRunner.waitFor(() -> reports("payment").stream().anyMatch(r -> r.getAsJsonObject("body").get("userId").getAsLong() == userId), 5000));
        JsonObject body = reports("payment").stream().filter(r -> r.getAsJsonObject("body").get("userId").getAsLong() == userId)
                .findFirst().get().getAsJsonObject("body");
        assertEquals(6800, body.get("price").getAsInt());
        assertEquals("2", body.get("packageId").getAsString());
    }

    @Test
    public void aFailedReportIsTriedAgainUpToThreeTimes() throws Exception {
        // The port is read before stopping, so both restarts bring the server back on the port the
        // app already sends its reports to; the finally blocks restart it even if the report call
        // throws.
        int port = port();
        int before = reports("register").size();
        StandInServer.stop();
        try {
            // server back after the first try failed: a later try gets through
            BaseApplication.getDefaultApplication().reportAdAttributionRegister();
            AppRunner.waitFor(() -> false, 300);
        } finally {
            StandInServer.start(port);
        }
        assertTrue(AppRunner.waitFor(() -> reports("register").size() == before + 1, 5000));

        StandInServer.stop();
        try {
            // all three tries fail: none is made after them
            BaseApplication.getDefaultApplication().reportAdAttributionRegister();
            // The server stays down for 5 s, long enough for every try to fail; after the restart,
            // 3 more seconds must add nothing to the count.
            AppRunner.waitFor(() -> false, 5000);
        } finally {
            StandInServer.start(port);
        }
        AppRunner.waitFor(() -> false, 3000);
        assertEquals(before + 1, reports("register").size());
    }
}
