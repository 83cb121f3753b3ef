/*
 * Robolectric tests for the photo inpaint screen in its two modes, eliminate and remove watermark,
 * driven against the local server that AppRunner starts. Each test builds a blank host activity
 * with a generated 600x400 photo, opens the screen through FunctionManager.handlePhoto, and then
 * drives it by clicks and synthetic touch strokes. The static helpers scribble, differs,
 * lastAlbumPhoto and dialog are also called by the HD and mask refine tests. They give a reusable
 * stroke, a pixel-difference measure, the last saved album photo and a lookup of a shown dialog
 * fragment.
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
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.Const;
import com.elrebex.base.R;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.manager.BroadcastReceiverManager;
import com.elrebex.base.manager.FunctionManager;
import com.elrebex.base.manager.LoginManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.model.HandleImageResult;
import com.elrebex.base.ui.PhotoInpaintView;
import com.elrebex.base.ui.dialog.AIQuotaPromptDialog;
import com.elrebex.base.ui.dialog.DesignSavePromptDialog;
import com.elrebex.base.util.FileUtil;
import com.elrebex.shoppic.AppRunner;
import com.elrebex.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Eliminate pen (mode 0) and remove watermark (mode 1). */
@RunWith(RobolectricTestRunner.class)
public class PhotoInpaintActivityTest {
    /**
     * Plain activity that launches the screen under test; its started intents are read back
     * through shadowOf by the AppRunner helpers.
     */
    private FragmentActivity mHost;
    /**
     * Path of the generated source photo, shared by every test in this class.
     */
    private String mPhotoPath;

    /**
     * Order matters: the server and the app's late initialisation must be up before the account is
     * reset and a photo is written through the host.
     */
    @Before
    public void setUp() throws Exception {
        AppRunner.startServer();
        BaseApplication.getDefaultApplication().laterInitialize();
        // Storage and media permissions are granted up front so the screen's photo loading does
        // not stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppRunner.resetAccount();
        mHost = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Writes a 600x400 photo named "inpaint" and returns its path.
        mPhotoPath = AppRunner.writePhoto(mHost, "inpaint", 600, 400);
    }

    @Test
    public void scribbleUndoRedoInpaintThenSaveAfterSignInWithPromptAndWatermark() throws Exception {
        PhotoInpaintActivity screen = open("TOOL_TYPE_ELIMINATE");
        PhotoInpaintView view = screen.findViewById(R.id.customv_inpaint_view);
        // The screen opens in scribble marking with the brush tool, and save stays disabled until
        // an inpaint result exists.
        assertTrue(screen.findViewById(R.id.txt_scribble_mark).isSelected());
        assertTrue(screen.findViewById(R.id.flayout_brush).isSelected());
        assertFalse(screen.findViewById(R.id.txt_save).isEnabled());
        // Kept before any stroke so the inpainted bitmap can be compared with it afterwards.
        Bitmap origin = view.getBitmap();

        // A stroke from 10% to 50% of the view width, so the mask covers a wide band.
        scribble(view, 0.1f, 0.5f);
        View undo = screen.findViewById(R.id.imgv_undo);
        View redo = screen.findViewById(R.id.imgv_redo);
        assertTrue(undo.isEnabled());
        undo.performClick();
        assertFalse(view.hasScribbleBitmap());
        assertTrue(redo.isEnabled());
        redo.performClick();
        assertTrue(view.hasScribbleBitmap());
        screen.findViewById(R.id.flayout_eraser).performClick();
        assertEquals(PhotoInpaintView.SCRIBBLE_MODE_ERASE, view.getScribbleMode());
        screen.findViewById(R.id.flayout_brush).performClick();
        assertEquals(PhotoInpaintView.SCRIBBLE_MODE_PATH, view.getScribbleMode());

        // While the server inpaint runs, the top bar is covered by a mask; the test sees it
        // appear, then waits for save to enable and the mask to go.
        screen.findViewById(R.id.llayout_inpaint).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.flayout_topbar_mask).getVisibility());
        assertTrue(AppRunner.waitFor(() -> screen.findViewById(R.id.txt_save).isEnabled(), 10000));
        assertEquals(View.GONE, screen.findViewById(R.id.flayout_topbar_mask).getVisibility());
        // More than 0.2% of the sampled pixels must change clearly, proving the inpaint result
        // replaced the original.
        assertTrue(differs(origin, view.getBitmap(), 0f, 0f) > 0.002f);
        Bitmap result = view.getBitmap();

        // 保存：未登录 -> 登录 -> 非会员提示 -> 带小水印存入相册
        MediaPhotos.setUp();
        List<Integer> events = new ArrayList<>();
        // Collects every broadcast event code the app sends, so the save can be checked for code
        // 66.
        BroadcastReceiverManager.getInstance().registerEventReceive((code, intent) -> events.add(code));
        // Clicking save while signed out leads to sign-in; the save prompt only appears after
        // signInWithWeChat returns.
        screen.findViewById(R.id.txt_save).performClick();
        AppRunner.signInWithWeChat(screen);
        DesignSavePromptDialog prompt = dialog(screen, DesignSavePromptDialog.class);
        assertNotNull(prompt);
        prompt.getDialog().findViewById(R.id.clayout_sd_save).performClick();
        assertTrue(AppRunner.waitFor(screen::isFinishing, 5000));
        assertTrue(events.contains(66));
        Bitmap saved = lastAlbumPhoto();
        assertEquals(result.getWidth(), saved.getWidth());
        // Only the lower-right corner (from 80% width, 90% height) must differ by over 2%, where
        // the watermark goes; the whole image must differ by under 1%.
        assertTrue("watermark in the lower right corner", differs(result, saved, 0.8f, 0.9f) > 0.02f);
        assertTrue(differs(result, saved, 0f, 0f) < 0.01f);
    }

    @Test
    public void personItemAndTextMarksComeFromServerSegmentation() {
        PhotoInpaintActivity screen = open("TOOL_TYPE_ELIMINATE");
        PhotoInpaintView view = screen.findViewById(R.id.customv_inpaint_view);
        TextView found = screen.findViewById(R.id.txt_found_objects_prompt);

        screen.findViewById(R.id.txt_item_mark).performClick();
        // The item list being non-null marks the end of the segmentation request.
        assertTrue(AppRunner.waitFor(() -> view.getItemSegmentList() != null, 10000));
        assertEquals(PhotoInpaintView.SCRIBBLE_MODE_ITEM_SEGMENT_CONTOURS, view.getScribbleMode());
        // In contour mode the brush and eraser row is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.llayout_brush_and_eraser).getVisibility());
        assertEquals(screen.getString(R.string.found_objects_format, 1), found.getText().toString());
        // 人物列表由同一次分割得出（替身服务器只给出 "subject" 类）
        screen.findViewById(R.id.txt_person_mark).performClick();
        assertEquals(screen.getString(R.string.found_objects_format, 0), found.getText().toString());
        // With zero persons found, select-all is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.txt_select_all_objects).getVisibility());

        screen.findViewById(R.id.txt_text_mark).performClick();
        assertTrue(AppRunner.waitFor(() -> view.getTextSegmentList() != null, 10000));
        assertEquals(screen.getString(R.string.found_objects_format, 1), found.getText().toString());
        // Select-all turns every found text region into the scribble mask, which also enables
        // undo.
        screen.findViewById(R.id.txt_select_all_objects).performClick();
        assertTrue(view.hasScribbleBitmap());
        assertTrue(screen.findViewById(R.id.imgv_undo).isEnabled());

        screen.findViewById(R.id.llayout_inpaint).performClick();
        assertTrue(AppRunner.waitFor(() -> screen.findViewById(R.id.txt_save).isEnabled(), 10000));
        // After inpainting, the text marks are cleared, so the count reads 0.
        screen.findViewById(R.id.txt_text_mark).performClick();
        assertEquals(screen.getString(R.string.found_objects_format, 0), found.getText().toString());
    }

    @Test
    public void inpaintThatCannotStartUnlocksTheScreen() throws Exception {
        PhotoInpaintActivity screen = open("TOOL_TYPE_ELIMINATE");
        PhotoInpaintView view = screen.findViewById(R.id.customv_inpaint_view);
        scribble(view);
        // 临时目录不可写：doImageInpainting 返回 false
        File temp = new File(Const.TEMP_IMAGE_PATH);
        // A plain file is put where the temp image directory should be, so nothing can be written
        // inside it.
        FileUtil.deleteDirOrFile(temp.getAbsolutePath());
        temp.getParentFile().mkdirs();
        assertTrue(temp.createNewFile());
        // The finally block removes the blocking file even if the click throws, so later tests can
        // use the temp directory.
        try {
            screen.findViewById(R.id.llayout_inpaint).performClick();
            // The condition never holds, so the call only serves as a 300 ms pause for the failure
            // handling to run.
            AppRunner.waitFor(() -> false, 300);
        } finally {
            temp.delete();
        }
        assertEquals(View.GONE, screen.findViewById(R.id.flayout_topbar_mask).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.flayout_bottombar_mask).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.llayout_anim).getVisibility());
        assertEquals(screen.getString(R.string.inpaint_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(view.hasScribbleBitmap());
        // 可再次涂抹
        view.undoInpaint();
        scribble(view);
        assertTrue(view.hasScribbleBitmap());
    }

    @Test
    public void removeWatermarkAsksForSignInThenRunsTheServerTask() {
        PhotoInpaintActivity screen = open("TOOL_TYPE_REMOVE_WATERMARK");
        assertEquals(View.GONE, screen.findViewById(R.id.txt_remove_wmk_mark).getVisibility());
        // The pending flag is set before sign-in and cleared to RESULT_FLAG_NULL once the sign-in
        // has consumed it.
        assertEquals(LoginManager.RESULT_FLAG_EXECUTE_REMOVE_WATERMARK, LoginManager.getInstance().getLoginResultFlag());
        AppRunner.signInWithWeChat(screen);
        assertEquals(LoginManager.RESULT_FLAG_NULL, LoginManager.getInstance().getLoginResultFlag());
        assertTrue(AppRunner.waitFor(() -> screen.findViewById(R.id.txt_save).isEnabled(), 10000));
        // After the watermark removal finishes, the remove-watermark mark is disabled and marking
        // falls back to scribble.
        assertFalse(screen.findViewById(R.id.txt_remove_wmk_mark).isEnabled());
        assertTrue(screen.findViewById(R.id.txt_scribble_mark).isSelected());
        assertEquals(View.GONE, screen.findViewById(R.id.flayout_topbar_mask).getVisibility());

        // 示例的结果图取不到：界面解锁
        PhotoInpaintActivity.launchActivityWithSample(mHost, mPhotoPath, "md5", mPhotoPath + ".missing", PhotoInpaintActivity.MODE_REMOVE_WATERMARK);
        PhotoInpaintActivity sample = AppRunner.follow(mHost, PhotoInpaintActivity.class).get();
        // 去水印结束后回到线条模式
        assertTrue(AppRunner.waitFor(() -> sample.findViewById(R.id.txt_scribble_mark).isSelected(), 5000));
        assertEquals(View.GONE, sample.findViewById(R.id.flayout_topbar_mask).getVisibility());
    }

    @Test
    public void removeWatermarkWithoutQuotaShowsTheQuotaDialogAndLeavingCancelsTheTask() throws Exception {
        LoginActivity.launchActivity(mHost);
        AppRunner.signInWithWeChat(mHost);
        // Quota is set before opening, since the screen reads it when it starts.
        setQuota(0);
        PhotoInpaintActivity noQuota = open("TOOL_TYPE_REMOVE_WATERMARK");
        assertNotNull(dialog(noQuota, AIQuotaPromptDialog.class));
        assertEquals(View.GONE, noQuota.findViewById(R.id.flayout_topbar_mask).getVisibility());

        setQuota(1);
        // Started directly with quota 1 so that this time the task is sent to the server.
        FunctionManager.getInstance().handlePhoto(mHost, "TOOL_TYPE_REMOVE_WATERMARK", null, mPhotoPath);
        ActivityController<PhotoInpaintActivity> controller = Robolectric.buildActivity(PhotoInpaintActivity.class,
                shadowOf(mHost).getNextStartedActivity()).setup();
        // The task id is private, so it is read by reflection; it is non-null once the server has
        // accepted the task.
        Field taskField = PhotoInpaintActivity.class.getDeclaredField("mRemoveWmkTaskId");
        taskField.setAccessible(true);
        assertTrue(AppRunner.waitFor(() -> get(taskField, controller.get()) != null, 5000));
        String taskId = get(taskField, controller.get());
        // Destroying the screen while the task is still pending is what should cancel it on the
        // server.
        controller.pause().stop().destroy();

        // 服务器上的任务已取消
        final Integer[] ret = {null};
        // Polls the result endpoint for up to 5 s; each round waits 200 ms for the async response
        // and passes only once the returned ret is 2.
        assertTrue(AppRunner.waitFor(() -> {
            Api.getInstance().getAIRemoveWatermarkResult(taskId).subscribe(new ApiListener<BaseResponse<HandleImageResult>>() {
                @Override
                public void onResponse(BaseResponse<HandleImageResult> response) {
                    ret[0] = response.getRet();
                }
            });
            AppRunner.waitFor(() -> false, 200);
            return ret[0] != null && ret[0] == 2;
        }, 5000));
    }

    /**
     * Opens the given tool for the shared photo and returns the screen once its inpaint view holds
     * the bitmap, so callers can draw at once.
     */
    private PhotoInpaintActivity open(String toolType) {
        FunctionManager.getInstance().handlePhoto(mHost, toolType, null, mPhotoPath);
        PhotoInpaintActivity screen = AppRunner.follow(mHost, PhotoInpaintActivity.class).get();
        PhotoInpaintView view = screen.findViewById(R.id.customv_inpaint_view);
        assertTrue(AppRunner.waitFor(() -> view.getBitmap() != null, 3000));
        return screen;
    }

    /** The signed-in (non-VIP) user's remaining uses, on the stand-in server and in the app. */
    private static void setQuota(int fileDownload) throws Exception {
        // Reflects into the server's private token-to-user map and finds the current user by the
        // app's token.
        Field users = StandInServer.class.getDeclaredField("USERS_BY_TOKEN");
        users.setAccessible(true);
        Object user = ((Map<?, ?>) users.get(null)).get(UserManager.getInstance().getToken());
        Field quota = user.getClass().getDeclaredField("fileDownload");
        quota.setAccessible(true);
        quota.setInt(user, fileDownload);
        // The app's cached user info is changed as well, so both sides see the same remaining
        // count without a refresh.
        UserManager.getInstance().getUserInfo().fileDownload = fileDownload;
    }

    /**
     * Reads a private String field; a reflection failure fails the test as an AssertionError.
     */
    private static String get(Field field, Object target) {
        try {
            return (String) field.get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** A stroke across the middle of the shown photo. */
    static void scribble(View view) {
        // 42% to 58% of the width at half height.
        scribble(view, 0.42f, 0.58f);
    }

    /**
     * FROM and TO are fractions of the view width; the stroke runs along the horizontal centre
     * line. For a 1000 px wide view with 0.1 and 0.5 it runs from x 100 to 500: a down, eight
     * moves 50 px and 16 ms apart, then an up at 160 ms.
     */
    static void scribble(View view, float from, float to) {
        float y = view.getHeight() / 2f;
        float x0 = view.getWidth() * from;
        float x1 = view.getWidth() * to;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        // i runs 1..8, so the last move lands exactly on x1 before the up event.
        for (int i = 1; i <= 8; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 8, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 160, MotionEvent.ACTION_UP, x1, y, 0));
        // A 100 ms pause lets the view finish processing the stroke before the caller checks its
        // state.
        AppRunner.waitFor(() -> false, 100);
    }

    /** Share of pixels from (fx, fy) to the lower right corner that differ clearly between the two pictures. */
    static float differs(Bitmap a, Bitmap b, float fx, float fy) {
        // n counts sampled pixels, d the clearly different ones.
        int n = 0;
        int d = 0;
        // Every second row and column is sampled. For a 600x400 bitmap with fx 0.8 and fy 0.9, x
        // runs 480..598 and y 360..398, giving 60 x 20 = 1200 samples. The loop bounds come from
        // A, so B must be at least as large.
        for (int y = (int) (a.getHeight() * fy); y < a.getHeight(); y += 2) {
            for (int x = (int) (a.getWidth() * fx); x < a.getWidth(); x += 2) {
                int p = a.getPixel(x, y);
                int q = b.getPixel(x, y);
                // Sum of absolute channel differences, 0..765; alpha is ignored.
                int diff = Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q)) + Math.abs(Color.blue(p) - Color.blue(q));
                n++;
                // A sum above 60 counts as a clear difference, so small shifts from resampling or
                // compression do not count.
                if (diff > 60) {
                    d++;
                }
            }
        }
        // If the start fractions leave no pixels, 0 is returned instead of dividing by zero.
        return n == 0 ? 0 : d / (float) n;
    }

    /** The photo last saved into the album (the media store of MediaPhotos keeps it under Pictures). */
    static Bitmap lastAlbumPhoto() {
        // Exactly one photo must have been saved since MediaPhotos.setUp().
        assertEquals(1, MediaPhotos.savedCount());
        File[] files = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Pictures").listFiles();
        // Picks the file with the newest modification time, and keeps the first file on ties.
        File last = files[0];
        for (File f : files) {
            if (f.lastModified() > last.lastModified()) {
                last = f;
            }
        }
        return BitmapFactory.decodeFile(last.getAbsolutePath());
    }

    /**
     * Returns the first fragment of the given type attached to the activity, or null if none is
     * found.
     */
    static <T extends DialogFragment> T dialog(FragmentActivity activity, Class<T> type) {
        // A 200 ms pause first, so a dialog shown asynchronously has been added before the
        // fragment list is read.
        AppRunner.waitFor(() -> false, 200);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }
}
