/*
 * A Robolectric test for the mask refine screen. It is launched for a result with a 600x400 grey
 * photo and a mask that is white over a centre rectangle and transparent elsewhere. A brush
 * stroke, an eraser stroke and an undo/redo are applied, then save. The test checks that the
 * screen finishes with RESULT_OK and that EditAssistManager holds a full-size mask with the
 * expected pixels added, removed and kept.
 */
package com.elrebex.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.fragment.app.FragmentActivity;

import com.elrebex.base.R;
import com.elrebex.base.manager.EditAssistManager;
import com.elrebex.base.ui.PhotoInpaintView;
import com.elrebex.shoppic.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Mask refine (from AI change clothes): brush and eraser on the mask, the result handed back. */
@RunWith(RobolectricTestRunner.class)
public class PhotoMaskRefineActivityTest {
    @Test
    public void brushAddsEraserRemovesAndSaveHandsTheMaskBack() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Bitmap photo = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.LTGRAY);
        // 换衣页交来的蒙版：主体处白色，其余透明
        Bitmap mask = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        new Canvas(mask).drawRect(200, 100, 400, 300, white);
        // Request code 7. The intent is taken from the host's started-for-result list and used to
        // build the screen directly.
        PhotoMaskRefineActivity.launchActivityForResult(host, 7, photo, false, mask);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        ActivityController<PhotoMaskRefineActivity> controller = Robolectric.buildActivity(PhotoMaskRefineActivity.class, intent).setup();
        PhotoMaskRefineActivity screen = controller.get();
        PhotoInpaintView view = screen.findViewById(R.id.customv_inpaint_view);
        // The incoming mask appears as the view's scribble bitmap, and the brush is the initial
        // tool.
        assertTrue(AppRunner.waitFor(view::hasScribbleBitmap, 2000));
        assertTrue(screen.findViewById(R.id.txt_brush).isSelected());

        // 画笔在左侧背景上加一笔，橡皮擦去主体中部
        PhotoInpaintActivityTest.scribble(view, 0.05f, 0.25f);
        // Switching to the eraser deselects the brush.
        screen.findViewById(R.id.txt_erase).performClick();
        assertTrue(screen.findViewById(R.id.txt_erase).isSelected());
        assertFalse(screen.findViewById(R.id.txt_brush).isSelected());
        // Erases 45%..55% of the width across the centre line, through the middle of the white
        // rectangle.
        PhotoInpaintActivityTest.scribble(view, 0.45f, 0.55f);
        // Undo then redo leaves the eraser stroke applied, while checking that redo becomes
        // available after an undo.
        screen.findViewById(R.id.imgv_undo).performClick();
        assertTrue(screen.findViewById(R.id.imgv_redo).isEnabled());
        screen.findViewById(R.id.imgv_redo).performClick();

        screen.findViewById(R.id.imgv_save).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Bitmap result = EditAssistManager.getInstance().getMaskRefineResultBitmap();
        assertEquals(600, result.getWidth());
        assertEquals(400, result.getHeight());
        // The points checked: x 90 lies in the 5%..25% brush stroke, (300, 200) in the erased
        // centre, (220, 120) inside the rectangle but off both strokes, and (20, 20) in the
        // untouched transparent area.
        assertTrue("brushed", isWhite(result.getPixel(90, 200)));
        assertFalse("erased", isWhite(result.getPixel(300, 200)));
        assertTrue("kept", isWhite(result.getPixel(220, 120)));
        assertFalse("untouched ground", isWhite(result.getPixel(20, 20)));
    }

    /**
     * All three channels above 200 count as white; alpha is not checked.
     */
    private static boolean isWhite(int pixel) {
        return Color.red(pixel) > 200 && Color.green(pixel) > 200 && Color.blue(pixel) > 200;
    }
}
