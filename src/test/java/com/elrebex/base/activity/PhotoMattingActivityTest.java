/*
 * Robolectric tests for matting: album photos are matted on the server, placed on templates and
 * opened in the editor, whose design JSON is then read back and checked. A photo too small for
 * matting is rejected, and the repair flow erases part of the matted subject in the photo editor.
 * Flows are followed screen by screen through the intents each activity starts. The static helpers
 * started, stroke, find and designOfTheEditor wait for a launch, draw on the mark view, search the
 * view tree and parse the editor's data.json.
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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.R;
import com.elrebex.base.edit.CanvasEditPhotoElement;
import com.elrebex.base.edit.model.CanvasPhotoContent;
import com.elrebex.base.edit.view.CanvasMarkDrawView;
import com.elrebex.base.manager.EditAssistManager;
import com.elrebex.base.manager.EditManager;
import com.elrebex.base.manager.FunctionManager;
import com.elrebex.base.manager.MattingManager;
import com.elrebex.base.model.MattingResult;
import com.elrebex.base.model.EditContentItem;
import com.elrebex.shoppic.AppRunner;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Objects;

/** Matting: a photo from the album is matted on the server, put on a template and opened in the editor. */
@RunWith(RobolectricTestRunner.class)
public class PhotoMattingActivityTest {
    @Before
    public void setUp() throws Exception {
        AppRunner.resetAccount();
        AppRunner.installProviders();
        BaseApplication.getDefaultApplication().laterInitialize();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaPhotos.setUp();
    }

    @Test
    public void photoIsMattedAndOpensInTheEditorOnATemplate() throws Exception {
        MediaPhotos.add("Camera", "person", 400, 600);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opens the AI tools tab and clicks the first tool in its list.
        main.findViewById(R.id.txt_ai_tool).performClick();
        RecyclerView tools = main.findViewById(R.id.recyv_retouching_list);
        assertTrue(AppRunner.waitFor(() -> tools.getChildCount() > 0, 3000));
        tools.getChildAt(0).performClick();

        PhotoAndSamplePickerActivity picker = AppRunner.follow(main, PhotoAndSamplePickerActivity.class).get();
        RecyclerView grid = picker.findViewById(R.id.recyv_photo_and_sample_list);
        // Waits for three adapter items that are also laid out as three children; the click goes
        // to the third, the album photo added above.
        assertTrue(AppRunner.waitFor(() -> grid.getAdapter().getItemCount() == 3 && grid.getChildCount() == 3, 5000));
        grid.getChildAt(2).performClick();

        PhotoMattingActivity matting = AppRunner.follow(picker, PhotoMattingActivity.class).get();
        // The matting screen closes itself once the server result arrives, after starting the
        // template list.
        assertTrue(AppRunner.waitFor(matting::isFinishing, 15000));
        MattingTemplateListActivity templates = AppRunner.follow(matting, MattingTemplateListActivity.class).get();
        RecyclerView categories = templates.findViewById(R.id.recyv_template_category);
        // More than one category child means the server's categories have loaded.
        assertTrue(AppRunner.waitFor(() -> categories.getChildCount() > 1, 10000));
        templates.findViewById(R.id.imgv_confirm).performClick();
        assertTrue(started(templates, EditActivity.class));

        // 设计里的主体：抠出的红块（400x600 的照片中 100,150 起 200x300）
        JsonObject design = designOfTheEditor();
        // The tolerances of 3 and 4 px allow for rounding in the matted bounds.
        assertEquals(400, design.get("width").getAsInt());
        JsonObject subject = design.getAsJsonArray("contents").get(0).getAsJsonObject().getAsJsonObject("transform");
        assertEquals(100, subject.get("left").getAsFloat(), 3);
        assertEquals(150, subject.get("top").getAsFloat(), 3);
        assertEquals(200, subject.get("width").getAsFloat(), 4);
        assertEquals(300, subject.get("height").getAsFloat(), 4);

        // 选一个模板（600x800，照片位 400x400 在 100,130）：抠出的主体放进照片位，宽高比不变
        RecyclerView firstTemplates = categories.getChildAt(1).findViewById(R.id.recyv_template_list);
        // 服务器的模板列表（一个模板）到来之前，列表里是五个占位项
        assertTrue(AppRunner.waitFor(() -> firstTemplates.getAdapter().getItemCount() == 1 && firstTemplates.getChildCount() == 1, 10000));
        firstTemplates.getChildAt(0).performClick();
        // The confirm click waits until the cached snapshot for template 1003 exists.
        assertTrue(AppRunner.waitFor(() -> MattingManager.getInstance().getMattingTemplateCachedSnapshotInfo(1003) != null, 10000));
        templates.findViewById(R.id.imgv_confirm).performClick();
        assertTrue(started(templates, EditActivity.class));
        JsonObject slot = null;
        // Scans all contents and keeps the last one named "photo1", the template's photo slot.
        for (JsonElement content : designOfTheEditor().getAsJsonArray("contents")) {
            slot = "photo1".equals(content.getAsJsonObject().get("name").getAsString()) ? content.getAsJsonObject() : slot;
        }
        // The slot must hold the matted subject, not the image ending in photo.png; the URI is the
        // assertion message.
        assertFalse(slot.get("imageURI").getAsString(), slot.get("imageURI").getAsString().endsWith("photo.png"));
        // The 200x300 subject fits the 400x400 slot by height: height 400, width 400 * 200 / 300 =
        // 266.7.
        assertEquals(400 * 200 / 300f, slot.getAsJsonObject("transform").get("width").getAsFloat(), 2);
        assertEquals(400, slot.getAsJsonObject("transform").get("height").getAsFloat(), 2);
    }

    @Test
    public void aPhotoTooSmallToMatFailsAndTheMattingCloses() throws Exception {
        File tiny = MediaPhotos.add("Camera", "tiny", 24, 24);
        FragmentActivity picker = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FunctionManager.getInstance().handlePhoto(picker, "TOOL_TYPE_MATTING", null, tiny.getAbsolutePath());
        PhotoMattingActivity matting = AppRunner.follow(picker, PhotoMattingActivity.class).get();
        assertTrue(AppRunner.waitFor(matting::isFinishing, 5000));
        assertEquals(matting.getString(R.string.image_size_not_match_request), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(matting).getNextStartedActivity());
    }

    @Test
    public void repairInThePhotoEditorCutsTheSubject() throws Exception {
        // 横图与竖图：抠图结果是照片中间的红块（宽高各一半）
        for (int[] size : new int[][]{{480, 360}, {400, 600}}) {
            int width = size[0];
            int height = size[1];
            Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.WHITE);
            MattingResult matting = new MattingResult();
            matting.resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The middle half of the photo: for 480x360 this is (120, 90, 360, 270).
            matting.cropArea = new Rect(width / 4, height / 4, width * 3 / 4, height * 3 / 4);
            Paint red = new Paint();
            red.setColor(Color.RED);
            new Canvas(photo).drawRect(matting.cropArea, red);
            new Canvas(matting.resultBitmap).drawRect(matting.cropArea, red);
            // A copy of the crop area, so the expected subject stays fixed while matting.cropArea
            // is passed on.
            Rect subject = new Rect(matting.cropArea);
            FragmentActivity matted = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            // The template list is started directly with the photo, the matting result and -1.
            MattingTemplateListActivity.launchActivity(matted, photo, false, matting, -1);
            MattingTemplateListActivity templates = AppRunner.follow(matted, MattingTemplateListActivity.class).get();
            RecyclerView categories = templates.findViewById(R.id.recyv_template_category);
            assertTrue(AppRunner.waitFor(() -> categories.getChildCount() > 1, 10000));

            // 擦除主体的上半部分
            templates.findViewById(R.id.llayout_repair).performClick();
            // The repair button opens the photo editor for a result;
            // AIBackgroundTest.openForResult follows that launch.
            PhotoEditActivity repair = AIBackgroundTest.openForResult(templates, PhotoEditActivity.class);
            assertTrue(AppRunner.waitFor(() -> repair.findViewById(R.id.imgv_confirm).isEnabled(), 5000));
            CanvasMarkDrawView mark = find(repair.getWindow().getDecorView(), CanvasMarkDrawView.class);
            // The photo is fitted centred into the mark view: the smaller of the two scale
            // factors, with the spare space split on both sides. For an 800x800 view and a 480x360
            // photo, scale is min(1.667, 2.222) = 1.667, left 0, top (800 - 600) / 2 = 100.
            float scale = Math.min(mark.getWidth() / (float) width, mark.getHeight() / (float) height);
            float left = (mark.getWidth() - width * scale) / 2;
            float top = (mark.getHeight() - height * scale) / 2;
            // Horizontal strokes every 20 px, each reaching 20 px past the subject on both sides.
            // For the 480x360 case, with top 90 and centre 180, y runs 80, 100, 120, 140, 160,
            // erasing down to about the centre.
            for (int y = subject.top - 10; y <= subject.centerY() - 10; y += 20) {
                stroke(mark, left + (subject.left - 20) * scale, left + (subject.right + 20) * scale, top + y * scale);
            }
            assertTrue(repair.findViewById(R.id.imgv_undo).isEnabled());
            repair.findViewById(R.id.imgv_confirm).performClick();
            // Passes the editor's result back to the template list, which stores it in
            // EditAssistManager.
            AIBackgroundTest.returnResult(templates, repair);
            // 修复结果（照片大小）里擦掉的上半部分没了，下半部分留在原处
            Bitmap result = EditAssistManager.getInstance().getEditResultBitmap();
            assertEquals(width, result.getWidth());
            // Pixels with alpha over 128 count, so soft stroke edges do not widen the bounds.
            Rect repaired = opaqueArea(result, 128);
            // The new top must lie between just above the centre and a quarter height above the
            // bottom. For 480x360 this is 168 <= top < 225; left, right and bottom stay within 2
            // px.
            assertTrue(repaired + " of " + subject, repaired.top >= subject.centerY() - 12 && repaired.top < subject.bottom - subject.height() / 4);
            assertEquals(subject.left, repaired.left, 2);
            assertEquals(subject.right, repaired.right, 2);
            assertEquals(subject.bottom, repaired.bottom, 2);
            // 模板列表按修复结果（所有不全透明的像素）重取主体
            Rect kept = opaqueArea(result, 0);

            // A one-second pause so the template list can rebuild its subject from the repaired
            // bitmap before confirming.
            AppRunner.waitFor(() -> false, 1000);
            templates.findViewById(R.id.imgv_confirm).performClick();
            assertTrue(started(templates, EditActivity.class));
            // 设计里的主体是修复后的那部分
            JsonObject design = designOfTheEditor().getAsJsonArray("contents").get(0).getAsJsonObject().getAsJsonObject("transform");
            // The design subject must match the bounds of every non-transparent pixel, not the
            // 128-alpha bounds.
            assertEquals(kept.top, design.get("top").getAsFloat(), 2);
            assertEquals(kept.height(), design.get("height").getAsFloat(), 2);
        }
    }

    /** Whether FROM goes on to start TYPE (waits for it; other screens it started are passed over). */
    static boolean started(Activity from, Class<? extends Activity> type) {
        // Each round drains every intent FROM has started so far and skips the others. It returns
        // true at the first intent whose component is TYPE, and false after 10 s.
        return AppRunner.waitFor(() -> {
            for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                    return true;
                }
            }
            return false;
        }, 10000);
    }

    /** The bounds of the pixels more opaque than MIN_ALPHA. */
    private static Rect opaqueArea(Bitmap bitmap, int minAlpha) {
        // An empty Rect; union with the first opaque pixel sets it to that pixel. If no pixel
        // passes, it stays empty.
        Rect area = new Rect();
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (Color.alpha(bitmap.getPixel(x, y)) > minAlpha) {
                    area.union(x, y, x + 1, y + 1);
                }
            }
        }
        return area;
    }

    /** A finger drawn across the photo editor's mark view; waits until the stroke's mask is saved (confirm redraws the photo from it). */
    static void stroke(View view, float fromX, float toX, float y) {
        // The mask URI before the stroke, so the wait below can tell when a new mask has been
        // saved.
        String saved = savedMask(view);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // Ten moves 10 ms apart, then the up at 120 ms; the last move lands on toX.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 120, MotionEvent.ACTION_UP, toX, y, 0));
        // Fails if the saved mask URI has not changed within 5 s.
        assertTrue(AppRunner.waitFor(() -> !Objects.equals(saved, savedMask(view)), 5000));
    }

    /** The mask file of the photo in the photo editor that holds MARK (written on a thread after each stroke). */
    private static String savedMask(View mark) {
        try {
            // Reads the private photo element of the PhotoEditActivity that is the view's context;
            // a reflection failure fails the test.
            Field field = PhotoEditActivity.class.getDeclaredField("mEditPhotoElement");
            field.setAccessible(true);
            return ((CanvasPhotoContent) ((CanvasEditPhotoElement) field.get(mark.getContext())).getContentData()).imageMaskURI;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Depth-first search from VIEW, checking each view before its children; returns the first
     * match or null.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The design the editor was started with (data.json of the active edit content). */
    static JsonObject designOfTheEditor() throws Exception {
        // Takes the first item of the active edit content and parses its JSON file as UTF-8,
        // returning the "data" object.
        EditContentItem item = EditManager.getInstance().getActiveEditContent().itemList.get(0);
        String json = new String(Files.readAllBytes(new File(item.jsonPath).toPath()), StandardCharsets.UTF_8);
        return new JsonParser().parse(json).getAsJsonObject().getAsJsonObject("data");
    }
}
