/*
 * Loads the design JSON under stubs/server-data into a CanvasModel and builds a CanvasEditStage
 * for it inside a 600x800 CanvasEditLayout, then checks parsing, element types, snapshot pixels,
 * saving, text-colour undo and redo, size adjustment and hit testing. setUp initialises
 * CanvasEditManager and copies the design's images into the app's files directory. Every stage
 * comes from the stage helper, which returns only after the listener's onEditLayoutInitCompleted
 * call. Pixel checks scale design coordinates by the snapshot width over 600.
 */
package com.elrebex.base.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;

import com.elrebex.base.edit.model.CanvasContent;
import com.elrebex.base.edit.model.CanvasGroupContent;
import com.elrebex.base.edit.model.CanvasMarkContent;
import com.elrebex.base.edit.model.CanvasModel;
import com.elrebex.base.edit.model.CanvasPhotoContent;
import com.elrebex.base.edit.model.CanvasSvgContent;
import com.elrebex.base.edit.model.CanvasTextContent;
import com.elrebex.base.edit.model.CanvasTransform;
import com.elrebex.base.edit.view.CanvasEditLayout;
import com.elrebex.base.edit.view.CanvasEditView;
import com.elrebex.base.util.FileUtil;
import com.elrebex.shoppic.AppRunner;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

/** The canvas editor engine: the stand-in server's design on a stage, as the editing screens set it up. */
@RunWith(RobolectricTestRunner.class)
public class CanvasEditStageTest {
    /** The design the stand-in server hands out (photo, text, svg, mark and a group). */
    static final String DESIGN = "stubs/server-data/res/design/design-a.json";

    /**
     * Absolute path of the design root built by resRoot, passed to createEditStage and used to
     * read the source images.
     */
    private String mRoot;

    @Before
    public void setUp() throws Exception {
        // Initialised with the application before each test, ahead of any stage creation.
        CanvasEditManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        mRoot = resRoot();
    }

    @Test
    public void designParsesRendersAndSavesBackEqual() throws Exception {
        CanvasModel model = CanvasModel.parseFromJsonFile(DESIGN);
        List<Class<?>> types = Arrays.asList(CanvasPhotoContent.class, CanvasTextContent.class, CanvasSvgContent.class,
                CanvasMarkContent.class, CanvasGroupContent.class);
        // Top-level contents keep the file's order, photo, text, svg, mark, group, each parsed to
        // its own class.
        for (int i = 0; i < types.size(); i++) {
            assertEquals(types.get(i), model.data.contents.get(i).getClass());
        }
        List<CanvasContent> members = ((CanvasGroupContent) model.data.contents.get(4)).members;
        assertEquals(CanvasPhotoContent.class, members.get(0).getClass());
        assertEquals(CanvasTextContent.class, members.get(1).getClass());

        // The stage gets a clone, so the parsed model stays as read for the comparisons after
        // saving.
        CanvasEditStage stage = stage(model.clone());
        List<Class<?>> elements = Arrays.asList(CanvasEditPhotoElement.class, CanvasEditTextElement.class, CanvasEditSvgElement.class,
                CanvasEditMarkElement.class, CanvasEditElementGroup.class);
        // Each content type yields its matching element class, in the same order.
        for (int i = 0; i < elements.size(); i++) {
            assertEquals(elements.get(i), stage.getEditElemList().get(i).getClass());
        }
        // 舞台快照中照片、SVG、组内贴纸（160x160 画成 200x200 的图）所在处是它们的像素
        Bitmap shot = stage.getSnapshotBitmap(false);
        // zoom turns design units into snapshot pixels: a 1200-px-wide shot gives 2, so design
        // point (300, 250) is read at (600, 500).
        float zoom = shot.getWidth() / 600f;
        Bitmap photo = BitmapFactory.decodeFile(mRoot + "/res/img/photo.png");
        assertEquals(photo.getPixel(200, 120), shot.getPixel((int) (300 * zoom), (int) (250 * zoom)));
        // Design point (140, 630) must hold the opaque ARGB colour 0xFFFF66AA.
        assertEquals(0xFFFF66AA, shot.getPixel((int) (140 * zoom), (int) (630 * zoom)));
        Bitmap sticker = BitmapFactory.decodeFile(mRoot + "/res/img/sticker.png");
        assertEquals(sticker.getPixel(100, 165), shot.getPixel((int) (380 * zoom), (int) (732 * zoom)));

        // 保存后读回与舞台上的设计相同；文字框按字形贴合（独立文字调高度、组内文字调字号），其余内容与原设计相同
        File saved = new File(mRoot, "saved.json");
        File again = new File(mRoot, "again.json");
        // Saves the stage's model, parses it back and saves that again; the two files must match
        // as JSON trees, so key order and spacing do not matter.
        assertTrue(stage.saveModelToFile(saved.getAbsolutePath()));
        CanvasModel back = CanvasModel.parseFromJsonFile(saved.getAbsolutePath());
        assertTrue(back.saveToJsonFile(again.getAbsolutePath()));
        assertEquals(new JsonParser().parse(FileUtil.readStringFromFile(saved)), new JsonParser().parse(FileUtil.readStringFromFile(again)));
        // Photo, svg and mark (indexes 0, 2 and 3) must come back equal to the original; text at 1
        // and the group at 4 are checked field by field, since text fitting changes them.
        for (int i : new int[]{0, 2, 3}) {
            assertEquals(model.data.contents.get(i), back.data.contents.get(i));
        }
        CanvasGroupContent group = (CanvasGroupContent) back.data.contents.get(4);
        assertEquals(model.data.contents.get(4).transform, group.transform);
        assertEquals(members.get(0), group.members.get(0));
        assertEquals("Go", ((CanvasTextContent) group.members.get(1)).text);
        CanvasTextContent text = (CanvasTextContent) back.data.contents.get(1);
        // The title keeps its text, colour and left edge; its height is left unchecked.
        assertEquals("Stand-in title", text.text);
        assertEquals(((CanvasTextContent) model.data.contents.get(1)).textColour, text.textColour);
        assertEquals(model.data.contents.get(1).transform.left, text.transform.left, 0f);
        assertEquals(model.data.background.colour, back.data.background.colour);
    }

    @Test
    public void textColourChangeIsUndoneAndRedone() throws Exception {
        // No clone here: the element edits the very content objects read below.
        CanvasEditStage stage = stage(CanvasModel.parseFromJsonFile(DESIGN));
        CanvasEditTextElement text = (CanvasEditTextElement) stage.getEditElemList().get(1);
        CanvasTextContent content = (CanvasTextContent) text.getContentData();
        // Keeps the first colour so undo can be compared against it.
        String before = content.textColour.colors.get(0);

        // A two-stop gradient at 90 degrees; with the last argument true the change is recorded,
        // as canUndoEdit then confirms.
        text.setTextColour("gradient", Arrays.asList("#FF0000", "#0000FF"), Arrays.asList(0f, 1f), 90f, true);
        assertTrue(stage.canUndoEdit());
        // Undo restores the solid type and the single original colour on the same content object.
        stage.undoEdit();
        assertEquals("solid", content.textColour.type);
        assertEquals(Arrays.asList(before), content.textColour.colors);
        // Redo reapplies the gradient's type, both colours and its 90-degree direction.
        stage.redoEdit();
        assertEquals("gradient", content.textColour.type);
        assertEquals(Arrays.asList("#FF0000", "#0000FF"), content.textColour.colors);
        assertEquals(90f, content.textColour.direction, 0f);
    }

    @Test
    public void adjustSizeScalesContents() throws Exception {
        CanvasEditStage stage = stage(CanvasModel.parseFromJsonFile(DESIGN));
        // A clone taken before resizing keeps the original transforms for the comparisons.
        CanvasModel model = stage.getCanvasModel().clone();
        // 幅面 600x800 -> 300x400：内容缩小一半；仅改数据的 CanvasModel.adjustSize（离线快照所用）结果相同
        assertTrue(stage.adjustSize(1, 100, 300, 400));
        CanvasModel adjusted = model.clone();
        // The data-only call gets the same arguments as the stage call, so the two results can be
        // compared content by content.
        adjusted.adjustSize(1, 100, 300, 400);
        assertEquals(300, adjusted.data.width);
        for (int i = 0; i < model.data.contents.size(); i++) {
            CanvasTransform before = model.data.contents.get(i).transform;
            CanvasTransform after = stage.getCanvasModel().data.contents.get(i).transform;
            // Positions and scaled sizes halve within 0.5, e.g. a left of 120 becomes 60; width
            // times scaleX is compared because either the width or the scale may change.
            assertEquals(before.left / 2, after.left, 0.5f);
            assertEquals(before.top / 2, after.top, 0.5f);
            assertEquals(before.width * before.scaleX / 2, after.width * after.scaleX, 0.5f);
            assertEquals(before.height * before.scaleY / 2, after.height * after.scaleY, 0.5f);
            // The stage and the data-only adjustSize agree on each content's position and scaled
            // width.
            assertEquals(after.left, adjusted.data.contents.get(i).transform.left, 0.5f);
            assertEquals(after.width * after.scaleX, adjusted.data.contents.get(i).transform.width * adjusted.data.contents.get(i).transform.scaleX, 0.5f);
        }
        // The standalone text's size must be 28 after the change.
        assertEquals(28f, ((CanvasTextContent) stage.getCanvasModel().data.contents.get(1)).textSize, 0.01f);
        CanvasTransform member = ((CanvasGroupContent) stage.getCanvasModel().data.contents.get(4)).members.get(1).transform;
        CanvasTransform memberBefore = ((CanvasGroupContent) model.data.contents.get(4)).members.get(1).transform;
        // A member inside the group is scaled too, and matches the data-only result.
        assertEquals(memberBefore.left / 2, member.left, 0.5f);
        assertEquals(memberBefore.width * memberBefore.scaleX / 2, member.width * member.scaleX, 0.5f);
        assertEquals(member.left, ((CanvasGroupContent) adjusted.data.contents.get(4)).members.get(1).transform.left, 0.5f);

        // One undo reverts the whole resize, so every left and scaleX returns to its original
        // value.
        stage.undoEdit();
        for (int i = 0; i < model.data.contents.size(); i++) {
            CanvasTransform before = model.data.contents.get(i).transform;
            CanvasTransform after = stage.getCanvasModel().data.contents.get(i).transform;
            assertEquals(before.left, after.left, 0.5f);
            assertEquals(before.scaleX, after.scaleX, 0.01f);
        }
        // Idles 100 ms before the test ends.
        AppRunner.waitFor(() -> false, 100);
    }

    @Test
    public void aSelectedPhotoIsGrabbedJustInsideItsRightEdge() throws Exception {
        CanvasEditStage stage = stage(CanvasModel.parseFromJsonFile(DESIGN));
        CanvasEditElement photo = stage.getEditElemList().get(0);
        stage.setElementSelected(photo);
        // Selection gets 300 ms to settle before the view geometry is read.
        AppRunner.waitFor(() -> false, 300);
        CanvasEditView view = photo.getEditView();
        // 右边内侧3px、高度四分之一处（避开角标）按下选中的照片
        float x = view.getContentPosX() + view.getContentWidth() - 3;
        float y = view.getContentPosY() + view.getContentHeight() / 4;
        // The probe must hit the content itself, HT_CONTENT_VIEW, rather than a handle.
        assertEquals(CanvasEditView.HT_CONTENT_VIEW, view.worldHitTest(x, y));
    }

    /** Creates a stage for the model in a CanvasEditLayout of an activity and waits until it is laid out. */
    private CanvasEditStage stage(CanvasModel model) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CanvasEditLayout layout = new CanvasEditLayout(activity);
        // The content view gets 600x800 layout params, the size the stage is laid out in.
        activity.setContentView(layout, new ViewGroup.LayoutParams(600, 800));
        // A one-element array lets the lambda set the flag, since locals it captures must be
        // effectively final.
        boolean[] ready = {false};
        // A dynamic Proxy answers every CanvasEditListener call: onEditLayoutInitCompleted sets
        // the flag and each call returns null.
        CanvasEditListener listener = (CanvasEditListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{CanvasEditListener.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onEditLayoutInitCompleted")) {
                        ready[0] = true;
                    }
                    return null;
                });
        // A null stage fails the assert below; mRoot lets the design's relative /res/img paths
        // resolve to the copied files.
        CanvasEditStage stage = CanvasEditManager.getInstance().createEditStage(model, 0, 0, 1, mRoot, "https://cdn.example/", layout, listener);
        assertNotNull(stage);
        // Waits up to 10000 ms for the init callback, then 300 ms more for layout to settle.
        assertTrue(AppRunner.waitFor(() -> ready[0], 10000));
        AppRunner.waitFor(() -> false, 300);
        return stage;
    }

    /** A design root holding the stand-in server's images under the design's relative paths (/res/img/...). */
    static String resRoot() throws Exception {
        File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "design");
        File img = new File(root, "res/img");
        img.mkdirs();
        // Copies each file of stubs/server-data/res/img into files/design/res/img, replacing one
        // left by an earlier test; listFiles returns null when the source directory is missing,
        // which throws here.
        for (File file : new File("stubs/server-data/res/img").listFiles()) {
            Files.copy(file.toPath(), new File(img, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return root.getAbsolutePath();
    }
}
