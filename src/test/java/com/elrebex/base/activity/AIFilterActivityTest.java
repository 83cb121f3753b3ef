/*
 * Exercises the AI filter screen against the test server. Photos come either from the sample
 * picker or from a 400x300 file handed to FunctionManager. Results are read from the preview
 * ImageView and, by reflection, from private fields such as mFilterImageUrl and mTaskId. Server
 * state is checked directly through the Api service, both for a cancelled task and when draining
 * the remaining uses. The static helpers openSample, saveThroughPrompt and field are also called
 * from AIExpandActivityTest.
 */
package com.elrebex.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.R;
import com.elrebex.base.adapter.AIPaintingStyleListAdapter;
import com.elrebex.base.api.Api;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.ui.dialog.AIQuotaPromptDialog;
import com.elrebex.base.ui.dialog.DesignSavePromptDialog;
import com.elrebex.shoppic.AppRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/** AI filter: a sample from the picker, the style the entry named, sign-in, restyle on the server, compare, save, report. */
@RunWith(RobolectricTestRunner.class)
public class AIFilterActivityTest {
    /**
     * Plain host activity from which login, the picker and the filter screen are launched.
     */
    private FragmentActivity mHost;

    @Before
    public void setUp() throws Exception {
        AppRunner.startServer();
        BaseApplication.getDefaultApplication().laterInitialize();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The account is reset before each test, so every test starts signed out unless it signs
        // in itself.
        AppRunner.resetAccount();
        MediaPhotos.setUp();
        mHost = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /**
     * Launching the picker with style id 62 must make the filter screen show two styles, with 62
     * at adapter position 1, before anything is generated.
     */
    @Test
    public void sampleWithTheHotToolStyleIsRestyledAfterSignInComparedSavedAndReported() {
        // 首页热门工具 "Mono"（style 62）-> 选图页样例
        PhotoAndSamplePickerActivity.launchActivity(mHost, "TOOL_TYPE_AI_FILTER", "62");
        AIFilterActivity screen = AppRunner.follow(openSample(AppRunner.follow(mHost, PhotoAndSamplePickerActivity.class).get()), AIFilterActivity.class).get();
        ImageView preview = screen.findViewById(R.id.imgv_preview);
        assertTrue(AppRunner.waitFor(() -> preview.getDrawable() != null, 5000));
        Bitmap source = shown(preview);
        RecyclerView styles = screen.findViewById(R.id.recyv_style_list);
        assertTrue(AppRunner.waitFor(() -> styles.getAdapter().getItemCount() == 2, 5000));
        assertEquals(1, ((AIPaintingStyleListAdapter) styles.getAdapter()).positionById(62));
        // Save stays disabled while no result exists.
        assertFalse(screen.findViewById(R.id.txt_save).isEnabled());

        screen.findViewById(R.id.llayout_generate).performClick();
        AppRunner.signInWithWeChat(screen);
        // Up to 10 seconds are allowed for sign-in, upload and the server's restyle; save turning
        // enabled marks the result.
        assertTrue(AppRunner.waitFor(() -> screen.findViewById(R.id.txt_save).isEnabled(), 10000));
        Bitmap result = shown(preview);
        // A new Bitmap object is not enough: differs with origin (0, 0) samples the whole image,
        // and more than 10% of the samples must change clearly.
        assertNotSame(source, result);
        assertTrue(differs(source, result, 0f, 0f) > 0.1f);
        TextView label = screen.findViewById(R.id.txt_generate);
        assertTrue(AppRunner.waitFor(() -> screen.getString(R.string.remake).contentEquals(label.getText()), 3000));

        // 按住对比原图，松开回到结果
        View compare = screen.findViewById(R.id.imgv_compare);
        // assertSame demands the very Bitmap objects, so the press must show the original source
        // instance and the release the same result instance.
        touch(compare, MotionEvent.ACTION_DOWN);
        assertSame(source, shown(preview));
        touch(compare, MotionEvent.ACTION_UP);
        assertSame(result, shown(preview));

        screen.findViewById(R.id.imgv_feedback).performClick();
        Intent feedback = shadowOf(screen).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        // The feedback Intent carries a list of file paths; its first file must decode to the
        // result's width.
        assertEquals(result.getWidth(), BitmapFactory.decodeFile(feedback.getStringArrayListExtra("EXTRA_PHOTO_PATH_LIST").get(0)).getWidth());

        screen.findViewById(R.id.txt_save).performClick();
        Bitmap saved = saveThroughPrompt(screen);
        assertEquals(result.getWidth(), saved.getWidth());
        // Starting at 80% across and 90% down restricts the scan to the lower right corner; more
        // than 2% of samples changing there is taken as the watermark.
        assertTrue("watermark", differs(result, saved, 0.8f, 0.9f) > 0.02f);
    }

    /**
     * A second style on the same photo reuses the uploaded URL, and destroying the screen while
     * that task runs cancels it on the server.
     */
    @Test
    public void anotherStyleReusesTheUploadAndLeavingCancelsTheTask() throws Exception {
        ActivityController<AIFilterActivity> controller = signedInWithPhoto();
        AIFilterActivity screen = controller.get();
        screen.findViewById(R.id.llayout_generate).performClick();
        assertTrue(AppRunner.waitFor(() -> screen.findViewById(R.id.txt_save).isEnabled(), 10000));
        // mFilterImageUrl holds the uploaded photo's URL once the first run is done.
        String uploaded = field(screen, "mFilterImageUrl");
        assertNotNull(uploaded);

        RecyclerView styles = screen.findViewById(R.id.recyv_style_list);
        AppRunner.waitFor(() -> styles.getChildCount() == 2, 2000);
        // Clicking the second style item must reset the button label to generate-now text.
        styles.getChildAt(1).performClick();
        assertEquals(screen.getString(R.string.generate_immediately), ((TextView) screen.findViewById(R.id.txt_generate)).getText().toString());
        screen.findViewById(R.id.llayout_generate).performClick();
        // mTaskId being set shows the second task was sent; the URL must be unchanged, and
        // generate is disabled while the task runs.
        assertTrue(AppRunner.waitFor(() -> field(screen, "mTaskId") != null, 5000));
        assertEquals(uploaded, field(screen, "mFilterImageUrl"));
        String taskId = field(screen, "mTaskId");
        assertFalse(screen.findViewById(R.id.llayout_generate).isEnabled());

        // 离开页面取消任务：服务器不再认得它
        controller.pause().stop().destroy();
        // After the lifecycle ends, 500 ms pass before the task result is fetched with a blocking
        // call; getRet() must be 2 for that task id.
        AppRunner.waitFor(() -> false, 500);
        assertEquals(2, Api.getInstance().getApiService().getAIFilterResult(taskId).toBlocking().first().getRet());
    }

    @Test
    public void withoutQuotaANonVipUserGetsTheQuotaDialog() throws Exception {
        // With the quota dialog shown, generate must remain enabled, unlike while a task is
        // running.
        AIFilterActivity screen = signedInWithPhoto().get();
        UserManager.getInstance().getUserInfo().fileDownload = 0;
        screen.findViewById(R.id.llayout_generate).performClick();
        assertNotNull(AppRunner.waitForFragment(screen, AIQuotaPromptDialog.class));
        assertTrue(screen.findViewById(R.id.llayout_generate).isEnabled());
    }

    /**
     * One finished task leaves 9 shown uses, so the count started at 10 for this account.
     */
    @Test
    public void eachTaskLowersTheCountAndAtZeroTheServerStopsTheTool() throws Exception {
        AIFilterActivity screen = signedInWithPhoto().get();
        screen.findViewById(R.id.llayout_generate).performClick();
        assertTrue(AppRunner.waitFor(() -> screen.findViewById(R.id.txt_save).isEnabled(), 10000));
        TextView quota = screen.findViewById(R.id.txt_generate_quota);
        String nine = String.format(screen.getString(R.string.remaining_num_format), 9);
        assertTrue(AppRunner.waitFor(() -> nine.contentEquals(quota.getText()), 5000));

        // 其余 9 次在别处用掉，屏幕上仍显示 9：服务器拒绝这次任务
        for (int i = 0; i < 9; i++) {
            // Each direct doAIFilter call with style 61 on the uploaded URL must succeed (ret 0);
            // together they use up the 9 remaining uses outside the screen.
            assertEquals(0, Api.getInstance().getApiService().doAIFilter(field(screen, "mFilterImageUrl"), 61, 0).toBlocking().first().getRet());
        }
        // The label still reads 9, so the refusal comes only from the server's reply, which must
        // still end in the quota dialog.
        screen.findViewById(R.id.llayout_generate).performClick();
        assertNotNull(AppRunner.waitForFragment(screen, AIQuotaPromptDialog.class));
    }

    /**
     * Signs in from the host, writes a 400x300 photo and opens the filter screen for it, then
     * waits for both styles. It returns the controller so that tests can drive the lifecycle.
     */
    private ActivityController<AIFilterActivity> signedInWithPhoto() throws Exception {
        LoginActivity.launchActivity(mHost);
        AppRunner.signInWithWeChat(mHost);
        String path = AppRunner.writePhoto(mHost, "filter", 400, 300);
        com.elrebex.base.manager.FunctionManager.getInstance().handlePhoto(mHost, "TOOL_TYPE_AI_FILTER", null, path);
        ActivityController<AIFilterActivity> controller = AppRunner.follow(mHost, AIFilterActivity.class);
        RecyclerView styles = controller.get().findViewById(R.id.recyv_style_list);
        assertTrue(AppRunner.waitFor(() -> styles.getAdapter().getItemCount() == 2, 5000));
        return controller;
    }

    /** Taps the first sample of the picker once the server's samples are in. */
    static PhotoAndSamplePickerActivity openSample(PhotoAndSamplePickerActivity picker) {
        RecyclerView grid = picker.findViewById(R.id.recyv_photo_and_sample_list);
        // Ready means the grid's first row holds a nested photo list with exactly one child, the
        // sample, which is then clicked.
        assertTrue(AppRunner.waitFor(() -> grid.getChildCount() > 0
                && ((RecyclerView) grid.getChildAt(0).findViewById(R.id.recyv_photo_list)).getChildCount() == 1, 5000));
        ((RecyclerView) grid.getChildAt(0).findViewById(R.id.recyv_photo_list)).getChildAt(0).performClick();
        return picker;
    }

    /** Confirms the non-VIP save prompt and returns the picture written into the album. */
    static Bitmap saveThroughPrompt(FragmentActivity screen) {
        // The album count must reach exactly 1, so this relies on nothing having been saved
        // earlier in the same test.
        DesignSavePromptDialog prompt = AppRunner.waitForFragment(screen, DesignSavePromptDialog.class);
        assertNotNull(prompt);
        prompt.getDialog().findViewById(R.id.clayout_sd_save).performClick();
        assertTrue(AppRunner.waitFor(() -> MediaPhotos.savedCount() == 1, 5000));
        return MediaPhotos.savedPhoto(0);
    }

    /** Share of pixels from (fx, fy) to the lower right corner that differ clearly between the two pictures. */
    static float differs(Bitmap a, Bitmap b, float fx, float fy) {
        int n = 0;
        int d = 0;
        // Samples every second pixel in both directions from the fractional start: a 400x300 image
        // with fx 0.8 and fy 0.9 starts at (320, 270) and checks 40 x 15 = 600 pixels.
        for (int y = (int) (a.getHeight() * fy); y < a.getHeight(); y += 2) {
            for (int x = (int) (a.getWidth() * fx); x < a.getWidth(); x += 2) {
                int p = a.getPixel(x, y);
                int q = b.getPixel(x, y);
                n++;
                // A pixel counts when its summed absolute RGB gap exceeds 30, with alpha ignored;
                // b is read at a's coordinates, so it must be at least as large as a.
                if (Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q)) + Math.abs(Color.blue(p) - Color.blue(q)) > 30) {
                    d++;
                }
            }
        }
        // Returns 0 instead of dividing by zero when the start lies past the edge, for example
        // with fx 1.
        return n == 0 ? 0 : d / (float) n;
    }

    /**
     * The drawable is cast to BitmapDrawable, so any other drawable type throws
     * ClassCastException.
     */
    static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /**
     * One event at the view's centre, in the view's own coordinates, with down time and event time
     * equal.
     */
    static void touch(View view, int action) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
