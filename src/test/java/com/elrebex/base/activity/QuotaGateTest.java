/*
 * Robolectric tests for the gates in front of paid AI actions, run mostly on the AI painting
 * screen and the settings screen. Each test starts from a reset account with the WeChat sign-in
 * installed. Each one then sets the user's fields directly, such as fileDownload, isVip or token,
 * and checks which activity, dialog or toast follows a tap or a server reply. paintingWithPrompt
 * gives the painting tests a screen whose prompt field is already filled.
 */
package com.elrebex.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.elrebex.base.R;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.manager.BroadcastReceiverManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.model.HandleTaskID;
import com.elrebex.base.ui.dialog.AIQuotaPromptDialog;
import com.elrebex.shoppic.AppRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Quota gates: login first, no quota for a non-VIP user, the server's codes 41001 (quota used up) and 41000 (token invalid). */
@RunWith(RobolectricTestRunner.class)
public class QuotaGateTest {
    @Before
    public void setUp() throws Exception {
        AppRunner.resetAccount();
        AppRunner.installWeChat();
    }

    /**
     * Package-private and static so any test in this package can get a painting screen with a
     * non-empty prompt.
     */
    static AIPaintingActivity paintingWithPrompt() {
        AIPaintingActivity painting = Robolectric.buildActivity(AIPaintingActivity.class).setup().get();
        ((TextView) painting.findViewById(R.id.et_painting_prompt)).setText("a red fox");
        return painting;
    }

    @Test
    public void generatingWhileLoggedOutSignsInThenGoesOn() {
        AIPaintingActivity painting = paintingWithPrompt();
        painting.findViewById(R.id.llayout_generate_painting).performClick();
        // The LoginActivity started by the tap is followed and signed into. The painting screen
        // itself must then start the make screen once the short wait lets the sign-in result
        // arrive.
        VipActivityTest.signInOn(AppRunner.follow(painting, LoginActivity.class).get());
        AppRunner.waitFor(() -> false, 300);
        assertEquals(AIPaintingMakeActivity.class.getName(), shadowOf(painting).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutQuotaOnlyAVipUserGoesOn() {
        AppRunner.signInWithWeChat();
        AIPaintingActivity painting = paintingWithPrompt();
        // A fileDownload of 0 leaves the signed-in user with no quota, which is what brings up the
        // quota prompt.
        UserManager.getInstance().getUserInfo().fileDownload = 0;
        painting.findViewById(R.id.llayout_generate_painting).performClick();
        AIQuotaPromptDialog prompt = AppRunner.waitForFragment(painting, AIQuotaPromptDialog.class);
        assertNotNull(prompt);
        // The prompt's VIP button must start VipActivity from the painting screen.
        prompt.getDialog().findViewById(R.id.txt_vip).performClick();
        assertEquals(VipActivity.class.getName(), shadowOf(painting).getNextStartedActivity().getComponent().getClassName());

        // VIP (set by the test): the gate lets the user on
        UserManager.getInstance().getUserInfo().isVip = 1;
        AppRunner.waitFor(() -> false, 300);
        painting.findViewById(R.id.llayout_generate_painting).performClick();
        assertEquals(AIPaintingMakeActivity.class.getName(), shadowOf(painting).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aQuotaPromptClosedWithItsScreenNoLongerListens() {
        AppRunner.signInWithWeChat();
        ActivityController<AIPaintingActivity> screen = Robolectric.buildActivity(AIPaintingActivity.class).setup();
        ((TextView) screen.get().findViewById(R.id.et_painting_prompt)).setText("a red fox");
        UserManager.getInstance().getUserInfo().fileDownload = 0;
        screen.get().findViewById(R.id.llayout_generate_painting).performClick();
        assertNotNull(AppRunner.waitForFragment(screen.get(), AIQuotaPromptDialog.class));
        // The screen is taken through pause, stop and destroy while the prompt is still showing.
        screen.pause().stop().destroy();

        // VIP (set by the test) afterwards: the event reaches no prompt that is gone
        UserManager.getInstance().getUserInfo().isVip = 1;
        // The test passes only if this broadcast, and the wait after it, throw nothing from a
        // listener left behind by the destroyed screen.
        BroadcastReceiverManager.getInstance().sendEvent(new Intent(), 0);
        AppRunner.waitFor(() -> false, 300);
    }

    @Test
    public void serverCode41001OpensTheQuotaDialog() {
        AppRunner.signInWithWeChat();
        AIPaintingActivity top = paintingWithPrompt();
        // the stand-in's free quota (10) used up
        for (int i = 0; i < 10; i++) {
            // Each direct blocking call returns ret 0; after ten of them the next request is
            // expected to answer with 41001.
            assertEquals(0, Api.getInstance().getApiService().doAIBackground("u", "m", "s", "p", 1, 0).toBlocking().first().getRet());
        }
        // The listener's onResponse does nothing, so the quota dialog asserted below must come
        // from the response handling behind Api, shown on the top screen.
        Api.getInstance().doAIBackground("u", "m", "p", "", 1).subscribe(new ApiListener<BaseResponse<HandleTaskID>>() {
            @Override
            public void onResponse(BaseResponse<HandleTaskID> response) {
            }
        });
        assertNotNull(AppRunner.waitForFragment(top, AIQuotaPromptDialog.class));
    }

    @Test
    public void serverCode41000LogsOut() {
        AppRunner.signInWithWeChat();
        // An invalid token makes the next authenticated request answer with 41000.
        UserManager.getInstance().getUserInfo().token = "expired";
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Opening settings issues that request. Within 5 seconds the user must be logged out,
        // shown the invalid-token toast and, after the refresh wait, the account name must read as
        // not logged in and no longer VIP.
        assertTrue(AppRunner.waitFor(() -> !UserManager.getInstance().isUserLogin(), 5000));
        assertEquals(setting.getString(R.string.invaild_token_error), ShadowToast.getTextOfLatestToast());
        AppRunner.waitFor(() -> false, 300);
        assertEquals(setting.getString(R.string.not_login), ((TextView) setting.findViewById(R.id.txt_account_name)).getText().toString());
        assertFalse(UserManager.getInstance().isVip());
    }
}
