/*
 * Robolectric tests for the photo-to-HD screen against the local server: sign-in gating, the
 * server result shown in the compare view, and save with or without prompt and watermark. The
 * tests also cover sending the result to feedback, and leaving or failing on a sample. Each test
 * writes a 400x300 photo through a blank host and opens the screen through
 * FunctionManager.handlePhoto or the sample launcher. Pixel checks and album and dialog lookups
 * reuse the static helpers of PhotoInpaintActivityTest.
 */
package com.elrebex.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.R;
import com.elrebex.base.manager.BroadcastReceiverManager;
import com.elrebex.base.manager.FunctionManager;
import com.elrebex.base.manager.LoginManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.ui.PhotoCompareView;
import com.elrebex.base.ui.dialog.DesignSavePromptDialog;
import com.elrebex.shoppic.AppRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Photo to HD: sign-in, super resolution on the server, before/after view, save or report. */
@RunWith(RobolectricTestRunner.class)
public class PhotoMakeHDActivityTest {
    /**
     * Host that starts the HD screen, so its launch can be followed.
     */
    private FragmentActivity mHost;
    private String mPhotoPath;

    /**
     * Same order as the inpaint tests: server and app initialisation first, then a fresh account
     * and a 400x300 photo named "hd".
     */
    @Before
    public void setUp() throws Exception {
        AppRunner.startServer();
        BaseApplication.getDefaultApplication().laterInitialize();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppRunner.resetAccount();
        mHost = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        mPhotoPath = AppRunner.writePhoto(mHost, "hd", 400, 300);
    }

    @Test
    public void signInMakesHDShowsTheCompareViewThenSavesWithPromptAndWatermark() {
        PhotoMakeHDActivity screen = open();
        PhotoCompareView compare = screen.findViewById(R.id.customv_compare_view);
        assertNull(compare.getCompareBitmap());
        AppRunner.signInWithWeChat(screen);
        assertTrue(AppRunner.waitFor(() -> compare.getCompareBitmap() != null, 10000));
        Bitmap result = compare.getCompareBitmap();
        // The result is twice as wide as the shown photo, so the server output is a 2x upscale.
        assertEquals(2 * compare.getBitmap().getWidth(), result.getWidth());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llayout_continue_and_save).getVisibility());
        // Once the result is in, the save row shows and the scan animation is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.lottiev_anim_scan).getVisibility());

        MediaPhotos.setUp();
        List<Integer> events = new ArrayList<>();
        BroadcastReceiverManager.getInstance().registerEventReceive((code, intent) -> events.add(code));
        screen.findViewById(R.id.llayout_save).performClick();
        DesignSavePromptDialog prompt = PhotoInpaintActivityTest.dialog(screen, DesignSavePromptDialog.class);
        assertNotNull(prompt);
        prompt.getDialog().findViewById(R.id.clayout_sd_save).performClick();
        assertTrue(AppRunner.waitFor(screen::isFinishing, 5000));
        assertTrue(events.contains(66));
        Bitmap saved = PhotoInpaintActivityTest.lastAlbumPhoto();
        assertEquals(result.getWidth(), saved.getWidth());
        // The watermark region (from 80% width, 90% height) differs by over 2% of sampled pixels.
        assertTrue(PhotoInpaintActivityTest.differs(result, saved, 0.8f, 0.9f) > 0.02f);
    }

    @Test
    public void cancellingSignInClosesTheScreen() {
        PhotoMakeHDActivity screen = open();
        LoginActivity login = AppRunner.follow(screen, LoginActivity.class).get();
        login.onBackPressed();
        assertTrue(AppRunner.waitFor(screen::isFinishing, 2000));
    }

    @Test
    public void vipSavesWithoutPromptOrWatermarkAndReportSendsTheResultToFeedback() {
        LoginActivity.launchActivity(mHost);
        AppRunner.signInWithWeChat(mHost);
        // The VIP flag is set only in the app's cached user info, after sign-in and before the
        // screen opens.
        UserManager.getInstance().getUserInfo().isVip = 1;
        PhotoMakeHDActivity screen = open();
        PhotoCompareView compare = screen.findViewById(R.id.customv_compare_view);
        assertTrue(AppRunner.waitFor(() -> compare.getCompareBitmap() != null, 10000));
        Bitmap result = compare.getCompareBitmap();

        screen.findViewById(R.id.imgv_feedback).performClick();
        Intent feedback = shadowOf(screen).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        // The feedback intent carries a single file whose decoded width equals the HD result.
        ArrayList<String> photos = feedback.getStringArrayListExtra("EXTRA_PHOTO_PATH_LIST");
        assertEquals(1, photos.size());
        assertEquals(result.getWidth(), BitmapFactory.decodeFile(photos.get(0)).getWidth());

        MediaPhotos.setUp();
        screen.findViewById(R.id.llayout_save).performClick();
        assertNull(PhotoInpaintActivityTest.dialog(screen, DesignSavePromptDialog.class));
        assertTrue(AppRunner.waitFor(screen::isFinishing, 5000));
        Bitmap saved = PhotoInpaintActivityTest.lastAlbumPhoto();
        // Under 0.1% of sampled pixels may differ, so there is no watermark.
        assertTrue(PhotoInpaintActivityTest.differs(result, saved, 0f, 0f) < 0.001f);
    }

    @Test
    public void leavingASampleBeforeItsResultShowsDoesNotCrash() throws Exception {
        LoginActivity.launchActivity(mHost);
        AppRunner.signInWithWeChat(mHost);
        // 扫描动画每帧推动时钟：暂停帧，让示例结果的1秒延时留在返回之后
        ShadowChoreographer.setPaused(true);
        PhotoMakeHDActivity.launchActivityWithSample(mHost, mPhotoPath, mPhotoPath);
        ActivityController<PhotoMakeHDActivity> controller = AppRunner.follow(mHost, PhotoMakeHDActivity.class);
        PhotoCompareView compare = controller.get().findViewById(R.id.customv_compare_view);
        // Pumps the main looper 5 ms at a time with 20 ms of real sleep, up to 150 rounds, until
        // the source bitmap shows.
        for (int i = 0; i < 150 && compare.getBitmap() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(20);
        }
        assertNotNull(compare.getBitmap());

        // Back and full teardown come first; only then is the clock advanced 2 s, past the
        // sample's 1 s delay.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ShadowChoreographer.setPaused(false);
        // The pending result ran after destroy and left the compare view empty.
        assertNull(compare.getCompareBitmap());
    }

    @Test
    public void aSampleWhoseResultFailsToLoadStopsTheScan() {
        LoginActivity.launchActivity(mHost);
        AppRunner.signInWithWeChat(mHost);
        PhotoMakeHDActivity.launchActivityWithSample(mHost, mPhotoPath, mPhotoPath + ".missing");
        PhotoMakeHDActivity screen = AppRunner.follow(mHost, PhotoMakeHDActivity.class).get();
        String failed = screen.getString(R.string.inpaint_failed);
        assertTrue(AppRunner.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(View.GONE, screen.findViewById(R.id.lottiev_anim_scan).getVisibility());
    }

    /**
     * Opens the HD tool for the shared photo and returns the started screen.
     */
    private PhotoMakeHDActivity open() {
        FunctionManager.getInstance().handlePhoto(mHost, "TOOL_TYPE_HD", null, mPhotoPath);
        return AppRunner.follow(mHost, PhotoMakeHDActivity.class).get();
    }
}
