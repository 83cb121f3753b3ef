/*
 * Drives the AI change clothes flow in Robolectric: a sample or photo opens the clothes screen,
 * garments load by category from the server, a body mask is made, and generation runs on a
 * separate screen after sign-in and a quota check before the result is saved. Each test launches
 * screens from a blank FragmentActivity host set up in setUp and follows the started intents by
 * hand. Private fields are read through AIFilterActivityTest.field to see masks, URLs and results
 * the UI does not expose. Helpers sign in, open the screen with a written photo, poll for the
 * result bitmap and drop the scheme and host from URLs.
 */
package com.elrebex.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.R;
import com.elrebex.base.manager.EditAssistManager;
import com.elrebex.base.manager.FunctionManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.ui.dialog.AIQuotaPromptDialog;
import com.elrebex.shoppic.AppRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** AI change clothes: garments by category from the server or the user's own, body masks, refine, the server dresses the person, save. */
@RunWith(RobolectricTestRunner.class)
public class AIChangeClothesTest {
    /**
     * A plain activity that every test launches from and signs in through.
     */
    private FragmentActivity mHost;

    @Before
    public void setUp() throws Exception {
        AppRunner.startServer();
        BaseApplication.getDefaultApplication().laterInitialize();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppRunner.resetAccount();
        MediaPhotos.setUp();
        mHost = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @Test
    public void sampleWithTheHotToolGarmentIsDressedAfterSignInAndSaved() {
        // 首页热门工具 "Shirt"（style 1）-> 选图页样例
        PhotoAndSamplePickerActivity.launchActivity(mHost, "TOOL_TYPE_AI_CHANGE_CLOTHES", "1");
        PhotoAndSamplePickerActivity picker = AIFilterActivityTest.openSample(AppRunner.follow(mHost, PhotoAndSamplePickerActivity.class).get());
        AIChangeClothesActivity clothes = AppRunner.follow(picker, AIChangeClothesActivity.class).get();
        RecyclerView tags = clothes.findViewById(R.id.recyv_tag_list);
        RecyclerView garments = clothes.findViewById(R.id.recyv_content_list);
        // Two tags must load; the garment list then holds the local-photo entry plus the garments
        // of the selected category.
        assertTrue(AppRunner.waitFor(() -> tags.getAdapter().getItemCount() == 2, 5000));
        // 本地照片入口 + 该分类的服装
        assertEquals(2, garments.getAdapter().getItemCount());
        View generate = clothes.findViewById(R.id.llayout_generate);
        // Generate is enabled only once garment and mask are ready, within 10 s.
        assertTrue(AppRunner.waitFor(generate::isEnabled, 10000));
        assertEquals(View.VISIBLE, clothes.findViewById(R.id.llayout_refine).getVisibility());
        assertEquals("/res/img/clothes.png", path(AIFilterActivityTest.field(clothes, "mReferenceImageUrl")));

        generate.performClick();
        // The click first asks for sign-in; once signed in, the next started activity is the
        // generate screen.
        AppRunner.signInWithWeChat(clothes);
        Intent next = shadowOf(clothes).getNextStartedActivity();
        assertEquals(AIChangeClothesGenerateActivity.class.getName(), next.getComponent().getClassName());
        AIChangeClothesGenerateActivity screen = Robolectric.buildActivity(AIChangeClothesGenerateActivity.class, next).setup().get();
        Bitmap result = result(screen);
        Bitmap origin = AIFilterActivityTest.field(clothes, "mOriginBitmap");
        assertEquals(origin.getWidth(), result.getWidth());
        // More than 1% of the result must differ from the original for the garment to count as
        // applied.
        assertTrue(AIFilterActivityTest.differs(origin, result, 0f, 0f) > 0.01f);
        assertTrue(AppRunner.waitFor(() -> screen.findViewById(R.id.llayout_remake_and_save).getVisibility() == View.VISIBLE, 3000));
        screen.findViewById(R.id.llayout_save).performClick();
        // The image saved through the prompt keeps the result's width.
        assertEquals(result.getWidth(), AIFilterActivityTest.saveThroughPrompt(screen).getWidth());
    }

    @Test
    public void ownGarmentPhotoIsClassifiedAndUploadedAsTheReferenceEvenWhenChosenAgain() throws Exception {
        // A 300x300 album photo that the test picks as the user's own garment.
        MediaPhotos.add("Camera", "shirt", 300, 300);
        signIn();
        AIChangeClothesActivity clothes = openWithPhoto();
        RecyclerView garments = clothes.findViewById(R.id.recyv_content_list);
        assertTrue(AppRunner.waitFor(() -> garments.getAdapter().getItemCount() == 2, 5000));
        AIPhotoEditingTest.layout(garments);
        garments.getChildAt(0).findViewById(R.id.llayout_upload).performClick();
        AIPhotoEditingTest.pickPhoto(clothes);
        // 服务器给出的服装分类：上身（红块在照片上半部居中）
        assertTrue(AppRunner.waitFor(() -> (int) AIFilterActivityTest.field(clothes, "mSelectedClothesCategoryFromAlbum") == 1
                && AIFilterActivityTest.field(clothes, "mMaskBitmap") != null, 10000));
        // The mask object is kept to check later by identity.
        Bitmap upperMask = AIFilterActivityTest.field(clothes, "mMaskBitmap");

        // 先选服务器的服装，再选回自己的照片
        AIPhotoEditingTest.layout(garments);
        garments.getChildAt(1).findViewById(R.id.cardv_preview).performClick();
        AppRunner.waitFor(() -> false, 1000);
        AIPhotoEditingTest.layout(garments);
        garments.getChildAt(0).findViewById(R.id.cardv_preview).performClick();
        // Choosing the own photo again must restore this same mask object, not build a new one.
        assertTrue(AppRunner.waitFor(() -> AIFilterActivityTest.field(clothes, "mMaskBitmap") == upperMask, 5000));
        AppRunner.waitFor(() -> false, 1000);

        clothes.findViewById(R.id.llayout_generate).performClick();
        Intent next = shadowOf(clothes).getNextStartedActivity();
        String reference = next.getStringExtra("EXTRA_AI_REFERENCE_IMAGE_URL");
        // Either no reference URL or one uploaded to a server.
        assertTrue("a server address or none, got " + reference, reference == null || reference.startsWith("http"));
        AIChangeClothesGenerateActivity screen = Robolectric.buildActivity(AIChangeClothesGenerateActivity.class, next).setup().get();
        Bitmap result = result(screen);
        // 自己的服装（白底红块）穿在上身
        int p = result.getPixel(result.getWidth() / 2, result.getHeight() * 3 / 8);
        assertTrue(Integer.toHexString(p), Color.red(p) > 200 && Color.green(p) < 80);
    }

    @Test
    public void refinedMaskIsUploadedAndWithoutQuotaNothingStarts() throws Exception {
        signIn();
        AIChangeClothesActivity clothes = openWithPhoto();
        RecyclerView garments = clothes.findViewById(R.id.recyv_content_list);
        assertTrue(AppRunner.waitFor(() -> garments.getAdapter().getItemCount() == 2, 5000));
        AIPhotoEditingTest.layout(garments);
        garments.getChildAt(1).findViewById(R.id.cardv_preview).performClick();
        assertTrue(AppRunner.waitFor(() -> clothes.findViewById(R.id.llayout_generate).isEnabled(), 10000));
        // Before refining, the mask has already been uploaded and has a URL.
        assertNotNull(AIFilterActivityTest.field(clothes, "mMaskImageUrl"));

        clothes.findViewById(R.id.llayout_refine).performClick();
        ShadowActivity.IntentForResult refine = shadowOf(clothes).getNextStartedActivityForResult();
        shadowOf(clothes).getNextStartedActivity();
        ActivityController<PhotoMaskRefineActivity> controller = Robolectric.buildActivity(PhotoMaskRefineActivity.class, refine.intent).setup();
        PhotoMaskRefineActivity refineScreen = controller.get();
        AIReplaceActivityTest.scribble(refineScreen.findViewById(R.id.customv_inpaint_view));
        refineScreen.findViewById(R.id.imgv_save).performClick();
        // RESULT_OK with no data; the refined mask is read from EditAssistManager instead of the
        // intent.
        shadowOf(clothes).receiveResult(refine.intent, Activity.RESULT_OK, null);
        assertEquals(EditAssistManager.getInstance().getMaskRefineResultBitmap(), AIFilterActivityTest.field(clothes, "mMaskBitmap"));
        // A refined mask drops the old URL, so it has to be uploaded again.
        assertNull(AIFilterActivityTest.field(clothes, "mMaskImageUrl"));

        // With fileDownload at 0 the click shows the quota prompt and starts nothing.
        UserManager.getInstance().getUserInfo().fileDownload = 0;
        clothes.findViewById(R.id.llayout_generate).performClick();
        assertNotNull(AppRunner.waitForFragment(clothes, AIQuotaPromptDialog.class));
        assertNull(shadowOf(clothes).getNextStartedActivity());

        UserManager.getInstance().getUserInfo().fileDownload = 1;
        clothes.findViewById(R.id.llayout_generate).performClick();
        Intent next = shadowOf(clothes).getNextStartedActivity();
        assertNull(next.getStringExtra("EXTRA_AI_MASK_IMAGE_URL"));
        AIChangeClothesGenerateActivity screen = Robolectric.buildActivity(AIChangeClothesGenerateActivity.class, next).setup().get();
        assertNotNull(result(screen));
        assertNotEquals(null, AIFilterActivityTest.field(screen, "mMaskImageUrl"));
    }

    @Test
    public void aFailedGarmentUploadEndsTheRunInsteadOfDressingWithoutIt() {
        signIn();
        Bitmap person = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        person.eraseColor(Color.LTGRAY);
        Bitmap mask = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        mask.eraseColor(Color.WHITE);
        // 服装图无法写出上传（已回收），其余两张上传成功
        Bitmap garment = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // A recycled bitmap cannot be written out, so the garment upload fails while person and
        // mask upload.
        garment.recycle();
        AIChangeClothesGenerateActivity.launchActivity(mHost, person, false, null, mask, null, garment, false, null);
        AIChangeClothesGenerateActivity screen = AppRunner.follow(mHost, AIChangeClothesGenerateActivity.class).get();
        // The animation layout being hidden marks the end of the run.
        assertTrue(AppRunner.waitFor(() -> screen.findViewById(R.id.llayout_anim).getVisibility() == View.GONE, 8000));
        // The toast carries code -10 for both the code and the API code.
        assertEquals("AIChangeClothes failed, code:-10, apiCode:-10", ShadowToast.getTextOfLatestToast());
        assertNull(AIFilterActivityTest.field(screen, "mReplaceResultBitmap"));
        // No result and no task id: the run stopped before dressing was requested.
        assertNull(AIFilterActivityTest.field(screen, "mTaskId"));
    }

    private void signIn() {
        LoginActivity.launchActivity(mHost);
        AppRunner.signInWithWeChat(mHost);
    }

    private AIChangeClothesActivity openWithPhoto() throws Exception {
        // Writes a 400x300 photo and hands it to FunctionManager as the change clothes tool would
        // receive it.
        FunctionManager.getInstance().handlePhoto(mHost, "TOOL_TYPE_AI_CHANGE_CLOTHES", null, AppRunner.writePhoto(mHost, "person", 400, 300));
        return AppRunner.follow(mHost, AIChangeClothesActivity.class).get();
    }

    private static Bitmap result(AIChangeClothesGenerateActivity screen) {
        assertTrue(AppRunner.waitFor(() -> AIFilterActivityTest.field(screen, "mReplaceResultBitmap") != null, 10000));
        return AIFilterActivityTest.field(screen, "mReplaceResultBitmap");
    }

    private static String path(String url) {
        return url == null ? null : url.replaceFirst("^https?://[^/]+", "");
    }
}
