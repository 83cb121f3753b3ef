/*
 * Runs the design editor: it reads the active edit content and an optional starting bitmap from
 * EditManager, builds a CanvasEditStage once the layout is laid out, and routes the stage's
 * selection, double-click and undo callbacks to the top bar, the per-type edit bars, the layer
 * panel and popup tool windows. mSelectedElement is the shared target: stage callbacks set it and
 * every bar and window edits it. Saving writes the JSON model and a thumbnail, updates the
 * content's size, time, state and VIP flag, moves resources to the works path and broadcasts
 * events chosen by launch type. Leaving without saving hands the resources back to EditManager,
 * then clears the active content.
 */
package com.elrebex.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.elrebex.base.Const;
import com.elrebex.base.R;
import com.elrebex.base.ReceiverAction;
import com.elrebex.base.edit.CanvasEditElement;
import com.elrebex.base.edit.CanvasEditElementGroup;
import com.elrebex.base.edit.CanvasEditListener;
import com.elrebex.base.edit.CanvasEditManager;
import com.elrebex.base.edit.CanvasEditPhotoElement;
import com.elrebex.base.edit.CanvasEditStage;
import com.elrebex.base.edit.CanvasEditSvgElement;
import com.elrebex.base.edit.CanvasEditTextElement;
import com.elrebex.base.edit.model.CanvasBackground;
import com.elrebex.base.edit.model.CanvasContent;
import com.elrebex.base.edit.model.CanvasModel;
import com.elrebex.base.edit.model.CanvasPhotoContent;
import com.elrebex.base.edit.model.CanvasProjection;
import com.elrebex.base.edit.model.CanvasReflection;
import com.elrebex.base.edit.model.CanvasShadow;
import com.elrebex.base.edit.model.CanvasStroke;
import com.elrebex.base.edit.model.CanvasTextContent;
import com.elrebex.base.edit.view.CanvasEditLayout;
import com.elrebex.base.manager.BroadcastReceiverManager;
import com.elrebex.base.manager.EditAssistManager;
import com.elrebex.base.manager.EditManager;
import com.elrebex.base.manager.MattingManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.model.EditContent;
import com.elrebex.base.model.EditContentItem;
import com.elrebex.base.model.EditEffectContent;
import com.elrebex.base.model.EditStickerContent;
import com.elrebex.base.model.EditWordTemplateContent;
import com.elrebex.base.ui.dialog.BackPromptDialog;
import com.elrebex.base.ui.edit.EditChangeCanvasSizeWindow;
import com.elrebex.base.ui.edit.EditColorTuningWindow;
import com.elrebex.base.ui.edit.EditImageBar;
import com.elrebex.base.ui.edit.EditLayerFragment;
import com.elrebex.base.ui.edit.EditPhotoStyleTemplateWindow;
import com.elrebex.base.ui.edit.EditReflectionWindow;
import com.elrebex.base.ui.edit.EditRotateAndRatioWindow;
import com.elrebex.base.ui.edit.EditSelectPhotoPopupWindow;
import com.elrebex.base.ui.edit.EditSelectStickerWindow;
import com.elrebex.base.ui.edit.EditSelectWordTemplateWindow;
import com.elrebex.base.ui.edit.EditShadowWindow;
import com.elrebex.base.ui.edit.EditStrokeWindow;
import com.elrebex.base.ui.edit.EditSvgBar;
import com.elrebex.base.ui.edit.EditTextBar;
import com.elrebex.base.ui.edit.EditTextEffectWindow;
import com.elrebex.base.ui.edit.EditTextInputView;
import com.elrebex.base.ui.edit.EditTextStyleWindow;
import com.elrebex.base.ui.edit.EditTopBar;
import com.elrebex.base.ui.edit.EditTransparencyWindow;
import com.elrebex.base.ui.edit.EditTypefaceDownloadDialog;
import com.elrebex.base.util.ConvertUtil;
import com.elrebex.base.util.EditUtils;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.ImageUtil;
import com.elrebex.base.util.PathUtil;
import com.elrebex.base.util.ProgressUtils;
import com.elrebex.base.util.ToastUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 设计编辑界面
 */
public class EditActivity extends BaseFragmentActivity implements CanvasEditListener, EditTopBar.OnEditTopBarListener,
        EditLayerFragment.OnLayerFragmentListener, EditTextBar.OnTextEditListener, EditImageBar.OnImageEditListener,
        EditSvgBar.OnSvgEditListener, EditTextInputView.OnClickConfirmListener, EditSelectPhotoPopupWindow.OnSelectPhotoListener,
        EditSelectPhotoPopupWindow.OnSelectBackgroundListener {
    /**
     * Intent extra keys written by launchActivity and read back in onCreate.
     */
    private static final String EXTRA_LAUNCH_TYPE = "EXTRA_LAUNCH_TYPE";
    private static final String EXTRA_EDIT_WORKS_ROOT = "EXTRA_EDIT_WORKS_ROOT";
    // 修补图片请求码
    private static final int REQUEST_CODE_REPAIR = 3003;
    // 保存成功后关闭的前序页面事件
    private static final int[] CLOSE_PAGE_EVENTS = {
            ReceiverAction.ACTION_FINISH_PHOTO_PICKER_ACTIVITY,
            ReceiverAction.ACTION_FINISH_PHOTO_MATTING_ACTIVITY,
            ReceiverAction.ACTION_FINISH_PHOTO_SPLICE_ACTIVITY,
            ReceiverAction.ACTION_FINISH_IDPHOTO_TEMPLATE_LIST_ACTIVITY,
            ReceiverAction.ACTION_FINISH_MATTING_TEMPLATE_LIST_ACTIVITY,
            ReceiverAction.ACTION_FINISH_AI_BACKGROUND_TEMPLATE_LIST_ACTIVITY,
            ReceiverAction.ACTION_FINISH_AI_BACKGROUND_MAKE_ACTIVITY,
            ReceiverAction.ACTION_FINISH_AI_BACKGROUND_CUSTOM_ACTIVITY,
            ReceiverAction.ACTION_FINISH_TOOLBOX_ACTIVITY,
            ReceiverAction.ACTION_FINISH_TOOL_SELECTION_ACTIVITY
    };
    // 图层列表（EditLayerFragment.setData）所列的元素类型
    private static final List<String> LAYER_CONTENT_TYPES = Arrays.asList("text", "photo", "svg", "group");

    /**
     * Selects the save events (1 and 7 have their own branches) and, when a starting photo is
     * added, the follow-up tool (4, 5 or 0). Falls back to EditManager's launch type when the
     * extra is absent.
     */
    private int mLaunchType;
    /**
     * Null when the extra is absent; used to create the stage, to build the design path on save
     * and to check resources.
     */
    private String mEditWorksRoot;
    private EditContent mEditContent;

    private CanvasEditLayout mEditLayout;
    /**
     * Null until the posted runnable in onCreate creates it, and may stay null if creation fails,
     * which is why most handlers check it first.
     */
    private CanvasEditStage mEditStage = null;
    /**
     * Null when nothing or only the background is selected; the edit bars and effect windows all
     * read it.
     */
    private CanvasEditElement mSelectedElement = null;

    private EditTopBar mTopBar;
    private EditTextBar mTextBar;
    private EditImageBar mImageBar;
    private EditSvgBar mSvgBar;
    private EditTextInputView mTextInputView;
    private EditLayerFragment mLayerFragment;
    /**
     * Shared with the text input view: showTextInput configures it for the element being typed
     * into and OnHidden restores the layout afterwards.
     */
    private final EditUtils.ScrollLayoutAdapter mScrollLayoutAdapter = new EditUtils.ScrollLayoutAdapter();
    /**
     * Only one tool window is tracked; showWindow dismisses the previous one before showing the
     * next.
     */
    private PopupWindow mShowingWindow = null;
    // 拖动图层行时列表自己调整行序，不重建
    private boolean mLayerMoving = false;

    /**
     * Taken from EditManager once in onCreate; onEditLayoutInitCompleted adds it to an empty stage
     * and the style-template window reuses it.
     */
    private Bitmap mBeginPhotoBitmap;
    private boolean mBeginPhotoHasAlpha;

    /**
     * A null activity is ignored and nothing is started.
     */
    public static void launchActivity(FragmentActivity activity, int launchType, String editWorksRoot) {
        if (activity == null) {
            return;
        }

        Intent intent = new Intent(activity, EditActivity.class);
        intent.putExtra(EXTRA_LAUNCH_TYPE, launchType);
        intent.putExtra(EXTRA_EDIT_WORKS_ROOT, editWorksRoot);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);

        // Uses EditManager's launch type as the default when the intent carries no launch type.
        mLaunchType = getIntent().getIntExtra(EXTRA_LAUNCH_TYPE, EditManager.getInstance().getLaunchType());
        mEditWorksRoot = getIntent().getStringExtra(EXTRA_EDIT_WORKS_ROOT);
        mEditContent = EditManager.getInstance().getActiveEditContent();
        // 工具进入时的初始图片，只使用一次
        mBeginPhotoBitmap = EditManager.getInstance().getPhotoBitmapAtBegin();
        mBeginPhotoHasAlpha = EditManager.getInstance().getPhotoBitmapAtBeginHasAlpha();
        // Clears the manager's copy right after reading it, so another editor opened later does
        // not receive the same starting photo.
        EditManager.getInstance().setPhotoBitmapAtBegin(null, false);

        mEditLayout = findViewById(R.id.customv_edit_layout);
        mTopBar = findViewById(R.id.customv_topbar);
        mTextBar = findViewById(R.id.customv_text_bar);
        mImageBar = findViewById(R.id.customv_image_bar);
        mSvgBar = findViewById(R.id.customv_svg_bar);
        mTextInputView = findViewById(R.id.customv_text_input);

        mTopBar.setOnEditTopBarListener(this);
        // The VIP entry is shown only to non-VIP users; onEventReceive refreshes it after the user
        // info changes.
        mTopBar.setFunctionViewVisibility(EditTopBar.FUNC_TYPE_VIP, !UserManager.getInstance().isVip());
        mTextBar.setParentActivity(this);
        mTextBar.setOnTextEditListener(this);
        mImageBar.setParentActivity(this);
        mImageBar.setOnImageEditListener(this);
        mSvgBar.setParentActivity(this);
        mSvgBar.setOnSvgEditListener(this);
        mTextInputView.setParentActivity(this);
        mTextInputView.setOnClickConfirmListener(this);
        // Called before the stage exists, so undo and the selection-dependent buttons start
        // disabled.
        updateTopBarState();

        mLayerFragment = new EditLayerFragment();
        mLayerFragment.setOnLayerFragmentListener(this);
        addAndShowFragment(R.id.frameContainer, mLayerFragment);

        // Content without any item cannot be opened, so the page shows a toast and closes without
        // creating a stage.
        if (mEditContent == null || mEditContent.itemList == null || mEditContent.itemList.isEmpty()) {
            ToastUtil.showShort(R.string.open_failed);
            finish();
            return;
        }

        // Posting to the layout's queue creates the stage after the current layout pass, once the
        // layout has been attached and measured.
        mEditLayout.post(() -> {
            // Only the first item of the content is edited; saving and the style template also use
            // index 0.
            EditContentItem item = mEditContent.itemList.get(0);
            // An empty resDomain falls back to CanvasEditManager.NET_RES_ROOT as the prefix for
            // image URLs.
            String imageUrlPrefix = TextUtils.isEmpty(mEditContent.resDomain) ? CanvasEditManager.NET_RES_ROOT : mEditContent.resDomain;
            mEditStage = CanvasEditManager.getInstance().createEditStage(item.jsonPath, EditUtils.EDIT_USERID, mEditContent.worksId, item.designId,
                    mEditWorksRoot, imageUrlPrefix, mEditLayout, EditActivity.this);
            // Registered even when creation failed, which replaces any earlier active stage in the
            // manager with null.
            EditManager.getInstance().setActiveEditStage(mEditStage);
            if (mEditStage == null) {
                ToastUtil.showShort(R.string.open_failed);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissShowingWindow();
        if (mEditStage != null) {
            // The manager is cleared only if it still points at this page's stage, so a stage
            // registered by another editor is left in place.
            if (EditManager.getInstance().getActiveEditStage() == mEditStage) {
                EditManager.getInstance().setActiveEditStage(null);
            }
            mEditStage.release();
        }
    }

    @Override
    protected int getStateBarColor() {
        return Color.WHITE;
    }

    @Override
    protected boolean isHandleStateBar() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes the text input view and does nothing else.
        if (mTextInputView.getVisibility() == View.VISIBLE) {
            mTextInputView.setVisibility(View.GONE);
            return;
        }

        // 有未保存的修改时询问
        if (mEditStage != null && mEditStage.canUndoEdit()) {
            // The dialog runs exitWithoutSave when the user confirms leaving; otherwise the page
            // stays open.
            BackPromptDialog.showDialog(getSupportFragmentManager(), this::exitWithoutSave);
            return;
        }

        // No undoable change means nothing to lose, so the page exits without asking.
        exitWithoutSave();
    }

    /**
     * 放弃编辑：作品恢复为原样，新设计删除编辑资源
     */
    private void exitWithoutSave() {
        if (mEditContent != null) {
            EditManager editManager = EditManager.getInstance();
            // A works file for this worksId under the works data path marks the content as a saved
            // works rather than a new design.
            boolean isWorks = FileUtil.isFileExist(PathUtil.getDesignWorksPath(Const.DESIGN_DATA_WORKS_PATH, 0, mEditContent.worksId));
            if (isWorks && editManager.checkEditResourceAndUpdateEditContent(mEditContent, Const.DESIGN_DATA_WORKS_PATH, false)) {
                // For an existing works whose resources check out, the content is marked completed
                // and deleteEditResource gets false; every other case passes true. The result
                // callbacks are ignored in both branches.
                mEditContent.updateState(EditContent.STATE_COMPLETED, true);
                editManager.deleteEditResource(mEditContent, false, result -> {
                });
            } else {
                editManager.deleteEditResource(mEditContent, true, result -> {
                });
            }
            // Cleared in both branches, so EditManager holds no active content after leaving.
            editManager.clearActiveEditContent();
        }
        finish();
    }

    @Override
    public void onEventReceive(int event, Intent intent) {
        super.onEventReceive(event, intent);
        // VIP购买结果
        if (ReceiverAction.ACTION_USER_INFO_CHANGED == event) {
            // Refreshes the VIP entry and the canvas watermark because the user's VIP status may
            // have changed.
            mTopBar.setFunctionViewVisibility(EditTopBar.FUNC_TYPE_VIP, !UserManager.getInstance().isVip());
            updateWatermarkButton();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is used only if the selection is still a photo element; a selection changed
        // to another type while the repair page was open drops the result.
        if (REQUEST_CODE_REPAIR == requestCode && Activity.RESULT_OK == resultCode && mSelectedElement instanceof CanvasEditPhotoElement) {
            Bitmap resultBitmap = EditAssistManager.getInstance().getEditResultBitmap();
            if (resultBitmap != null) {
                CanvasEditPhotoElement photoElement = (CanvasEditPhotoElement) mSelectedElement;
                photoElement.setPhotoBitmap(resultBitmap, true, true);
                // The mask is replaced only for photos that carry matting input info, keeping the
                // stored mask matched to the repaired bitmap.
                if (!TextUtils.isEmpty(EditUtils.getPhotoElementMattingInputInfo(photoElement))) {
                    EditUtils.setPhotoElementMattingMaskInfo(photoElement, EditAssistManager.getInstance().getEditRestoreMaskBitmap());
                }
            }
        }
    }

    /**
     * 保存作品：写入json及缩略图，移动到作品目录，通知其他页面
     */
    private void saveDesign() {
        // Nothing happens before the stage exists or without content.
        if (mEditStage == null || mEditContent == null) {
            return;
        }

        // The save button stays disabled for the whole save to block repeat taps; onSaveFailed
        // enables it again.
        mTopBar.setFunctionViewEnable(EditTopBar.FUNC_TYPE_SAVE, false);
        ProgressUtils.showLoadingDialog(this, getString(R.string.saving), 0);
        final EditManager editManager = EditManager.getInstance();
        final EditContentItem item = mEditContent.itemList.get(0);
        final String designPath = PathUtil.getDesignConcretePath(mEditWorksRoot, EditUtils.EDIT_USERID, mEditContent.worksId, item.designId);
        // A background with any transparent part gives a PNG thumbnail; otherwise JPG is used.
        final boolean isPng = mEditLayout.getBackgroundView() != null && mEditLayout.getBackgroundView().hasTransparentPart();
        // 清理不再使用的图片
        editManager.filterEditImageResource(mEditContent, 0, mEditStage.getDesignLocalImageList());
        // The model is written first; if that fails, no thumbnail is produced and the page stays
        // open.
        if (!mEditStage.saveModelToFile(item.jsonPath)) {
            onSaveFailed();
            return;
        }

        // 水印按钮不属于设计，不画入缩略图
        EditUtils.removeCustomWatermarkButton(mEditStage);
        // The watermark button was removed just before this call, so it is left out of the
        // thumbnail; onSaveFailed adds it back for non-VIP users, while a successful save closes
        // the page.
        mEditStage.getThumbBitmap(thumbBitmap -> {
            // Both thumbnail names are deleted first so that only the file of the current format
            // remains when the format changed since an earlier save.
            FileUtil.deleteDirOrFile(designPath + EditContent.THUMB_PNG_FILE_NAME);
            FileUtil.deleteDirOrFile(designPath + EditContent.THUMB_JPG_FILE_NAME);
            String thumbPath = designPath + (isPng ? EditContent.THUMB_PNG_FILE_NAME : EditContent.THUMB_JPG_FILE_NAME);
            if (!ImageUtil.saveBitmapToPath(thumbBitmap, thumbPath, isPng)) {
                onSaveFailed();
                return;
            }

            // Width, height, time and completed state are written into the content before the
            // resource check, which reads the content.
            mEditContent.width = mEditStage.getStageWidth();
            mEditContent.height = mEditStage.getStageHeight();
            mEditContent.time = System.currentTimeMillis();
            mEditContent.state = EditContent.STATE_COMPLETED;
            // 含VIP贴纸或文字模板的作品与VIP模板一样算作VIP内容
            for (CanvasEditElement element : mEditStage.getEditElemList()) {
                // OR-accumulated, so once true it stays true: element flags 0, 1, 0 give true, and
                // content already marked as a VIP template keeps the mark.
                mEditContent.isVipTemplate |= 0 != EditUtils.getElementVipFlag(element);
            }
            if (!editManager.checkEditResourceAndUpdateEditContent(mEditContent, mEditWorksRoot, false)) {
                onSaveFailed();
                return;
            }

            // Only a successful move shows the success toast, broadcasts and closes; a failed move
            // goes through onSaveFailed like the earlier steps.
            editManager.moveEditResourceToWorksPath(mEditContent, true, success -> {
                if (!success) {
                    onSaveFailed();
                    return;
                }

                ProgressUtils.dismissLoadingDialog();
                ToastUtil.showShort(R.string.save_succeed);
                // Events are sent before the active content is cleared and the page finishes.
                sendSaveEvents(mEditContent.worksId);
                editManager.clearActiveEditContent();
                finish();
            });
        });
    }

    /**
     * Undoes what saveDesign changed before its failure: closes the loading dialog, enables the
     * save button and restores the watermark button the thumbnail step removed.
     */
    private void onSaveFailed() {
        ProgressUtils.dismissLoadingDialog();
        mTopBar.setFunctionViewEnable(EditTopBar.FUNC_TYPE_SAVE, true);
        updateWatermarkButton();
        ToastUtil.showShort(R.string.save_failed);
    }

    /**
     * 非VIP用户在画布上显示水印按钮，VIP用户移除
     */
    private void updateWatermarkButton() {
        // Called after stage init, after each failed save and after user info changes, so the
        // button tracks the current VIP status.
        if (UserManager.getInstance().isVip()) {
            EditUtils.removeCustomWatermarkButton(mEditStage);
        } else {
            EditUtils.addCustomWatermarkButton(this, mEditStage);
        }
    }

    /**
     * 通知保存完成：抠图进入的由抠图模板页、AI背景进入的由AI背景模板页显示保存结果，其他由首页作品页显示；并关闭前序页面
     */
    private void sendSaveEvents(long worksId) {
        BroadcastReceiverManager receiverManager = BroadcastReceiverManager.getInstance();
        Intent intent = new Intent();
        intent.putExtra("EXTRA_WORKS_ID", worksId);
        // The worksId intent goes only to the "finished" event. Launch type 1 refreshes the list,
        // reports a matting save and closes the matting page; 7 does the same for AI background
        // and closes two AI background pages; any other type sends the generic event and every
        // event in CLOSE_PAGE_EVENTS.
        if (1 == mLaunchType) {
            receiverManager.sendEvent(new Intent(), ReceiverAction.ACTION_REFRESH_WORKS_LIST);
            receiverManager.sendEvent(intent, ReceiverAction.ACTION_SAVE_MATTING_WORKS_FINISHED);
            receiverManager.sendEvent(new Intent(), ReceiverAction.ACTION_FINISH_PHOTO_MATTING_ACTIVITY);
        } else if (7 == mLaunchType) {
            receiverManager.sendEvent(new Intent(), ReceiverAction.ACTION_REFRESH_WORKS_LIST);
            receiverManager.sendEvent(intent, ReceiverAction.ACTION_SAVE_AI_BACKGROUND_WORKS_FINISHED);
            receiverManager.sendEvent(new Intent(), ReceiverAction.ACTION_FINISH_AI_BACKGROUND_MAKE_ACTIVITY);
            receiverManager.sendEvent(new Intent(), ReceiverAction.ACTION_FINISH_AI_BACKGROUND_CUSTOM_ACTIVITY);
        } else {
            receiverManager.sendEvent(intent, ReceiverAction.ACTION_SAVE_WORKS_FINISHED);
            for (int event : CLOSE_PAGE_EVENTS) {
                receiverManager.sendEvent(new Intent(), event);
            }
        }
    }

    /**
     * Undo depends on the stage's undo history; remove, copy and bring-to-top depend only on
     * whether an element is selected.
     */
    private void updateTopBarState() {
        boolean selected = mSelectedElement != null;
        mTopBar.setFunctionViewEnable(EditTopBar.FUNC_TYPE_UNDO, mEditStage != null && mEditStage.canUndoEdit());
        mTopBar.setFunctionViewEnable(EditTopBar.FUNC_TYPE_REMOVE, selected);
        mTopBar.setFunctionViewEnable(EditTopBar.FUNC_TYPE_COPY, selected);
        mTopBar.setFunctionViewEnable(EditTopBar.FUNC_TYPE_BRING_TOP, selected);
    }

    private void refreshLayerList() {
        // Skipped while a layer drag is applied and before the fragment has created its view.
        if (!mLayerMoving && mEditStage != null && mLayerFragment.getContentView() != null) {
            mLayerFragment.setData(mEditStage);
        }
    }

    /**
     * Shows at most one bar: text, photo or svg, and TYPE_ELEMENT_NULL hides all three.
     */
    private void showEditBar(int elementType) {
        mTextBar.setVisibility(CanvasEditElement.TYPE_ELEMENT_TEXT == elementType ? View.VISIBLE : View.GONE);
        mImageBar.setVisibility(CanvasEditElement.TYPE_ELEMENT_PHOTO == elementType ? View.VISIBLE : View.GONE);
        mSvgBar.setVisibility(CanvasEditElement.TYPE_ELEMENT_SVG == elementType ? View.VISIBLE : View.GONE);
        if (CanvasEditElement.TYPE_ELEMENT_SVG == elementType) {
            // Relies on mSelectedElement having been set to the svg element before this call, as
            // onEditElementSelected does.
            mSvgBar.setSvgColorList(((CanvasEditSvgElement) mSelectedElement).getColorList());
            mSvgBar.setSvgTransparency(mSelectedElement.getOpacity());
        }
    }

    private void showWindow(PopupWindow window) {
        dismissShowingWindow();
        mShowingWindow = window;
        window.showAtLocation(mEditLayout, Gravity.BOTTOM, 0, 0);
    }

    /**
     * The field is reset even when the window was already dismissed some other way.
     */
    private void dismissShowingWindow() {
        if (mShowingWindow != null && mShowingWindow.isShowing()) {
            mShowingWindow.dismiss();
        }
        mShowingWindow = null;
    }

    private void showTextInput(CanvasEditTextElement textElement, boolean isNew) {
        // The scroll layout adapter is set up for the element before the input view receives it.
        mScrollLayoutAdapter.setSelectedElement(mEditStage, textElement, null, mEditLayout);
        mTextInputView.setCanvasEditTextElement(mEditStage, mScrollLayoutAdapter, textElement);
        // Only a newly added text element gets cloneTextContent; editing an existing one skips it.
        if (isNew) {
            mTextInputView.cloneTextContent();
        }
        mTextInputView.setVisibility(View.VISIBLE);
    }

    private void addTextElement() {
        // EditUtils.addTextElement may return null, in which case no input view opens.
        CanvasEditTextElement textElement = EditUtils.addTextElement(mEditStage, mEditLayout);
        if (textElement != null) {
            showTextInput(textElement, true);
        }
    }

    private void showSelectPhotoWindow(int mode) {
        EditSelectPhotoPopupWindow.showWindow(this, mode);
        // The popup is obtained through getInstance after showWindow, and isReplace is set only
        // for REPLACE_PHOTO_MODE.
        EditSelectPhotoPopupWindow window = EditSelectPhotoPopupWindow.getInstance();
        window.isReplace = EditSelectPhotoPopupWindow.REPLACE_PHOTO_MODE == mode;
        window.setOnSelectPhotoListener(this);
        window.setOnSelectBackgroundListener(this);
        // 纯色背景：调色板标出当前颜色
        CanvasBackground background = mEditStage.getCanvasModel().data.background;
        // Only a plain colour background (colour enabled, texture absent or disabled) gets its
        // first colour marked in the palette; texture backgrounds leave the palette unmarked.
        if (EditSelectPhotoPopupWindow.SELECT_BACKGROUND_MODE == mode && background != null && background.colour != null && background.colour.isEnable()
                && (background.texture == null || !background.texture.isEnable())) {
            window.setSelectedColor(ConvertUtil.convertColorToInt(background.colour.colors.get(0)));
        }
    }

    private void showCanvasSizeWindow() {
        EditChangeCanvasSizeWindow window = new EditChangeCanvasSizeWindow(this, this);
        window.setOriginSize(mEditStage.getStageWidth(), mEditStage.getStageHeight());
        window.setOnEditCanvasSizeListener(new EditChangeCanvasSizeWindow.OnEditCanvasSizeListener() {
            @Override
            public void onSizeChanged(int width, int height) {
                // Each size change is applied to the stage at once as a preview; only
                // onSizeConfirm writes the size into the content.
                mEditStage.adjustSize(1, 100, width, height, true);
            }

            @Override
            public void onSizeConfirm(int width, int height) {
                // Returns width then height in millimetres; index 0 goes to mmWidth and index 1 to
                // mmHeight.
                int[] sizeMM = EditManager.getInstance().convertEditSizePxToMM(width, height);
                mEditContent.width = width;
                mEditContent.height = height;
                mEditContent.mmWidth = sizeMM[0];
                mEditContent.mmHeight = sizeMM[1];
            }
        });
        showWindow(window);
    }

    /**
     * 一键P图：选择风格模板后用初始图片重新生成设计
     */
    private void showPhotoStyleTemplateWindow() {
        EditPhotoStyleTemplateWindow window = new EditPhotoStyleTemplateWindow(this, this);
        window.setOnEditPhotoStyleTemplateListener(templateContent -> {
            // The starting bitmap is written to a uniquely named cache file because
            // updateEditContentForSplice takes file paths; a failed write returns without any
            // message.
            String photoPath = PathUtil.getCacheImagePath(UUID.randomUUID().toString(), mBeginPhotoHasAlpha);
            if (!ImageUtil.saveBitmapToPath(mBeginPhotoBitmap, photoPath, mBeginPhotoHasAlpha)) {
                return;
            }

            ProgressUtils.showLoadingDialog(this, "", 0);
            EditManager.getInstance().updateEditContentForSplice(mEditContent, templateContent, Arrays.asList(photoPath), null, true, result -> {
                ProgressUtils.dismissLoadingDialog();
                // The temporary photo file is deleted whether or not the update succeeded.
                FileUtil.deleteDirOrFile(photoPath);
                // The model is parsed only after a successful update; a failed update or
                // unreadable JSON both end in the open-failed toast.
                CanvasModel canvasModel = result ? CanvasModel.parseFromJsonFile(mEditContent.itemList.get(0).jsonPath) : null;
                if (canvasModel == null) {
                    ToastUtil.showShort(R.string.open_failed);
                    return;
                }

                // The design directory is switched before the model is reset, so the stage
                // resolves resources under the current design id.
                mEditStage.updateUserDesignDir(EditUtils.EDIT_USERID, mEditContent.worksId, mEditContent.itemList.get(0).designId);
                mEditStage.resetEditContent(canvasModel);
                // Reruns the init handling by hand: the starting photo is added again only if the
                // new model leaves the stage with no elements.
                onEditLayoutInitCompleted();
            });
        });
        showWindow(window);
    }

    // ---------------------------------------------------------------- CanvasEditListener

    @Override
    public void onEditLayoutInitCompleted() {
        // Runs after the stage first lays out its content and again after a style template
        // replaces it.
        refreshLayerList();
        updateTopBarState();
        updateWatermarkButton();

        // 下载缺少的字体（新建的空设计没有内容列表）
        if (mEditStage.getCanvasModel().data.contents != null) {
            // Typeface download is checked only when the model has a contents list; empty new
            // designs skip it.
            Map<String, String> typefaceList = EditUtils.getNeedDownloadTypefaceList(mEditStage);
            if (typefaceList != null && !typefaceList.isEmpty()) {
                // The lambda ignores the success flag and applies the stage's full typeface after
                // the dialog reports back.
                EditTypefaceDownloadDialog.showDialog(getSupportFragmentManager(), typefaceList, success -> EditUtils.setStageFullTypeface(mEditStage));
            }
        }

        // 工具进入时加入初始图片：4-修改尺寸，5-加文字，0-P图
        if (mBeginPhotoBitmap != null && mEditStage.getEditElemList().isEmpty()) {
            // The starting photo is added only to an empty stage, so reopening a design that
            // already has elements does not add it twice.
            mEditStage.addPhotoElement(mBeginPhotoBitmap, mBeginPhotoHasAlpha, null, false);
            refreshLayerList();
            // After the photo is added, the launch type opens its tool: 4 the canvas size window,
            // 5 a new text element, 0 the style template window.
            if (4 == mLaunchType) {
                showCanvasSizeWindow();
            } else if (5 == mLaunchType) {
                addTextElement();
            } else if (0 == mLaunchType) {
                showPhotoStyleTemplateWindow();
            }
        }
    }

    @Override
    public void onEditPhotoReplaced(CanvasEditPhotoElement photoElement) {
        // The replaced photo becomes the selection first, so the replace window acts on it.
        mSelectedElement = photoElement;
        showSelectPhotoWindow(EditSelectPhotoPopupWindow.REPLACE_PHOTO_MODE);
    }

    @Override
    public void onEditTextSizeChanged(CanvasEditTextElement textElement, float fontSize) {
        // Keeps the open text style window's size value in step when the text is resized on the
        // canvas.
        if (mShowingWindow instanceof EditTextStyleWindow && mShowingWindow.isShowing()) {
            ((EditTextStyleWindow) mShowingWindow).setTextSize(fontSize);
        }
    }

    @Override
    public void onEditElementBoxSelected(List<CanvasEditElement> selectElementList) {

    }

    @Override
    public void onEditElementSelected(int type, CanvasEditElement selectElement) {
        // A null element means deselection and hides every edit bar.
        mSelectedElement = selectElement;
        showEditBar(selectElement == null ? CanvasEditElement.TYPE_ELEMENT_NULL : type);
        updateTopBarState();
    }

    @Override
    public void onEditElementDoubleClicked(int type, CanvasEditElement selectElement) {
        // Only text elements react to a double click, by opening the text input.
        if (CanvasEditElement.TYPE_ELEMENT_TEXT == type) {
            showTextInput((CanvasEditTextElement) selectElement, false);
        }
    }

    @Override
    public void onEditBackgroundClicked(CanvasBackground background) {
        // Tapping the background clears the selection and hides the edit bars.
        mSelectedElement = null;
        showEditBar(CanvasEditElement.TYPE_ELEMENT_NULL);
        updateTopBarState();
    }

    @Override
    public void onEditGroupMemberSelected(CanvasEditElementGroup selectGroup, int type, CanvasEditElement selectElement) {
        // Members of a group are handled exactly like standalone elements.
        onEditElementSelected(type, selectElement);
    }

    @Override
    public void onEditGroupMemberDoubleClicked(CanvasEditElementGroup selectGroup, int type, CanvasEditElement selectElement) {
        onEditElementDoubleClicked(type, selectElement);
    }

    @Override
    public void onEditUndoEnabled(boolean enable) {
        // The layer list is rebuilt as well, because an undo can add, remove or reorder elements.
        mTopBar.setFunctionViewEnable(EditTopBar.FUNC_TYPE_UNDO, enable);
        refreshLayerList();
    }

    @Override
    public void onEditRedoEnabled(boolean enable) {

    }

    // ---------------------------------------------------------------- 顶部栏

    @Override
    public void onTopFunctionSelected(int funcType) {
        // Top bar actions are ignored until the stage exists.
        if (mEditStage == null) {
            return;
        }

        switch (funcType) {
            case EditTopBar.FUNC_TYPE_UNDO:
                mEditStage.undoEdit();
                break;
            case EditTopBar.FUNC_TYPE_REMOVE:
                if (mSelectedElement != null && mEditStage.removeElement(mSelectedElement)) {
                    // The selection is cleared only when the stage reports the removal succeeded.
                    onEditElementSelected(CanvasEditElement.TYPE_ELEMENT_NULL, null);
                }
                break;
            case EditTopBar.FUNC_TYPE_COPY:
                // Passes mSelectedElement directly; updateTopBarState enables copy and
                // bring-to-top only while an element is selected.
                mEditStage.copyElement(mSelectedElement);
                break;
            case EditTopBar.FUNC_TYPE_BRING_TOP:
                mEditStage.bringElementToTop(mSelectedElement);
                break;
            case EditTopBar.FUNC_TYPE_VIP:
                VipActivity.launchActivity(this);
                break;
            case EditTopBar.FUNC_TYPE_SAVE:
                saveDesign();
                break;
            default:
                break;
        }
    }

    @Override
    public void onTopBackClick() {
        onBackPressed();
    }

    // ---------------------------------------------------------------- 图层面板

    @Override
    public void onFold() {

    }

    @Override
    public void onFuncItemClick(@NonNull EditLayerFragment.FuncType type) {
        if (mEditStage == null) {
            return;
        }

        switch (type) {
            case CHANGE_BACKGROUND:
                showSelectPhotoWindow(EditSelectPhotoPopupWindow.SELECT_BACKGROUND_MODE);
                break;
            case CANVAS_SIZE:
                showCanvasSizeWindow();
                break;
            case ADD_PHOTO:
                showSelectPhotoWindow(EditSelectPhotoPopupWindow.SELECT_PHOTO_MODE);
                break;
            case ADD_TEXT:
                addTextElement();
                break;
            case ADD_LABEL: {
                // Word template and sticker windows open through their own show call and are not
                // tracked in mShowingWindow.
                EditSelectWordTemplateWindow window = new EditSelectWordTemplateWindow(this, this);
                window.setOnEditWordTemplateListener(this::onWordTemplateSelected);
                window.show(mEditLayout);
                break;
            }
            case ADD_STICKER: {
                EditSelectStickerWindow window = new EditSelectStickerWindow(this, this);
                window.setOnEditStickerListener(this::onStickerSelected);
                window.show(mEditLayout);
                break;
            }
        }
    }

    private void onWordTemplateSelected(EditWordTemplateContent template) {
        if (template != null && !TextUtils.isEmpty(template.imgUrl)) {
            // A word template is added as a photo element whose width and height are both half the
            // stage width: a stage 1080 wide gives 540 by 540, and 1081 also gives 540 by integer
            // division. The template's VIP flag is stored on it.
            EditUtils.setElementVipFlag(EditUtils.addPhotoElement(mEditStage, mEditLayout, mEditStage.getStageWidth() / 2, mEditStage.getStageWidth() / 2, template.imgUrl, false), template.isVip);
        }
    }

    private void onStickerSelected(EditStickerContent sticker) {
        if (sticker == null || TextUtils.isEmpty(sticker.imgUrl)) {
            return;
        }

        CanvasEditElement element;
        // Stickers ending in ".svg" (case-sensitive) become svg elements; any other URL becomes a
        // photo element.
        if (sticker.imgUrl.endsWith(".svg")) {
            element = EditUtils.addSvgElement(mEditStage, mEditLayout, sticker.imgUrl, sticker.width, sticker.height);
        } else {
            element = EditUtils.addPhotoElement(mEditStage, mEditLayout, sticker.width, sticker.height, sticker.imgUrl, false);
        }
        // The sticker's VIP flag is stored on the element so saveDesign counts it toward
        // isVipTemplate.
        EditUtils.setElementVipFlag(element, sticker.isVip);
    }

    /**
     * 图层列表自上而下，只列文字、图片、svg和组合元素，最后一项为背景
     */
    private CanvasEditElement getLayerElement(int pos) {
        // Walks the element list from its last entry down, counting only listed types. Example:
        // [text A, other B, photo C] gives pos 0 → C and pos 1 → A, since B fails the type test
        // before pos is decremented; pos 2 → null, the background row. A negative pos also returns
        // null.
        List<CanvasEditElement> elemList = mEditStage == null ? null : mEditStage.getEditElemList();
        for (int i = elemList == null ? -1 : elemList.size() - 1; i >= 0 && pos >= 0; i--) {
            if (LAYER_CONTENT_TYPES.contains(elemList.get(i).getContentData().type) && 0 == pos--) {
                return elemList.get(i);
            }
        }
        return null;
    }

    @Override
    public void onLayerSelected(int pos) {
        CanvasEditElement element = getLayerElement(pos);
        if (element != null) {
            // A position with no element is the background row, so the background is selected
            // instead.
            mEditStage.setElementSelected(element);
        } else if (mEditStage != null) {
            mEditStage.setBackgroundSelected();
        }
    }

    @Override
    public void onLayerMove(int fromPos, int toPos) {
        // The target's index in the full element list becomes the new z-index, so unlisted element
        // types still count in the ordering.
        CanvasEditElement element = getLayerElement(fromPos);
        CanvasEditElement target = getLayerElement(toPos);
        if (element != null && target != null) {
            // Raised only for the z-index call, so stage callbacks made during it do not rebuild
            // the list the drag is already reordering.
            mLayerMoving = true;
            mEditStage.setElementZIndex(element, mEditStage.getEditElemList().indexOf(target), true);
            mLayerMoving = false;
        }
    }

    @Override
    public void onLayerRemove(int pos) {
        CanvasEditElement element = getLayerElement(pos);
        // The selection is cleared only if the removed element was the selected one.
        if (element != null && mEditStage.removeElement(element) && element == mSelectedElement) {
            onEditElementSelected(CanvasEditElement.TYPE_ELEMENT_NULL, null);
        }
    }

    // ---------------------------------------------------------------- 文字

    @Override
    public void onTextEditBarClosed() {
        // Closing an edit bar deselects all elements on the stage.
        mEditStage.cancelElementAllSelectedState();
    }

    @Override
    public void onTextBarItemClick(int itemType) {
        // Text bar actions are ignored unless a text element is selected.
        if (!(mSelectedElement instanceof CanvasEditTextElement)) {
            return;
        }

        CanvasEditTextElement textElement = (CanvasEditTextElement) mSelectedElement;
        CanvasTextContent textContent = (CanvasTextContent) textElement.getContentData();
        switch (itemType) {
            case EditTextBar.EDIT_TEXT_CONTENT:
                showTextInput(textElement, false);
                break;
            case EditTextBar.EDIT_TEXT_STYLE:
                showTextStyleWindow(textElement, textContent);
                break;
            case EditTextBar.EDIT_TEXT_SHADOW:
                showShadowWindow(false);
                break;
            case EditTextBar.EDIT_TEXT_INVERTED:
                showReflectionWindow();
                break;
            case EditTextBar.EDIT_TEXT_EFFECT:
                showTextEffectWindow(textElement);
                break;
            case EditTextBar.EDIT_TEXT_TRANSPARENCY:
                showTransparencyWindow();
                break;
        }
    }

    private void showTextStyleWindow(CanvasEditTextElement textElement, CanvasTextContent textContent) {
        EditTextStyleWindow window = new EditTextStyleWindow(this, this);
        window.setTextSize(textContent.textSize);
        window.setTextTypeface(textContent.textFontName, textContent.textTypeface);
        window.setTextAlignType(textContent.textAlignment);
        window.setTextOrientation(textContent.textOrientation);
        window.setTextBold(textContent.textBold);
        if (textContent.textColour != null && textContent.textColour.isEnable()) {
            // Only the first colour of an enabled text colour is shown.
            window.setTextColor(textContent.textColour.colors.get(0));
        }
        // Bend is shown as enabled only for a circular_arc draw path; the central angle is
        // truncated to an int.
        if (textContent.textDrawPath != null && TextUtils.equals("circular_arc", textContent.textDrawPath.type)) {
            window.setTextBendEnable(true);
            window.setTextBendCentralAngle((int) textContent.textDrawPath.centralAngle);
        }
        window.setOnEditTextStyleListener(new EditTextStyleWindow.OnEditTextStyleListener() {
            @Override
            public void onEditTextColorChanged(String colorString) {
                textElement.setTextSolidColor(colorString, true);
            }

            @Override
            public void onEditTextFontSizeChanged(float textSize) {
                textElement.setTextSize(textSize, true, true);
            }

            @Override
            public void onEditTextTypefaceChanged(String fontName, String typefaceName) {
                textElement.setTextTypeface(typefaceName, fontName, true, true);
            }

            @Override
            public void onEditTextOrientationChanged(String orientation) {
                textElement.setTextOrientation(orientation, true);
            }

            @Override
            public void onEditTextAlignChanged(String align) {
                textElement.setTextAlignment(align, true);
            }

            @Override
            public void onEditTextBoldChanged(boolean bold) {
                textElement.setTextBold(bold, true);
            }

            @Override
            public void onEditTextBendChanged(boolean bendEnable, int bendCentralAngle) {
                // Turning bend off sets the path type to "none" but still passes the current
                // angle.
                textElement.setTextDrawPath(bendEnable ? "circular_arc" : "none", bendCentralAngle, true);
            }
        });
        showWindow(window);
    }

    private void showTextEffectWindow(CanvasEditTextElement textElement) {
        EditTextEffectWindow window = new EditTextEffectWindow(this, this);
        window.setTextEffectColorList(mEditStage.getElementEffectStyleColors(textElement));
        window.setOnEditTextEffectListener(new EditTextEffectWindow.OnEditTextEffectListener() {
            @Override
            public void onEditTextEffectSelected(EditEffectContent effectContent) {
                // The default and the none styles both remove the element's effect style instead
                // of applying one.
                if (EditEffectContent.EFFECT_ID_DEFAULT == effectContent.styleId || EditEffectContent.EFFECT_ID_NONE == effectContent.styleId) {
                    mEditStage.cancelElementEffectStyle(textElement);
                } else {
                    mEditStage.setElementEffectStyle(textElement, effectContent.jsonData, 1.0f);
                }
                // The colour list is reloaded after every style change because each style brings
                // its own layer colours.
                window.setTextEffectColorList(mEditStage.getElementEffectStyleColors(textElement));
            }

            @Override
            public void onEditTextEffectColorChanged(int layerIndex, String layerType, int index, int color) {
                mEditStage.modifyElementEffectStyleColor(textElement, layerIndex, layerType, index, color);
            }
        });
        showWindow(window);
    }

    @Override
    public void OnClickConfirm() {
        mTextInputView.setVisibility(View.GONE);
    }

    @Override
    public void OnHidden() {
        // Restores the scroll layout that showTextInput adjusted, then rebuilds the layer list to
        // show the edited text.
        mScrollLayoutAdapter.restoreScrollLayout();
        refreshLayerList();
    }

    // ---------------------------------------------------------------- 图片

    @Override
    public void onImageEditBarClosed() {
        mEditStage.cancelElementAllSelectedState();
    }

    @Override
    public void onImageBarItemClick(int itemType) {
        // Image bar actions are ignored unless a photo element is selected.
        if (!(mSelectedElement instanceof CanvasEditPhotoElement)) {
            return;
        }

        CanvasEditPhotoElement photoElement = (CanvasEditPhotoElement) mSelectedElement;
        CanvasPhotoContent photoContent = (CanvasPhotoContent) photoElement.getContentData();
        switch (itemType) {
            case EditImageBar.EDIT_IMAGE_REPLACE:
                showSelectPhotoWindow(EditSelectPhotoPopupWindow.REPLACE_PHOTO_MODE);
                break;
            case EditImageBar.EDIT_IMAGE_MATTING: {
                // The bitmap before matting is kept so it can be stored as the matting input for
                // later repairs.
                Bitmap inputBitmap = photoElement.getPhotoBitmap();
                ProgressUtils.showLoadingDialog(this, "", 0);
                MattingManager.getInstance().doImageMatting(inputBitmap, (code, resultBitmap) -> {
                    ProgressUtils.dismissLoadingDialog();
                    // A null result shows the matting-failed toast and leaves the photo unchanged.
                    if (resultBitmap == null) {
                        ToastUtil.showShort(R.string.matting_failed);
                        return;
                    }
                    // Input info and the mask (the result recoloured black by
                    // ImageUtil.setSolidColor) are stored before the photo bitmap is replaced.
                    EditUtils.setPhotoElementMattingInputInfo(photoElement, inputBitmap, false);
                    EditUtils.setPhotoElementMattingMaskInfo(photoElement, ImageUtil.setSolidColor(resultBitmap, Color.BLACK));
                    photoElement.setPhotoBitmap(resultBitmap, true, true);
                });
                break;
            }
            case EditImageBar.EDIT_IMAGE_REPAIR: {
                // 抠过图的图片从抠图输入及蒙版修复
                String mattingInput = EditUtils.getPhotoElementMattingInputInfo(photoElement);
                String mattingMask = EditUtils.getPhotoElementMattingMaskInfo(photoElement);
                if (!TextUtils.isEmpty(mattingInput) && !TextUtils.isEmpty(mattingMask)) {
                    // The stored matting paths are relative to the user design root and are
                    // decoded from there.
                    String root = mEditStage.getUserDesignRoot();
                    PhotoEditActivity.launchActivityForResult(this, REQUEST_CODE_REPAIR, BitmapFactory.decodeFile(root + mattingInput), false,
                            BitmapFactory.decodeFile(root + mattingMask), null, null);
                } else {
                    // A photo without both matting paths is repaired from its current bitmap, with
                    // true instead of false and no mask.
                    PhotoEditActivity.launchActivityForResult(this, REQUEST_CODE_REPAIR, photoElement.getPhotoBitmap(), true, null, null, null);
                }
                break;
            }
            case EditImageBar.EDIT_IMAGE_CROP:
                showCropWindow(photoElement);
                break;
            case EditImageBar.EDIT_IMAGE_SHADOW:
                showShadowWindow(true);
                break;
            case EditImageBar.EDIT_IMAGE_INVERTED:
                showReflectionWindow();
                break;
            case EditImageBar.EDIT_IMAGE_STROKE:
                showStrokeWindow();
                break;
            case EditImageBar.EDIT_IMAGE_TRANSPARENCY:
                showTransparencyWindow();
                break;
            case EditImageBar.EDIT_IMAGE_COLOR_TUNING: {
                EditColorTuningWindow window = new EditColorTuningWindow(this, this);
                window.setBrightness(photoContent.imageBrightness);
                window.setContrast(photoContent.imageContrast);
                window.setSaturation(photoContent.imageSaturation);
                window.setOnEditColorTuningListener(new EditColorTuningWindow.OnEditColorTuningListener() {
                    @Override
                    public void onEditBrightnessChanged(float value) {
                        photoElement.setPhotoBrightness(value, true);
                    }

                    @Override
                    public void onEditContrastChanged(float value) {
                        photoElement.setPhotoContrast(value, true);
                    }

                    @Override
                    public void onEditSaturationChanged(float value) {
                        photoElement.setPhotoSaturation(value, true);
                    }
                });
                showWindow(window);
                break;
            }
        }
    }

    private void showCropWindow(CanvasEditPhotoElement photoElement) {
        // Crop mode starts before the window opens, and the dismiss listener confirms the crop, so
        // any way of closing the window commits it.
        photoElement.readyToCropPhoto(true);
        EditRotateAndRatioWindow window = new EditRotateAndRatioWindow(this, this);
        window.setOnEditRotateAndRatioListener(new EditRotateAndRatioWindow.OnEditRotateAndRatioListener() {
            @Override
            public void onRotate90ChangedForClick() {
                // Adds 90 degrees to the current rotation without wrapping it into a 0–360 range.
                photoElement.setRotation(photoElement.getContentData().transform.rotate + 90);
            }

            @Override
            public void onRotateChangedForTouch(int degree) {
                photoElement.setRotation(degree);
            }

            @Override
            public void onRatioTypeChanged(int ratioType) {
                // Indexed by ratioType: index 5 gives 3/4 = 0.75. The free and original types
                // switch to crop mode 1 before the table is used; any ratioType at or beyond 9
                // changes nothing.
                float[] ratios = {0, 0, 1f, 2f / 3, 3f / 2, 3f / 4, 4f / 3, 9f / 16, 16f / 9};
                if (EditRotateAndRatioWindow.RATIO_TYPE_BOUNDFREE == ratioType || EditRotateAndRatioWindow.RATIO_TYPE_ORIGIN == ratioType) {
                    photoElement.setPhotoCropMode(1);
                } else if (ratioType < ratios.length) {
                    photoElement.setPhotoCropMode(0);
                    photoElement.setPhotoCropRatio(ratios[ratioType]);
                }
            }
        });
        window.setOnDismissListener(photoElement::confirmCropPhoto);
        showWindow(window);
    }

    // ---------------------------------------------------------------- 通用效果窗口（文字/图片）

    private void showShadowWindow(boolean is3DVisible) {
        // The selection is captured when the window opens, so later selection changes do not
        // redirect its edits.
        final CanvasEditElement element = mSelectedElement;
        EditShadowWindow window = new EditShadowWindow(this, this);
        window.set3DVisible(is3DVisible);
        CanvasContent content = element.getContentData();
        // Text elements use textShadow; any other element is cast to photo content and uses
        // imageShadow.
        CanvasShadow shadow = content instanceof CanvasTextContent ? ((CanvasTextContent) content).textShadow : ((CanvasPhotoContent) content).imageShadow;
        if (shadow != null && shadow.isEnable()) {
            // The stored offset is converted back to the window's width and direction, then
            // rounded to the slider step.
            float[] widthAndDirection = EditUtils.shadowOffsetToWidthAndDirection(element, shadow.dx, shadow.dy);
            window.setShadowWidth(percent(widthAndDirection[0]));
            window.setShadowDirection((int) widthAndDirection[1]);
            window.setShadowTransparency(alphaPercent(shadow.color));
            window.setShadowBlur(percent(EditUtils.shadowBlurToPercent(element, shadow.blur)));
        }
        // Only photo content has a projection; text leaves the 3D controls at their defaults.
        CanvasProjection projection = content instanceof CanvasPhotoContent ? ((CanvasPhotoContent) content).imageProjection : null;
        if (projection != null && projection.isEnable()) {
            window.set3DEnable(true);
            window.setProjectionLengthScale(projection.lengthScale);
            window.setProjectionDirection((int) projection.angle);
            window.setProjectionTransparency(alphaPercent(projection.color));
            window.setProjectionBlur(percent(EditUtils.shadowBlurToPercent(element, projection.blur)));
        }
        window.setOnEditShadowListener((enable3D, shadowWidth, projectionLength, angle, transparency, blur) -> {
            // Transparency 0–1 becomes the alpha of black: 0.5 gives (int) 127.5 = 127.
            String color = ConvertUtil.convertColorToString(Color.argb((int) (transparency * 255), 0, 0, 0), true);
            float blurValue = EditUtils.shadowPercentToBlur(element, blur);
            if (element instanceof CanvasEditTextElement) {
                float[] offset = EditUtils.shadowWidthAndDirectionToOffset(element, shadowWidth, angle);
                ((CanvasEditTextElement) element).setTextShadow(offset[0], offset[1], blurValue, color, true);
            } else if (element instanceof CanvasEditPhotoElement) {
                CanvasEditPhotoElement photoElement = (CanvasEditPhotoElement) element;
                // With 3D on, the photo gets a projection; with it off, an enabled projection is
                // kept but its length set to 0, then a normal shadow is applied.
                if (enable3D) {
                    photoElement.setPhotoProjection(blurValue, color, angle, projectionLength, true);
                } else {
                    CanvasProjection shownProjection = ((CanvasPhotoContent) photoElement.getContentData()).imageProjection;
                    if (shownProjection != null && shownProjection.isEnable()) {
                        photoElement.setPhotoProjection(shownProjection.blur, shownProjection.color, shownProjection.angle, 0f, true);
                    }
                    float[] offset = EditUtils.shadowWidthAndDirectionToOffset(element, shadowWidth, angle);
                    photoElement.setPhotoShadow(offset[0], offset[1], blurValue, color, true);
                }
            }
        });
        showWindow(window);
    }

    private void showReflectionWindow() {
        final CanvasEditElement element = mSelectedElement;
        EditReflectionWindow window = new EditReflectionWindow(this, this);
        CanvasContent content = element.getContentData();
        CanvasReflection reflection = content instanceof CanvasTextContent ? ((CanvasTextContent) content).textReflection : ((CanvasPhotoContent) content).imageReflection;
        // A null reflection leaves the window at its default values.
        if (reflection != null) {
            window.setReflectionGap(percent(EditUtils.reflectionGapToPercent(element, reflection.gap)));
            window.setReflectionTransparency(reflection.opacity);
            window.setReflectionFade(reflection.fade);
        }
        window.setOnEditReflectionListener((gap, transparency, fade) -> {
            float gapValue = EditUtils.reflectionPercentToGap(element, gap);
            if (element instanceof CanvasEditTextElement) {
                ((CanvasEditTextElement) element).setTextReflection(gapValue, transparency, fade, true);
            } else if (element instanceof CanvasEditPhotoElement) {
                ((CanvasEditPhotoElement) element).setPhotoReflection(gapValue, transparency, fade, true);
            }
        });
        showWindow(window);
    }

    private void showStrokeWindow() {
        final CanvasEditElement element = mSelectedElement;
        EditStrokeWindow window = new EditStrokeWindow(this, this);
        // Cast straight to photo content because only the image bar opens this window.
        CanvasStroke stroke = ((CanvasPhotoContent) element.getContentData()).imageStroke;
        if (stroke != null) {
            window.setStrokeWidth(percent(EditUtils.strokeWidthToPercent(element, stroke.width)));
            window.setStrokeColor(stroke.color);
        }
        window.setOnEditStrokeListener((widthPercent, color) -> {
            float width = EditUtils.strokePercentToWidth(element, widthPercent);
            if (element instanceof CanvasEditPhotoElement) {
                ((CanvasEditPhotoElement) element).setPhotoStroke("outer", width, color, true);
            }
        });
        showWindow(window);
    }

    private void showTransparencyWindow() {
        final CanvasEditElement element = mSelectedElement;
        EditTransparencyWindow window = new EditTransparencyWindow(this, this);
        // Opacity is applied directly to the element captured when the window opened.
        window.setTransparency(element.getOpacity());
        window.setOnEditTransparecnyListener(element::setOpacity);
        showWindow(window);
    }

    /** 效果窗口的滑块以百分之一为步长：模型换算回来的值取到最近的一步 */
    private static float percent(float value) {
        // Rounds to the nearest hundredth: 0.456 → round(45.6) = 46 → 0.46.
        return Math.round(value * 100) / 100f;
    }

    private static float alphaPercent(String color) {
        // Alpha 128 → 128 / 255 ≈ 0.502 → 0.5.
        return percent(Color.alpha(ConvertUtil.convertColorToInt(color)) / 255f);
    }

    // ---------------------------------------------------------------- SVG

    @Override
    public void onSvgEditBarClosed() {
        mEditStage.cancelElementAllSelectedState();
    }

    @Override
    public void onSvgBarColorChanged(int index, int color) {
        if (mSelectedElement instanceof CanvasEditSvgElement) {
            ((CanvasEditSvgElement) mSelectedElement).replaceColor(index, color, true);
        }
    }

    @Override
    public void onSvgBarTransparencyChanged(float transparency, boolean isFinished) {
        // Opacity is applied on every change; isFinished is not used.
        if (mSelectedElement instanceof CanvasEditSvgElement) {
            mSelectedElement.setOpacity(transparency);
        }
    }

    // ---------------------------------------------------------------- 图片/背景选择

    @Override
    public void onSelectOnePhoto(String path, int width, int height, boolean isReplace) {
        // Nothing happens before the stage exists or without a path.
        if (mEditStage == null || TextUtils.isEmpty(path)) {
            return;
        }

        if (isReplace) {
            if (mSelectedElement instanceof CanvasEditPhotoElement) {
                CanvasEditPhotoElement photoElement = (CanvasEditPhotoElement) mSelectedElement;
                // Paths starting with "http" are set as a URI; any other path goes through
                // EditUtils.setPhotoElementPath.
                if (path.startsWith("http")) {
                    photoElement.setPhotoURI(path, true);
                } else {
                    EditUtils.setPhotoElementPath(photoElement, path);
                }
            }
        } else {
            // A new photo element is added with the picked width and height.
            EditUtils.addPhotoElement(mEditStage, mEditLayout, width, height, path, false);
        }
    }

    @Override
    public void onSelectBackground(boolean isConfirm, int type, String url, String path, int color, String categoryName) {
        // Confirm events return early; the background is applied as each choice is made.
        if (mEditStage == null || isConfirm) {
            return;
        }

        if (EditSelectPhotoPopupWindow.OnSelectBackgroundListener.BG_TYPE_COLOR == type) {
            // A colour background clears the fill mode and texture with empty strings.
            mEditStage.setBackground("", "", ConvertUtil.convertColorToString(color, true), true);
        } else {
            // Local files use the path and other types the URL, drawn centerCrop over white.
            String textureUri = EditSelectPhotoPopupWindow.OnSelectBackgroundListener.BG_TYPE_LOCAL_FILE == type ? path : url;
            mEditStage.setBackground("centerCrop", textureUri, "#FFFFFF", true);
        }
    }
}
