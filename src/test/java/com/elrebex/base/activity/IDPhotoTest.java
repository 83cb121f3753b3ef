/*
 * Walks the ID-photo flow from FunctionManager through the template list and the photo hand-off to
 * the server's portrait alignment and then EditActivity. setUp starts the server, finishes app
 * initialisation, grants storage permissions, and opens a bare FragmentActivity that launches the
 * flow. The test then reads back the active EditContent from EditManager and the canvas JSON it
 * points to, and checks where the aligned portrait landed in the photo slot.
 */
package com.elrebex.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.R;
import com.elrebex.base.edit.model.CanvasContent;
import com.elrebex.base.edit.model.CanvasModel;
import com.elrebex.base.edit.model.CanvasPhotoContent;
import com.elrebex.base.manager.EditManager;
import com.elrebex.base.manager.FunctionManager;
import com.elrebex.base.model.EditContent;
import com.elrebex.shoppic.AppRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** ID photo: template list (keyword search) -> photo -> portrait alignment on the server -> editor. */
@RunWith(RobolectricTestRunner.class)
public class IDPhotoTest {
    /**
     * The launching screen for executeFunction and for writing the test photo, built fresh in
     * every setUp.
     */
    private FragmentActivity mHost;

    @Before
    public void setUp() throws Exception {
        AppRunner.startServer();
        BaseApplication.getDefaultApplication().laterInitialize();
        // Read and write storage permissions, plus the media-images one, are granted before any
        // screen checks them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mHost = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @Test
    public void templateFoundByKeywordPhotoAlignedOnServerOpensTheEditor() throws Exception {
        FunctionManager.getInstance().executeFunction(mHost, FunctionManager.FUNCTION_TYPE_IDPHOTO);
        IDPhotoTemplateListActivity list = AppRunner.follow(mHost, IDPhotoTemplateListActivity.class).get();
        RecyclerView templates = list.findViewById(R.id.recyv_template_content);
        // Templates load asynchronously, and exactly one is expected in the list.
        assertTrue(AppRunner.waitFor(() -> templates.getChildCount() > 0, 5000));
        assertEquals(1, templates.getAdapter().getItemCount());

        templates.getChildAt(0).performClick();
        // Clicking the template starts PhotoPickerActivity with the tool type and camera type 1 as
        // extras.
        Intent picker = shadowOf(list).getNextStartedActivity();
        assertEquals(PhotoPickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("TOOL_TYPE_IDPHOTO", picker.getStringExtra("EXTRA_DATAS"));
        assertEquals(1, picker.getIntExtra("EXTRA_CAMERA_TYPE", -1));

        // 拍照/选图后 PhotoPickerActivity 如此交出照片
        String photo = AppRunner.writePhoto(mHost, "portrait", 480, 640);
        // handlePhoto is called directly with a 480x640 photo, as the picker would call it on
        // return, so the picker UI is skipped.
        FunctionManager.getInstance().handlePhoto(list, "TOOL_TYPE_IDPHOTO", null, photo);
        // A one-element array lets the lambda keep the started intent, and the poll runs up to 10
        // s because alignment happens on the server.
        Intent[] editor = {null};
        assertTrue(AppRunner.waitFor(() -> (editor[0] = shadowOf(list).getNextStartedActivity()) != null, 10000));
        assertEquals(EditActivity.class.getName(), editor[0].getComponent().getClassName());
        assertEquals(6, editor[0].getIntExtra("EXTRA_LAUNCH_TYPE", -1));

        // 模板的照片位换成了服务器抠出并对齐的人像
        EditContent content = EditManager.getInstance().getActiveEditContent();
        assertEquals(1005, content.templateId);
        CanvasModel model = CanvasModel.parseFromJsonFile(content.itemList.get(0).jsonPath);
        CanvasPhotoContent slot = null;
        // Scans every content for the one named photo1; with duplicates, the last match wins.
        for (CanvasContent c : model.data.contents) {
            if ("photo1".equals(c.name)) {
                slot = (CanvasPhotoContent) c;
            }
        }
        assertNotNull(slot);
        // An imageURI that no longer ends in photo.png means the template's own image was
        // replaced, and the URI serves as the failure message.
        assertTrue(slot.imageURI, !slot.imageURI.endsWith("photo.png"));
        // 人像在照片位正中，整个落在照片位里：照片位先被人像铺满，再按 imageTransform 移动、缩放
        Bitmap portrait = BitmapFactory.decodeFile(new File(content.itemList.get(0).jsonPath).getParent() + "/" + slot.imageURI);
        // The scale from portrait pixels to the slot is the cover scale times scaleX; for example,
        // 480x640 in a 300x400 slot gives max(0.625, 0.625) = 0.625.
        float fill = Math.max(slot.transform.width / portrait.getWidth(), slot.transform.height / portrait.getHeight()) * slot.imageTransform.scaleX;
        // Offsets within one unit of zero show that the portrait stays centred.
        assertEquals(0, slot.imageTransform.left, 1);
        assertEquals(0, slot.imageTransform.top, 1);
        // The scaled portrait fits inside the slot in both dimensions, with one unit allowed for
        // rounding.
        assertTrue(portrait.getWidth() * fill <= slot.transform.width + 1 && portrait.getHeight() * fill <= slot.transform.height + 1);
    }
}
