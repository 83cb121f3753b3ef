/*
 * Covers the AI painting screens against the test server. These are the template list and its
 * preview, the advanced page with reference photo, ratio, similarity and image count, the make
 * screen whose adapter holds per-image results, and the record list kept in LitePal. Flows start
 * from a plain host activity, either through FunctionManager or through the screens' launch
 * methods. Each started screen is then followed with AppRunner, or built from the captured Intent
 * when a result must be passed back. Checks read detail statuses, saved album photos, the
 * clipboard, Intent extras, and this user's database records, newest first.
 */
package com.elrebex.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.R;
import com.elrebex.base.adapter.AIPaintingMakeListAdapter;
import com.elrebex.base.api.Api;
import com.elrebex.base.manager.FunctionManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.model.AIPaintingMakeDetail;
import com.elrebex.base.model.AIPaintingRecord;
import com.elrebex.base.model.AIPaintingTemplateContent;
import com.elrebex.base.ui.dialog.AIQuotaPromptDialog;
import com.elrebex.base.ui.dialog.DesignSavePromptDialog;
import com.elrebex.shoppic.AppRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** AI painting: templates, prompt, advanced settings, generating, saving, records. */
@RunWith(RobolectricTestRunner.class)
public class AIPaintingTest {
    /**
     * Plain host activity from which painting, login and make screens are launched.
     */
    private FragmentActivity mHost;

    @Before
    public void setUp() throws Exception {
        AppRunner.startServer();
        BaseApplication.getDefaultApplication().laterInitialize();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // MediaPhotos is prepared before the account reset here, so album photos that a test adds
        // later are seen by the picker.
        MediaPhotos.setUp();
        AppRunner.resetAccount();
        mHost = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /**
     * Signed-out path: a random prompt is painted, the result is stored as one record, and that
     * record reopens in the make screen with the same prompt.
     */
    @Test
    public void promptIsPaintedAfterSignInAndKeptAsRecord() {
        AIPaintingActivity painting = openPainting();
        RecyclerView templates = painting.findViewById(R.id.recyv_template_list);
        // One template arrives from the server; generate is disabled while the prompt is empty,
        // and the random prompt button then fills the field.
        assertTrue(AppRunner.waitFor(() -> templates.getAdapter().getItemCount() == 1, 5000));
        assertFalse(painting.findViewById(R.id.llayout_generate_painting).isEnabled());
        painting.findViewById(R.id.txt_painting_random_prompt).performClick();
        String prompt = ((EditText) painting.findViewById(R.id.et_painting_prompt)).getText().toString();
        assertFalse(prompt.isEmpty());

        // 未登录：先登录，登录成功后继续生成
        painting.findViewById(R.id.llayout_generate_painting).performClick();
        // signIn follows the login page that the generate tap opened; the make screen is then
        // followed from the painting screen.
        signIn(painting);
        AIPaintingMakeActivity make = AppRunner.follow(painting, AIPaintingMakeActivity.class).get();
        AIPaintingMakeDetail detail = firstResult(make);
        assertEquals(AIPaintingMakeDetail.MAKE_STATUS_SUCCEED, detail.status);
        assertTrue(make.findViewById(R.id.llayout_save).isEnabled());

        // Exactly one record must exist for this user, holding the prompt and an image file whose
        // decoded width matches the result bitmap.
        List<AIPaintingRecord> records = records();
        assertEquals(1, records.size());
        assertEquals(prompt, records.get(0).prompt);
        assertEquals(detail.resultBitmap.getWidth(), BitmapFactory.decodeFile(records.get(0).imagePath).getWidth());

        // 记录列表 -> 打开记录
        painting.findViewById(R.id.imgv_records).performClick();
        AIPaintingRecordListActivity list = AppRunner.follow(painting, AIPaintingRecordListActivity.class).get();
        RecyclerView recordView = list.findViewById(R.id.recyv_record_list);
        assertTrue(AppRunner.waitFor(() -> recordView.getAdapter().getItemCount() == 1, 5000));
        // The list gets a fixed size and layout, so its row exists as a child before getChildAt(0)
        // is clicked.
        layout(recordView);
        recordView.getChildAt(0).performClick();
        AIPaintingMakeActivity preview = AppRunner.follow(list, AIPaintingMakeActivity.class).get();
        assertEquals(AIPaintingMakeDetail.MAKE_STATUS_SUCCEED, firstResult(preview).status);
        // The reopened record must show a succeeded status and the original prompt in the make
        // screen's field.
        assertEquals(prompt, ((EditText) preview.findViewById(R.id.et_prompt)).getText().toString());
    }

    @Test
    public void templateIsPreviewedCopiedAndUsedInAdvanced() {
        signInFromHost();
        AIPaintingActivity painting = openPainting();
        RecyclerView templates = painting.findViewById(R.id.recyv_template_list);
        assertTrue(AppRunner.waitFor(() -> templates.getAdapter().getItemCount() == 1, 5000));
        // 分页：第一页之后再加载没有更多
        painting.onLoadMore(painting.findViewById(R.id.srlayout_template_refresh));
        // Half a second passes after asking for more; the count must still be 1, so the next page
        // added nothing.
        AppRunner.waitFor(() -> false, 500);
        assertEquals(1, templates.getAdapter().getItemCount());
        layout(templates);
        templates.getChildAt(0).performClick();

        AIPaintingTemplatePreivewActivity preview = AppRunner.follow(painting, AIPaintingTemplatePreivewActivity.class).get();
        TextView style = preview.findViewById(R.id.txt_style_name);
        // The style name arrives asynchronously, so the test waits until it contains Poster.
        assertTrue(AppRunner.waitFor(() -> style.getText().toString().contains("Poster"), 5000));
        preview.findViewById(R.id.imgv_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("a sunset over the sea", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        preview.findViewById(R.id.txt_use).performClick();
        // Use must finish the preview and open the advanced page with the template's prompt
        // already filled in.
        assertTrue(preview.isFinishing());

        AIPaintingAdvancedActivity advanced = AppRunner.follow(preview, AIPaintingAdvancedActivity.class).get();
        assertEquals("a sunset over the sea", ((EditText) advanced.findViewById(R.id.et_painting_prompt)).getText().toString());
        RecyclerView styles = advanced.findViewById(R.id.recyv_painting_style);
        assertTrue(AppRunner.waitFor(() -> styles.getAdapter().getItemCount() == 2, 5000));
        // An extra 400 ms pause after the styles arrive, before generate is tapped; the started
        // Intent must then name style id 63 and the template prompt.
        AppRunner.waitFor(() -> false, 400);
        advanced.findViewById(R.id.llayout_generate).performClick();
        Intent make = shadowOf(advanced).getNextStartedActivity();
        assertEquals(63, make.getIntExtra("EXTRA_AI_PAINTING_STYLE_ID", 0));
        assertEquals("a sunset over the sea", make.getStringExtra("EXTRA_AI_PAINTING_PROMPT"));
    }

    @Test
    public void aTemplateWithoutStyleIsPreviewedAndUsed() {
        signInFromHost();
        // The template is built locally with an empty style and rate 3; ShadowToast.reset clears
        // earlier toasts, so the later count of zero covers only this screen.
        AIPaintingTemplateContent template = new AIPaintingTemplateContent();
        template.prompt = "a plain field";
        template.style = "";
        template.rate = 3;
        ShadowToast.reset();
        AIPaintingTemplatePreivewActivity.launchActivity(mHost, template);
        AIPaintingTemplatePreivewActivity preview = AppRunner.follow(mHost, AIPaintingTemplatePreivewActivity.class).get();
        // One second is allowed for the style list to arrive while the preview is open.
        AppRunner.waitFor(() -> false, 1000);
        // 风格列表到达后不报错
        assertEquals(0, ShadowToast.shownToastCount());
        preview.findViewById(R.id.txt_use).performClick();

        // 风格不在列表中：按模板的风格生成
        AIPaintingAdvancedActivity advanced = AppRunner.follow(preview, AIPaintingAdvancedActivity.class).get();
        RecyclerView styles = advanced.findViewById(R.id.recyv_painting_style);
        assertTrue(AppRunner.waitFor(() -> styles.getAdapter().getItemCount() == 2, 5000));
        AppRunner.waitFor(() -> false, 400);
        advanced.findViewById(R.id.llayout_generate).performClick();
        Intent make = shadowOf(advanced).getNextStartedActivity();
        // The style extra is read with a default of -1, so a missing extra cannot pass as 0; for
        // rate 3 the aspect must be 4/3 ≈ 1.33.
        assertEquals(0, make.getIntExtra("EXTRA_AI_PAINTING_STYLE_ID", -1));
        assertEquals(4f / 3f, make.getFloatExtra("EXTRA_AI_PAINTING_ASPECT", 0), 0.01f);
    }

    @Test
    public void advancedPaintsTwoFromACroppedReferencePhotoForVipOnly() throws Exception {
        // An 800x600 album photo is added before sign-in; its shape later returns as the aspect
        // extra 800 / 600 ≈ 1.33.
        MediaPhotos.add("Camera", "kite", 800, 600);
        signInFromHost();
        AIPaintingActivity painting = openPainting();
        painting.findViewById(R.id.txt_advanced_painting).performClick();
        AIPaintingAdvancedActivity advanced = AppRunner.follow(painting, AIPaintingAdvancedActivity.class).get();
        // Without a prompt or reference, generate starts disabled.
        assertFalse(advanced.findViewById(R.id.llayout_generate).isEnabled());

        // 生成2张仅限VIP
        advanced.findViewById(R.id.flayout_gen_num_two).performClick();
        // A non-VIP tap on two images starts VipActivity and leaves the option unselected.
        assertEquals(VipActivity.class.getName(), shadowOf(advanced).getNextStartedActivity().getComponent().getClassName());
        assertFalse(advanced.findViewById(R.id.flayout_gen_num_two).isSelected());

        // 参考图：相册选图 -> 裁剪变换
        advanced.findViewById(R.id.clayout_upload_referece_image).performClick();
        // The picker is built from the captured for-result Intent. The last visible photo is
        // clicked, the picker must finish, and its result Intent is passed back to the advanced
        // page through receiveResult.
        ShadowActivity.IntentForResult pick = shadowOf(advanced).getNextStartedActivityForResult();
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, pick.intent).setup().get();
        RecyclerView photos = picker.findViewById(R.id.recyv_photo_list);
        assertTrue(AppRunner.waitFor(() -> photos.getAdapter() != null && photos.getAdapter().getItemCount() > 0, 5000));
        layout(photos);
        photos.getChildAt(photos.getChildCount() - 1).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(advanced).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // The transform screen is built the same way; confirming it unchanged and passing its
        // result back must make the reference image visible.
        ShadowActivity.IntentForResult crop = shadowOf(advanced).getNextStartedActivityForResult();
        AIPaintingPhotoTransformActivity transform = Robolectric.buildActivity(AIPaintingPhotoTransformActivity.class, crop.intent).setup().get();
        transform.findViewById(R.id.txt_confirm).performClick();
        shadowOf(advanced).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(transform).getResultIntent());
        assertEquals(View.VISIBLE, advanced.findViewById(R.id.imgv_reference_image).getVisibility());
        RecyclerView ratios = advanced.findViewById(R.id.recyv_painting_ratio);
        // Six ratio entries are offered at this point, and generate is enabled.
        assertEquals(6, ratios.getAdapter().getItemCount());
        assertTrue(advanced.findViewById(R.id.llayout_generate).isEnabled());
        ((SeekBar) advanced.findViewById(R.id.sb_referece_similarity)).setProgress(4);
        // Progress 4 shows the highest-similarity label, and the same value 4 is later expected as
        // the similarity extra.
        assertEquals(advanced.getString(R.string.highest_similarity), ((TextView) advanced.findViewById(R.id.txt_referece_similarity_name)).getText().toString());

        // Setting isVip on the in-memory user is enough for the two-image option to become
        // selected.
        UserManager.getInstance().getUserInfo().isVip = 1;
        advanced.findViewById(R.id.flayout_gen_num_two).performClick();
        assertTrue(advanced.findViewById(R.id.flayout_gen_num_two).isSelected());
        advanced.findViewById(R.id.llayout_generate).performClick();
        Intent next = shadowOf(advanced).getNextStartedActivity();
        assertEquals(2, next.getIntExtra("EXTRA_AI_PAINTING_GEN_NUM", 0));
        assertEquals(4, next.getIntExtra("EXTRA_AI_PAINTING_REFERENCE_SIMILARITY", 0));
        assertEquals(800f / 600f, next.getFloatExtra("EXTRA_AI_PAINTING_ASPECT", 0), 0.01f);

        // The make screen is built from the captured Intent; both images must succeed within 10
        // seconds, leaving two records, and the newest must point to a reference file on disk.
        AIPaintingMakeActivity make = Robolectric.buildActivity(AIPaintingMakeActivity.class, next).setup().get();
        AIPaintingMakeListAdapter adapter = adapter(make);
        assertTrue(AppRunner.waitFor(() -> adapter.getMakeDetailList().stream().allMatch(d -> d.status == AIPaintingMakeDetail.MAKE_STATUS_SUCCEED), 10000));
        assertEquals(View.VISIBLE, make.findViewById(R.id.imgv_reference_image).getVisibility());
        assertEquals(2, records().size());
        assertTrue(new File(records().get(0).referencePath).isFile());
    }

    /**
     * A non-VIP save goes through the prompt and adds a watermark, while a VIP save goes straight
     * to the album unchanged; copy puts the prompt on the clipboard, and feedback gets an existing
     * file.
     */
    @Test
    public void savingWatermarksForNonVipAndCopyAndReportWork() throws Exception {
        signInFromHost();
        AIPaintingMakeActivity make = makePainting("a red kite", 1);
        Bitmap result = adapter(make).getMakeDetailList().get(0).resultBitmap;

        make.findViewById(R.id.llayout_save).performClick();
        assertTrue(AppRunner.waitFor(() -> shown(make, DesignSavePromptDialog.class), 2000));
        // The prompt is found by type among the support fragments, and its album option is clicked
        // through the dialog's view.
        DesignSavePromptDialog prompt = (DesignSavePromptDialog) make.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DesignSavePromptDialog).findFirst().get();
        prompt.getView().findViewById(R.id.clayout_sd_save).performClick();
        assertTrue(AppRunner.waitFor(() -> MediaPhotos.savedCount() == 1, 5000));
        // More than 1000 differing pixels in the lower right corner are read as the watermark.
        assertTrue(differingPixels(result, MediaPhotos.savedPhoto(0)) > 1000);

        UserManager.getInstance().getUserInfo().isVip = 1;
        // Once VIP, no prompt is clicked, yet the album count must reach 2; the exact match
        // checked below shows that no watermark was added.
        make.findViewById(R.id.llayout_save).performClick();
        assertTrue(AppRunner.waitFor(() -> MediaPhotos.savedCount() == 2, 5000));
        assertEquals(0, differingPixels(result, MediaPhotos.savedPhoto(1)));

        make.findViewById(R.id.imgv_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("a red kite", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        make.findViewById(R.id.imgv_feedback).performClick();
        Intent feedback = shadowOf(make).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        assertTrue(new File(feedback.getStringArrayListExtra("EXTRA_PHOTO_PATH_LIST").get(0)).isFile());
    }

    @Test
    public void leavingCancelsTheRunningTask() {
        signInFromHost();
        // Same launch arguments as makePainting with one image; the destroy happens while the task
        // is still running.
        AIPaintingMakeActivity.launchActivityForMake(mHost, 1, "a slow boat", null, 0, 100, 1.0F);
        ActivityController<AIPaintingMakeActivity> controller = AppRunner.follow(mHost, AIPaintingMakeActivity.class);
        AIPaintingMakeDetail detail = adapter(controller.get()).getMakeDetailList().get(0);
        // A task id on the first detail shows the server accepted the task; the activity is then
        // taken through pause, stop and destroy.
        assertTrue(AppRunner.waitFor(() -> detail.taskId != null, 5000));
        controller.pause().stop().destroy();
        // 任务已取消：服务器不再认识它
        int[] ret = {-1};
        // The result is requested asynchronously and polled with a new request until ret is 2. The
        // one-element array lets the lambda store the value, and errors are swallowed so that
        // polling goes on.
        assertTrue(AppRunner.waitFor(() -> {
            if (ret[0] != 2) {
                Api.getInstance().getAIPaintingResult(detail.taskId).subscribe(r -> ret[0] = r.getRet(), e -> { });
            }
            return ret[0] == 2;
        }, 5000));
    }

    @Test
    public void recordsAreRefreshedAndBatchDeleted() {
        signInFromHost();
        // VIP is set so that a two-image make is accepted.
        UserManager.getInstance().getUserInfo().isVip = 1;
        makePainting("two cats", 2);
        // The record list is built directly and must show both records from the first make.
        AIPaintingRecordListActivity list = Robolectric.buildActivity(AIPaintingRecordListActivity.class).setup().get();
        RecyclerView recordView = list.findViewById(R.id.recyv_record_list);
        assertTrue(AppRunner.waitFor(() -> recordView.getAdapter().getItemCount() == 2, 5000));

        makePainting("one dog", 1);
        // A refresh after a third make must pick up the new record, giving 3.
        list.onRefresh(list.findViewById(R.id.srlayout_record_refresh));
        assertTrue(AppRunner.waitFor(() -> recordView.getAdapter().getItemCount() == 3, 5000));
        // Records are read newest first before deleting, so before.get(0) is the newest image
        // file, whose removal is checked at the end.
        List<AIPaintingRecord> before = records();

        // 删除一条后，再点确认删除不再弹出对话框
        AppRunner.tap(list.findViewById(R.id.imgv_batch_delete));
        // Main-looper idles between taps run the posted work, so the selection and the dialog
        // exist before the next tap.
        shadowOf(Looper.getMainLooper()).idle();
        AppRunner.tap(recordView.getChildAt(0));
        AppRunner.tap(list.findViewById(R.id.txt_confirm_delete));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        AppRunner.tap(confirm.findViewById(R.id.tv_save));
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the dialog with one row selected removes that row, leaving 2.
        assertEquals(2, recordView.getAdapter().getItemCount());
        AppRunner.tap(list.findViewById(R.id.txt_confirm_delete));
        shadowOf(Looper.getMainLooper()).idle();
        // The second confirm tap must not open a new dialog: the latest dialog is still the
        // earlier one, now closed.
        assertEquals(confirm, ShadowDialog.getLatestDialog());
        assertFalse(confirm.isShowing());

        // Select all, confirm and accept must empty the list, show the no-record view, clear this
        // user's rows and delete the newest record's image file.
        list.findViewById(R.id.imgv_batch_delete).performClick();
        list.findViewById(R.id.txt_select_all).performClick();
        list.findViewById(R.id.txt_confirm_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_save).performClick();
        assertEquals(0, recordView.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.llayout_no_record).getVisibility());
        assertTrue(records().isEmpty());
        assertFalse(new File(before.get(0).imagePath).exists());
    }

    @Test
    public void withoutQuotaTheQuotaPromptShowsInsteadOfPainting() {
        signInFromHost();
        AIPaintingActivity painting = openPainting();
        ((EditText) painting.findViewById(R.id.et_painting_prompt)).setText("a tree");
        // The prompt is set first, so only the zeroed fileDownload can block the tap; the quota
        // prompt must show, and no activity may start.
        UserManager.getInstance().getUserInfo().fileDownload = 0;
        painting.findViewById(R.id.llayout_generate_painting).performClick();
        assertTrue(AppRunner.waitFor(() -> shown(painting, AIQuotaPromptDialog.class), 2000));
        assertNull(shadowOf(painting).getNextStartedActivity());
    }

    /**
     * True if any fragment of the given class is attached to the activity's support fragment
     * manager, which is how the dialogs are found.
     */
    private static boolean shown(FragmentActivity activity, Class<?> dialog) {
        return activity.getSupportFragmentManager().getFragments().stream().anyMatch(dialog::isInstance);
    }

    /**
     * Opens the login page from the host, signs in there, and asserts that UserManager now reports
     * a logged-in user.
     */
    private void signInFromHost() {
        LoginActivity.launchActivity(mHost);
        signIn(mHost);
        assertTrue(UserManager.getInstance().isUserLogin());
    }

    /**
     * Launches the make screen for count images of the prompt, with no reference, and waits up to
     * 10 seconds until every detail has succeeded.
     */
    private AIPaintingMakeActivity makePainting(String prompt, int count) {
        AIPaintingMakeActivity.launchActivityForMake(mHost, count, prompt, null, 0, 100, 1.0F);
        AIPaintingMakeActivity make = AppRunner.follow(mHost, AIPaintingMakeActivity.class).get();
        AIPaintingMakeListAdapter adapter = adapter(make);
        assertTrue(AppRunner.waitFor(() -> adapter.getMakeDetailList().stream().allMatch(d -> d.status == AIPaintingMakeDetail.MAKE_STATUS_SUCCEED), 10000));
        return make;
    }

    /**
     * The make screen's list adapter, which holds one detail per requested image.
     */
    private static AIPaintingMakeListAdapter adapter(AIPaintingMakeActivity make) {
        return (AIPaintingMakeListAdapter) ((RecyclerView) make.findViewById(R.id.recyv_make_list)).getAdapter();
    }

    private static List<AIPaintingRecord> records() {
        // Only the current user's records, newest first; the true argument makes LitePal load
        // associated models eagerly.
        return LitePal.order("time desc").where("userId=?", String.valueOf(UserManager.getInstance().getUserId())).find(AIPaintingRecord.class, true);
    }

    /**
     * Measures and lays out at exactly 1080x1920, so a RecyclerView creates its child rows even
     * without a real window.
     */
    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** Pixels in the bottom right corner (where the small watermark goes) whose colour differs between two pictures. */
    private static int differingPixels(Bitmap a, Bitmap b) {
        assertEquals(a.getWidth(), b.getWidth());
        int n = 0;
        // Scans the bottom tenth and the right fifth pixel by pixel: a 1000x1000 image gives 200 x
        // 100 = 20000 pixels, and a pixel counts when its RGB gap sum exceeds 12.
        for (int y = a.getHeight() * 9 / 10; y < a.getHeight(); y++) {
            for (int x = a.getWidth() * 4 / 5; x < a.getWidth(); x++) {
                int p = a.getPixel(x, y), q = b.getPixel(x, y);
                int d = Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q)) + Math.abs(Color.blue(p) - Color.blue(q));
                if (d > 12) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * Starts the painting feature through FunctionManager's AI painting function type and returns
     * the screen it launched.
     */
    private AIPaintingActivity openPainting() {
        FunctionManager.getInstance().executeFunction(mHost, FunctionManager.FUNCTION_TYPE_AI_PAINTING);
        return AppRunner.follow(mHost, AIPaintingActivity.class).get();
    }

    /**
     * Waits until the first detail leaves the processing state, whether it succeeded or failed,
     * and returns it for the caller to check.
     */
    private static AIPaintingMakeDetail firstResult(AIPaintingMakeActivity make) {
        RecyclerView list = make.findViewById(R.id.recyv_make_list);
        AIPaintingMakeListAdapter adapter = (AIPaintingMakeListAdapter) list.getAdapter();
        assertTrue(AppRunner.waitFor(() -> adapter.getMakeDetailList().get(0).status != AIPaintingMakeDetail.MAKE_STATUS_PROCESSING, 10000));
        return adapter.getMakeDetailList().get(0);
    }

    /** Signs in through the login page that {@code from} opened (WeChat through the share SDK stand-in). */
    static void signIn(Activity from) {
        // A package with this name is registered as installed in the shadow package manager before
        // the login page is followed.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        LoginActivity login = AppRunner.follow(from, LoginActivity.class).get();
        ((CheckBox) login.findViewById(R.id.cb_protocol)).setChecked(true);
        // The protocol box is ticked before the login tap, and the page finishing within 5 seconds
        // is taken as the sign-in succeeding.
        login.findViewById(R.id.llayout_wechat_login).performClick();
        assertTrue(AppRunner.waitFor(login::isFinishing, 5000));
    }
}
