/*
 * Robolectric tests for batch matting. pickAndMat goes from MainActivity's toolbox to the photo
 * picker, selects the album photos and waits for BatchMattingActivity to finish. It treats the
 * options PopupWindow appearing as the sign that matting is done. Results are read from the
 * MattingDetail list held by the adapter, and option changes are checked by polling each detail's
 * resultApplyBitmap. Two tests stop the server to force failures and restart it on the same port
 * in finally blocks.
 */
package com.elrebex.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Color;
import android.view.ViewGroup;
import android.view.View;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.Const;
import com.elrebex.base.R;
import com.elrebex.base.adapter.CanvasSizeListAdapter;
import com.elrebex.base.adapter.MattingDetailListAdapter;
import com.elrebex.base.model.DesignTemplateDimension;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.model.MattingDetail;
import com.elrebex.base.model.UserInfo;
import com.elrebex.base.ui.edit.EditCustomSizeDialog;
import com.elrebex.base.util.FileUtil;
import com.elrebex.shoppic.AppRunner;
import com.elrebex.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Batch matting: photos picked from the album are matted one by one, previewed and saved to the album. */
@RunWith(RobolectricTestRunner.class)
public class BatchMattingActivityTest {
    /**
     * Resets the account and installs providers before deferred initialization, then grants
     * permissions and seeds the album. There is no host activity, because pickAndMat builds
     * MainActivity itself.
     */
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
    public void photosAreMattedPreviewedAndSavedToTheAlbumByAVip() throws Exception {
        MediaPhotos.add("Camera", "tiny", 20, 20);
        MediaPhotos.add("Camera", "square", 300, 300);
        MediaPhotos.add("Camera", "person", 400, 600);
        // Three photos are added and all three are picked.
        BatchMattingActivity batch = pickAndMat(3);

        List<MattingDetail> details = ((MattingDetailListAdapter) list(batch).getAdapter()).getMattingDetailList();
        assertEquals(MattingDetail.MATTING_STATUS_SUCCEED, details.get(0).status);
        assertEquals(MattingDetail.MATTING_STATUS_SUCCEED, details.get(1).status);
        // 小于 32 像素的照片抠图失败
        assertEquals(MattingDetail.MATTING_STATUS_FAILED, details.get(2).status);
        assertEquals(ShadowToast.getTextOfLatestToast(), batch.getString(R.string.image_size_not_match_request));
        // Save is enabled as soon as at least one photo succeeded.
        assertTrue(batch.findViewById(R.id.txt_save).isEnabled());

        // 预览：包括失败的一张
        list(batch).getChildAt(0).performClick();
        MattingPreviewActivity preview = AppRunner.follow(batch, MattingPreviewActivity.class).get();
        ViewPager2 pages = preview.findViewById(R.id.vp_preview_content);
        // The preview has one page per picked photo, including the failed one, so there are 3
        // pages.
        assertEquals(3, pages.getAdapter().getItemCount());
        // The preview is finished so that later taps act on the batch screen.
        preview.finish();

        // 非 VIP 保存：去 VIP 页面
        batch.findViewById(R.id.txt_save).performClick();
        assertEquals(VipActivity.class.getName(), shadowOf(batch).getNextStartedActivity().getComponent().getClassName());
        // The non-VIP save attempt must not write anything to the album.
        assertEquals(0, MediaPhotos.savedCount());

        UserInfo vip = new UserInfo();
        vip.isVip = 1;
        // A fresh UserInfo with isVip set to 1 replaces the current user info for the next save.
        UserManager.getInstance().setUserInfo(vip);
        batch.findViewById(R.id.txt_save).performClick();
        assertTrue(AppRunner.waitFor(batch::isFinishing, 10000));
        // Only the two matted photos are saved, not the failed one.
        assertEquals(2, MediaPhotos.savedCount());
    }

    @Test
    public void aPhotoThatFailedIsMattedAgainOnTap() throws Exception {
        MediaPhotos.add("Camera", "person", 400, 600);
        // 服务器连不上：抠图失败
        int port = Integer.parseInt(StandInServer.baseUrl().replaceAll(".*:(\\d+)/$", "$1"));
        StandInServer.stop();
        BatchMattingActivity batch;
        try {
            batch = pickAndMat(1);
        } finally {
            // The server comes back before any assertion, so the retry below can reach it.
            StandInServer.start(port);
        }
        MattingDetail detail = ((MattingDetailListAdapter) list(batch).getAdapter()).getMattingDetailList().get(0);
        assertEquals(MattingDetail.MATTING_STATUS_FAILED, detail.status);
        // With no photo matted successfully, save stays disabled.
        assertFalse(batch.findViewById(R.id.txt_save).isEnabled());

        list(batch).getChildAt(0).performClick();
        // Tapping a failed item marks it as processing at once, before the retry has returned.
        assertEquals(MattingDetail.MATTING_STATUS_PROCESSING, detail.status);
        assertTrue(AppRunner.waitFor(() -> detail.status == MattingDetail.MATTING_STATUS_SUCCEED, 15000));
        assertNotNull(detail.result.resultApplyBitmap);
        assertTrue(batch.findViewById(R.id.txt_save).isEnabled());
    }

    @Test
    public void optionsRenderEachResultAgain() throws Exception {
        MediaPhotos.add("Camera", "person", 400, 600);
        BatchMattingActivity batch = pickAndMat(1);
        MattingDetail detail = ((MattingDetailListAdapter) list(batch).getAdapter()).getMattingDetailList().get(0);
        // The options window's content view is taken once and reused for every section below.
        View window = optionsWindow().getContentView();

        // 画布尺寸：服务器的尺寸
        window.findViewById(R.id.txt_canvas_size).performClick();
        RecyclerView sizes = window.findViewById(R.id.recyv_canvas_size_list);
        assertTrue(AppRunner.waitFor(() -> sizes.getChildCount() > 2, 5000));
        List<DesignTemplateDimension> dimensions = ((CanvasSizeListAdapter) sizes.getAdapter()).getmDimensionList();
        int index = 0;
        // Skips entries whose templateCommonId is zero or negative, such as the custom entry with
        // id -2, until it reaches the first size that comes from the server.
        while (dimensions.get(index).templateCommonId <= 0) {
            index++;
        }
        DesignTemplateDimension size = dimensions.get(index);
        // Copied into a local variable because the lambda below can only use effectively final
        // values.
        int position = index;
        sizes.scrollToPosition(position);
        assertTrue(AppRunner.waitFor(() -> sizes.getLayoutManager().findViewByPosition(position) != null, 3000));
        // The row is scrolled into view first, because findViewByPosition returns null for rows
        // that are not laid out.
        AIBackgroundTest.tap(sizes, sizes.getLayoutManager().findViewByPosition(position));
        assertTrue(AppRunner.waitFor(() -> detail.result.resultApplyBitmap.getWidth() == size.width, 10000));
        assertEquals(size.height, detail.result.resultApplyBitmap.getHeight());
        // The canvas corner is fully transparent, because no background has been chosen yet.
        assertEquals(0, Color.alpha(detail.result.resultApplyBitmap.getPixel(0, 0)));

        // 背景颜色
        window.findViewById(R.id.txt_change_background).performClick();
        window.findViewById(R.id.txt_background_color).performClick();
        RecyclerView colors = (RecyclerView) ((ViewGroup) window.findViewById(R.id.customv_background_color)).getChildAt(0);
        assertTrue(AppRunner.waitFor(() -> colors.getChildCount() > 2, 3000));
        // Picks the third color item. The corner turning opaque shows a background was applied,
        // and the canvas keeps its chosen size.
        AIBackgroundTest.tap(colors, colors.getChildAt(2));
        assertTrue(AppRunner.waitFor(() -> Color.alpha(detail.result.resultApplyBitmap.getPixel(0, 0)) == 255, 10000));
        assertEquals(size.width, detail.result.resultApplyBitmap.getWidth());

        // 模板
        window.findViewById(R.id.txt_select_template).performClick();
        RecyclerView categories = window.findViewById(R.id.recyv_template_category);
        assertTrue(AppRunner.waitFor(() -> categories.getChildCount() > 0
                && ((RecyclerView) categories.getChildAt(0).findViewById(R.id.recyv_template_list)).getChildCount() > 0, 10000));
        // 模板（服务器的第一个抠图模板，600x800）：按模板重新生成
        View template = ((RecyclerView) categories.getChildAt(0).findViewById(R.id.recyv_template_list)).getChildAt(0);
        template.performClick();
        assertTrue(AppRunner.waitFor(() -> detail.result.resultApplyBitmap.getWidth() == 600, 10000));
        assertEquals(800, detail.result.resultApplyBitmap.getHeight());
        // 模板的照片位（400x400 在 100,130）里是这张照片抠出的红块，不是模板的占位图
        int inSlot = detail.result.resultApplyBitmap.getPixel(300, 330);
        assertTrue(Integer.toHexString(inSlot), Color.red(inSlot) > 200 && Color.green(inSlot) < 60);
        assertTrue(batch.findViewById(R.id.txt_save).isEnabled());
        // 模板文件没有缓存，服务器又连不上：取不到，处理结束（隔开一秒再点，不算连点）
        AppRunner.waitFor(() -> false, 1000);
        int port = Integer.parseInt(StandInServer.baseUrl().replaceAll(".*:(\\d+)/$", "$1"));
        StandInServer.stop();
        try {
            // Deleting the snapshot directory forces the template to be downloaded again, which
            // fails while the server is stopped.
            FileUtil.deleteDirOrFile(Const.DESIGN_DATA_SNAPSHOT_PATH);
            template.performClick();
            // The test only requires the processing indicator to hide, which means handling ended
            // instead of hanging.
            assertTrue(AppRunner.waitFor(() -> batch.findViewById(R.id.prg_processing).getVisibility() == View.GONE, 10000));
        } finally {
            StandInServer.start(port);
        }

        // 画布尺寸：自定义打开自定义尺寸对话框
        window.findViewById(R.id.txt_canvas_size).performClick();
        sizes.scrollToPosition(1);
        assertTrue(AppRunner.waitFor(() -> sizes.getLayoutManager().findViewByPosition(1) != null, 3000));
        // The entry at position 1 has templateCommonId -2, the custom size.
        assertEquals(-2, ((CanvasSizeListAdapter) sizes.getAdapter()).getmDimensionList().get(1).templateCommonId);
        AIBackgroundTest.tap(sizes, sizes.getLayoutManager().findViewByPosition(1));
        // Tapping the custom size entry must show EditCustomSizeDialog.
        assertNotNull(AppRunner.waitForFragment(batch, EditCustomSizeDialog.class));
    }

    /** From the Toolbox: batch matting, the first COUNT photos of the album, confirm; waits until all are matted. */
    private static BatchMattingActivity pickAndMat(int count) {
        // A new MainActivity is built for each call.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.txt_ai_tool).performClick();
        RecyclerView tools = main.findViewById(R.id.recyv_retouching_list);
        // The tool list must hold more than one item, because the item at index 1 is tapped.
        assertTrue(AppRunner.waitFor(() -> tools.getChildCount() > 1, 3000));
        tools.getChildAt(1).performClick();

        PhotoPickerAndImportActivity picker = AppRunner.follow(main, PhotoPickerAndImportActivity.class).get();
        RecyclerView grid = picker.findViewById(R.id.recyv_photo_list);
        // The grid must show exactly count photos, so the album has to hold exactly that many
        // before this is called.
        assertTrue(AppRunner.waitFor(() -> grid.getChildCount() == count, 5000));
        // Confirm stays disabled while no photo is selected.
        assertFalse(picker.findViewById(R.id.imgv_confirm).isEnabled());
        for (int i = 0; i < count; i++) {
            grid.getChildAt(i).performClick();
        }
        picker.findViewById(R.id.imgv_confirm).performClick();

        BatchMattingActivity batch = AppRunner.follow(picker, BatchMattingActivity.class).get();
        // The popup is the signal that matting has finished, and the test allows up to 20 s for
        // it. The null check covers the time before any popup has been shown.
        assertTrue(AppRunner.waitFor(() -> optionsWindow() != null && optionsWindow().isShowing(), 20000));
        return batch;
    }

    static RecyclerView list(BatchMattingActivity batch) {
        return batch.findViewById(R.id.recyv_matting_list);
    }

    static PopupWindow optionsWindow() {
        // Returns the most recent popup window in the application, whichever screen showed it.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }
}
