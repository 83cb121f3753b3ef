package com.elrebex.shoppic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.elrebex.base.R;
import com.elrebex.base.activity.MainActivity;
import com.elrebex.shoppic.activity.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start (with the manifest's content providers, as Launch starts it): launcher -> user agreement -> main screen with its four tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        AppRunner.startServer();
        AppRunner.installProviders();
    }

    @Test
    public void agreeingGoesOnToTheMainScreenWithFourTabs() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Dialog agreement = ShadowDialog.getLatestDialog();
        agreement.findViewById(R.id.btn_user_agreement_ok).performClick();
        // Agreeing must let the splash finish within 3 s.
        assertTrue(AppRunner.waitFor(() -> splash.get().isFinishing(), 3000));

        MainActivity main = AppRunner.follow(splash.get(), MainActivity.class).get();
        ViewPager pager = main.findViewById(R.id.vp_main_content);
        assertEquals(4, pager.getAdapter().getCount());
        main.findViewById(R.id.txt_works).performClick();
        // Tapping the works tab must switch the pager to index 3, the last of its four pages, and
        // mark that tab selected.
        assertEquals(3, pager.getCurrentItem());
        assertTrue(main.findViewById(R.id.txt_works).isSelected());
        // The home page requests and the matting templates' pre-cache end without an error
        AppRunner.waitFor(() -> false, 1500);
        // A toast with the unknown_error text at any point so far would mean one of those calls
        // failed.
        assertFalse(ShadowToast.showedToast(main.getString(R.string.unknown_error)));
    }

    @Test
    public void refusingTheAgreementFinishesTheApp() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_user_agreement_cancel).performClick();
        AppRunner.waitFor(() -> false, 1500);
        // Cancelling must finish the splash without starting any activity.
        assertTrue(splash.get().isFinishing());
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void leavingTheSplashWithinItsDelayOpensNoMainScreen() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        AppRunner.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_user_agreement_ok));
        // idle() runs only the main-looper tasks that are already due, so a start posted with a
        // delay is still pending when the splash is destroyed next.
        shadowOf(Looper.getMainLooper()).idle();
        splash.pause().stop().destroy();
        AppRunner.waitFor(() -> false, 1500);
        // 1.5 s later, nothing may have been started from the destroyed splash.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
