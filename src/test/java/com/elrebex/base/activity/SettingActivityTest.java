/*
 * Drives SettingActivity and the screens it opens under Robolectric, judging each result by view
 * visibility, started intents, toasts, preferences and UserManager's login state. Every test
 * starts from AppRunner.resetAccount, and the logIn helper signs in through Api.passwordLogin so a
 * screen sees an existing session. Asynchronous work is awaited by polling with AppRunner.waitFor.
 * The update test edits StandInServer's catalogue entry in place through reflection and writes its
 * version fields back in a finally block. The find and findWebView helpers locate a visible
 * fragment and a WebView.
 */
package com.elrebex.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.elrebex.base.R;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.model.UserInfo;
import com.elrebex.base.ui.dialog.AppUpdateDialog;
import com.elrebex.base.ui.dialog.LogoffDialog;
import com.elrebex.base.util.LoginUtils;
import com.elrebex.base.util.PhoneUtil;
import com.elrebex.base.util.PreferenceUtil;
import com.elrebex.standin.StandInServer;
import com.elrebex.shoppic.AppRunner;
import com.google.gson.JsonObject;
import com.liulishuo.okdownload.OkDownload;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/** Settings and the screens reached from it: account, cache, recommendation switch, about, help, logoff, market. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test begins logged out; logInEntryThenLogOut checks this
        // directly, since txt_login must be visible at first.
        AppRunner.resetAccount();
    }

    @Test
    public void logInEntryThenLogOut() {
        // setup() runs create, start and resume, so the views are bound before the lookups below.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView login = settings.findViewById(R.id.txt_login);
        // Logged out: the login entry is visible and the logoff row is hidden.
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.llayout_logoff).getVisibility());
        // The click only starts LoginActivity and logs nobody in, so the test then logs in itself
        // through logIn.
        login.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // The same activity instance stays in use, so the checks below depend on it refreshing its
        // views after a login made outside it.
        logIn("13800000001");
        assertEquals(View.GONE, login.getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.txt_logout).getVisibility());
        assertEquals("13800000001", ((TextView) settings.findViewById(R.id.txt_account_name)).getText().toString());

        settings.findViewById(R.id.txt_logout).performClick();
        // Logout completes asynchronously; polling for up to 5000 ms waits until UserManager no
        // longer reports a login.
        assertTrue(AppRunner.waitFor(() -> !UserManager.getInstance().isUserLogin(), 5000));
        // A condition that is never true makes waitFor just idle for 200 ms, giving the activity
        // time to update its views before the checks.
        AppRunner.waitFor(() -> false, 200);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals(settings.getString(R.string.not_login), ((TextView) settings.findViewById(R.id.txt_account_name)).getText().toString());
    }

    @Test
    public void cacheSizeIsShownAndCleared() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A file of 3 * 1024 * 1024 = 3145728 bytes under the cache directory makes the shown size
        // large enough to read in MB.
        File junk = new File(app.getCacheDir(), "junk/junk.bin");
        junk.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(junk)) {
            out.write(new byte[3 * 1024 * 1024]);
        }
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView size = settings.findViewById(R.id.txt_cache_size);
        // The size appears only after the activity has measured it, so the test polls for up to
        // 3000 ms for an MB reading and keeps it for the toast check.
        assertTrue(AppRunner.waitFor(() -> size.getText().toString().endsWith("MB"), 3000));
        String before = size.getText().toString();

        settings.findViewById(R.id.llayout_clear).performClick();
        // The toast quotes the size shown before clearing, formatted through
        // clear_cache_tips_format.
        assertEquals(String.format(settings.getString(R.string.clear_cache_tips_format), before), ShadowToast.getTextOfLatestToast());
        // The file is gone right after the click, while the label can update later, hence the
        // separate poll for a text that no longer ends in MB.
        assertFalse(junk.exists());
        assertTrue(AppRunner.waitFor(() -> !size.getText().toString().endsWith("MB"), 3000));
    }

    @Test
    public void personalisedRecommendationSwitchIsKeptPerUser() {
        // Logs in before building the activity, because the switch state is stored per user
        // through getBooleanByUser.
        logIn("13800000002");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        View switchView = settings.findViewById(R.id.imgv_recommend);
        // Selected means on; the check below reads the preference with a default of true.
        assertTrue(switchView.isSelected());
        settings.findViewById(R.id.llayout_recommend).performClick();
        assertFalse(switchView.isSelected());
        // With true as the default, a false result proves a false value was actually stored for
        // this user.
        assertFalse(PreferenceUtil.getBooleanByUser("PREF_PERSONALIZED_RECOMMEND_OPEN", true));

        // A fresh activity reads the stored value, so the off state survives recreation.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertFalse(again.findViewById(R.id.imgv_recommend).isSelected());
    }

    @Test
    public void aboutShowsTheVersionAndANewerReleaseDownloadsAndInstalls() throws Exception {
        AppRunner.installProviders();
        // OkDownload keeps the context of the first test that used it; this test's app makes it anew
        Field okDownload = OkDownload.class.getDeclaredField("singleton");
        // Clearing the static singleton makes OkDownload build a new instance, with the current
        // context, the next time it is used.
        okDownload.setAccessible(true);
        okDownload.set(null, null);
        // so does FileProvider with the paths it resolved
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
        // the device has room for the download (Robolectric's file system reports none)
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 100000, 100000, 100000);
        // The returned items object is the live one inside the catalogue, so the edits below
        // change what the server answers for upgrade/latest.
        JsonObject latest = catalogItems("upgrade/latest");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.llayout_aboutus).performClick();
        // getNextStartedActivity removes the intent from the queue; the same intent then builds
        // AboutActivity twice.
        Intent aboutIntent = shadowOf(settings).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), aboutIntent.getComponent().getClassName());

        // the server's latest release is this one: nothing is offered
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, aboutIntent).setup().get();
        // Idles 1500 ms for the version check; txt_app_newversion staying INVISIBLE is the
        // no-update case.
        AppRunner.waitFor(() -> false, 1500);
        assertTrue(((TextView) about.findViewById(R.id.txt_app_version)).getText().toString().endsWith(PhoneUtil.getAppVersionName()));
        assertEquals(View.INVISIBLE, about.findViewById(R.id.txt_app_newversion).getVisibility());

        // Adding 1 to the installed code makes the offered release strictly newer, whatever that
        // code is.
        latest.addProperty("versionCode", PhoneUtil.getAppVersionCode() + 1);
        latest.addProperty("versionName", "9.9.9");
        try {
            AboutActivity newer = Robolectric.buildActivity(AboutActivity.class, aboutIntent).setup().get();
            TextView offer = newer.findViewById(R.id.txt_app_newversion);
            assertTrue(AppRunner.waitFor(() -> offer.getVisibility() == View.VISIBLE, 3000));
            assertTrue(offer.getText().toString().endsWith("9.9.9"));
            // Clicking the offer opens AppUpdateDialog, whose progress bar is clicked next to
            // start the download.
            offer.performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof AppUpdateDialog);
            dialog.findViewById(R.id.progress_bar).performClick();
            // The download runs in the background; peek leaves the started intent queued, so
            // getNextStartedActivity can read it after the poll of up to 8000 ms.
            assertTrue(AppRunner.waitFor(() -> shadowOf(newer).peekNextStartedActivity() != null, 8000));
            Intent install = shadowOf(newer).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            // This MIME type marks an Android package, so the VIEW intent is an install request.
            assertEquals("application/vnd.android.package-archive", install.getType());
            // A non-empty files/apk/new_version.apk shows the download was written before the
            // install intent was sent.
            assertTrue(new File(newer.getFilesDir(), "apk/new_version.apk").length() > 0);
            assertFalse(dialog.isShowing());
        } finally {
            // Runs whether or not the assertions pass, writing versionCode 213 and versionName
            // 2.1.3 back into the shared catalogue entry.
            latest.addProperty("versionCode", 213);
            latest.addProperty("versionName", "2.1.3");
        }
    }

    @Test
    public void agreementAndPrivacyOpenInTheWebPageWithTheJsBridge() {
        // Built without an intent, so AboutActivity needs no extra to show its links.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextView links = about.findViewById(R.id.txt_agreement_and_policy);
        // The text carries exactly two clickable spans, agreement then privacy, matched to titles
        // by index.
        ClickableSpan[] spans = ((Spanned) links.getText()).getSpans(0, links.getText().length(), ClickableSpan.class);
        assertEquals(2, spans.length);
        String[] titles = {about.getString(R.string.user_agreement), about.getString(R.string.privacy_policy)};
        for (int i = 0; i < 2; i++) {
            // Calling onClick directly acts as a tap and must start WebViewActivity with the page
            // URL in EXTRA_WEB_URL.
            spans[i].onClick(links);
            Intent page = shadowOf(about).getNextStartedActivity();
            WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
            // The WebView is found by walking the decor view rather than by an id.
            WebView webView = findWebView(web.getWindow().getDecorView());
            assertNotNull(webView);
            // The page loads exactly the URL from the extra, and a JavaScript interface named
            // bkDesign must be registered.
            assertEquals(page.getStringExtra("EXTRA_WEB_URL"), shadowOf(webView).getLastLoadedUrl());
            assertNotNull(shadowOf(webView).getJavascriptInterface("bkDesign"));
            // The screen's visible text must include the title matching the span at that index.
            assertTrue(AppRunner.visibleText(web.getWindow().getDecorView()).contains(titles[i]));
        }
    }

    @Test
    public void helpCopiesTheContactsAndOpensFeedback() {
        // Logs in first because the user-id row copies UserManager's id.
        logIn("13800000003");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.llayout_help).performClick();
        HelpActivity help = AppRunner.follow(settings, HelpActivity.class).get();
        ClipboardManager clipboard = (ClipboardManager) help.getSystemService(Context.CLIPBOARD_SERVICE);

        help.findViewById(R.id.llayout_qq_group).performClick();
        // The first row copies the value the test expects to the clipboard and confirms with
        // already_copyed_to_clipboard.
        assertEquals("100000001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(help.getString(R.string.already_copyed_to_clipboard), ShadowToast.getTextOfLatestToast());
        help.findViewById(R.id.llayout_userid).performClick();
        // The user-id row replaces the clip with the logged-in user's id as decimal text.
        assertEquals(String.valueOf(UserManager.getInstance().getUserId()), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        help.findViewById(R.id.llayout_feedback).performClick();
        // The feedback row starts FeedbackActivity.
        assertEquals(FeedbackActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoffNeedsTheConfirmationTextThenDeletesTheAccount() {
        logIn("13800000004");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.llayout_logoff).performClick();
        // LogoffDialog's view appears asynchronously; find returns the fragment only once getView
        // is non-null.
        assertTrue(AppRunner.waitFor(() -> find(settings, LogoffDialog.class) != null, 2000));
        View dialog = find(settings, LogoffDialog.class).getView();

        // Confirming with an empty input is rejected: the toast asks for
        // confirm_delete_account_text and the user stays logged in.
        dialog.findViewById(R.id.txt_confrim).performClick();
        String confirmText = settings.getString(R.string.confirm_delete_account_text);
        assertEquals(String.format(settings.getString(R.string.please_input_format), confirmText), ShadowToast.getTextOfLatestToast());
        assertTrue(UserManager.getInstance().isUserLogin());

        ((EditText) dialog.findViewById(R.id.et_input)).setText(confirmText);
        // With the expected text typed, the same button deletes the account.
        dialog.findViewById(R.id.txt_confrim).performClick();
        // Deletion ends the session asynchronously, then logoff_succeed is toasted.
        assertTrue(AppRunner.waitFor(() -> !UserManager.getInstance().isUserLogin(), 5000));
        assertEquals(settings.getString(R.string.logoff_succeed), ShadowToast.getTextOfLatestToast());
        AppRunner.waitFor(() -> false, 200);
        // After idling, the settings screen shows its logged-out login entry again.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.txt_login).getVisibility());
    }

    @Test
    public void rateOpensTheMarket() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.llayout_encourage).performClick();
        Intent market = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + settings.getPackageName(), market.getDataString());
    }

    // ---------------------------------------------------------------- helpers

    /** Logs in through the server's password login, as TestLoginActivity does. */
    static void logIn(String phone) {
        // The password sent is the MD5 of a fixed secret from PhoneUtil.getMD5; on response, the
        // returned user info goes to LoginUtils.loginSucceed, after which UserManager reports a
        // login.
        Api.getInstance().passwordLogin(phone, PhoneUtil.getMD5("secret", false)).subscribe(new ApiListener<BaseResponse<UserInfo>>() {
            @Override
            public void onResponse(BaseResponse<UserInfo> response) {
                LoginUtils.loginSucceed(RuntimeEnvironment.getApplication(), response.getResult());
            }
        });
        // subscribe returns before the response arrives, so the helper polls for up to 5000 ms,
        // then idles 200 ms so open screens can react before the caller goes on.
        assertTrue(AppRunner.waitFor(() -> UserManager.getInstance().isUserLogin(), 5000));
        AppRunner.waitFor(() -> false, 200);
    }

    /**
     * Returns the first fragment of the type that already has a view, or null; fragments without a
     * view are skipped so callers can reach their widgets at once.
     */
    private static <T extends androidx.fragment.app.Fragment> T find(androidx.fragment.app.FragmentActivity activity, Class<T> type) {
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return type.cast(f);
            }
        }
        return null;
    }

    /**
     * Depth-first search of the view tree that returns the first WebView found, or null when there
     * is none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The stand-in server's catalogue entry KEY (its items object, changed in place by the test). */
    private static JsonObject catalogItems(String key) throws Exception {
        // Reads StandInServer's private static catalog by reflection; Gson's getAsJsonObject
        // returns the stored member itself, and a missing key ends in a NullPointerException on
        // the next call.
        Field catalog = StandInServer.class.getDeclaredField("catalog");
        catalog.setAccessible(true);
        return ((JsonObject) catalog.get(null)).getAsJsonObject(key).getAsJsonObject("items");
    }
}
