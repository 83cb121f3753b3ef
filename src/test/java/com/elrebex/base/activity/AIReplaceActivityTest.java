/*
 * Robolectric tests that drive the AI replace flow end to end. AIReplaceActivity is opened either
 * through the sample picker or through FunctionManager, and the test brushes a stroke onto its
 * PhotoInpaintView with synthetic touch events before tapping generate. It then builds
 * AIReplaceGenerateActivity by hand from the captured intent and reads its private result bitmap
 * through AIFilterActivityTest.field. The static helpers result, changed and scribble are
 * package-private so other tests can call them.
 */
package com.elrebex.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.R;
import com.elrebex.base.api.Api;
import com.elrebex.base.manager.FunctionManager;
import com.elrebex.base.ui.PhotoInpaintView;
import com.elrebex.shoppic.AppRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** AI replace: brush a mask on the photo, a prompt or a reference photo, the server repaints the masked part, save, report. */
@RunWith(RobolectricTestRunner.class)
public class AIReplaceActivityTest {
    /**
     * Bare host activity. Screens under test are launched from it and picked up with
     * AppRunner.follow, which creates the activity the host started.
     */
    private FragmentActivity mHost;

    /**
     * Runs before each test in this order: start the server, finish the deferred application
     * setup, grant permissions, reset the account, seed the album, and only then create the host
     * activity.
     */
    @Before
    public void setUp() throws Exception {
        AppRunner.startServer();
        BaseApplication.getDefaultApplication().laterInitialize();
        // Grants both the older storage permissions and READ_MEDIA_IMAGES, so the photo screens
        // find their permission already granted whichever one they check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppRunner.resetAccount();
        MediaPhotos.setUp();
        mHost = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @Test
    public void sampleWithoutMaskShowsTheGuideThenTheBrushedPartIsReplacedByARandomPromptAndSaved() {
        PhotoAndSamplePickerActivity.launchActivity(mHost, "TOOL_TYPE_AI_REPLACE");
        PhotoAndSamplePickerActivity picker = AIFilterActivityTest.openSample(AppRunner.follow(mHost, PhotoAndSamplePickerActivity.class).get());
        AIReplaceActivity replace = AppRunner.follow(picker, AIReplaceActivity.class).get();
        PhotoInpaintView view = replace.findViewById(R.id.customv_inpaint_view);
        // The inpaint view loads its bitmap asynchronously, so the test waits up to 5 s before
        // touching it.
        assertTrue(AppRunner.waitFor(() -> view.getBitmap() != null, 5000));
        View guide = replace.findViewById(R.id.llayout_scribble_guide);
        // The scribble guide is expected to hide by itself within 4 s of the photo showing.
        assertTrue(AppRunner.waitFor(() -> guide.getVisibility() == View.GONE, 4000));
        View generate = replace.findViewById(R.id.llayout_generate);
        // Generate stays disabled while there is neither a prompt nor a reference photo.
        assertFalse(generate.isEnabled());

        replace.findViewById(R.id.txt_random_prompt).performClick();
        String prompt = ((EditText) replace.findViewById(R.id.et_prompt)).getText().toString();
        assertFalse(prompt.isEmpty());
        assertTrue(generate.isEnabled());

        // 未涂抹：登录后显示涂抹引导，不进入生成
        generate.performClick();
        AppRunner.signInWithWeChat(replace);
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertNull(shadowOf(replace).getNextStartedActivity());

        // A stroke records an undoable step, which is why undo becomes enabled.
        scribble(view);
        assertTrue(replace.findViewById(R.id.imgv_undo).isEnabled());
        // The original bitmap is kept so the result can be compared with it pixel by pixel.
        Bitmap origin = view.getBitmap();
        generate.performClick();
        Intent next = shadowOf(replace).getNextStartedActivity();
        assertEquals(AIReplaceGenerateActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric only records the started intent, so the generate screen has to be built from
        // it explicitly.
        AIReplaceGenerateActivity screen = Robolectric.buildActivity(AIReplaceGenerateActivity.class, next).setup().get();
        Bitmap result = result(screen);
        // Equal widths show the result comes back at the photo's own scale.
        assertEquals(origin.getWidth(), result.getWidth());
        // 只有涂抹的中间一带被替换
        assertTrue(changed(origin, result, origin.getWidth() / 2, origin.getHeight() / 2));
        // Pixel (3,3) lies in a corner, far from the stroke that runs from 40% to 60% of the width
        // across the middle row.
        assertFalse(changed(origin, result, 3, 3));

        assertTrue(AppRunner.waitFor(() -> screen.findViewById(R.id.llayout_remake_and_save).getVisibility() == View.VISIBLE, 3000));
        screen.findViewById(R.id.imgv_feedback).performClick();
        assertEquals(FeedbackActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.llayout_save).performClick();
        // AIFilterActivityTest.saveThroughPrompt handles the prompt that appears on save and
        // returns the saved image. It must match the result width.
        assertEquals(result.getWidth(), AIFilterActivityTest.saveThroughPrompt(screen).getWidth());
    }

    @Test
    public void aReferencePhotoTakesThePlaceOfThePromptAndLeavingCancelsTheTask() throws Exception {
        // A 300x300 album photo, chosen below by AIPhotoEditingTest.pickPhoto as the reference.
        MediaPhotos.add("Camera", "ref", 300, 300);
        // Signs in up front so that tapping generate goes straight to the generate screen.
        LoginActivity.launchActivity(mHost);
        AppRunner.signInWithWeChat(mHost);
        // A 400x300 photo is written and handed to FunctionManager with the replace tool type. The
        // null argument is passed as it stands.
        FunctionManager.getInstance().handlePhoto(mHost, "TOOL_TYPE_AI_REPLACE", null, AppRunner.writePhoto(mHost, "replace", 400, 300));
        AIReplaceActivity replace = AppRunner.follow(mHost, AIReplaceActivity.class).get();
        PhotoInpaintView view = replace.findViewById(R.id.customv_inpaint_view);
        assertTrue(AppRunner.waitFor(() -> view.getBitmap() != null, 5000));
        ((EditText) replace.findViewById(R.id.et_prompt)).setText("a cat");

        replace.findViewById(R.id.llayout_upload_ref_image).performClick();
        AIPhotoEditingTest.pickPhoto(replace);
        assertEquals("", ((EditText) replace.findViewById(R.id.et_prompt)).getText().toString());
        assertEquals(View.VISIBLE, replace.findViewById(R.id.clayout_preview_ref_image).getVisibility());
        assertTrue(replace.findViewById(R.id.llayout_generate).isEnabled());

        scribble(view);
        replace.findViewById(R.id.llayout_generate).performClick();
        Intent next = shadowOf(replace).getNextStartedActivity();
        assertEquals("", next.getStringExtra("EXTRA_AI_PROMPT"));
        // The controller is kept so the screen can later be paused, stopped and destroyed in
        // lifecycle order.
        ActivityController<AIReplaceGenerateActivity> controller = Robolectric.buildActivity(AIReplaceGenerateActivity.class, next).setup();
        AIReplaceGenerateActivity screen = controller.get();
        Bitmap result = result(screen);
        // 参考图（白底红块）贴进涂抹区域
        int p = result.getPixel(result.getWidth() / 2, result.getHeight() / 2);
        // The centre pixel must be strongly red and weakly green, so it comes from the reference
        // photo.
        assertTrue(Color.red(p) > 200 && Color.green(p) < 80);
        assertNotNull(AIFilterActivityTest.field(screen, "mReferenceImageUrl"));

        AppRunner.waitFor(() -> screen.findViewById(R.id.llayout_remake_and_save).getVisibility() == View.VISIBLE, 3000);
        // Remake starts a fresh task, and the test waits until its id lands in mTaskId.
        screen.findViewById(R.id.llayout_remake).performClick();
        assertTrue(AppRunner.waitFor(() -> AIFilterActivityTest.field(screen, "mTaskId") != null, 5000));
        String taskId = AIFilterActivityTest.field(screen, "mTaskId");
        controller.pause().stop().destroy();
        // A condition that is never true turns waitFor into a plain 500 ms pause, giving the
        // cancel time to reach the server.
        AppRunner.waitFor(() -> false, 500);
        // The server is asked directly about the task id, and the test expects ret 2 once the
        // screen is gone.
        assertEquals(2, Api.getInstance().getApiService().getAIReplaceResult(taskId).toBlocking().first().getRet());
    }

    /**
     * Polls up to 10 s for the private mReplaceResultBitmap field and fails the test if it stays
     * null.
     */
    static Bitmap result(AIReplaceGenerateActivity screen) {
        assertTrue(AppRunner.waitFor(() -> AIFilterActivityTest.field(screen, "mReplaceResultBitmap") != null, 10000));
        return AIFilterActivityTest.field(screen, "mReplaceResultBitmap");
    }

    /**
     * Sums the absolute red, green and blue differences at one pixel and ignores alpha. For
     * example, (100,100,100) against (130,120,110) sums 30+20+10 = 60, which is not more than 60
     * and so counts as unchanged.
     */
    static boolean changed(Bitmap a, Bitmap b, int x, int y) {
        int p = a.getPixel(x, y);
        int q = b.getPixel(x, y);
        return Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q)) + Math.abs(Color.blue(p) - Color.blue(q)) > 60;
    }

    /** A brush stroke across the middle of the shown photo. */
    static void scribble(View view) {
        // Coordinates come from the view's laid-out size. On a 1000 px wide view the stroke runs
        // from x = 400 to 600, in eight moves of 25 px, 16 ms apart. If the width is 0, every
        // point collapses to x = 0.
        float y = view.getHeight() / 2f;
        float x0 = view.getWidth() * 0.4f;
        float x1 = view.getWidth() * 0.6f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 8; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 8, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 160, MotionEvent.ACTION_UP, x1, y, 0));
        // A 100 ms pause lets the view finish handling the stroke before the caller checks undo or
        // generate.
        AppRunner.waitFor(() -> false, 100);
    }
}
