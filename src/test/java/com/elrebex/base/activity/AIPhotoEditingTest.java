/*
 * Robolectric tests for the AI photo editing flow across the entry, advanced, template preview and
 * generate screens. setUp starts the server, runs the application's later initialisation, grants
 * storage and media permissions, seeds the album with one 800x600 photo, resets the account and
 * builds a host activity, in that order. Screens are launched from the host or from each other and
 * followed into Robolectric controllers. pickPhoto and layout are package-visible helpers: one
 * answers the album picker request, the other gives views a fixed size so list children exist to
 * be tapped. result() waits for the generate screen's private result bitmap and checks that it is
 * the one on display.
 */
package com.elrebex.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.R;
import com.elrebex.base.api.Api;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.ui.dialog.AIPhotoEditingSamplePromptDialog;
import com.elrebex.base.ui.dialog.AIQuotaPromptDialog;
import com.elrebex.base.ui.dialog.ImagePreviewDialog;
import com.elrebex.shoppic.AppRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;


/** AI photo editing: photo + prompt, sample prompts, advanced (two reference photos, ratio), templates, generate, remake, save, report. */
@RunWith(RobolectricTestRunner.class)
public class AIPhotoEditingTest {
    /**
     * A fresh host is built in each setUp and used to launch screens and sign-in.
     */
    private FragmentActivity mHost;

    @Before
    public void setUp() throws Exception {
        AppRunner.startServer();
        BaseApplication.getDefaultApplication().laterInitialize();
        // Permissions are granted before any picker runs, so it can read the seeded album.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaPhotos.setUp();
        MediaPhotos.add("Camera", "room", 800, 600);
        AppRunner.resetAccount();
        mHost = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @Test
    public void photoAndSamplePromptAreEditedAfterSignInThenCopiedPreviewedReportedSaved() {
        AIPhotoEditingActivity editing = open();
        View generate = editing.findViewById(R.id.llayout_generate);
        // With neither a photo nor a prompt, generate stays disabled; the check after the upload
        // shows that a photo alone is not enough.
        assertFalse(generate.isEnabled());
        editing.findViewById(R.id.llayout_reference_upload).performClick();
        pickPhoto(editing);
        assertEquals(View.VISIBLE, editing.findViewById(R.id.imgv_reference_preview).getVisibility());
        assertFalse(generate.isEnabled());

        // 示例提示词
        editing.findViewById(R.id.txt_prompt_words).performClick();
        AIPhotoEditingSamplePromptDialog samples = AppRunner.waitForFragment(editing, AIPhotoEditingSamplePromptDialog.class);
        RecyclerView prompts = samples.getDialog().findViewById(R.id.recyv_prompt_list);
        AppRunner.waitFor(() -> prompts.getChildCount() > 0, 2000);
        // The first sample fills et_prompt with the ai_photo_editing_prompt_desc1 text, which is
        // what enables generate.
        prompts.getChildAt(0).performClick();
        String prompt = ((EditText) editing.findViewById(R.id.et_prompt)).getText().toString();
        assertEquals(editing.getString(R.string.ai_photo_editing_prompt_desc1), prompt);
        assertTrue(generate.isEnabled());

        generate.performClick();
        // The account was reset in setUp, so tapping generate leads to sign-in first; only then is
        // the generate screen followed.
        AppRunner.signInWithWeChat(editing);
        AIPhotoEditingGenerateActivity screen = AppRunner.follow(editing, AIPhotoEditingGenerateActivity.class).get();
        Bitmap result = result(screen);
        // 800x600 -> 1600x1200
        assertEquals(1600, result.getWidth());
        assertEquals(1200, result.getHeight());
        // The function bar with copy, save and remake appears only after the result is shown.
        assertTrue(AppRunner.waitFor(() -> screen.findViewById(R.id.llayout_function_content).getVisibility() == View.VISIBLE, 3000));

        screen.findViewById(R.id.imgv_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(prompt, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        screen.findViewById(R.id.imgv_reference_image).performClick();
        assertNotNull(AppRunner.waitForFragment(screen, ImagePreviewDialog.class));

        screen.findViewById(R.id.imgv_feedback).performClick();
        Intent feedback = shadowOf(screen).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        // The feedback screen receives a list of file paths; decoding the first one confirms the
        // full 1600-wide result is passed on.
        assertEquals(1600, BitmapFactory.decodeFile(feedback.getStringArrayListExtra("EXTRA_PHOTO_PATH_LIST").get(0)).getWidth());

        screen.findViewById(R.id.llayout_save).performClick();
        Bitmap saved = AIFilterActivityTest.saveThroughPrompt(screen);
        assertEquals(1600, saved.getWidth());
        // The saved image must differ from the shown result by more than 0.02 in the compared
        // region, which the message names as the watermark.
        assertTrue("watermark", AIFilterActivityTest.differs(result, saved, 0.8f, 0.9f) > 0.02f);
    }

    @Test
    public void advancedSendsTwoReferencePhotosASamplePromptAndTheChosenRatio() {
        signInFromHost();
        AIPhotoEditingActivity editing = open();
        editing.findViewById(R.id.txt_advanced).performClick();
        AIPhotoEditingAdvancedActivity advanced = AppRunner.follow(editing, AIPhotoEditingAdvancedActivity.class).get();
        RecyclerView references = advanced.findViewById(R.id.recyv_reference_img_list);
        // The advanced screen starts with one reference slot; two picks below leave two items.
        assertEquals(1, references.getAdapter().getItemCount());
        assertFalse(advanced.findViewById(R.id.llayout_generate).isEnabled());

        // 两张参考图
        for (int slot = 0; slot < 2; slot++) {
            // The list is laid out again on each pass because a pick changes the adapter, and the
            // next slot's child must exist before it can be tapped.
            layout(references);
            references.getChildAt(slot).findViewById(R.id.llayout_reference_upload1).performClick();
            pickPhoto(advanced);
        }
        layout(references);
        assertEquals(2, references.getAdapter().getItemCount());
        RecyclerView samples = advanced.findViewById(R.id.recyv_sample_prompt_list);
        layout(samples);
        samples.getChildAt(0).performClick();
        // Two reference photos plus a sample prompt are enough to enable generate.
        assertTrue(advanced.findViewById(R.id.llayout_generate).isEnabled());
        RecyclerView ratios = advanced.findViewById(R.id.recyv_ratio_list);
        layout(ratios);
        assertEquals(6, ratios.getAdapter().getItemCount());
        ratios.getChildAt(5).performClick(); // 16:9

        advanced.findViewById(R.id.llayout_generate).performClick();
        Intent next = shadowOf(advanced).getNextStartedActivity();
        // The chosen ratio travels as a float extra; 16/9 is about 1.778 and is compared within
        // 0.001.
        assertEquals(16f / 9f, next.getFloatExtra("EXTRA_AI_PHOTO_EDITING_TARGET_RATIO", 0), 0.001f);
        // The generate screen is built directly from the captured intent, because the advanced
        // screen started it rather than the host.
        AIPhotoEditingGenerateActivity screen = Robolectric.buildActivity(AIPhotoEditingGenerateActivity.class, next).setup().get();
        Bitmap result = result(screen);
        assertEquals(1600, result.getWidth());
        // At a width of 1600, a 16:9 ratio gives 1600 / 16 * 9 = 900.
        assertEquals(900, result.getHeight());
        // The second reference photo is uploaded as well, so its URL field is set.
        assertNotNull(AIFilterActivityTest.field(screen, "mReferenceImageUrl2"));
    }

    @Test
    public void aTemplateIsPreviewedAndUsedOnlyOnceItsPromptIsChanged() {
        signInFromHost();
        AIPhotoEditingActivity editing = open();
        RecyclerView templates = editing.findViewById(R.id.recyv_template_list);
        // The template list loads asynchronously and is expected to hold exactly one template.
        assertTrue(AppRunner.waitFor(() -> templates.getAdapter().getItemCount() == 1, 5000));
        layout(templates);
        templates.getChildAt(0).performClick();
        AIPhotoEditingTemplatePreivewActivity preview = AppRunner.follow(editing, AIPhotoEditingTemplatePreivewActivity.class).get();
        assertEquals("make it look like an old photo", ((EditText) preview.findViewById(R.id.et_prompt)).getText().toString());
        // 首页热门工具只给模板id：先取模板详情
        AIPhotoEditingTemplatePreivewActivity.launchActivity(mHost, 91L);
        // Launching by id fetches the template details before starting the preview, so the started
        // intent appears later and must be waited for.
        assertTrue(AppRunner.waitFor(() -> shadowOf(mHost).peekNextStartedActivity() != null, 5000));
        AIPhotoEditingTemplatePreivewActivity byId = AppRunner.follow(mHost, AIPhotoEditingTemplatePreivewActivity.class).get();
        assertEquals("make it look like an old photo", ((EditText) byId.findViewById(R.id.et_prompt)).getText().toString());
        preview.findViewById(R.id.txt_use).performClick();

        AIPhotoEditingAdvancedActivity advanced = AppRunner.follow(preview, AIPhotoEditingAdvancedActivity.class).get();
        View generate = advanced.findViewById(R.id.llayout_generate);
        // The template's own unchanged prompt leaves generate disabled; editing the text enables
        // it.
        assertFalse(generate.isEnabled());
        ((EditText) advanced.findViewById(R.id.et_prompt)).setText("make it look like a new photo");
        assertTrue(generate.isEnabled());
        generate.performClick(); // 原图比例：先加载模板参考图
        // With the original ratio, the template's reference image is loaded first, so the generate
        // screen starts asynchronously.
        assertTrue(AppRunner.waitFor(() -> shadowOf(advanced).peekNextStartedActivity() != null, 5000));
        AIPhotoEditingGenerateActivity screen = Robolectric.buildActivity(AIPhotoEditingGenerateActivity.class, shadowOf(advanced).getNextStartedActivity()).setup().get();
        assertNotNull(result(screen));
    }

    @Test
    public void remakeNeedsQuotaAndLeavingCancelsTheRunningTask() throws Exception {
        signInFromHost();
        Bitmap photo = BitmapFactory.decodeFile(MediaPhotos.add("Camera", "desk", 400, 300).getPath());
        // The photo is launched with the prompt "paint it blue" and a 4:3 ratio.
        AIPhotoEditingGenerateActivity.launchActivity(mHost, photo, false, null, null, false, null, "paint it blue", 4f / 3f);
        ActivityController<AIPhotoEditingGenerateActivity> controller = AppRunner.follow(mHost, AIPhotoEditingGenerateActivity.class);
        AIPhotoEditingGenerateActivity screen = controller.get();
        result(screen);
        AppRunner.waitFor(() -> screen.findViewById(R.id.llayout_function_content).getVisibility() == View.VISIBLE, 3000);

        // With fileDownload at zero on the cached user info, remake shows the quota prompt instead
        // of starting a task.
        UserManager.getInstance().getUserInfo().fileDownload = 0;
        screen.findViewById(R.id.llayout_remake).performClick();
        assertNotNull(AppRunner.waitForFragment(screen, AIQuotaPromptDialog.class));

        UserManager.getInstance().getUserInfo().fileDownload = 1;
        screen.findViewById(R.id.llayout_remake).performClick();
        // With quota available, remake hides the function bar at once while the new task runs.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.llayout_function_content).getVisibility());
        // mTaskId is set only after the new task is submitted, so it is polled before being read.
        assertTrue(AppRunner.waitFor(() -> AIFilterActivityTest.field(screen, "mTaskId") != null, 5000));
        String taskId = AIFilterActivityTest.field(screen, "mTaskId");
        // The screen is torn down mid-task, and after a 500 ms pause the same task id is queried
        // synchronously with toBlocking().first() and must report ret 2.
        controller.pause().stop().destroy();
        AppRunner.waitFor(() -> false, 500);
        assertEquals(2, Api.getInstance().getApiService().getAIPhotoEditingResult(taskId).toBlocking().first().getRet());
    }

    private AIPhotoEditingActivity open() {
        AIPhotoEditingActivity.launchActivity(mHost);
        return AppRunner.follow(mHost, AIPhotoEditingActivity.class).get();
    }

    private void signInFromHost() {
        // Signing in from the host before opening the editing screen means generate later goes
        // straight to the generate screen.
        LoginActivity.launchActivity(mHost);
        AppRunner.signInWithWeChat(mHost);
    }

    private static Bitmap result(AIPhotoEditingGenerateActivity screen) {
        assertTrue(AppRunner.waitFor(() -> AIFilterActivityTest.field(screen, "mPhotoEditingResultBitmap") != null, 10000));
        Bitmap result = AIFilterActivityTest.field(screen, "mPhotoEditingResultBitmap");
        // The preview ImageView must show the very same bitmap object held in the field.
        assertEquals(result, AIFilterActivityTest.shown((ImageView) screen.findViewById(R.id.imgv_preview)));
        return result;
    }

    /** The album picker the screen opened for a result: the newest photo is tapped and handed back. */
    static void pickPhoto(Activity screen) {
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, pick.intent).setup().get();
        RecyclerView photos = picker.findViewById(R.id.recyv_photo_list);
        // The album loads asynchronously; the wait needs an adapter with more than one item before
        // position 1 is tapped.
        assertTrue(AppRunner.waitFor(() -> photos.getAdapter() != null && photos.getAdapter().getItemCount() > 1, 5000));
        layout(photos);
        photos.getChildAt(1).performClick();
        // Picking a single photo finishes the picker immediately.
        assertTrue(picker.isFinishing());
        // The picker's result intent is delivered to the requesting screen as RESULT_OK, matched
        // by the original request intent.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    static void layout(View view) {
        // An exact 1080x1920 measure and layout make a RecyclerView create its children; without
        // it, getChildAt returns null.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }
}
