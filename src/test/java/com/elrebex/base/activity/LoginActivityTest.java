/*
 * Checks the account flows of LoginActivity and SettingActivity: WeChat sign-in with and without
 * the agreement ticked, sign-in without WeChat, a sign-in that fails while the server is stopped,
 * cancelling with back, password login on TestLoginActivity, and logout and account deletion.
 * State is read from the UserManager singleton, the LoginManager result flag, views in settings,
 * and the event reports StandInServer collects, which reports() counts. Only tests that call
 * installWeChat have WeChat available.
 */
package com.elrebex.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elrebex.base.R;
import com.elrebex.base.manager.LoginManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.ui.dialog.PrivacyAlertDialog;
import com.elrebex.shoppic.AppRunner;
import com.elrebex.standin.StandInServer;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login: WeChat sign-in through the sign-in stand-in, its failure and cancel paths, password login, logout, logoff. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Before
    public void setUp() throws Exception {
        AppRunner.resetAccount();
    }

    /**
     * Counts reports of one kind, for all users when userId is negative and otherwise only those
     * whose body userId matches; for example, reports("register", -1) counts every register
     * report. The REPORTS lock is held while the stream runs.
     */
    static long reports(String kind, long userId) {
        synchronized (StandInServer.REPORTS) {
            return StandInServer.REPORTS.stream().filter(r -> kind.equals(r.get("kind").getAsString())
                    && (userId < 0 || ((JsonObject) r.get("body")).get("userId").getAsLong() == userId)).count();
        }
    }

    @Test
    public void signingInFromSettingsShowsTheUserAndReportsTheNewUser() {
        AppRunner.installWeChat();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The login entry in settings opens LoginActivity.
        setting.findViewById(R.id.txt_login).performClick();
        LoginActivity login = AppRunner.follow(setting, LoginActivity.class).get();

        // agreement not ticked: the privacy prompt comes first
        login.findViewById(R.id.llayout_wechat_login).performClick();
        AppRunner.waitFor(() -> AppRunner.findFragment(login.getSupportFragmentManager(), PrivacyAlertDialog.class) != null, 2000);
        PrivacyAlertDialog prompt = AppRunner.findFragment(login.getSupportFragmentManager(), PrivacyAlertDialog.class);
        assertNotNull(prompt);
        // Agreeing in the prompt carries the WeChat sign-in on without a second click.
        prompt.getDialog().findViewById(R.id.txt_agree_and_use).performClick();

        assertTrue(AppRunner.waitFor(login::isFinishing, 5000));
        assertTrue(UserManager.getInstance().isUserLogin());
        String name = UserManager.getInstance().getUserName();
        assertFalse(name.isEmpty());
        // Back in settings, the view shows the signed-in name and the logout entry.
        assertEquals(name, ((TextView) setting.findViewById(R.id.txt_account_name)).getText().toString());
        assertEquals(View.VISIBLE, setting.findViewById(R.id.txt_logout).getVisibility());
        long userId = UserManager.getInstance().getUserId();
        // Exactly one register report is expected for this user, and the count is polled because
        // it arrives in the background.
        assertTrue(AppRunner.waitFor(() -> reports("register", userId) == 1, 5000));

        // the same WeChat account again: not a new user, no second register report
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Clicking the protocol row ticks the agreement, so no privacy prompt appears this time.
        again.findViewById(R.id.llayout_protocol_content).performClick();
        again.findViewById(R.id.llayout_wechat_login).performClick();
        assertNull(AppRunner.findFragment(again.getSupportFragmentManager(), PrivacyAlertDialog.class));
        assertTrue(AppRunner.waitFor(again::isFinishing, 5000));
        assertEquals(userId, UserManager.getInstance().getUserId());
        // The 1.5 s pause gives a second register report time to arrive before the count is
        // checked.
        AppRunner.waitFor(() -> false, 1500);
        assertEquals(1, reports("register", userId));
    }

    @Test
    public void withoutWeChatTheAppSaysSoAndStaysLoggedOut() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.llayout_protocol_content).performClick();
        login.findViewById(R.id.llayout_wechat_login).performClick();
        AppRunner.waitFor(() -> false, 500);
        assertEquals(login.getString(R.string.please_install_wechat), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertFalse(UserManager.getInstance().isUserLogin());
    }

    @Test
    public void aFailedSignInClosesTheLoadingDialog() throws Exception {
        AppRunner.installWeChat();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.llayout_protocol_content).performClick();
        // Takes the port from the base URL, so a URL ending in :8080/ gives 8080, and the server
        // can restart on the same port.
        int port = Integer.parseInt(StandInServer.baseUrl().replaceAll(".*:(\\d+)/", "$1"));
        // The server is stopped so that the sign-in request fails.
        StandInServer.stop();
        try {
            login.findViewById(R.id.llayout_wechat_login).performClick();
            // The click shows the loading dialog before the request fails.
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            assertTrue(AppRunner.waitFor(() -> !loading.isShowing(), 5000));
        } finally {
            // The server restarts in finally, so later tests have it even if an assert above
            // fails.
            StandInServer.start(port);
        }
        assertFalse(UserManager.getInstance().isUserLogin());
        assertFalse(login.isFinishing());
        // Some error toast is expected, but its text is not checked.
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backCancelsTheSignInAndDropsThePendingStep() {
        // Sets a pending invite-page step, as if login had been opened from the invite entry.
        LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_INVITE_CODE_ACTIVITY);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.onBackPressed();
        AppRunner.waitFor(() -> false, 300);
        assertTrue(login.isFinishing());
        // Back finishes login and resets the flag to RESULT_FLAG_NULL, so nothing follows.
        assertEquals(LoginManager.RESULT_FLAG_NULL, LoginManager.getInstance().getLoginResultFlag());
        assertFalse(UserManager.getInstance().isUserLogin());
        // Settings was built before login and starts nothing after the cancel.
        assertNull(shadowOf(setting).getNextStartedActivity());
    }

    @Test
    public void passwordLoginSignsInWithAnElevenDigitNumber() {
        TestLoginActivity login = Robolectric.buildActivity(TestLoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.et_input_phone)).setText("1380000");
        ((TextView) login.findViewById(R.id.et_input_password)).setText("secret");
        // A seven-digit number is refused, and no one is signed in.
        login.findViewById(R.id.llayout_password_login).performClick();
        AppRunner.waitFor(() -> false, 300);
        assertFalse(UserManager.getInstance().isUserLogin());

        ((TextView) login.findViewById(R.id.et_input_phone)).setText("13800000000");
        // An eleven-digit number signs in and becomes the user name.
        login.findViewById(R.id.llayout_password_login).performClick();
        assertTrue(AppRunner.waitFor(login::isFinishing, 5000));
        assertEquals("13800000000", UserManager.getInstance().getUserName());
    }

    @Test
    public void logoutAndAccountDeletionEndTheSession() {
        AppRunner.installWeChat();
        AppRunner.signInWithWeChat();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.txt_logout).performClick();
        assertTrue(AppRunner.waitFor(() -> !UserManager.getInstance().isUserLogin(), 5000));
        assertEquals(setting.getString(R.string.not_login), ((TextView) setting.findViewById(R.id.txt_account_name)).getText().toString());

        AppRunner.signInWithWeChat();
        // The logoff row shows again once the user is signed in.
        AppRunner.waitFor(() -> setting.findViewById(R.id.llayout_logoff).getVisibility() == View.VISIBLE, 2000);
        setting.findViewById(R.id.llayout_logoff).performClick();
        AppRunner.waitFor(() -> false, 300);
        // The confirm dialog is taken as the first fragment in settings, so this relies on no
        // other fragment being there.
        DialogFragment logoff = (DialogFragment) setting.getSupportFragmentManager().getFragments().get(0);
        Dialog dialog = logoff.getDialog();
        ((TextView) dialog.findViewById(R.id.et_input)).setText("no");
        // Wrong confirmation text leaves the account signed in.
        dialog.findViewById(R.id.txt_confrim).performClick();
        AppRunner.waitFor(() -> false, 500);
        assertTrue(UserManager.getInstance().isUserLogin());

        ((TextView) dialog.findViewById(R.id.et_input)).setText(setting.getString(R.string.confirm_delete_account_text));
        // The exact confirmation text from resources deletes the account and ends the session.
        dialog.findViewById(R.id.txt_confrim).performClick();
        assertTrue(AppRunner.waitFor(() -> !UserManager.getInstance().isUserLogin(), 5000));
        // Once signed out, the logoff row is hidden.
        assertEquals(View.GONE, setting.findViewById(R.id.llayout_logoff).getVisibility());
    }
}
