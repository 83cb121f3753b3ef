/*
 * Drives the design editor end to end under Robolectric. Each test asks EditManager or
 * FunctionManager to launch EditActivity from a bare host activity, builds the started activity
 * from the recorded intent, then clicks, taps and drags through the layer panel, popups and
 * dialogs. It checks the active CanvasEditStage, the content models and the saved works. The
 * helpers share the mHost field and EditManager's singleton state, so open must return before
 * anything reads getActiveEditStage. save finishes the editor and reads the new work back through
 * the works database query. Templates and other server lists arrive through listeners, so tests
 * poll with time limits instead of assuming replies are synchronous.
 */
package com.elrebex.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.Const;
import com.elrebex.base.R;
import com.elrebex.base.adapter.ColorListAdapter2;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseListResponse;
import com.elrebex.base.edit.CanvasEditElement;
import com.elrebex.base.edit.CanvasEditPhotoElement;
import com.elrebex.base.edit.CanvasEditStage;
import com.elrebex.base.edit.model.CanvasBackground;
import com.elrebex.base.edit.model.CanvasModel;
import com.elrebex.base.edit.view.CanvasMarkDrawView;
import com.elrebex.base.edit.model.CanvasPhotoContent;
import com.elrebex.base.edit.model.CanvasShadow;
import com.elrebex.base.edit.model.CanvasTextContent;
import com.elrebex.base.edit.model.CanvasTransform;
import com.elrebex.base.manager.BroadcastReceiverManager;
import com.elrebex.base.manager.EditManager;
import com.elrebex.base.manager.FunctionManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.model.DesignTemplateContent;
import com.elrebex.base.model.DesignWorksContent;
import com.elrebex.base.model.EditContent;
import com.elrebex.base.model.UserInfo;
import com.elrebex.base.ui.dialog.BackPromptDialog;
import com.elrebex.base.ui.colorPicker.ColorPickerView;
import com.elrebex.base.ui.dialog.RemoveWatermarkPromptDialog;
import com.elrebex.base.ui.edit.EditChangeCanvasSizeWindow;
import com.elrebex.base.ui.edit.EditCustomSizeDialog;
import com.elrebex.base.ui.edit.EditPhotoStyleTemplateWindow;
import com.elrebex.base.ui.edit.EditSelectPhotoPopupWindow;
import com.elrebex.base.util.ConvertUtil;
import com.elrebex.base.util.EditUtils;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.ImageUtil;
import com.elrebex.base.util.PathUtil;
import com.elrebex.shoppic.AppRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/** The design editor: open a design, edit it, save it into the works. */
@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {
    /**
     * Activity that every launch starts from; open reads the next started intent from its shadow,
     * and savingAToolsPhotoClosesItsPicker replaces it with the picker so the editor is launched
     * from there.
     */
    private FragmentActivity mHost;

    @Before
    public void setUp() throws Exception {
        // Resets the account before each test, so the VIP assertions below begin from a user whose
        // state an earlier test has not changed.
        AppRunner.resetAccount();
        // 用户同意协议后的初始化（主界面所做）
        BaseApplication.getDefaultApplication().laterInitialize();
        // Grants the storage and media-image read permissions, both the older and the newer image
        // permission names, so no launch waits on a runtime permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Created and resumed with setup(); it only serves as the caller of the start methods and
        // as the source of their recorded intents.
        mHost = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp-xhdpi")
    public void templateIsEditedSavedAndFoundInWorks() {
        EditActivity editor = open(host -> EditManager.getInstance().startEditActivity(host, 0, template(101L), null));
        // Read after open returns, so it is the stage built by this editor.
        CanvasEditStage stage = EditManager.getInstance().getActiveEditStage();
        // Baseline element count; once every step is undone the list must be back to exactly this
        // size.
        int count = stage.getEditElemList().size();

        // 添加文字：图层面板 -> 输入 -> 确认
        editor.findViewById(R.id.cardv_add_text).performClick();
        // The add-text card must reveal the text input panel before any typing.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.customv_text_input).getVisibility());
        ((EditText) editor.findViewById(R.id.editInput)).setText("你好");
        // Scoped to the text input view, because the same imgv_confirm id is used by other windows
        // in this test.
        editor.findViewById(R.id.customv_text_input).findViewById(R.id.imgv_confirm).performClick();
        // Gives the stage time to add the new text element before the count.
        idle();
        // Exactly one element carries the typed string, so confirm added the text once.
        assertEquals(1, texts(stage, "你好"));

        // Undoes through the toolbar button until the history is empty; the loop only ends when
        // canUndoEdit turns false.
        while (stage.canUndoEdit()) {
            editor.findViewById(R.id.imgv_undo).performClick();
        }
        // With everything undone the list is back to its opening size, so the added text is gone.
        assertEquals(count, stage.getEditElemList().size());
        // Redo goes straight to the stage rather than through a button.
        while (stage.canRedoEdit()) {
            stage.redoEdit();
        }
        assertEquals(1, texts(stage, "你好"));

        // save taps the save button, waits for the editor to finish, and looks the work up by the
        // id carried in the saved event.
        DesignWorksContent works = save(editor);
        assertNotNull(works);
        // The first item holds both the thumbnail and the design JSON. The JSON must contain the
        // typed text and lie under the works directory.
        assertTrue(FileUtil.isFileExist(works.itemList.get(0).imgUrl));
        assertTrue(FileUtil.readStringFromFile(new File(works.itemList.get(0).jsonUrl)).contains("你好"));
        assertTrue(works.itemList.get(0).jsonUrl.startsWith(Const.DESIGN_DATA_WORKS_PATH));
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp-xhdpi")
    public void theWatermarkBadgeLeadsToVipStaysOutOfTheWorkAndGoesForAVip() {
        EditActivity editor = open(host -> EditManager.getInstance().startEditActivity(host, 0, template(102L), null));
        // Views placed over the canvas; at start its single child is the badge tapped below.
        ViewGroup overStage = editor.findViewById(R.id.clayout_canvas_custom_topview_container);
        assertEquals(1, overStage.getChildCount());
        // Tapping the badge must bring up the remove-watermark prompt, whose button starts
        // VipActivity.
        AppRunner.tap(overStage.getChildAt(0));
        AppRunner.waitForFragment(editor, RemoveWatermarkPromptDialog.class).getDialog().findViewById(R.id.txt_remove_watermark).performClick();
        // Only the started intent is checked; the VIP screen itself is never built here.
        assertEquals(VipActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());

        // 成为VIP（事件3）后移除，不再是VIP时又显示
        UserInfo vip = new UserInfo();
        // A user info with isVip set to 1 is what the editor's check treats as a VIP here.
        vip.isVip = 1;
        UserManager.getInstance().setUserInfo(vip);
        BroadcastReceiverManager.getInstance().sendEvent(new Intent(), 3);
        idle();
        // After the event the overlay container is empty, so the badge was removed.
        assertEquals(0, overStage.getChildCount());
        // Clearing the user and sending the same event again must bring the badge back.
        UserManager.getInstance().clearUserInfo();
        BroadcastReceiverManager.getInstance().sendEvent(new Intent(), 3);
        idle();
        assertEquals(1, overStage.getChildCount());

        // 保存的缩略图右下角（按钮所在）只有设计的浅色底
        Bitmap thumb = BitmapFactory.decodeFile(save(editor).itemList.get(0).imgUrl);
        // Scans the bottom-right block of the saved thumbnail, 150 pixels wide and 50 high, where
        // the badge sits in the editor. Every pixel's red channel must stay above 200, so no dark
        // badge pixels went into the work. The thumbnail must be at least 150 by 50 for these
        // indices.
        for (int y = thumb.getHeight() - 50; y < thumb.getHeight(); y++) {
            for (int x = thumb.getWidth() - 150; x < thumb.getWidth(); x++) {
                assertTrue(Color.red(thumb.getPixel(x, y)) > 200);
            }
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp-xhdpi")
    public void aPaletteColourBecomesTheBackgroundColour() {
        // Opens the editor and its change-background panel in one chain.
        open(host -> EditManager.getInstance().startEditActivity(host, 0, template(102L), null)).findViewById(R.id.cardv_change_background).performClick();
        idle();
        // The background panel is a singleton popup; the first child of its colour selector holds
        // the swatches, and the first swatch opens the palette.
        ViewGroup colours = EditSelectPhotoPopupWindow.getInstance().getContentView().findViewById(R.id.customv_color_select);
        AppRunner.tap(((ViewGroup) colours.getChildAt(0)).getChildAt(0));
        // 调色板（100毫秒后开始回调）从黑色开始：亮度条与确定都在窗口内；亮度条拉满，再点色盘
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The palette is the popup the application showed last.
        PopupWindow palette = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ColorPickerView picker = palette.getContentView().findViewById(R.id.colorPicker);
        View confirm = palette.getContentView().findViewById(R.id.imgv_confirm);
        // Layout check: the picker ends above the confirm button, and the confirm fits inside the
        // palette content, so neither is cut off.
        assertTrue(picker.getBottom() <= confirm.getTop() && confirm.getBottom() <= palette.getContentView().getHeight());
        int[] at = new int[2];
        picker.getLocationInWindow(at);
        // The picker's last pixel column and row, in window coordinates; pressing there reaches
        // the end of the brightness bar.
        float barX = at[0] + picker.getWidth() - 1, barY = at[1] + picker.getHeight() - 1;
        long now = SystemClock.uptimeMillis();
        // Down and up go to the root view, so they take the real touch path to the picker; the up
        // is stamped 50 ms after the down.
        picker.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, barX, barY, 0));
        picker.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, barX, barY, 0));
        AppRunner.tap(picker);
        CanvasBackground background = EditManager.getInstance().getActiveEditStage().getCanvasModel().data.background;
        // The colour picked after the bar was pulled up must be neither black nor white. The
        // background must store that colour in the string form convertColorToString gives with its
        // second argument true.
        assertTrue(picker.getColor() != Color.BLACK && picker.getColor() != Color.WHITE);
        assertEquals(ConvertUtil.convertColorToString(picker.getColor(), true), background.colour.colors.get(0));
        // Picking a solid colour leaves the background with no texture URI.
        assertTrue(TextUtils.isEmpty(background.texture.uri));
        AppRunner.tap(confirm);
        idle();
        // Confirm only closes the palette; the colour was applied before it.
        assertFalse(palette.isShowing());
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp-xhdpi")
    public void layerRowsPickTheirOwnElementsPastTheUnlistedMark() {
        EditActivity editor = open(host -> EditManager.getInstance().startEditActivity(host, 0, template(102L), null));
        CanvasEditStage stage = EditManager.getInstance().getActiveEditStage();
        RecyclerView layers = editor.findViewById(R.id.recyv_layer);
        // 行：组合、svg、文字、图片、背景（mark元素没有行）
        layers.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.ll_content).performClick();
        idle();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.customv_text_bar).getVisibility());

        // 按住拖动图标：组合下移一行，再把顶行（svg）下移两行；每行所示、所选仍与画布自上而下一致
        dragRow(layers, 0, 1);
        // The element list runs bottom first, so its last name is the top of the canvas, while row
        // 0 is the top row. At start the rows read group, svg, text, photo. Moving group down one
        // row gives svg, group, text, photo. Reversed, that is the list here, with mark1 kept
        // last.
        assertEquals("[photo1, text1, group1, svg1, mark1]", names(stage));
        // Now svg is row 0; moving it down two rows gives group, text, svg, photo, which reversed
        // is the list below.
        dragRow(layers, 0, 2);
        assertEquals("[photo1, svg1, text1, group1, mark1]", names(stage));
        List<String> rows = new ArrayList<>();
        // For each of the four element rows: scroll it into view, click it, and pair the row label
        // with the name of the element whose view became selected.
        for (int i = 0; i < 4; i++) {
            layers.scrollToPosition(i);
            idle();
            // Row views can be recycled, so the holder is fetched again after scrolling rather
            // than kept.
            View row = layers.findViewHolderForAdapterPosition(i).itemView;
            row.findViewById(R.id.ll_content).performClick();
            View selected = stage.getEditLayout().getSelectedEditView();
            rows.add(((TextView) row.findViewById(R.id.tv_txt)).getText() + ":"
                    + stage.getEditElemList().stream().filter(e -> e.getEditView() == selected).findFirst().get().getContentData().name);
        }
        // Each row's label follows its element type, and each row selects the element it shows
        // after both moves.
        assertEquals("[组合1:group1, Stand-in title:text1, 贴纸:svg1, 图片:photo1]", rows.toString());
        // 背景行不参与排序：拖到背景上不动
        layers.scrollToPosition(4);
        idle();
        dragRow(layers, 3, 1);
        View last = layers.findViewHolderForAdapterPosition(3).itemView;
        // Row 3 still shows the photo, so the drag onto the background was refused.
        assertEquals("图片", ((TextView) last.findViewById(R.id.tv_txt)).getText().toString());
        last.findViewById(R.id.iv_delete).performClick();
        // Deleting from row 3 removes only photo1; the other elements keep the order from the
        // second drag.
        assertEquals("[svg1, text1, group1, mark1]", names(stage));
    }

    @Test
    public void aVipStickerMakesTheSavedWorkVipContent() {
        EditActivity editor = open(host -> EditManager.getInstance().startEditActivity(host, 0, template(102L), null));
        int count = EditManager.getInstance().getActiveEditStage().getEditElemList().size();
        // The sticker panel opens as a popup whose list fills in asynchronously.
        AppRunner.tap(editor.findViewById(R.id.cardv_add_sticker));
        idle();
        RecyclerView stickers = latestWindow().findViewById(R.id.recyv_content_list);
        // Waits for exactly two entries before tapping the second one.
        assertTrue(AppRunner.waitFor(() -> stickers.getChildCount() == 2, 10000));
        AppRunner.tap(stickers.getChildAt(1));
        // The tap adds exactly one element to the stage.
        assertEquals(count + 1, EditManager.getInstance().getActiveEditStage().getEditElemList().size());
        // isVip is read from the work as stored, after the editor has finished.
        assertTrue(save(editor).isVip());
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp-xhdpi")
    public void aServedTextEffectDressesTheTextAndItsColoursChangeTheLayers() {
        EditActivity editor = open(host -> EditManager.getInstance().startEditActivity(host, 0, template(102L), null));
        // Taps the first text element, so the text bar with its effect, shadow and style entries
        // acts on it.
        CanvasTextContent text = (CanvasTextContent) selectTitle().getContentData();
        AppRunner.tap(editor.findViewById(R.id.txt_text_edit_effect));
        idle();
        // The effect window's content, reused below for its colour lists.
        View window = latestWindow();

        // 默认、无之后是服务器的效果：第一个是黄字加偏移的深色层
        RecyclerView effects = window.findViewById(R.id.recyv_effect_list);
        // More than two children means at least one served effect after the two built-in entries.
        assertTrue(AppRunner.waitFor(() -> effects.getChildCount() > 2, 10000));
        AppRunner.tap(effects.getChildAt(2));
        // The effect is applied asynchronously; waits until the text has effect layers.
        assertTrue(AppRunner.waitFor(() -> text.textEffectLayers != null && !text.textEffectLayers.isEmpty(), 10000));
        // The text colour is stored as a string and converted back to an int for the comparison.
        assertEquals(Color.parseColor("#FFD23F"), ConvertUtil.convertColorToInt(text.textColour.colors.get(0)));
        assertTrue(text.textEffectLayers.get(0).dx > 0);
        RecyclerView colours = window.findViewById(R.id.recyv_color_list);
        // The colour row shows the text colour at index 0 and the layer colour at index 1.
        assertEquals(Arrays.asList(Color.parseColor("#FFD23F"), Color.parseColor("#333333")), ((ColorListAdapter2) colours.getAdapter()).getColorList());

        // 点深色层的颜色，再选一个预设色
        idle();
        // Index 1 is the layer colour, so the next preset tapped goes to that layer.
        AppRunner.tap(colours.getChildAt(1));
        idle();
        // The preset swatches are the colour selector's first child; the third swatch is tapped.
        RecyclerView presets = (RecyclerView) ((ViewGroup) window.findViewById(R.id.customv_color_select)).getChildAt(0);
        AppRunner.tap(presets.getChildAt(2));
        // Only the layer colour changes; the text colour stays as the effect set it.
        assertEquals(Color.parseColor("#FF899E"), ConvertUtil.convertColorToInt(text.textEffectLayers.get(0).colour.colors.get(0)));
        assertEquals(Color.parseColor("#FFD23F"), ConvertUtil.convertColorToInt(text.textColour.colors.get(0)));
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp-xhdpi")
    public void aTextsWindowsReopenAtItsShadowAndColour() {
        EditActivity editor = open(host -> EditManager.getInstance().startEditActivity(host, 0, template(102L), null));
        CanvasTextContent text = (CanvasTextContent) selectTitle().getContentData();

        // 阴影宽度53、模糊59，显示并重开仍是53、59；只动透明度，偏移与模糊不变
        AppRunner.tap(editor.findViewById(R.id.txt_text_edit_shadow));
        idle();
        View window = latestWindow();
        ((SeekBar) window.findViewById(R.id.sb_shadow_width)).setProgress(53);
        assertEquals("53", ((TextView) window.findViewById(R.id.txt_shadow_width_value)).getText().toString());
        // The blur bar shows only after its tab is tapped.
        AppRunner.tap(window.findViewById(R.id.txt_shadow_blur_func));
        idle();
        SeekBar blur = window.findViewById(R.id.sb_shadow_blur);
        assertTrue(blur.isShown());
        blur.setProgress(59);
        AppRunner.tap(window.findViewById(R.id.imgv_confirm));
        idle();
        // Taken after confirm, so the later transparency change can be compared against it.
        CanvasShadow shadow = text.textShadow.clone();
        AppRunner.tap(editor.findViewById(R.id.txt_text_edit_shadow));
        idle();
        View reopened = latestWindow();
        // The reopened window is a new popup; its bars must be restored from the stored shadow,
        // not reset.
        assertEquals(53, ((SeekBar) reopened.findViewById(R.id.sb_shadow_width)).getProgress());
        assertEquals(59, ((SeekBar) reopened.findViewById(R.id.sb_shadow_blur)).getProgress());
        ((SeekBar) reopened.findViewById(R.id.sb_shadow_transparency)).setProgress(80);
        // Offsets and blur are floats, compared with a 0.01 tolerance.
        assertEquals(shadow.dx, text.textShadow.dx, 0.01f);
        assertEquals(shadow.dy, text.textShadow.dy, 0.01f);
        assertEquals(shadow.blur, text.textShadow.blur, 0.01f);
        assertEquals(204, Color.alpha(ConvertUtil.convertColorToInt(text.textShadow.color)));

        // 样式窗口的取色器从文字的颜色开始
        AppRunner.tap(reopened.findViewById(R.id.imgv_confirm));
        idle();
        AppRunner.tap(editor.findViewById(R.id.txt_text_edit_style));
        idle();
        View style = latestWindow();
        AppRunner.tap(style.findViewById(R.id.clayout_color));
        idle();
        // The first swatch in the style window's colour selector opens the picker.
        AppRunner.tap(((ViewGroup) ((ViewGroup) style.findViewById(R.id.customv_color_select)).getChildAt(0)).getChildAt(0));
        idle();
        ColorPickerView picker = latestWindow().findViewById(R.id.colorPicker);
        // The picker must begin at the title's colour, which the test expects to be #222222.
        assertEquals(Color.parseColor("#222222"), picker.getColor());
    }

    @Test
    public void aPhotos3DTurnedOffLeavesNoProjection() throws Exception {
        // Writes a 300x200 photo and sets it as the starting bitmap; this must come before the
        // launch, since that start call passes no bitmap of its own.
        EditManager.getInstance().setPhotoBitmapAtBegin(BitmapFactory.decodeFile(AppRunner.writePhoto(mHost, "subject", 300, 200)), false);
        // Launch type 4, the same call used in eachLaunchTypeOpensItsDesign.
        EditActivity editor = open(host -> EditManager.getInstance().startEditActivity(host, 4, 1, 300, 200, 25, 17, 0, null));
        // The starting photo becomes element 0.
        CanvasEditPhotoElement element = (CanvasEditPhotoElement) EditManager.getInstance().getActiveEditStage().getEditElemList().get(0);
        CanvasPhotoContent photo = (CanvasPhotoContent) element.getContentData();
        // Selected so that the image bar's shadow entry acts on this element.
        EditManager.getInstance().getActiveEditStage().setElementSelected(element);
        editor.findViewById(R.id.txt_image_edit_shadow).performClick();
        View window = latestWindow();
        View enable3D = window.findViewById(R.id.imgv_enable_3d);
        // Turns 3D on; setting a projection length then leaves the projection enabled.
        enable3D.performClick();
        ((SeekBar) window.findViewById(R.id.sb_projection_length)).setProgress(150);
        assertTrue(photo.imageProjection.isEnable());
        // A second click turns it off, and the projection reports disabled even though a length
        // was set.
        enable3D.performClick();
        assertFalse(photo.imageProjection.isEnable());
    }

    @Test
    public void savingAToolsPhotoClosesItsPicker() throws Exception {
        // Starting the modify-dimension function opens PhotoPickerActivity first.
        FunctionManager.getInstance().executeFunction(mHost, FunctionManager.FUNCTION_TYPE_MODIFY_DIMENSION);
        PhotoPickerActivity picker = AppRunner.follow(mHost, PhotoPickerActivity.class).get();
        String photo = AppRunner.writePhoto(picker, "tool", 640, 480);
        // The picker becomes the host, so open reads the editor's intent from the picker's shadow.
        mHost = picker;
        EditActivity editor = open(host -> FunctionManager.getInstance().handlePhoto(host, "TOOL_TYPE_MODIFY_DIMENSION", null, photo));
        editor.findViewById(R.id.txt_save).performClick();
        // Saving in the editor must finish the picker that launched it.
        assertTrue(AppRunner.waitFor(picker::isFinishing, 10000));
    }

    @Test
    public void repairOfAMattedPhotoBringsBackAnErasedPart() throws Exception {
        // 浅色底上的深色块：抠图去掉底色
        Bitmap photo = BitmapFactory.decodeFile(AppRunner.writePhoto(mHost, "subject", 300, 200));
        EditManager.getInstance().setPhotoBitmapAtBegin(photo, false);
        EditActivity editor = open(host -> EditManager.getInstance().startEditActivity(host, 4, 1, 300, 200, 25, 17, 0, null));
        CanvasEditPhotoElement element = (CanvasEditPhotoElement) EditManager.getInstance().getActiveEditStage().getEditElemList().get(0);
        EditManager.getInstance().getActiveEditStage().setElementSelected(element);
        editor.findViewById(R.id.txt_image_edit_matting).performClick();
        // Matting runs asynchronously and is done once the mask info is non-empty, within 15
        // seconds.
        assertTrue(AppRunner.waitFor(() -> !EditUtils.getPhotoElementMattingMaskInfo(element).isEmpty(), 15000));
        // (150, 20) lies in the upper background area, which matting made fully transparent.
        assertEquals(0, Color.alpha(element.getPhotoBitmap().getPixel(150, 20)));

        // 修复从抠图输入开始：在上方的底色上涂抹恢复
        editor.findViewById(R.id.txt_image_edit_repair).performClick();
        // Tapping repair starts PhotoEditActivity for a result; the helper returns that activity.
        PhotoEditActivity repair = AIBackgroundTest.openForResult(editor, PhotoEditActivity.class);
        // The confirm button is enabled only once the matted input has loaded.
        assertTrue(AppRunner.waitFor(() -> repair.findViewById(R.id.imgv_confirm).isEnabled(), 5000));
        repair.findViewById(R.id.txt_repair).performClick();
        CanvasMarkDrawView mark = PhotoMattingActivityTest.find(repair.getWindow().getDecorView(), CanvasMarkDrawView.class);
        // The 300x200 photo is fitted and centred in the mark view. scale is the smaller of the
        // two ratios, and left and top are the leftover margins halved. For a 600x600 view: scale
        // 2, left 0, top 100.
        float scale = Math.min(mark.getWidth() / 300f, mark.getHeight() / 200f);
        float left = (mark.getWidth() - 300 * scale) / 2;
        float top = (mark.getHeight() - 200 * scale) / 2;
        // A stroke along photo row 20 from x 10 to x 290, mapped into view coordinates.
        PhotoMattingActivityTest.stroke(mark, left + 10 * scale, left + 290 * scale, top + 20 * scale);
        repair.findViewById(R.id.imgv_confirm).performClick();
        // Passes the repair result back to the editor, which replaces the element's bitmap.
        AIBackgroundTest.returnResult(editor, repair);

        Bitmap repaired = element.getPhotoBitmap();
        // The stroked row is opaque again, the block's middle stays opaque, and row 180, below the
        // stroke, stays transparent.
        assertEquals(255, Color.alpha(repaired.getPixel(150, 20)));
        assertEquals(255, Color.alpha(repaired.getPixel(150, 100)));
        assertEquals(0, Color.alpha(repaired.getPixel(150, 180)));
    }

    @Test
    public void eachLaunchTypeOpensItsDesign() {
        // A solid blue 300x200 bitmap shared by every photo-based launch below.
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);

        // 0 模板，1 抠图模型，3 拼图位图：设计原样打开
        open(host -> EditManager.getInstance().startEditActivity(host, 0, template(101L), null));
        // Template 101 opens at its own width of 600.
        assertEquals(600, EditManager.getInstance().getActiveEditStage().getStageWidth());
        // A minimal 500x500 model with a white background and no contents.
        CanvasModel model = CanvasModel.parseFromJsonString("{\"version\":\"1.0.1\",\"data\":{\"width\":500,\"height\":500,\"background\":{\"colour\":{\"type\":\"solid\",\"colors\":[\"#FFFFFF\"]}},\"contents\":[]}}");
        open(host -> EditManager.getInstance().startEditActivity(host, 1, model, false, null));
        assertEquals(500, EditManager.getInstance().getActiveEditStage().getStageWidth());
        open(host -> EditManager.getInstance().startEditActivity(host, 3, photo, false, null));
        // A bitmap launch takes the bitmap's width, 300.
        assertEquals(300, EditManager.getInstance().getActiveEditStage().getStageWidth());

        // 0 P图 / 4 修改尺寸 / 5 加文字：初始图片成为图层，并打开风格模板 / 画布尺寸 / 文字输入
        EditManager.getInstance().setPhotoBitmapAtBegin(photo, false);
        open(host -> EditManager.getInstance().startEditActivity(host, 0, 1, 300, 200, 25, 17, 0, null));
        assertEquals(1, EditManager.getInstance().getActiveEditStage().getEditElemList().size());
        // Each photo launch also opens its own popup first; the type of the latest popup tells
        // which.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() instanceof EditPhotoStyleTemplateWindow);
        EditManager.getInstance().setPhotoBitmapAtBegin(photo, false);
        open(host -> EditManager.getInstance().startEditActivity(host, 4, 1, 300, 200, 25, 17, 0, null));
        assertEquals(1, EditManager.getInstance().getActiveEditStage().getEditElemList().size());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() instanceof EditChangeCanvasSizeWindow);
        EditManager.getInstance().setPhotoBitmapAtBegin(photo, false);
        EditActivity textTool = open(host -> EditManager.getInstance().startEditActivity(host, 5, 1, 300, 200, 25, 17, 0, null));
        // The text tool adds a text element beside the photo, which makes two.
        assertEquals(2, EditManager.getInstance().getActiveEditStage().getEditElemList().size());
        assertEquals(View.VISIBLE, textTool.findViewById(R.id.customv_text_input).getVisibility());

        // 6 证件照：人像填入模板的照片位
        String portrait = PathUtil.getCacheImagePath("portrait", true);
        // The portrait file must exist before the ID-photo launch, which takes its path.
        ImageUtil.saveBitmapToPath(photo, portrait, true);
        DesignTemplateContent idTemplate = template(401L);
        open(host -> EditManager.getInstance().startEditActivityForIDPhoto(host, idTemplate, portrait, new CanvasTransform(), null));
        CanvasPhotoContent slot = (CanvasPhotoContent) EditManager.getInstance().getActiveEditStage().getEditElemList().get(0).getContentData();
        // The slot's image URI is a relative path under images/, not the cache path passed in.
        assertTrue(slot.imageURI.startsWith("images/"));
        assertEquals(6, EditManager.getInstance().getLaunchType());

        // 7 AI背景：主体图片在背景上
        open(host -> EditManager.getInstance().startEditActivityForAIBackground(host, 300, 200, photo, photo,
                new Rect(10, 10, 110, 110), 0, 1, "sea", "", null));
        assertEquals(1, EditManager.getInstance().getActiveEditStage().getEditElemList().size());
        assertEquals(7, EditManager.getInstance().getLaunchType());
    }

    @Test
    public void canvasSizeChangeIsUndoneAndRedone() {
        EditActivity editor = open(host -> EditManager.getInstance().startEditActivity(host, 0, template(101L), null));
        CanvasEditStage stage = EditManager.getInstance().getActiveEditStage();
        editor.findViewById(R.id.cardv_canvas_size).performClick();
        EditChangeCanvasSizeWindow window = (EditChangeCanvasSizeWindow) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Calls the window's custom-size callback directly, skipping the dialog; the stage resizes
        // at once to 800.
        window.onGetEditCustomSize(1, 800, 800, 68, 68);
        assertEquals(800, stage.getStageWidth());
        idle();
        // Confirm writes the new width into the active edit content.
        AppRunner.tap(window.getContentView().findViewById(R.id.imgv_confirm));
        idle();
        assertEquals(800, EditManager.getInstance().getActiveEditContent().width);
        // One undo returns to the template's 600 and one redo back to 800, so the resize is a
        // single history step.
        stage.undoEdit();
        assertEquals(600, stage.getStageWidth());
        stage.redoEdit();
        assertEquals(800, stage.getStageWidth());
    }

    @Test
    public void aWordTemplateFromTheLayerPanelIsAddedToTheStageWithItsVipFlag() {
        EditActivity editor = open(host -> EditManager.getInstance().startEditActivity(host, 0, template(102L), null));
        CanvasEditStage stage = EditManager.getInstance().getActiveEditStage();
        int count = stage.getEditElemList().size();

        // 添加标签：列出 Titles 组的两个文案，点选VIP的那个
        editor.findViewById(R.id.cardv_add_label).performClick();
        View window = latestWindow();
        RecyclerView words = window.findViewById(R.id.recyv_content_list);
        assertTrue(AppRunner.waitFor(() -> words.getChildCount() == 2, 10000));
        // The tag list's visible text must begin with the Titles group.
        assertTrue(AppRunner.visibleText(window.findViewById(R.id.recyv_tag_list)).startsWith("Titles"));
        AppRunner.tap(words.getChildAt(1));
        assertTrue(AppRunner.waitFor(() -> stage.getEditElemList().size() == count + 1, 10000));
        // With size count + 1, index count is the last element: the word template, added as a
        // photo element.
        assertTrue(stage.getEditElemList().get(count) instanceof CanvasEditPhotoElement);
        // VIP flag 1 is carried over from the chosen entry.
        assertEquals(1, EditUtils.getElementVipFlag(stage.getEditElemList().get(count)));
    }

    @Test
    public void customCanvasSizeKeepsTheTemplatesRatioAndRefusesZero() {
        EditActivity editor = open(host -> EditManager.getInstance().startEditActivity(host, 0, template(101L), null));
        editor.findViewById(R.id.cardv_canvas_size).performClick();
        RecyclerView sizes = latestWindow().findViewById(R.id.recyv_size_list);
        assertTrue(AppRunner.waitFor(() -> sizes.getChildCount() > 1, 10000));
        // The second entry of the size list opens the custom size dialog.
        AppRunner.tap(sizes.getChildAt(1));
        Dialog dialog = AppRunner.waitForFragment(editor, EditCustomSizeDialog.class).getDialog();

        // 锁定比例：600x800 的宽改为 1200，高随之为 1600
        EditText width = dialog.findViewById(R.id.et_input_width);
        EditText height = dialog.findViewById(R.id.et_input_height);
        width.setText("1200");
        // With the ratio locked, 600x800 scales by 2, so a width of 1200 gives a height of 1600.
        assertEquals("1600", height.getText().toString());
        // Width 0 is under the minimum; confirm shows the formatted minimum-size toast.
        width.setText("0");
        dialog.findViewById(R.id.imgv_confirm).performClick();
        assertEquals(editor.getString(R.string.custom_size_min_limit_desc_format, EditCustomSizeDialog.MIN_CUSTOM_SIZE_PX), ShadowToast.getTextOfLatestToast());

        // 单位按钮打开单位选择，选毫米后单位变为毫米
        AppRunner.tap(dialog.findViewById(R.id.llayout_input_unit));
        idle();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.llayout_size_unit).getVisibility());
        AppRunner.tap(dialog.findViewById(R.id.txt_mm_unit));
        idle();
        assertEquals(editor.getString(R.string.mm_unit), ((TextView) dialog.findViewById(R.id.txt_unit_name)).getText().toString());
    }

    @Test
    public void backWithUnsavedEditsAsksBeforeLeaving() {
        EditActivity editor = open(host -> EditManager.getInstance().startEditActivity(host, 0, template(101L), null));
        EditContent content = EditManager.getInstance().getActiveEditContent();
        // Captured before leaving, because the test later waits for this editing copy to be
        // deleted.
        String editPath = PathUtil.getDesignWorksPath(Const.DESIGN_DATA_EDIT_PATH, 0, content.worksId);
        // Removing an element makes the design differ from its opening state, so back must ask
        // first.
        EditManager.getInstance().getActiveEditStage().removeElement(EditManager.getInstance().getActiveEditStage().getEditElemList().get(0));

        editor.onBackPressed();
        idle();
        assertFalse(editor.isFinishing());
        BackPromptDialog dialog = (BackPromptDialog) editor.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof BackPromptDialog).findFirst().get();
        // Confirming leaves: the editor finishes, and its editing copy disappears within 5
        // seconds.
        dialog.getDialog().findViewById(R.id.txt_confrim).performClick();
        assertTrue(editor.isFinishing());
        assertTrue(AppRunner.waitFor(() -> !FileUtil.isFileExist(editPath), 5000));

        // 没有修改时直接返回
        EditActivity unchanged = open(host -> EditManager.getInstance().startEditActivity(host, 0, template(101L), null));
        unchanged.onBackPressed();
        assertTrue(unchanged.isFinishing());
    }

    /** Starts the editor the way the callers do and waits until its design is on the stage. */
    private EditActivity open(Consumer<FragmentActivity> start) {
        // Runs the caller's start path against the host; the activity may be started later, hence
        // the wait.
        start.accept(mHost);
        // peek leaves the intent in place, so getNextStartedActivity below can consume it and the
        // next open does not see a stale intent.
        assertTrue(AppRunner.waitFor(() -> shadowOf(mHost).peekNextStartedActivity() != null, 15000));
        // Robolectric does not launch started activities by itself, so the editor is built and
        // resumed from the recorded intent.
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, shadowOf(mHost).getNextStartedActivity()).setup().get();
        RecyclerView layers = editor.findViewById(R.id.recyv_layer);
        // A non-empty layer adapter is the sign that the design has reached the stage.
        assertTrue(AppRunner.waitFor(() -> layers.getAdapter().getItemCount() > 0, 15000));
        idle();
        return editor;
    }

    /** Taps the design's first text so that its text bar shows. */
    private static CanvasEditElement selectTitle() {
        // Throws NoSuchElementException if the design has no text element.
        CanvasEditElement title = EditManager.getInstance().getActiveEditStage().getEditElemList().stream()
                .filter(e -> e.getContentData() instanceof CanvasTextContent).findFirst().get();
        AppRunner.tap(title.getEditView());
        idle();
        return title;
    }

    private static View latestWindow() {
        // Callers read this right after the tap that opens a window, so the latest popup is that
        // window.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The first template of the server's tag (101: posters, 401: ID photos). */
    private static DesignTemplateContent template(long tagId) {
        List<DesignTemplateContent> templates = new ArrayList<>();
        // Requests page 1 with 20 per page; the listener only collects results, so a failed
        // request leaves the list empty and the wait below fails.
        Api.getInstance().getTemplateListV2(tagId, 1, 20).subscribe(new ApiListener<BaseListResponse<DesignTemplateContent>>() {
            @Override
            public void onResponse(BaseListResponse<DesignTemplateContent> response) {
                templates.addAll(response.getResultList().getList());
            }
        });
        assertTrue(AppRunner.waitFor(() -> !templates.isEmpty(), 10000));
        return templates.get(0);
    }

    /** Taps 保存 and returns the work that the editor's "saved" event (4) names. */
    private static DesignWorksContent save(EditActivity editor) {
        List<Intent> events = new ArrayList<>();
        // Puts each event's code into its intent under "code", so the codes can be filtered after
        // saving.
        BroadcastReceiverManager.getInstance().registerEventReceive((code, intent) -> events.add(intent.putExtra("code", code)));
        AppRunner.tap(editor.findViewById(R.id.txt_save));
        assertTrue(AppRunner.waitFor(editor::isFinishing, 10000));
        // Takes the first event with code 4; get() throws if none arrived, and an id missing from
        // the intent reads as 0.
        long worksId = events.stream().filter(i -> i.getIntExtra("code", -1) == 4).findFirst().get().getLongExtra("EXTRA_WORKS_ID", 0);
        return worksFromDB(worksId);
    }

    /** The work with that id in the works list (as WorksFragment reads it). */
    private static DesignWorksContent worksFromDB(long worksId) {
        List<DesignWorksContent> works = new ArrayList<>();
        boolean[] done = {false};
        // Queries works list 0; the callback adds the results and sets the done flag.
        EditManager.getInstance().getWorksContentListFromDB(0, list -> {
            works.addAll(list);
            done[0] = true;
        });
        // The wait's result is ignored: if the callback never arrives, the list stays empty and
        // null is returned.
        AppRunner.waitFor(() -> done[0], 5000);
        // Returns null when no work has that id.
        return works.stream().filter(w -> w.userWorksId == worksId).findFirst().orElse(null);
    }

    /** 按住行的拖动图标半秒，手指移过 rows 行多一点再放开 */
    private static void dragRow(RecyclerView layers, int pos, int rows) {
        View row = layers.findViewHolderForAdapterPosition(pos).itemView;
        View handle = row.findViewById(R.id.iv_draw);
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        // Centre of the drag handle, in window coordinates.
        float x = at[0] + handle.getWidth() / 2f, y = at[1] + handle.getHeight() / 2f;
        // Goes 5% past rows whole row heights so the finger crosses the last boundary; 2 rows of
        // 100 px give 210 px.
        float distance = rows * row.getHeight() * 1.05f;
        View window = layers.getRootView();
        // 手指停在列表边外时列表每帧自动滚动：帧随时钟走，否则 idle 追着帧停不下来；
        // 拖动中的行随每帧绘制移动、放开后的归位动画在绘制时清掉，所以每步画一帧
        ShadowChoreographer.setPaused(true);
        // An off-screen bitmap the size of the list, only there to be drawn into.
        Canvas screen = new Canvas(Bitmap.createBitmap(layers.getWidth(), layers.getHeight(), Bitmap.Config.ARGB_8888));
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holds still for 500 ms so the long press starts the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Ten moves, each adding a tenth of the distance, 50 ms apart, with a frame drawn after
        // each.
        for (int i = 1; i <= 10; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + distance * i / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            layers.draw(screen);
        }
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + distance, 0));
        // Frames resume before the idle, so the settling animation can run.
        ShadowChoreographer.setPaused(false);
        idle();
        layers.draw(screen);
    }

    /**
     * Names in list order; tests read the last name as the top of the canvas.
     */
    private static String names(CanvasEditStage stage) {
        List<String> names = new ArrayList<>();
        for (CanvasEditElement element : stage.getEditElemList()) {
            names.add(element.getContentData().name);
        }
        return names.toString();
    }

    /**
     * Counts text elements whose text equals the given string exactly; other element types are
     * skipped.
     */
    private static int texts(CanvasEditStage stage, String text) {
        int n = 0;
        for (CanvasEditElement element : stage.getEditElemList()) {
            if (element.getContentData() instanceof CanvasTextContent && text.equals(((CanvasTextContent) element.getContentData()).text)) {
                n++;
            }
        }
        return n;
    }

    private static void idle() {
        // The condition is never true, so the call always spends its full 300 ms limit, and its
        // result is ignored.
        AppRunner.waitFor(() -> false, 300);
    }
}
