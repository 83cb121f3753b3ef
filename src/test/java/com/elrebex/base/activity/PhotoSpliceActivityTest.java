/*
 * Robolectric tests for the splice screen. A splice is opened with photos written to storage, and
 * the tests check where each photo lands on the canvas stage, switching templates, replacing one
 * photo through the album popup, and confirming into the editor. The screen's private stage,
 * selected element and popup are read by reflection, so the tests depend on the field names
 * mEditStage, mSelectedElement and mPhotoSelectWindow. Each check polls with AppRunner.waitFor,
 * because templates and photos are placed asynchronously.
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
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.R;
import com.elrebex.base.edit.CanvasEditElement;
import com.elrebex.base.edit.CanvasEditPhotoElement;
import com.elrebex.base.edit.CanvasEditStage;
import com.elrebex.base.edit.model.CanvasPhotoContent;
import com.elrebex.base.manager.EditManager;
import com.elrebex.base.ui.edit.EditSelectPhotoPopupWindow;
import com.elrebex.shoppic.AppRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Splice: photos -> default grid template from the server -> another grid template -> confirm -> editor. */
@RunWith(RobolectricTestRunner.class)
public class PhotoSpliceActivityTest {
    /**
     * The activity that launches the splice screen and owns the photo files written for it; its
     * started-activity queue yields the splice intent.
     */
    private FragmentActivity mHost;

    @Before
    public void setUp() throws Exception {
        AppRunner.startServer();
        AppRunner.installProviders();
        BaseApplication.getDefaultApplication().laterInitialize();
        // Write permission is granted as well as the two read permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mHost = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @Test
    public void photosFillTheDefaultGridAnotherGridIsChosenAndConfirmOpensTheEditor() throws Exception {
        ArrayList<String> photos = new ArrayList<>(Arrays.asList(AppRunner.writePhoto(mHost, "splice1", 400, 300),
                AppRunner.writePhoto(mHost, "splice2", 300, 400)));
        // PhotoPickerAndImportActivity 选好照片后如此打开拼图
        PhotoSpliceActivity screen = open(photos);
        List<CanvasEditPhotoElement> slots = slots(screen);
        // 两张照片放进了默认模板的两个照片位（左右并排）
        assertTrue(slots.get(0).getContentData().transform.left < slots.get(1).getContentData().transform.left);
        // Equal tops within 1 pixel, together with a smaller left, mean the two photos sit side by
        // side.
        assertEquals(slots.get(0).getContentData().transform.top, slots.get(1).getContentData().transform.top, 1f);

        // 宫格模板：第 0 项是外框，其后是按张数取来的模板
        RecyclerView grids = screen.findViewById(R.id.recyv_template_content);
        // Three items are the outer frame at 0 and two templates for two photos. The wait also
        // covers the adapter being attached late.
        assertTrue(AppRunner.waitFor(() -> grids.getAdapter() != null && grids.getAdapter().getItemCount() == 3, 5000));
        AppRunner.waitFor(() -> grids.findViewHolderForAdapterPosition(2) != null, 2000);
        grids.findViewHolderForAdapterPosition(2).itemView.performClick();
        // After the template at position 2 is picked, slot 1 must lie more than 100 pixels below
        // slot 0, meaning the photos are now stacked.
        assertTrue(AppRunner.waitFor(() -> slots.get(1).getContentData().transform.top > slots.get(0).getContentData().transform.top + 100, 5000));

        // 换照片：点照片位 -> 相册弹窗（弹窗选图的回调见下）
        MediaPhotos.setUp();
        File replacement = MediaPhotos.add("Camera", "replacement", 200, 400);
        View layout = screen.findViewById(R.id.customv_edit_layout);
        Rect slot = new Rect();
        Rect frame = new Rect();
        slots.get(0).getEditView().getGlobalVisibleRect(slot);
        layout.getGlobalVisibleRect(frame);
        // The slot's centre is taken in screen coordinates and shifted by the layout's own offset,
        // because touch events sent to the layout use coordinates local to it.
        tap(layout, slot.exactCenterX() - frame.left, slot.exactCenterY() - frame.top);
        Field windowField = PhotoSpliceActivity.class.getDeclaredField("mPhotoSelectWindow");
        windowField.setAccessible(true);
        EditSelectPhotoPopupWindow window = (EditSelectPhotoPopupWindow) windowField.get(screen);
        assertNotNull(window);
        assertTrue(window.isShowing());
        RecyclerView album = window.getContentView().findViewById(R.id.recyclerviewPhotoList);
        assertTrue(AppRunner.waitFor(() -> album.getChildCount() > 0, 5000));
        // 弹窗选中相册照片时这样交回（替换模式 isReplace = true）
        screen.onSelectOnePhoto(replacement.getAbsolutePath(), 0, 0, window.isReplace);
        assertTrue(AppRunner.waitFor(() -> {
            Bitmap photo = ((CanvasEditPhotoElement) selected(screen)).getPhotoBitmap();
            // The replacement is 200x400, so a height of exactly twice the width shows the
            // selected slot now holds that photo.
            return photo != null && photo.getHeight() == 2 * photo.getWidth();
        }, 5000));

        screen.findViewById(R.id.imgv_confirm).performClick();
        Intent[] next = {null};
        assertTrue(AppRunner.waitFor(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null, 10000));
        assertEquals(EditActivity.class.getName(), next[0].getComponent().getClassName());
        // The launch type the editor is started with is checked as the raw value 3.
        assertEquals(3, next[0].getIntExtra("EXTRA_LAUNCH_TYPE", -1));
        assertNotNull(EditManager.getInstance().getActiveEditContent());
    }

    @Test
    public void threePhotosOpenAThreeCellGridHoldingAllThree() throws Exception {
        ArrayList<String> photos = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            photos.add(AppRunner.writePhoto(mHost, "three" + i, 300, 300));
        }
        // Three 300x300 photos; open returns only after three photo slots exist.
        PhotoSpliceActivity screen = open(photos);
        // 每个照片位放的是选中的照片，不是模板的占位图
        for (CanvasEditPhotoElement slot : slots(screen)) {
            String image = ((CanvasPhotoContent) slot.getContentData()).imageURI;
            // The image path is the failure message, so a failing slot reports what it holds.
            assertFalse(image, image.contains("/res/img/"));
        }
    }

    /**
     * Sends a down and an up at the same point 50 ms apart, which the layout treats as a tap. It
     * then waits 300 ms so the tap can be handled before the caller goes on.
     */
    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppRunner.waitFor(() -> false, 300);
    }

    /**
     * Reflection errors become AssertionError, so the helper can be called inside a waitFor lambda
     * without a checked exception.
     */
    private static CanvasEditElement selected(PhotoSpliceActivity screen) {
        try {
            Field field = PhotoSpliceActivity.class.getDeclaredField("mSelectedElement");
            field.setAccessible(true);
            return (CanvasEditElement) field.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the splice screen as the picker does and waits until each photo sits in a slot. */
    private PhotoSpliceActivity open(ArrayList<String> photos) {
        // The one-element array lets the polling lambda hand the started intent back out.
        PhotoSpliceActivity.launchActivity(mHost, photos);
        Intent[] next = {null};
        assertTrue(AppRunner.waitFor(() -> (next[0] = shadowOf(mHost).getNextStartedActivity()) != null, 10000));
        // The intent is replayed into a fresh activity, because Robolectric does not start the
        // splice screen on its own.
        PhotoSpliceActivity screen = Robolectric.buildActivity(PhotoSpliceActivity.class, next[0]).setup().get();
        assertTrue(AppRunner.waitFor(() -> slots(screen).size() == photos.size(), 10000));
        return screen;
    }

    /** The photo slots on the screen's stage. */
    private static List<CanvasEditPhotoElement> slots(PhotoSpliceActivity screen) {
        CanvasEditStage stage;
        try {
            Field field = PhotoSpliceActivity.class.getDeclaredField("mEditStage");
            field.setAccessible(true);
            stage = (CanvasEditStage) field.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        List<CanvasEditPhotoElement> list = new ArrayList<>();
        if (stage != null && stage.getEditElemList() != null) {
            for (CanvasEditElement element : stage.getEditElemList()) {
                if (element instanceof CanvasEditPhotoElement && element.getName() != null && element.getName().startsWith("photo")) {
                    list.add((CanvasEditPhotoElement) element);
                }
            }
        }
        return list;
    }
}
