/*
 * Robolectric tests for AI writing. Menus lead to AIWritingSettingActivity, whose generate button
 * opens AIWritingGenerateActivity. That screen gets text through AIWritingManager, types it out,
 * saves an AIWritingRecord with LitePal and lowers the user's creation quota. Time is driven
 * through the main looper's shadow: idle advances the clock, idleUntil advances it in 100 ms steps
 * with short real sleeps so background threads progress, and waitForDelayedTask runs due tasks
 * without moving the clock. The polling test stops the server and restarts it on the same port in
 * a finally block, so later tests find it where they expect.
 */
package com.elrebex.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.R;
import com.elrebex.base.manager.AIWritingManager;
import com.elrebex.base.manager.FunctionManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.model.AIWritingRecord;
import com.elrebex.shoppic.AppRunner;
import com.elrebex.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** AI writing: menu, settings, generating with the typewriter, records, quota. */
@RunWith(RobolectricTestRunner.class)
public class AIWritingTest {
    /**
     * Bare host activity from which each screen under test is launched.
     */
    private FragmentActivity mHost;

    /**
     * Starts the server, completes deferred initialization and resets the account before the host
     * activity is created. Unlike the photo tests, no permissions or album are set up here.
     */
    @Before
    public void setUp() throws Exception {
        AppRunner.startServer();
        BaseApplication.getDefaultApplication().laterInitialize();
        AppRunner.resetAccount();
        mHost = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @Test
    public void menuSettingGenerateTypesTheTextSavesItAndShares() {
        // Running the writing function from FunctionManager opens the advanced menu, and the test
        // picks that screen up with follow.
        FunctionManager.getInstance().executeFunction(mHost, FunctionManager.FUNCTION_TYPE_AI_WRITING);
        AIWritingAdvancedActivity menu = AppRunner.follow(mHost, AIWritingAdvancedActivity.class).get();
        // 未登录：菜单先打开登录
        AIPaintingTest.signIn(menu);
        // The quota is read only after sign-in, because the later check expects exactly one less
        // than this signed-in value.
        int quota = UserManager.getInstance().getUserInfo().creationQuota;
        menu.findViewById(R.id.llayout_photocopy).performClick();

        AIWritingSettingActivity setting = AppRunner.follow(menu, AIWritingSettingActivity.class).get();
        // The remaining-count label has to include the current quota.
        assertTrue(((TextView) setting.findViewById(R.id.txt_remaining_num)).getText().toString().contains(String.valueOf(quota)));
        // Generate stays disabled until a keyword is entered.
        assertFalse(setting.findViewById(R.id.llayout_generate).isEnabled());
        ((EditText) setting.findViewById(R.id.et_keyword)).setText("spring");
        ((EditText) setting.findViewById(R.id.et_text_num)).setText("3500");
        RecyclerView styles = setting.findViewById(R.id.recyv_style_list);
        // AIPaintingTest.layout gives the RecyclerView real children, so getChildAt(1) returns the
        // second style.
        AIPaintingTest.layout(styles);
        styles.getChildAt(1).performClick();
        setting.findViewById(R.id.llayout_generate).performClick();

        AIWritingGenerateActivity generate = AppRunner.follow(setting, AIWritingGenerateActivity.class).get();
        // The expected prompt is built from the format string with the keyword, the emoticon style
        // (the item at index 1), and 2000 rather than the typed 3500. So the word count is
        // expected to be capped at 2000.
        String prompt = String.format(setting.getString(R.string.photocopy_prompt_format), "spring", setting.getString(R.string.emoticon), 2000);
        assertEquals(prompt, generate.getIntent().getStringExtra("EXTRA_AI_WRITING_PROMPT"));
        View shareBar = generate.findViewById(R.id.llayout_share_and_copy);
        // Allows up to 30 simulated seconds for writing to finish and the share bar to appear.
        assertTrue(idleUntil(() -> shareBar.getVisibility() == View.VISIBLE, 30));

        // 打字机：每100毫秒一个字，后到的内容不加快速度
        EditText text = generate.findViewById(R.id.et_result_text);
        int typed = text.length();
        idle(1000);
        // At 100 ms per character, one simulated second types at most 10 characters. One extra is
        // allowed for a tick that lands on the boundary, which gives the limit of 11.
        assertTrue(text.length() - typed <= 11);
        // Waits until the typed text ends with the closing phrase of the server's reply, meaning
        // typing has reached the end.
        assertTrue(idleUntil(() -> text.getText().toString().endsWith("in one line."), 30));
        String result = text.getText().toString();
        assertTrue(result.contains(prompt));

        // records() reads straight from the database, so this checks what was saved rather than
        // what the screen shows.
        List<AIWritingRecord> records = records();
        assertEquals(1, records.size());
        assertEquals(result, records.get(0).resultContent);
        assertEquals("spring", records.get(0).keyword);
        // One generation lowers the in-memory quota by one.
        assertEquals(quota - 1, UserManager.getInstance().getUserInfo().creationQuota);

        generate.findViewById(R.id.llayout_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the whole typed text on the system clipboard as the first clip item.
        assertEquals(result, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        generate.findViewById(R.id.llayout_share).performClick();
        Intent chooser = shadowOf(generate).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share starts a chooser whose wrapped intent carries the same text in EXTRA_TEXT.
        assertEquals(result, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void recordsAreListedRefreshedOpenedAndBatchDeleted() {
        // Signs in first, so the writes below are saved under that user's id.
        signInFromHost();
        write("a poem", 1);
        AIWritingAdvancedActivity.launchActivity(mHost);
        AIWritingAdvancedActivity menu = AppRunner.follow(mHost, AIWritingAdvancedActivity.class).get();
        menu.findViewById(R.id.imgv_records).performClick();
        AIWritingRecordListActivity list = AppRunner.follow(menu, AIWritingRecordListActivity.class).get();
        RecyclerView recordView = list.findViewById(R.id.recyv_record_list);
        assertTrue(AppRunner.waitFor(() -> recordView.getAdapter().getItemCount() == 1, 5000));

        // The second record is written while the list is open. Calling onRefresh directly with the
        // swipe layout stands in for a pull to refresh.
        write("a title", 2);
        list.onRefresh(list.findViewById(R.id.srlayout_record_refresh));
        assertTrue(AppRunner.waitFor(() -> recordView.getAdapter().getItemCount() == 2, 5000));
        AIPaintingTest.layout(recordView);
        // The child at position 1 is expected to be the older "a poem" record, consistent with
        // newest-first ordering.
        recordView.getChildAt(1).performClick();
        AIWritingGenerateActivity preview = AppRunner.follow(list, AIWritingGenerateActivity.class).get();
        String text = ((EditText) preview.findViewById(R.id.et_result_text)).getText().toString();
        assertTrue(text.contains("a poem"));
        // A record opened from the list shows its share bar straight away.
        assertEquals(View.VISIBLE, preview.findViewById(R.id.llayout_share_and_copy).getVisibility());

        list.findViewById(R.id.imgv_batch_delete).performClick();
        list.findViewById(R.id.txt_select_all).performClick();
        list.findViewById(R.id.txt_confirm_delete).performClick();
        // The delete confirmation dialog's tv_save button confirms the batch deletion.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_save).performClick();
        assertEquals(0, recordView.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.llayout_no_record).getVisibility());
        // The rows must be gone from the database too, not just from the adapter.
        assertTrue(records().isEmpty());
    }

    @Test
    public void withoutCreationQuotaOnlyVipGoesOnToGenerate() {
        signInFromHost();
        // The quota is set to zero only in the in-memory user info.
        UserManager.getInstance().getUserInfo().creationQuota = 0;
        AIWritingSettingActivity setting = setting(8, "free text");
        setting.findViewById(R.id.llayout_generate).performClick();
        // With no quota and no VIP, generate opens VipActivity instead of the generate screen.
        assertEquals(VipActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());

        // 生成页也检查次数
        AIWritingGenerateActivity.launchActivityForGenerate(mHost, 8, "free text", "free text, 10");
        // The generate screen, opened directly with the same zero quota, finishes itself at once
        // and opens VipActivity.
        AIWritingGenerateActivity generate = AppRunner.follow(mHost, AIWritingGenerateActivity.class).get();
        assertTrue(generate.isFinishing());
        assertEquals(VipActivity.class.getName(), shadowOf(generate).getNextStartedActivity().getComponent().getClassName());

        // Being VIP lets generate proceed even though the quota is still zero.
        UserManager.getInstance().getUserInfo().isVip = 1;
        setting.findViewById(R.id.llayout_generate).performClick();
        assertEquals(AIWritingGenerateActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void overseasMenuOpensItsOwnSettings() {
        signInFromHost();
        AIWritingAdvancedOverseasActivity.launchActivity(mHost);
        AIWritingAdvancedOverseasActivity menu = AppRunner.follow(mHost, AIWritingAdvancedOverseasActivity.class).get();
        // The paragraph writer entry is expected to open the settings with config id 16, whose
        // keyword hint appears in the field.
        menu.findViewById(R.id.llayout_paragraph_writer).performClick();
        AIWritingSettingActivity setting = AppRunner.follow(menu, AIWritingSettingActivity.class).get();
        assertEquals(16, setting.getIntent().getIntExtra("EXTRA_AI_WRITING_CONFIG_ID", -1));
        assertEquals(AIWritingManager.getInstance().getConfigById(setting, 16).keywordHint,
                ((EditText) setting.findViewById(R.id.et_keyword)).getHint().toString());
    }

    @Test
    public void pollingRetriesWhilePendingAndGivesUpAfterSixtyFailures() throws Exception {
        signInFromHost();
        // 第一次轮询：等待中（空列表），之后：半段内容，再之后：全文 "stop"
        List<String> contents = new ArrayList<>();
        // Collects the completion codes so the test can check how many were reported and their
        // values.
        List<Integer> codes = new ArrayList<>();
        AIWritingManager.OnAIWritingListener listener = new AIWritingManager.OnAIWritingListener() {
            @Override
            public void onGetAIWritingContent(String content) {
                contents.add(content);
            }

            @Override
            public void onAIWritingCompleted(int code) {
                codes.add(code);
            }
        };
        // doAIWriting returns true when it accepts the request and starts polling.
        assertTrue(AIWritingManager.getInstance().doAIWriting("hello", listener));
        assertTrue(idleUntil(() -> !codes.isEmpty(), 20));
        assertEquals(List.of(0), codes);
        assertEquals(2, contents.size());
        // Exactly two content callbacks arrive, and the second starts with the first. So each
        // callback carries the text so far, not just the new part.
        assertTrue(contents.get(1).startsWith(contents.get(0)));
        // An empty prompt is refused, and doAIWriting returns false.
        assertFalse(AIWritingManager.getInstance().doAIWriting("", listener));

        // 服务器不再应答：失败60次后放弃
        contents.clear();
        codes.clear();
        AIWritingManager.getInstance().doAIWriting("hello again", listener);
        // Runs due work until the manager has its next poll scheduled at least a second ahead, so
        // the server is stopped between polls.
        assertTrue(waitForDelayedTask());
        // The port is saved so the server can be restarted on the same port.
        int port = URI.create(StandInServer.baseUrl()).getPort();
        StandInServer.stop();
        try {
            // The two windows bracket the moment polling gives up. No code may arrive within 58
            // simulated seconds, and a code must arrive within the following 4, the span the test
            // allows for sixty failed polls.
            assertFalse(idleUntil(() -> !codes.isEmpty(), 58));
            assertTrue(idleUntil(() -> !codes.isEmpty(), 4));
            assertEquals(List.of(-1), codes);
            assertTrue(contents.isEmpty());
        } finally {
            // Restarting in finally keeps the server up for later tests even if an assertion above
            // fails.
            StandInServer.start(port);
        }
    }

    /**
     * Opens login from the host and signs in with AIPaintingTest.signIn.
     */
    private void signInFromHost() {
        LoginActivity.launchActivity(mHost);
        AIPaintingTest.signIn(mHost);
    }

    /**
     * Opens the settings screen for a config id and types the keyword, leaving generate for the
     * caller.
     */
    private AIWritingSettingActivity setting(int configId, String keyword) {
        AIWritingSettingActivity.launchActivity(mHost, configId);
        AIWritingSettingActivity setting = AppRunner.follow(mHost, AIWritingSettingActivity.class).get();
        ((EditText) setting.findViewById(R.id.et_keyword)).setText(keyword);
        return setting;
    }

    /** Writes through the settings screen and waits until the generating screen has saved its record. */
    private void write(String keyword, int count) {
        // Always uses config 1.
        AIWritingSettingActivity setting = setting(1, keyword);
        setting.findViewById(R.id.llayout_generate).performClick();
        // Creates the generate screen. The saved-record count, not the screen, tells when the
        // write is done.
        AppRunner.follow(setting, AIWritingGenerateActivity.class);
        // count is the total number of this user's records expected after the write, not the
        // number added.
        assertTrue(idleUntil(() -> records().size() == count, 30));
    }

    private static List<AIWritingRecord> records() {
        // Returns the signed-in user's records, newest first. The true argument asks LitePal to
        // load associated data eagerly.
        return LitePal.order("time desc").where("userId=?", String.valueOf(UserManager.getInstance().getUserId())).find(AIWritingRecord.class, true);
    }

    private static void idle(long millis) {
        // idleFor advances the Robolectric clock by the given time and runs the main-looper tasks
        // that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the clock run (at most SECONDS) in steps of 100 ms, giving background work real time, until the condition holds. */
    private static boolean idleUntil(BooleanSupplier condition, int seconds) {
        // The loop makes seconds × 10 steps of 100 ms. For example, 30 gives 300 steps, which is
        // 30 simulated seconds plus about 1.5 s of real sleep.
        for (int i = 0; i < seconds * 10; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            idle(100);
            try {
                // Idling only runs the main looper, so this short real sleep gives network and
                // worker threads time to deliver results.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        // One last check after the final step, so a condition that becomes true on the last idle
        // still counts.
        return condition.getAsBoolean();
    }

    /** Runs what is due on the main looper, without moving the clock, until a task is scheduled a second or more ahead. */
    private static boolean waitForDelayedTask() {
        // The deadline is 5 s of real time, because the simulated clock does not move here.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // idle() runs only tasks already due and leaves the clock where it is.
            shadowOf(Looper.getMainLooper()).idle();
            // Succeeds once the next scheduled task lies more than 1000 ms past the current
            // uptime.
            if (shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis() + 1000) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
