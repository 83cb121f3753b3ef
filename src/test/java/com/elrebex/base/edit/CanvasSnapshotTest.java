/*
 * Checks that CanvasSnapshot draws a parsed design into a bitmap of the requested size, with
 * design coordinates scaled by the ratio of output to design size. It samples the pixels where the
 * background, the photo, the SVG circle and the text should land. It then gives the same model a
 * repeating background texture and checks that the corner shows the tiled photo.
 */
package com.elrebex.base.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elrebex.base.edit.model.CanvasModel;
import com.elrebex.base.edit.model.CanvasTexture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The offline snapshot (works thumbnails, splice pages): a design drawn to a bitmap without a stage. */
@RunWith(RobolectricTestRunner.class)
public class CanvasSnapshotTest {
    @Test
    public void designIsDrawnWhereItsContentsAre() throws Exception {
        String root = CanvasEditStageTest.resRoot();
        CanvasModel model = CanvasModel.parseFromJsonFile(CanvasEditStageTest.DESIGN);
        // 600x800 的设计画到 300x400：设计坐标减半
        Bitmap shot = new CanvasSnapshot(model, 0L, 0L, 0L, root, "https://cdn.example/").generateSnapshot(300, 400);
        assertEquals(300, shot.getWidth());
        assertEquals(400, shot.getHeight());

        // Design point (4,4) lies outside every element, so it can only show the background fill
        // colour.
        assertEquals(0xFFFFF4E0, shot.getPixel(2, 2));
        // 照片 (100,130) 400x400：其中心偏上处
        Bitmap photo = BitmapFactory.decodeFile(root + "/res/img/photo.png");
        // Snapshot pixel (150,125) is design point (300,250), which is photo-local (300-100,
        // 250-130) = (200,120), so both reads should agree.
        assertEquals(photo.getPixel(200, 120), shot.getPixel(150, 125));
        // SVG (60,600) 160x160：圆形 #FF66AA
        assertEquals(0xFFFF66AA, shot.getPixel(70, 315));
        // 文字 (50,20) 500x90，颜色 #222222
        int dark = 0;
        // The text box (50,20) 500x90, halved, spans x 25..275 and y 10..55, which is exactly the
        // range scanned here.
        for (int x = 25; x < 275; x++) {
            for (int y = 10; y < 55; y++) {
                if (shot.getPixel(x, y) == 0xFF222222) {
                    dark++;
                }
            }
        }
        assertTrue("text pixels " + dark, dark > 50);

        // 平铺的背景纹理：照片从左上角起平铺
        model.data.background.texture = new CanvasTexture();
        model.data.background.texture.mode = CanvasTexture.TEXTURE_MODE_REPEAT;
        model.data.background.texture.uri = "/res/img/photo.png";
        shot = new CanvasSnapshot(model, 0L, 0L, 0L, root, "https://cdn.example/").generateSnapshot(300, 400);
        // Snapshot (2,2) is design (4,4); tiling from the top-left corner puts the photo's own
        // pixel (4,4) there.
        assertEquals(photo.getPixel(4, 4), shot.getPixel(2, 2));
    }
}
