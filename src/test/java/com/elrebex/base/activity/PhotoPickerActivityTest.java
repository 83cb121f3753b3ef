/*
 * Robolectric tests for the photo pickers, each driven the way a user reaches it. Each test starts
 * from a reset account and a media store seeded with three photos: two in "Camera" and one in
 * "Screenshots". Permission prompts are answered by hand through answer, which checks the request
 * code, drains the activities started so far and calls onRequestPermissionsResult. Photo grids are
 * counted through their RecyclerView children. The screen that opens next is read from the
 * shadow's queue of started activities, which is why helpers consume that queue in a fixed order.
 */
package com.elrebex.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.R;
import com.elrebex.shoppic.AppRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;

/** The photo pickers: albums from the media store, the camera tile, the storage and camera permissions. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPickerActivityTest {
    /**
     * Both the old and the new image-read permission are granted together, so the picker sees
     * storage access whichever of the two it checks.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES};

    @Before
    public void setUp() throws Exception {
        AppRunner.resetAccount();
        AppRunner.installProviders();
        BaseApplication.getDefaultApplication().laterInitialize();
        // The seeded photos fix the counts the tests expect. The full grid shows 4 items (camera
        // tile plus 3 photos), and the album list shows 3 entries (all photos, Camera,
        // Screenshots).
        MediaPhotos.setUp();
        MediaPhotos.add("Camera", "beach", 300, 200);
        MediaPhotos.add("Screenshots", "chat", 200, 400);
        MediaPhotos.add("Camera", "portrait", 400, 600);
    }

    @Test
    public void albumsShowAllPhotosFirstAndAPickedPhotoGoesToTheTool() throws Exception {
        // Storage is not granted yet here, so the picker must ask for it with request code 10160
        // before loading anything.
        PhotoPickerActivity picker = pickerOfTheModifySizeTool();
        // 存储权限：申请、同意后加载相册
        grant(picker, 10160, STORAGE);
        RecyclerView grid = picker.findViewById(R.id.recyv_photo_list);
        // Four children means the camera tile plus the three seeded photos.
        assertTrue(AppRunner.waitFor(() -> grid.getChildCount() == 4, 5000));

        RecyclerView albums = picker.findViewById(R.id.recyv_album_list);
        // Tapping the title opens the album list that is counted next.
        picker.findViewById(R.id.txt_photo_list).performClick();
        assertTrue(AppRunner.waitFor(() -> albums.getAdapter().getItemCount() == 3 && albums.getChildCount() > 1, 3000));
        assertTrue(albumName(albums, 0).startsWith(picker.getString(R.string.full_photos)));
        assertTrue(albumName(albums, 1).startsWith("Camera"));
        albums.getChildAt(1).performClick();
        // 拍照格 + 相机相册的两张（新的在前）
        assertTrue(AppRunner.waitFor(() -> grid.getAdapter().getItemCount() == 3 && grid.getChildCount() == 3, 3000));

        // Child 0 is the camera tile and child 1 is the newer "portrait" (400x600), so child 2 is
        // "beach". That is why the editor's design width must be 300.
        grid.getChildAt(2).performClick();
        assertTrue(PhotoMattingActivityTest.started(picker, EditActivity.class));
        assertEquals(300, PhotoMattingActivityTest.designOfTheEditor().get("width").getAsInt());
    }

    @Test
    public void cameraTileTakesAPhotoWithTheSystemCamera() throws Exception {
        // Storage is granted before the picker opens, so the only permission request left is the
        // camera's, with code 10161.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        PhotoPickerActivity picker = pickerOfTheModifySizeTool();
        RecyclerView grid = picker.findViewById(R.id.recyv_photo_list);
        assertTrue(AppRunner.waitFor(() -> grid.getChildCount() == 4, 5000));
        // Child 0 is the camera tile, and tapping it triggers the camera permission request.
        grid.getChildAt(0).performClick();
        grant(picker, 10161, Manifest.permission.CAMERA);

        ShadowActivity.IntentForResult camera = cameraStartedBy(picker);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 320x240 JPEG is written to the URI the picker passed in EXTRA_OUTPUT. The result then
        // carries no data Intent, so the editor's width of 320 can only come from the file at that
        // URI.
        Bitmap shot = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.BLUE);
        try (OutputStream out = picker.getContentResolver().openOutputStream(output)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(picker).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertTrue(PhotoMattingActivityTest.started(picker, EditActivity.class));
        assertEquals(320, PhotoMattingActivityTest.designOfTheEditor().get("width").getAsInt());
    }

    @Test
    public void refusedPermissionsShowNoAlbumAndOpenNoCamera() {
        // 拒绝存储权限：只有示例图，没有相册照片
        PhotoAndSamplePickerActivity samples = Robolectric.buildActivity(PhotoAndSamplePickerActivity.class,
                new Intent().putExtra("EXTRA_DATAS", "TOOL_TYPE_MATTING")).setup().get();
        // The always-false condition makes waitFor simply wait the full second, giving
        // asynchronous loading time to finish before the count is read.
        deny(samples, 10160, STORAGE);
        AppRunner.waitFor(() -> false, 1000);
        RecyclerView grid = samples.findViewById(R.id.recyv_photo_and_sample_list);
        // One item is left: the sample row, with no camera tile and no album photos.
        assertEquals(1, grid.getAdapter().getItemCount());

        // 拒绝相机权限：提示，不打开相机
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        PhotoPickerActivity picker = pickerOfTheModifySizeTool();
        RecyclerView photos = picker.findViewById(R.id.recyv_photo_list);
        assertTrue(AppRunner.waitFor(() -> photos.getChildCount() == 4, 5000));
        photos.getChildAt(0).performClick();
        deny(picker, 10161, Manifest.permission.CAMERA);
        assertEquals(picker.getString(R.string.no_camera_permission), ShadowToast.getTextOfLatestToast());
        // cameraStartedBy returns null only when no ACTION_IMAGE_CAPTURE intent was started for a
        // result.
        assertNull(cameraStartedBy(picker));
    }

    @Test
    public void aServerSampleIsMattedLikeAPhoto() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        PhotoAndSamplePickerActivity picker = Robolectric.buildActivity(PhotoAndSamplePickerActivity.class,
                new Intent().putExtra("EXTRA_DATAS", "TOOL_TYPE_MATTING")).setup().get();
        RecyclerView grid = picker.findViewById(R.id.recyv_photo_and_sample_list);
        // 第一行：服务器的示例图；其后：拍照格和相册的三张
        assertTrue(AppRunner.waitFor(() -> grid.getAdapter().getItemCount() == 5 && grid.getChildCount() > 0, 5000));
        // Samples sit in a nested RecyclerView inside the first row, so the sample is reached
        // through that row's own list.
        RecyclerView samples = grid.getChildAt(0).findViewById(R.id.recyv_photo_list);
        assertTrue(AppRunner.waitFor(() -> samples.getChildCount() == 1, 5000));
        samples.getChildAt(0).performClick();

        PhotoMattingActivity matting = AppRunner.follow(picker, PhotoMattingActivity.class).get();
        // The matting screen must finish within 10 seconds, and only then is the template list
        // expected to be started from it.
        assertTrue(AppRunner.waitFor(matting::isFinishing, 10000));
        AppRunner.follow(matting, MattingTemplateListActivity.class);
    }

    @Test
    public void spliceTakesTwoPhotosOrMoreAndBatchMattingTakesEachPhotoOnce() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // With storage granted beforehand, importer already waits for the three photos, so
        // children 0 and 1 here are two different photos.
        PhotoPickerAndImportActivity splice = importer(PhotoPickerAndImportActivity::launchActivityForSplice);
        RecyclerView grid = splice.findViewById(R.id.recyv_photo_list);
        grid.getChildAt(0).performClick();
        // Splice keeps confirm disabled until a second photo is picked.
        assertFalse(splice.findViewById(R.id.imgv_confirm).isEnabled());
        grid.getChildAt(1).performClick();
        assertTrue(splice.findViewById(R.id.imgv_confirm).isEnabled());
        splice.findViewById(R.id.imgv_confirm).performClick();
        assertTrue(PhotoMattingActivityTest.started(splice, PhotoSpliceActivity.class));

        PhotoPickerAndImportActivity batch = importer(PhotoPickerAndImportActivity::launchActivityForBatchMatting);
        RecyclerView photos = batch.findViewById(R.id.recyv_photo_list);
        // The same photo is tapped twice. The assertions then require confirm to be enabled and
        // the started intent to list exactly one path.
        photos.getChildAt(0).performClick();
        photos.getChildAt(0).performClick();
        assertTrue(batch.findViewById(R.id.imgv_confirm).isEnabled());
        batch.findViewById(R.id.imgv_confirm).performClick();
        Intent matting = shadowOf(batch).getNextStartedActivity();
        assertEquals(1, matting.getStringArrayListExtra("EXTRA_PHOTO_PATH_LIST").size());
    }

    /**
     * Opens an import picker through the given static launcher from a bare FragmentActivity host
     * and returns it once three grid children are shown. Storage must already be granted, and
     * three children here means the three seeded photos with no camera tile.
     */
    private static PhotoPickerAndImportActivity importer(java.util.function.Consumer<android.content.Context> launch) {
        androidx.fragment.app.FragmentActivity main = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity.class).setup().get();
        launch.accept(main);
        PhotoPickerAndImportActivity picker = AppRunner.follow(main, PhotoPickerAndImportActivity.class).get();
        RecyclerView grid = picker.findViewById(R.id.recyv_photo_list);
        assertTrue(AppRunner.waitFor(() -> grid.getChildCount() == 3, 5000));
        return picker;
    }

    /** Toolbox -> modify size: the album picker for that tool. */
    private static PhotoPickerActivity pickerOfTheModifySizeTool() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.txt_ai_tool).performClick();
        RecyclerView tools = main.findViewById(R.id.recyv_construction_list);
        assertTrue(AppRunner.waitFor(() -> AIBackgroundTest.childWithText(tools, main.getString(R.string.modify_dimension)) != null, 3000));
        AIBackgroundTest.childWithText(tools, main.getString(R.string.modify_dimension)).performClick();
        return AppRunner.follow(main, PhotoPickerActivity.class).get();
    }

    private static String albumName(RecyclerView albums, int index) {
        // Callers compare this text by prefix, so any text after the album name does not matter.
        return ((TextView) albums.getChildAt(index).findViewById(R.id.txt_name)).getText().toString();
    }

    /** The system's permission window: the activity asked for PERMISSIONS with CODE, the user allows. */
    private static void grant(Activity activity, int code, String... permissions) {
        // The permissions are also granted on the application, so later permission checks by the
        // activity succeed as well.
        answer(activity, code, PackageManager.PERMISSION_GRANTED, permissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private static void deny(Activity activity, int code, String... permissions) {
        answer(activity, code, PackageManager.PERMISSION_DENIED, permissions);
    }

    /**
     * Answers the activity's most recent permission request with one result for every permission
     * it asked for. The assertion fails the test if the last request used a different code, for
     * example 10160 when 10161 was expected.
     */
    private static void answer(Activity activity, int code, int result, String... permissions) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(code, request.requestCode);
        int[] results = new int[request.requestedPermissions.length];
        // The results array matches the requested permissions rather than the permissions
        // argument, because onRequestPermissionsResult pairs the two arrays by index.
        java.util.Arrays.fill(results, result);
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // 系统的权限窗口关闭
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
        activity.onRequestPermissionsResult(code, request.requestedPermissions, results);
    }

    /** The system camera the activity started for a result, if it did. */
    private static ShadowActivity.IntentForResult cameraStartedBy(Activity activity) {
        // Each call pops one activity started for a result, so intents ahead of the camera one are
        // consumed and lost to later checks.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(next.intent.getAction())) {
                return next;
            }
        }
        return null;
    }
}
