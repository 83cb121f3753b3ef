package com.elrebex.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.R;
import com.elrebex.base.adapter.AIBackgroundMakeListAdapter;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.model.AIPaintingResult;
import com.elrebex.base.model.AIBackgroundMakeDetail;
import com.elrebex.base.model.MattingResult;
import com.elrebex.shoppic.AppRunner;
import com.elrebex.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** AI background: a matted photo gets backgrounds generated on the server, saved to the album and opened in the editor. */
@RunWith(RobolectricTestRunner.class)
public class AIBackgroundTest {
    @Before
    public void setUp() throws Exception {
        AppRunner.resetAccount();
        AppRunner.installProviders();
        BaseApplication.getDefaultApplication().laterInitialize();
        // Read and write storage plus media-image permissions are granted up front, so album reads
        // and saving a result do not stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Gives every test a fresh set of album photos; the download step later depends on
        // savedCount starting from zero.
        MediaPhotos.setUp();
    }

    @Test
    public void backgroundIsGeneratedSavedToTheAlbumAndOpenedInTheEditor() throws Exception {
        // A single 400x600 album photo; the toolbox picker later expects three cells and picks the
        // one at index 2.
        MediaPhotos.add("Camera", "person", 400, 600);
        AIBackgroundTemplateListActivity templates = templateChosenFromTheToolbox();
        AIBackgroundMakeActivity make = AppRunner.follow(templates, AIBackgroundMakeActivity.class).get();
        List<AIBackgroundMakeDetail> items = items(make);
        // Opening the make screen creates exactly one item for the chosen template.
        assertEquals(1, items.size());
        AIBackgroundMakeDetail item = items.get(0);
        assertTrue(AppRunner.waitFor(() -> item.status == AIBackgroundMakeDetail.MAKE_STATUS_SUCCEED, 20000));
        // The preview is 1200 wide, three times the 400-pixel photo, so the probe at x 600 below
        // sits on the horizontal centre.
        assertEquals(1200, item.resultPreviewBitmap.getWidth());
        // 主体（红块）留在中间，四周换成了按模板算出的背景
        Bitmap studio = item.resultPreviewBitmap;
        // Red above 200 and green below 60 means the subject's red block survived compositing.
        assertTrue(Color.red(studio.getPixel(600, 600)) > 200 && Color.green(studio.getPixel(600, 600)) < 60);
        // The corner at 10,10 no longer being white shows the photo's surroundings were replaced.
        assertTrue(studio.getPixel(10, 10) != Color.WHITE);

        // 再生成一张
        make.findViewById(R.id.llayout_generate_more).performClick();
        // Checked with no wait: the click appends the new item synchronously, and items holds the
        // adapter's live list, so items.get(1) sees it.
        assertEquals(2, items.size());
        assertTrue(AppRunner.waitFor(() -> items.get(1).status == AIBackgroundMakeDetail.MAKE_STATUS_SUCCEED, 20000));

        // 下载到相册（非 VIP：保存提示框，标清保存）
        RecyclerView list = make.findViewById(R.id.recyv_make_list);
        // waitFor with a condition that is never true just lets the main looper run for 300 ms, so
        // the list lays out its rows before getChildAt(0).
        AppRunner.waitFor(() -> false, 300);
        list.getChildAt(0).findViewById(R.id.imgv_download).performClick();
        // The same pause lets the save prompt's DialogFragment be added before lastDialog looks
        // for it.
        AppRunner.waitFor(() -> false, 300);
        DialogFragment prompt = lastDialog(make);
        prompt.getDialog().findViewById(R.id.clayout_sd_save).performClick();
        assertTrue(AppRunner.waitFor(() -> MediaPhotos.savedCount() == 1, 5000));

        // 在编辑器里打开，保存后回到模板页：第一个作品
        list.getChildAt(0).findViewById(R.id.imgv_edit).performClick();
        // A one-element array lets the polling lambda keep the intent it popped, since a lambda
        // cannot assign a local variable.
        Intent[] next = {null};
        // Every poll consumes one started intent, so any activity started before the editor is
        // skipped until the editor's intent shows up or 10 s pass.
        assertTrue(AppRunner.waitFor(() -> (next[0] = shadowOf(make).getNextStartedActivity()) != null
                && EditActivity.class.getName().equals(next[0].getComponent().getClassName()), 10000));
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, next[0]).setup().get();
        RecyclerView layers = editor.findViewById(R.id.recyv_layer);
        // Saving is only attempted once the editor has loaded at least one layer.
        assertTrue(AppRunner.waitFor(() -> layers.getAdapter().getItemCount() > 0, 15000));
        editor.findViewById(R.id.txt_save).performClick();
        // Saving in the editor finishes the make screen.
        assertTrue(AppRunner.waitFor(make::isFinishing, 10000));
        // The first finished work sends the template screen on to FirstWorksFinishActivity.
        assertTrue(PhotoMattingActivityTest.started(templates, FirstWorksFinishActivity.class));

        // 另一个模板（分类里的）：另一种背景
        RecyclerView entries = templates.findViewById(R.id.recyv_entry_list);
        // Row 1 of the entry list holds the categories; it is scrolled in and polled until its
        // inner template list has bound a cell.
        entries.scrollToPosition(1);
        assertTrue(AppRunner.waitFor(() -> entries.getChildCount() > 1
                && ((RecyclerView) entries.getChildAt(1).findViewById(R.id.recyv_template_list)).getChildCount() > 0, 5000));
        ((RecyclerView) entries.getChildAt(1).findViewById(R.id.recyv_template_list)).getChildAt(0).performClick();
        // The click on the category template starts a new make screen from the same template list,
        // and its first item is tracked.
        AIBackgroundMakeDetail garden = items(AppRunner.follow(templates, AIBackgroundMakeActivity.class).get()).get(0);
        assertTrue(AppRunner.waitFor(() -> garden.status == AIBackgroundMakeDetail.MAKE_STATUS_SUCCEED, 20000));
        // A different template must produce a different background at the same corner pixel.
        assertTrue(garden.resultPreviewBitmap.getPixel(10, 10) != studio.getPixel(10, 10));
    }

    @Test
    public void aGenerationThatFailedIsRetriedOnTap() throws Exception {
        MediaPhotos.add("Camera", "person", 400, 600);
        AIBackgroundTemplateListActivity templates = templateChosenFromTheToolbox();
        // 服务器连不上：上传失败，这一项失败
        int port = Integer.parseInt(StandInServer.baseUrl().replaceAll(".*:(\\d+)/$", "$1"));
        StandInServer.stop();
        AIBackgroundMakeActivity make;
        // finally restarts the server even when an assertion fails, so the steps after the block
        // and later tests can still reach it.
        try {
            make = AppRunner.follow(templates, AIBackgroundMakeActivity.class).get();
            assertTrue(AppRunner.waitFor(() -> items(make).get(0).status == AIBackgroundMakeDetail.MAKE_STATUS_FAILED, 10000));
            // 重试时仍连不上：又是失败
            ((RecyclerView) make.findViewById(R.id.recyv_make_list)).getChildAt(0).performClick();
            assertEquals(AIBackgroundMakeDetail.MAKE_STATUS_PROCESSING, items(make).get(0).status);
            assertTrue(AppRunner.waitFor(() -> items(make).get(0).status == AIBackgroundMakeDetail.MAKE_STATUS_FAILED, 10000));
        } finally {
            StandInServer.start(port);
        }
        ((RecyclerView) make.findViewById(R.id.recyv_make_list)).getChildAt(0).performClick();
        assertEquals(AIBackgroundMakeDetail.MAKE_STATUS_PROCESSING, items(make).get(0).status);
        assertTrue(AppRunner.waitFor(() -> items(make).get(0).status == AIBackgroundMakeDetail.MAKE_STATUS_SUCCEED, 20000));
    }

    @Test
    public void leavingCancelsTheGenerationInProgress() {
        // Uses the pre-matted entry, so no album photo or toolbox steps are needed.
        ActivityController<AIBackgroundMakeActivity> make = AppRunner.follow(templatesSignedIn(), AIBackgroundMakeActivity.class);
        AIBackgroundMakeDetail item = items(make.get()).get(0);
        // Waits until the server has handed out a task id while the item is still processing, so
        // leaving interrupts a task that is running.
        assertTrue(AppRunner.waitFor(() -> item.taskId != null && item.status == AIBackgroundMakeDetail.MAKE_STATUS_PROCESSING, 10000));
        // Drives the make screen through pause, stop and destroy as if the user left it.
        make.pause().stop().destroy();
        // A 1 s pause gives the cancel request time to reach the server before the task is
        // queried.
        AppRunner.waitFor(() -> false, 1000);

        // 服务器上这个任务已取消
        int[] ret = {-1};
        Api.getInstance().getAIBackgroundResult(item.taskId).subscribe(new ApiListener<BaseResponse<AIPaintingResult>>() {
            @Override
            public void onResponse(BaseResponse<AIPaintingResult> response) {
                ret[0] = response.getRet();
            }
        });
        assertTrue(AppRunner.waitFor(() -> ret[0] != -1, 5000));
        // The test treats ret 0 as a normal result, so a non-zero code for this task id shows the
        // server no longer serves it as a live task.
        assertTrue(ret[0] != 0);
    }

    @Test
    public void repairAndResizeGenerateAgain() {
        AIBackgroundMakeActivity make = AppRunner.follow(templatesSignedIn(), AIBackgroundMakeActivity.class).get();
        assertTrue(AppRunner.waitFor(() -> items(make).get(0).status == AIBackgroundMakeDetail.MAKE_STATUS_SUCCEED, 20000));

        // 修复抠图：编辑后确认，重新生成一项
        make.findViewById(R.id.txt_matting_repair).performClick();
        // The repair button starts PhotoEditActivity for a result; it is built from that intent.
        PhotoEditActivity repair = openForResult(make, PhotoEditActivity.class);
        // Confirm is pressed only once it becomes enabled, within 5 s.
        assertTrue(AppRunner.waitFor(() -> repair.findViewById(R.id.imgv_confirm).isEnabled(), 5000));
        repair.findViewById(R.id.imgv_confirm).performClick();
        returnResult(make, repair);
        // Returning from repair appends a second item instead of replacing the first.
        assertEquals(2, items(make).size());
        assertTrue(AppRunner.waitFor(() -> items(make).get(1).status == AIBackgroundMakeDetail.MAKE_STATUS_SUCCEED, 20000));

        // 修改尺寸：1:1（800x800），重新生成一项
        make.findViewById(R.id.txt_canvas_size).performClick();
        EditDimensionActivity resize = openForResult(make, EditDimensionActivity.class);
        RecyclerView sizes = resize.findViewById(R.id.recyv_size_list);
        // More than 10 size entries must be loaded before the 1:1 entry at position 3 can be
        // reached.
        assertTrue(AppRunner.waitFor(() -> sizes.getAdapter().getItemCount() > 10, 5000));
        sizes.scrollToPosition(3);
        assertTrue(AppRunner.waitFor(() -> sizes.getLayoutManager().findViewByPosition(3) != null, 3000));
        // The size list takes taps through a touch listener, so performClick on the row would not
        // select it.
        tap(sizes, sizes.getLayoutManager().findViewByPosition(3));
        resize.findViewById(R.id.imgv_confirm).performClick();
        returnResult(make, resize);
        assertEquals(3, items(make).size());
        assertEquals(800, items(make).get(2).targetWidth);
        assertTrue(AppRunner.waitFor(() -> items(make).get(2).status == AIBackgroundMakeDetail.MAKE_STATUS_SUCCEED, 20000));
        assertEquals(800, items(make).get(2).resultPreviewBitmap.getHeight());
    }

    @Test
    public void customBackgroundFromAReferencePhotoIsGeneratedAndReported() throws Exception {
        MediaPhotos.add("Camera", "garden", 300, 300);
        // Camera permission is granted as well before the custom screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AIBackgroundTemplateListActivity templates = templatesSignedIn();
        // 自定义：上传参考图
        templates.findViewById(R.id.txt_custom).performClick();
        AIBackgroundCustomActivity custom = AppRunner.follow(templates, AIBackgroundCustomActivity.class).get();
        // Generate stays disabled until a reference image has been picked.
        assertFalse(custom.findViewById(R.id.llayout_generate).isEnabled());
        custom.findViewById(R.id.imgv_upload_ref_image1).performClick();
        PhotoPickerActivity picker = openForResult(custom, PhotoPickerActivity.class);
        RecyclerView grid = picker.findViewById(R.id.recyv_photo_list);
        // The grid shows two cells for the one album photo, and the second one is picked.
        assertTrue(AppRunner.waitFor(() -> grid.getChildCount() == 2, 5000));
        grid.getChildAt(1).performClick();
        returnResult(custom, picker);
        assertTrue(custom.findViewById(R.id.llayout_generate).isEnabled());
        custom.findViewById(R.id.llayout_generate).performClick();

        AIBackgroundMakeActivity make = AppRunner.follow(custom, AIBackgroundMakeActivity.class).get();
        assertTrue(AppRunner.waitFor(() -> items(make).get(0).status == AIBackgroundMakeDetail.MAKE_STATUS_SUCCEED, 20000));

        // 举报：选一张结果图，去反馈页
        make.findViewById(R.id.imgv_feedback).performClick();
        // The feedback button opens a screen for choosing which result image to report.
        ImageSelectionActivity selection = AppRunner.follow(make, ImageSelectionActivity.class).get();
        RecyclerView images = selection.findViewById(R.id.recyv_image_list);
        // One generated item means exactly one selectable image.
        assertTrue(AppRunner.waitFor(() -> images.getChildCount() == 1, 3000));
        images.getChildAt(0).performClick();
        selection.findViewById(R.id.txt_confirm).performClick();
        // Confirming the selection starts FeedbackActivity directly, not for a result.
        Intent feedback = shadowOf(selection).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
    }

    /** The template list as matting opens it for a photo with a 200x300 subject at 100,150; signed in with WeChat. */
    static AIBackgroundTemplateListActivity templatesSignedIn() {
        // The photo is white with a red 200x300 block, and the matting result draws the same block
        // on its own bitmap, so the subject is red in both.
        Bitmap photo = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        MattingResult matting = new MattingResult();
        matting.resultBitmap = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
        // Rect(100, 150, 300, 450) spans 200x300 from 100,150, the middle of the 400x600 photo.
        matting.cropArea = new Rect(100, 150, 300, 450);
        new Canvas(photo).drawRect(matting.cropArea, paint(Color.RED));
        new Canvas(matting.resultBitmap).drawRect(matting.cropArea, paint(Color.RED));
        // A blank FragmentActivity stands where the matting screen would be, only to launch the
        // template list.
        FragmentActivity matted = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AIBackgroundTemplateListActivity.launchActivity(matted, photo, false, matting);
        AIBackgroundTemplateListActivity templates = AppRunner.follow(matted, AIBackgroundTemplateListActivity.class).get();

        // A package record for com.tencent.mm is installed in the shadow package manager, so
        // lookups of that package succeed before signInWithWeChat runs.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = weChat.packageName;
        shadowOf(templates.getPackageManager()).installPackage(weChat);
        AppRunner.signInWithWeChat();

        RecyclerView entries = templates.findViewById(R.id.recyv_entry_list);
        // Clicks the first template of row 0 only after that row's inner template list has bound
        // at least one cell.
        assertTrue(AppRunner.waitFor(() -> entries.getChildCount() > 0
                && ((RecyclerView) entries.getChildAt(0).findViewById(R.id.recyv_template_list)).getChildCount() > 0, 5000));
        ((RecyclerView) entries.getChildAt(0).findViewById(R.id.recyv_template_list)).getChildAt(0).performClick();
        return templates;
    }

    private static Paint paint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        return paint;
    }

    /** Starts the activity FROM started for a result. */
    static <T extends Activity> T openForResult(Activity from, Class<T> type) {
        // Drains started-for-result intents one at a time; entries for other classes are dropped,
        // and running out ends in the AssertionError below.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(from).getNextStartedActivityForResult()) != null; ) {
            if (next.intent.getComponent() != null && type.getName().equals(next.intent.getComponent().getClassName())) {
                return Robolectric.buildActivity(type, next.intent).setup().get();
            }
        }
        throw new AssertionError(type.getSimpleName() + " was not started for a result");
    }

    /** Waits until CHILD has finished and hands its result to FROM, as the system does. */
    static void returnResult(Activity from, Activity child) {
        // The child must be finishing within 10 s, otherwise there is no result to hand back.
        assertTrue(AppRunner.waitFor(child::isFinishing, 10000));
        Intent started = child.getIntent();
        // The child's own starting intent is passed so the shadow can match it with the request
        // code the parent used, then delivers the child's result code and data.
        shadowOf(from).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** A finger tap on ITEM of LIST (lists that take taps through a touch listener). */
    static void tap(RecyclerView list, View item) {
        // Left and top are relative to the list, so this is the row's centre in the list's
        // coordinates, where dispatchTouchEvent expects it.
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        // Up follows down by 50 ms at the same point, so the list sees a tap, not a drag.
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        list.dispatchTouchEvent(down);
        list.dispatchTouchEvent(up);
        // Lets the looper run 300 ms so the list handles the tap before the caller goes on.
        AppRunner.waitFor(() -> false, 300);
    }

    /** Toolbox -> AI background -> the album photo -> matting -> the first recommended template -> sign-in; make comes next. */
    static AIBackgroundTemplateListActivity templateChosenFromTheToolbox() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.txt_ai_tool).performClick();
        RecyclerView tools = main.findViewById(R.id.recyv_ai_creation_list);
        // The AI tools list is polled until a row holding the "AI background" string appears.
        assertTrue(AppRunner.waitFor(() -> childWithText(tools, main.getString(R.string.ai_background)) != null, 3000));
        childWithText(tools, main.getString(R.string.ai_background)).performClick();

        PhotoAndSamplePickerActivity picker = AppRunner.follow(main, PhotoAndSamplePickerActivity.class).get();
        RecyclerView grid = picker.findViewById(R.id.recyv_photo_and_sample_list);
        // Three cells: two of them are not album photos, and index 2 is the album photo the test
        // added.
        assertTrue(AppRunner.waitFor(() -> grid.getChildCount() == 3, 5000));
        grid.getChildAt(2).performClick();
        PhotoMattingActivity matting = AppRunner.follow(picker, PhotoMattingActivity.class).get();
        // Matting finishes its own screen when it is done, and the template list is then started
        // from it.
        assertTrue(AppRunner.waitFor(matting::isFinishing, 15000));

        AIBackgroundTemplateListActivity templates = AppRunner.follow(matting, AIBackgroundTemplateListActivity.class).get();
        RecyclerView entries = templates.findViewById(R.id.recyv_entry_list);
        // 推荐模板在前，分类在后
        assertTrue(AppRunner.waitFor(() -> entries.getAdapter().getItemCount() == 2 && entries.getChildCount() > 0
                && ((RecyclerView) entries.getChildAt(0).findViewById(R.id.recyv_template_list)).getChildCount() > 0, 5000));
        ((RecyclerView) entries.getChildAt(0).findViewById(R.id.recyv_template_list)).getChildAt(0).performClick();
        AppRunner.signInWithWeChat(templates);
        return templates;
    }

    static List<AIBackgroundMakeDetail> items(AIBackgroundMakeActivity make) {
        // Returns the adapter's own list, so later additions and status changes show through
        // without calling this again.
        return ((AIBackgroundMakeListAdapter) ((RecyclerView) make.findViewById(R.id.recyv_make_list)).getAdapter()).getMakeDetailList();
    }

    /** The child of GROUP holding a text view with TEXT. */
    static View childWithText(ViewGroup group, String text) {
        // Only direct children are returned; hasText searches each child's whole subtree.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (hasText(group.getChildAt(i), text)) {
                return group.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean hasText(View view, String text) {
        // contentEquals compares against any CharSequence, including styled text that equals would
        // reject.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static DialogFragment lastDialog(androidx.fragment.app.FragmentActivity activity) {
        DialogFragment last = null;
        // Fragments are walked in manager order and the last DialogFragment wins; it is null when
        // none is showing.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) {
                last = (DialogFragment) f;
            }
        }
        return last;
    }
}
