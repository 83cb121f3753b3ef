/*
 * Exercises InviteCodeActivity: creating and sharing the user's own code, binding a friend's code,
 * signing in first when logged out, and the popup MainActivity shows when the clipboard holds an
 * invite. Tests that need two users create a code as one WeChat account through createOwnCode,
 * then switch with signInAsAnotherUser and act as the other account. Results are read from the
 * page's text views, toasts, started intents, the clipboard and PreferenceUtil. Each test starts
 * after resetAccount with WeChat installed.
 */
package com.elrebex.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elrebex.base.R;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.util.PreferenceUtil;
import com.elrebex.base.util.UrlUtil;
import com.elrebex.shoppic.AppRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Invite code: own code (created once, cached, shared), binding a friend's code, the clipboard invite popup. */
@RunWith(RobolectricTestRunner.class)
public class InviteCodeActivityTest {
    @Before
    public void setUp() throws Exception {
        AppRunner.resetAccount();
        // Installed before every test, so each signInWithWeChat call below has WeChat to sign in
        // with.
        AppRunner.installWeChat();
    }

    /** Signs in as another WeChat account (the sign-in stand-in keeps one account per install in its preferences). */
    static void signInAsAnotherUser() {
        // commit writes synchronously, so the sign-in that follows already sees the cleared
        // preferences and gets a different account.
        RuntimeEnvironment.getApplication().getSharedPreferences("umeng_share_standin", Context.MODE_PRIVATE).edit().clear().commit();
        AppRunner.signInWithWeChat();
    }

    /**
     * Reads a TextView's current text, which the waitFor polls compare against expected strings.
     */
    static String text(InviteCodeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Creates the signed-in user's own code from the invite page and returns it. */
    static String createOwnCode() {
        InviteCodeActivity page = Robolectric.buildActivity(InviteCodeActivity.class).setup().get();
        String notActivated = page.getString(R.string.invite_code_not_activate);
        // The test waits for the not-activated text first; otherwise the next wait could pass on
        // whatever text the page showed before it loaded.
        assertTrue(AppRunner.waitFor(() -> notActivated.equals(text(page, R.id.tvInviteCode)), 5000));
        page.findViewById(R.id.tvInvite).performClick();
        // Code creation runs in the background and is done once the code view shows anything other
        // than the not-activated text.
        assertTrue(AppRunner.waitFor(() -> !notActivated.equals(text(page, R.id.tvInviteCode)), 5000));
        return text(page, R.id.tvInviteCode);
    }

    @Test
    public void ownCodeIsCreatedOnceCachedAndShared() {
        AppRunner.signInWithWeChat();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // While signed in, the invite row in settings opens InviteCodeActivity directly.
        setting.findViewById(R.id.llayout_invite).performClick();
        InviteCodeActivity page = AppRunner.follow(setting, InviteCodeActivity.class).get();
        String notActivated = page.getString(R.string.invite_code_not_activate);
        assertTrue(AppRunner.waitFor(() -> notActivated.equals(text(page, R.id.tvInviteCode)), 5000));
        assertEquals(page.getString(R.string.goto_activate), text(page, R.id.tvInvite));

        page.findViewById(R.id.tvInvite).performClick();
        assertTrue(AppRunner.waitFor(() -> !notActivated.equals(text(page, R.id.tvInviteCode)), 5000));
        String code = text(page, R.id.tvInviteCode);
        // Created codes have four characters, and the button text switches to the invite label.
        assertEquals(4, code.length());
        assertEquals(page.getString(R.string.goto_invite), text(page, R.id.tvInvite));
        // Activating also opens WebViewActivity at the share-to-get-VIP URL.
        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(UrlUtil.getShareToGetViPUrl(), share.getStringExtra("EXTRA_WEB_URL"));

        // opened again: the cached code shows at once, and inviting copies it and opens the share page
        InviteCodeActivity again = Robolectric.buildActivity(InviteCodeActivity.class).setup().get();
        assertEquals(code, text(again, R.id.tvInviteCode));
        again.findViewById(R.id.tvInvite).performClick();
        ClipboardManager clipboard = (ClipboardManager) again.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(WebViewActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // After a pause the code is unchanged, so no later load replaced it with a newly created
        // one.
        AppRunner.waitFor(() -> false, 500);
        assertEquals(code, text(again, R.id.tvInviteCode));
    }

    @Test
    public void invitingWhileLoggedOutSignsInFirstThenOpensTheInvitePage() {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.llayout_invite).performClick();
        // Signed out, the invite row opens LoginActivity, and once signInOn finishes there,
        // settings starts InviteCodeActivity.
        VipActivityTest.signInOn(AppRunner.follow(setting, LoginActivity.class).get());
        AppRunner.waitFor(() -> false, 300);
        assertEquals(InviteCodeActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFriendsCodeBindsRawOrEncoded() {
        AppRunner.signInWithWeChat();
        // The first account creates the code that the later accounts bind.
        String friendCode = createOwnCode();

        signInAsAnotherUser();
        InviteCodeActivity page = Robolectric.buildActivity(InviteCodeActivity.class).setup().get();
        // Lets the page finish loading before the test types into it.
        AppRunner.waitFor(() -> false, 500);
        ((TextView) page.findViewById(R.id.etFriendInviteCode)).setText("AB");
        page.findViewById(R.id.tvBind).performClick();
        // A two-character entry is refused with the please-input toast.
        assertEquals(page.getString(R.string.please_input_invite_code), ShadowToast.getTextOfLatestToast());
        ((TextView) page.findViewById(R.id.etFriendInviteCode)).setText(friendCode);
        page.findViewById(R.id.tvBind).performClick();
        String success = page.getString(R.string.receive_success);
        // Binding the raw four-character code succeeds.
        assertTrue(AppRunner.waitFor(() -> success.equals(ShadowToast.getTextOfLatestToast()), 5000));
        // opened again it shows the code as bound
        InviteCodeActivity again = Robolectric.buildActivity(InviteCodeActivity.class).setup().get();
        String bound = page.getString(R.string.bound);
        // A reopened page shows the bind button as bound and disabled.
        assertTrue(AppRunner.waitFor(() -> bound.equals(text(again, R.id.tvBind)), 5000));
        assertFalse(again.findViewById(R.id.tvBind).isEnabled());

        // A third account binds the same code in its prefixed form, so both forms are accepted and
        // one code can be bound by more than one account.
        signInAsAnotherUser();
        InviteCodeActivity third = Robolectric.buildActivity(InviteCodeActivity.class).setup().get();
        AppRunner.waitFor(() -> false, 500);
        // Toasts are cleared because the latest toast is still the earlier success, which would
        // otherwise satisfy the next wait at once.
        ShadowToast.reset();
        ((TextView) third.findViewById(R.id.etFriendInviteCode)).setText("QNSJ_" + friendCode);
        third.findViewById(R.id.tvBind).performClick();
        assertTrue(AppRunner.waitFor(() -> success.equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    @Test
    public void aCopiedInviteOffersVipOnTheMainScreen() {
        AppRunner.signInWithWeChat();
        String friendCode = createOwnCode();
        signInAsAnotherUser();

        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The prefixed code goes on the clipboard before MainActivity starts, since the main
        // screen checks the clipboard.
        clipboard.setPrimaryClip(ClipData.newPlainText("invite", "QNSJ_" + friendCode));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The popup appears asynchronously, so the test waits up to 3 s and then asserts that it
        // is there.
        AppRunner.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null, 3000);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
        // The popup shows the bare code, without the prefix.
        assertEquals(friendCode, ((TextView) popup.getContentView().findViewById(R.id.tvInviteCode)).getText().toString());

        popup.getContentView().findViewById(R.id.btnReceive).performClick();
        assertTrue(AppRunner.waitFor(() -> !popup.isShowing(), 5000));
        assertEquals(main.getString(R.string.receive_success), ShadowToast.getTextOfLatestToast());
        // Receiving sets PREF_KEY_IS_RECEIVE_VIP to 1.
        assertEquals(1, PreferenceUtil.getInt("PREF_KEY_IS_RECEIVE_VIP", 0));
        // String.valueOf turns a null clip text into "null" instead of throwing, and the clipboard
        // no longer contains the code.
        assertFalse(String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()).contains(friendCode));
        assertFalse(UserManager.getInstance().isVip());
    }
}
