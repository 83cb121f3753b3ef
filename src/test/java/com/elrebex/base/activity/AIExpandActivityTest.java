/*
 * Drives the AI expand tool end to end under Robolectric against the server that AppRunner starts.
 * Each test opens the expand screen in one of two ways: through the sample picker, or by handing a
 * written photo to FunctionManager. It then reads the private canvas stage by reflection to check
 * its size after ratio, custom-size, undo and redo changes. Tapping generate is checked through
 * the extras of the next started Intent, and the first test builds the generate screen from that
 * Intent to check the returned bitmap and the save. setUp prepares, in order, the server, late app
 * init, storage permissions, a reset account, the media store and a plain host activity.
 */
package com.elrebex.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.R;
import com.elrebex.base.edit.CanvasEditStage;
import com.elrebex.base.manager.FunctionManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.ui.dialog.AIQuotaPromptDialog;
import com.elrebex.base.ui.edit.EditCustomSizeDialog;
import com.elrebex.shoppic.AppRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AI expand: the photo on a canvas of the chosen ratio or size (undo/redo), then the server fills the canvas, save. */
@RunWith(RobolectricTestRunner.class)
public class AIExpandActivityTest {
    /**
     * Plain host activity that every flow starts from; AppRunner.follow is given this host to
     * reach the screen it launched.
     */
    private FragmentActivity mHost;

    @Before
    public void setUp() throws Exception {
        AppRunner.startServer();
        BaseApplication.getDefaultApplication().laterInitialize();
        // Both the older storage permissions and the newer media-images one are granted on the
        // application shadow before any screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppRunner.resetAccount();
        MediaPhotos.setUp();
        // setup() takes the host through create, start and resume, so it is a live activity before
        // anything is launched from it.
        mHost = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /**
     * Sample path: the picker is opened for the expand tool, its first sample is chosen, then the
     * 1:1 entry. Generate is tapped while signed out and sign-in follows, after which the next
     * started activity must be the generate screen with a square target.
     */
    @Test
    public void sampleIsPlacedOnASquareCanvasExpandedAfterSignInAndSaved() {
        PhotoAndSamplePickerActivity.launchActivity(mHost, "TOOL_TYPE_AI_EXPAND");
        PhotoAndSamplePickerActivity picker = AIFilterActivityTest.openSample(AppRunner.follow(mHost, PhotoAndSamplePickerActivity.class).get());
        AIExpandActivity expand = AppRunner.follow(picker, AIExpandActivity.class).get();
        CanvasEditStage stage = stage(expand);
        // Position 2 in the size list is taken as 1:1; equal stage width and height confirm the
        // canvas turned square.
        tapSize(expand, 2); // 1:1
        assertEquals(stage.getStageWidth(), stage.getStageHeight());

        expand.findViewById(R.id.llayout_generate).performClick();
        AppRunner.signInWithWeChat(expand);
        Intent next = shadowOf(expand).getNextStartedActivity();
        assertEquals(AIExpandGenerateActivity.class.getName(), next.getComponent().getClassName());
        int width = next.getIntExtra("EXTRA_AI_EXPAND_TARGET_WIDTH", 0);
        assertEquals(width, next.getIntExtra("EXTRA_AI_EXPAND_TARGET_HEIGHT", 0));
        // 照片缩放到画布的80%并居中
        int shownWidth = next.getIntExtra("EXTRA_AI_EXPAND_IMAGE_WIDTH", 0);
        // Worked example: a 1000 px canvas gives a shown photo of about 800 px and an X offset of
        // (1000 - 800) / 2 = 100; the delta of 2 absorbs rounding in the int extras.
        assertEquals(width * 0.8f, shownWidth, 2f);
        assertEquals((width - shownWidth) / 2f, next.getIntExtra("EXTRA_AI_EXPAND_IMAGE_POSITION_X", 0), 2f);

        AIExpandGenerateActivity screen = Robolectric.buildActivity(AIExpandGenerateActivity.class, next).setup().get();
        // mExpandResultBitmap is private, so it is polled by reflection for up to 10 seconds until
        // the generate screen has set it.
        assertTrue(AppRunner.waitFor(() -> AIFilterActivityTest.field(screen, "mExpandResultBitmap") != null, 10000));
        Bitmap result = AIFilterActivityTest.field(screen, "mExpandResultBitmap");
        assertEquals(width, result.getWidth());
        assertEquals(width, result.getHeight());
        // 扩展出的边缘不再透明
        assertEquals(255, Color.alpha(result.getPixel(2, 2)));
        assertTrue(AppRunner.waitFor(() -> screen.findViewById(R.id.llayout_remake_and_save).getVisibility() == View.VISIBLE, 3000));

        screen.findViewById(R.id.llayout_save).performClick();
        // saveThroughPrompt confirms the non-VIP save dialog and returns the album picture; its
        // width must equal the canvas width, so the save keeps the expanded size.
        Bitmap saved = AIFilterActivityTest.saveThroughPrompt(screen);
        assertEquals(width, saved.getWidth());
    }

    /**
     * Ratio and custom size change the stage; undo and redo step through those changes; and the
     * generate Intent carries the custom target.
     */
    @Test
    public void ratioAndCustomSizeChangeTheCanvasAndAreUndone() throws Exception {
        AIExpandActivity expand = openWithPhoto(400, 300);
        CanvasEditStage stage = stage(expand);
        // A 400x300 photo opens on a 426x320 stage, which keeps its 4:3 shape (426 / 320 ≈ 1.33).
        assertEquals(426, stage.getStageWidth());
        assertEquals(320, stage.getStageHeight());
        View undo = expand.findViewById(R.id.imgv_undo);
        View redo = expand.findViewById(R.id.imgv_redo);
        // Nothing has been changed yet, so undo starts disabled.
        assertFalse(undo.isEnabled());

        // Position 8 is taken as 9:16, and the stage is checked as a ratio within 0.01 rather than
        // as exact pixels.
        tapSize(expand, 8); // 9:16
        assertEquals(9f / 16f, stage.getStageWidth() / (float) stage.getStageHeight(), 0.01f);
        assertTrue(undo.isEnabled());
        // Undo brings back the 426-wide stage and enables redo; redo then applies 9:16 again.
        undo.performClick();
        assertEquals(426, stage.getStageWidth());
        assertTrue(redo.isEnabled());
        redo.performClick();
        assertEquals(9f / 16f, stage.getStageWidth() / (float) stage.getStageHeight(), 0.01f);

        // 自定义尺寸（320..1600）
        tapSize(expand, 0);
        // Position 0 opens the custom size dialog as a fragment, so the test waits for it instead
        // of reading it at once.
        EditCustomSizeDialog dialog = AppRunner.waitForFragment(expand, EditCustomSizeDialog.class);
        assertNotNull(dialog);
        // The lock is toggled before typing, and afterwards the stage must be exactly 1000x700, a
        // shape unrelated to the 9:16 set before.
        dialog.getDialog().findViewById(R.id.imgv_lock).performClick();
        ((EditText) dialog.getDialog().findViewById(R.id.et_input_width)).setText("1000");
        ((EditText) dialog.getDialog().findViewById(R.id.et_input_height)).setText("700");
        dialog.getDialog().findViewById(R.id.imgv_confirm).performClick();
        // The condition is constant false and its result is ignored, so the call serves only as a
        // 200 ms pause before the stage is read.
        AppRunner.waitFor(() -> false, 200);
        assertEquals(1000, stage.getStageWidth());
        assertEquals(700, stage.getStageHeight());

        // Sign-in is done from the host here, so the generate tap below starts the generate screen
        // directly, and its Intent must carry the 1000x700 target.
        LoginActivity.launchActivity(mHost);
        AppRunner.signInWithWeChat(mHost);
        expand.findViewById(R.id.llayout_generate).performClick();
        Intent next = shadowOf(expand).getNextStartedActivity();
        assertEquals(1000, next.getIntExtra("EXTRA_AI_EXPAND_TARGET_WIDTH", 0));
        assertEquals(700, next.getIntExtra("EXTRA_AI_EXPAND_TARGET_HEIGHT", 0));
    }

    @Test
    public void withoutQuotaTheQuotaDialogShowsAndNothingStarts() throws Exception {
        LoginActivity.launchActivity(mHost);
        AppRunner.signInWithWeChat(mHost);
        AIExpandActivity expand = openWithPhoto(400, 300);
        // stage() is called only to wait until the photo element is in place before generate is
        // tapped.
        stage(expand);
        // fileDownload is zeroed on the signed-in user's info just before the tap; the quota
        // dialog must then appear, and no activity may be started.
        UserManager.getInstance().getUserInfo().fileDownload = 0;
        expand.findViewById(R.id.llayout_generate).performClick();
        assertNotNull(AppRunner.waitForFragment(expand, AIQuotaPromptDialog.class));
        assertEquals(null, shadowOf(expand).getNextStartedActivity());
    }

    /**
     * Writes a width x height photo through AppRunner, hands its path to FunctionManager for the
     * expand tool with a null third argument, and returns the expand activity it launched.
     */
    private AIExpandActivity openWithPhoto(int width, int height) throws Exception {
        FunctionManager.getInstance().handlePhoto(mHost, "TOOL_TYPE_AI_EXPAND", null, AppRunner.writePhoto(mHost, "expand", width, height));
        return AppRunner.follow(mHost, AIExpandActivity.class).get();
    }

    /**
     * Waits up to 5 seconds for the private mEditPhotoElement to be set, then returns the private
     * mEditStage; both are read through AIFilterActivityTest.field.
     */
    private static CanvasEditStage stage(AIExpandActivity expand) {
        assertTrue(AppRunner.waitFor(() -> AIFilterActivityTest.field(expand, "mEditPhotoElement") != null, 5000));
        return AIFilterActivityTest.field(expand, "mEditStage");
    }

    /** A tap on the size list's item at POSITION (the list reacts to touches, not clicks). */
    private static void tapSize(AIExpandActivity expand, int position) {
        RecyclerView sizes = expand.findViewById(R.id.recyv_size_list);
        // A holder exists only for laid-out rows, so the test waits for one; if none appears, the
        // list is scrolled to the position and waited on again.
        AppRunner.waitFor(() -> sizes.findViewHolderForAdapterPosition(position) != null, 1000);
        RecyclerView.ViewHolder holder = sizes.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            sizes.scrollToPosition(position);
            AppRunner.waitFor(() -> sizes.findViewHolderForAdapterPosition(position) != null, 1000);
            holder = sizes.findViewHolderForAdapterPosition(position);
        }
        View item = holder.itemView;
        // getLeft and getTop are relative to the list, so the tap lands at the item's centre in
        // the list's own coordinates; an item with left 300 and width 200 is hit at x = 400.
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // DOWN and UP share the down time t, with UP 50 ms later at the same point, so the list
        // sees one short tap.
        sizes.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        sizes.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Pause of 200 ms so the stage can react to the tap before the caller checks it.
        AppRunner.waitFor(() -> false, 200);
    }
}
