/*
 * Runs an eraser/repair editor for one photo. launchActivity or launchActivityForResult stores the
 * bitmap, mask, transform and stage size in the EditAssistManager singleton and starts the
 * activity. onCreate posts creation of a CanvasEditStage, and the stage later calls
 * onEditLayoutInitCompleted, which adds the photo element and enters erase mode. The erase, repair
 * and move/zoom labels switch the mark drawing view on or off, and the seek bar sets the brush
 * width. Confirm stores restore data and a thumbnail back in EditAssistManager, then finishes with
 * RESULT_OK.
 */
package com.elrebex.base.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.elrebex.base.Const;
import com.elrebex.base.R;
import com.elrebex.base.ReceiverAction;
import com.elrebex.base.edit.CanvasEditElement;
import com.elrebex.base.edit.CanvasEditElementGroup;
import com.elrebex.base.edit.CanvasEditListener;
import com.elrebex.base.edit.CanvasEditManager;
import com.elrebex.base.edit.CanvasEditPhotoElement;
import com.elrebex.base.edit.CanvasEditStage;
import com.elrebex.base.edit.CanvasEditTextElement;
import com.elrebex.base.edit.model.CanvasBackground;
import com.elrebex.base.edit.model.CanvasColour;
import com.elrebex.base.edit.model.CanvasModel;
import com.elrebex.base.edit.model.CanvasTransform;
import com.elrebex.base.edit.view.CanvasEditLayout;
import com.elrebex.base.edit.view.CanvasMarkDrawView;
import com.elrebex.base.manager.EditAssistManager;
import com.elrebex.base.util.ConvertUtil;
import com.elrebex.base.util.FileUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * 照片编辑界面
 */
public class PhotoEditActivity extends BaseFragmentActivity implements CanvasEditListener, View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {
    /**
     * Fixed ids passed together to createEditStage for every stage this screen creates; all three
     * share one value.
     */
    private final int PHOTO_EDIT_USERID = -100;
    private final int PHOTO_EDIT_WORKSID = -100;
    private final int PHOTO_EDIT_DESIGNID = -100;

    /**
     * Created inside the runnable posted in onCreate, so it stays null until that runs; every
     * handler checks it before use.
     */
    private CanvasEditStage mEditStage = null;
    /**
     * Set only in onEditLayoutInitCompleted; it is the single element that the erase, repair and
     * move modes act on.
     */
    private CanvasEditPhotoElement mEditPhotoElement = null;

    private ImageView mUndoImgView;
    private ImageView mRedoImgView;
    private ImageView mConfirmImgView;
    private CanvasEditLayout mEditLayout;
    private FrameLayout mEditSnapshotLayout;
    private ImageView mEditSnapshotImgView;
    private LinearLayout mThicknessLayout;
    private SeekBar mThicknessSeekbar;
    private TextView mThicknessValueTxtView;
    private TextView mRepairTxtView;
    private TextView mEraseTxtView;
    private TextView mMoveOrZoomTxtView;

    /**
     * Brush thickness on the 1..100 scale shown in the label; updateThicknessProgress keeps it
     * clamped, and it is reused whenever erase or repair mode is entered again.
     */
    private int mThicknessProgressValue = 0;

    /**
     * 橡皮擦粗细--进度换算成参数数据
     *
     * @param progress 进度
     * @return
     */
    private int convertProgressToThickness(int progress) {
        // Delegates to ConvertUtil with the fixed bounds 0.01f and 0.1f, so every place that sets
        // the brush width uses the same scale.
        return ConvertUtil.convertProgressToThickness(0.01f, 0.1f, progress);
    }

    /**
     * Inputs travel through the EditAssistManager singleton instead of the Intent, and the new
     * activity reads them back in onCreate and onEditLayoutInitCompleted. A null bitmap starts
     * nothing, while mask, transform and stage size may be null.
     */
    public static void launchActivity(Context context, Bitmap bitmap, boolean hasTransparent, @Nullable Bitmap maskBitmap, @Nullable CanvasTransform transform, @Nullable int[] stageSize) {
        if (bitmap == null) {
            return;
        }

        EditAssistManager.getInstance().setEditBitmap(bitmap, hasTransparent);
        EditAssistManager.getInstance().setEditAuxInfos(maskBitmap, transform, stageSize);
        context.startActivity(new Intent(context, PhotoEditActivity.class));
    }

    /**
     * Same hand-off as launchActivity, but started for a result. onConfirmClick stores the output
     * bitmap in EditAssistManager, so the caller reads it there and not from a result Intent. A
     * null activity or bitmap starts nothing.
     */
    public static void launchActivityForResult(Activity activity, int requestCode, Bitmap bitmap, boolean hasTransparent, @Nullable Bitmap maskBitmap, @Nullable CanvasTransform transform, @Nullable int[] stageSize) {
        if (activity == null || bitmap == null) {
            return;
        }

        EditAssistManager.getInstance().setEditBitmap(bitmap, hasTransparent);
        EditAssistManager.getInstance().setEditAuxInfos(maskBitmap, transform, stageSize);
        activity.startActivityForResult(new Intent(activity, PhotoEditActivity.class), requestCode);
    }

    /**
     * Move/zoom mode hides the thickness bar and the mark drawing view, so touches reach the photo
     * element's gestures instead of painting. It returns early until the stage and photo element
     * exist.
     */
    private void switchToEmptyState() {
        if (mEditStage == null || mEditLayout == null || mEditPhotoElement == null) {
            return;
        }

        mMoveOrZoomTxtView.setSelected(true);
        mEraseTxtView.setSelected(false);
        mRepairTxtView.setSelected(false);
        mThicknessLayout.setVisibility(View.GONE);
        if (mEditPhotoElement.getEditView() != null) {
            mEditPhotoElement.getEditView().setGestureRotateEnable(true);
        }
        mEditStage.hideMarkDrawView();
    }

    /**
     * Erase mode reads the stored thickness, so entering it again keeps the last slider setting.
     */
    private void switchToEraseState() {
        if (mEditStage == null || mEditPhotoElement == null) {
            return;
        }

        mMoveOrZoomTxtView.setSelected(false);
        mEraseTxtView.setSelected(true);
        mRepairTxtView.setSelected(false);
        mThicknessLayout.setVisibility(View.VISIBLE);
        if (mEditPhotoElement.getEditView() != null) {
            mEditPhotoElement.getEditView().setGestureRotateEnable(true);
        }
        // 7: 手动擦除模式
        mEditStage.showMarkDrawView(CanvasMarkDrawView.TYPE_ERASE, convertProgressToThickness(mThicknessProgressValue), "#FFFFFF", mEditPhotoElement);
    }

    /**
     * Mirrors switchToEraseState with mode 8 in place of 7. All three tool labels are set
     * together, so only one looks active.
     */
    private void switchToRepairState() {
        if (mEditStage == null || mEditPhotoElement == null) {
            return;
        }

        mRepairTxtView.setSelected(true);
        mEraseTxtView.setSelected(false);
        mMoveOrZoomTxtView.setSelected(false);
        mThicknessLayout.setVisibility(View.VISIBLE);
        if (mEditPhotoElement.getEditView() != null) {
            mEditPhotoElement.getEditView().setGestureRotateEnable(true);
        }
        // 8: 手动修复模式
        mEditStage.showMarkDrawView(CanvasMarkDrawView.TYPE_REPAIR, convertProgressToThickness(mThicknessProgressValue), "#FFFFFF", mEditPhotoElement);
    }

    /**
     * Clamps the value to 1..100, then pushes it to the seek bar (only when asked), the label and
     * any live mark view. For example, 50 with true sets the bar to round(49/0.99)=49 and the
     * label to "50"; 0 becomes 1 and 150 becomes 100.
     */
    private void updateThicknessProgress(int progress, boolean isShouldUpdateSeek) {
        mThicknessProgressValue = progress;
        if (progress < 1) {
            mThicknessProgressValue = 1;
        }
        if (mThicknessProgressValue > 100) {
            mThicknessProgressValue = 100;
        }

        // The seek bar listener passes false, so a drag never writes the bar's own progress back
        // to it.
        if (mThicknessSeekbar != null && isShouldUpdateSeek) {
            mThicknessSeekbar.setProgress(Math.round((mThicknessProgressValue - 1) / 0.99f));
        }

        if (mThicknessValueTxtView != null) {
            mThicknessValueTxtView.setText(String.valueOf(mThicknessProgressValue));
        }

        // Updates the width of a mark view that is already shown, so the new thickness applies
        // without switching modes.
        if (mEditStage != null && mEditStage.getMarkDrawView() != null) {
            mEditStage.getMarkDrawView().setMarkWidth(convertProgressToThickness(mThicknessProgressValue));
        }
    }

    /**
     * Finishes without calling setResult, so a caller started for a result gets RESULT_CANCELED
     * and no result bitmap is stored.
     */
    public void onBackClick() {
        finish();
    }

    @Override
    public void onBackPressed() {
        onBackClick();
    }

    @Override
    public void onClick(View view) {
        // One listener routes every toolbar click by view id.
        int id = view.getId();
        if (R.id.imgv_back == id) {
            onBackClick();
        } else if (R.id.imgv_confirm == id) {
            onConfirmClick();
        } else if (R.id.imgv_undo == id) {
            onUndoClick();
        } else if (R.id.imgv_redo == id) {
            onRedoClick();
        } else if (R.id.txt_move_or_zoom == id) {
            onMoveOrZoomClick();
        } else if (R.id.txt_erase == id) {
            onEraseClick();
        } else if (R.id.txt_repair == id) {
            onRepairClick();
        }
    }

    /**
     * Records the mask, transform and stage size for the caller to restore, then hides the mark
     * view. A synchronous snapshot covers the stage while the thumbnail is built through a
     * callback; the callback stores the thumbnail and finishes with RESULT_OK.
     */
    public void onConfirmClick() {
        if (mEditStage == null) {
            return;
        }

        // Stays disabled until the callback runs, so a second tap cannot request another
        // thumbnail.
        mConfirmImgView.setEnabled(false);

        // 设置必要信息
        EditAssistManager.getInstance().setEditRestoreAuxInfos(
                mEditPhotoElement != null ? mEditPhotoElement.getPhotoMaskBitmap() : null,
                mEditPhotoElement != null ? mEditPhotoElement.getContentData().transform : null,
                new int[]{mEditStage.getStageWidth(), mEditStage.getStageHeight()});

        mEditStage.hideMarkDrawView();

        // 显示截图
        mEditSnapshotImgView.setImageBitmap(mEditStage.getSnapshotBitmap(true));
        // The overlay shows the static snapshot over the live stage until the thumbnail callback
        // clears it.
        mEditSnapshotLayout.setVisibility(View.VISIBLE);
        mEditStage.getThumbBitmap(new CanvasEditManager.OnCallback<Bitmap>() {
            @Override
            public void call(Bitmap thumbBitmap) {
                // 隐藏截图并返回结果
                mEditSnapshotImgView.setImageBitmap(null);
                mEditSnapshotLayout.setVisibility(View.GONE);
                mConfirmImgView.setEnabled(true);
                // The thumbnail goes through EditAssistManager; setResult carries only the result
                // code.
                EditAssistManager.getInstance().setEditResultBitmap(thumbBitmap);
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_edit);

        mUndoImgView = findViewById(R.id.imgv_undo);
        mRedoImgView = findViewById(R.id.imgv_redo);
        mConfirmImgView = findViewById(R.id.imgv_confirm);
        mEditLayout = findViewById(R.id.customv_edit_layout);
        mEditSnapshotLayout = findViewById(R.id.flayout_edit_snapshot);
        mEditSnapshotImgView = findViewById(R.id.imgv_edit_snapshot);
        mThicknessLayout = findViewById(R.id.llayout_thickness);
        mThicknessSeekbar = findViewById(R.id.sb_thickness);
        mThicknessValueTxtView = findViewById(R.id.txt_thickness_value);
        mRepairTxtView = findViewById(R.id.txt_repair);
        mEraseTxtView = findViewById(R.id.txt_erase);
        mMoveOrZoomTxtView = findViewById(R.id.txt_move_or_zoom);

        // Every control shares this activity as its click listener, and onClick dispatches on id.
        findViewById(R.id.imgv_back).setOnClickListener(this);
        mUndoImgView.setOnClickListener(this);
        mRedoImgView.setOnClickListener(this);
        mConfirmImgView.setOnClickListener(this);
        mRepairTxtView.setOnClickListener(this);
        mEraseTxtView.setOnClickListener(this);
        mMoveOrZoomTxtView.setOnClickListener(this);
        mThicknessSeekbar.setOnSeekBarChangeListener(this);

        // 创建编辑Stage
        mEditLayout.post(() -> {
            Bitmap bitmap = EditAssistManager.getInstance().getEditBitmap();
            if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                return;
            }

            CanvasModel canvasModel = new CanvasModel();
            canvasModel.data = new CanvasModel.CanvasData();
            // 画布尺寸交给外部设置
            do {
                int[] stageSize = EditAssistManager.getInstance().getEditStageSize();
                if (stageSize == null || 2 != stageSize.length || stageSize[0] <= 0 || stageSize[1] <= 0) {
                    canvasModel.data.width = bitmap.getWidth();
                    canvasModel.data.height = bitmap.getHeight();
                    break;
                }

                canvasModel.data.width = stageSize[0];
                canvasModel.data.height = stageSize[1];
            } while (false);
            canvasModel.data.background = new CanvasBackground();
            canvasModel.data.background.colour = new CanvasColour();
            canvasModel.data.background.colour.type = "solid";
            // A single fully transparent solid colour, so only the photo pixels show on the
            // canvas.
            canvasModel.data.background.colour.colors = Arrays.asList("#00000000");

            // Working directory for the stage; onDestroy deletes the stage's design root when the
            // screen closes.
            String userDesignRoot = Const.FILE_ROOT_PATH + "image_edit/";

            File file = new File(userDesignRoot);
            if (!file.exists()) {
                file.mkdirs();
            }

            // Passing this activity as the CanvasEditListener routes init, undo and redo callbacks
            // here.
            mEditStage = CanvasEditManager.getInstance().createEditStage(canvasModel,
                    PHOTO_EDIT_USERID, PHOTO_EDIT_WORKSID, PHOTO_EDIT_DESIGNID,
                    userDesignRoot, "https://cdn.example/", mEditLayout, PhotoEditActivity.this);
        });

        // Confirm is enabled in onEditLayoutInitCompleted; undo and redo follow onEditUndoEnabled
        // and onEditRedoEnabled.
        mConfirmImgView.setEnabled(false);
        mUndoImgView.setEnabled(false);
        mRedoImgView.setEnabled(false);
        // Sets the starting thickness before any stage exists; the mark view update is skipped
        // because mEditStage is still null.
        updateThicknessProgress(50, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A stage exists only if the posted runnable created it. Its directory is deleted before
        // release.
        if (mEditStage != null) {
            FileUtil.deleteDirOrFile(mEditStage.getUserDesignRoot());
            mEditStage.release();
        }
    }

    @Override
    public void onEditLayoutInitCompleted() {
        // Reads the same handed-over bitmap that sized the canvas, and checks it again before
        // adding the element.
        Bitmap editBitmap = EditAssistManager.getInstance().getEditBitmap();
        boolean hasTransparent = EditAssistManager.getInstance().getEditBitmapHasAlpha();

        if (mEditStage == null || mEditLayout == null || editBitmap == null || editBitmap.getWidth() <= 0 || editBitmap.getHeight() <= 0) {
            return;
        }

        Bitmap maskBitmap = EditAssistManager.getInstance().getEditMaskBitmap();

        // The mask passed to the launcher goes straight to the new photo element.
        mEditPhotoElement = mEditStage.addPhotoElement(editBitmap, hasTransparent, maskBitmap, false);

        if (mEditPhotoElement != null) {
            CanvasTransform editTransform = EditAssistManager.getInstance().getEditTransform();
            if (editTransform != null) {
                mEditPhotoElement.setPosition(editTransform.left, editTransform.top);
                // Converts the caller's transform into a scale relative to the bitmap's own
                // pixels. For example, width 200 with scaleX 1.5 on a 600-pixel-wide bitmap gives
                // 300/600 = 0.5.
                float scaleX = editTransform.width * editTransform.scaleX / editBitmap.getWidth();
                float scaleY = editTransform.height * editTransform.scaleY / editBitmap.getHeight();
                mEditPhotoElement.setScale(scaleX, scaleY);
                mEditPhotoElement.setRotation(editTransform.rotate);
            }

            // The selection frame and auxiliary aids are turned off on the element's view, and the
            // layout below also drops its full frame and align lines.
            mEditPhotoElement.setMode(CanvasEditElement.MODE_ELEMENT_FIXED);
            if (mEditPhotoElement.getEditView() != null) {
                mEditPhotoElement.getEditView().setSelectedFrameVisible(false);
                mEditPhotoElement.getEditView().setAllAuxiliaryEnable(false);
            }
        }

        mEditLayout.setIsShowFullFrame(false);
        mEditLayout.setIsShowAlignLine(false);
        // Confirm becomes usable only once the stage is ready.
        mConfirmImgView.setEnabled(true);

        // The screen always opens in erase mode.
        switchToEraseState();
    }

    @Override
    public void onEditUndoEnabled(boolean isEnabled) {
        // Setting the selected flag along with enabled lets the button's look follow the undo
        // state.
        mUndoImgView.setEnabled(isEnabled);
        mUndoImgView.setSelected(isEnabled);
    }

    @Override
    public void onEditRedoEnabled(boolean isEnabled) {
        mRedoImgView.setEnabled(isEnabled);
        mRedoImgView.setSelected(isEnabled);
    }

    /**
     * The remaining listener callbacks are left empty; this screen reacts only to init and
     * undo/redo state.
     */
    @Override
    public void onEditBackgroundClicked(CanvasBackground background) {

    }

    @Override
    public void onEditElementBoxSelected(List<CanvasEditElement> editElements) {

    }

    @Override
    public void onEditElementSelected(int elementType, CanvasEditElement element) {

    }

    @Override
    public void onEditGroupMemberSelected(CanvasEditElementGroup editGroup, int elementType, CanvasEditElement element) {

    }

    @Override
    public void onEditElementDoubleClicked(int elementType, CanvasEditElement element) {

    }

    @Override
    public void onEditGroupMemberDoubleClicked(CanvasEditElementGroup editGroup, int elementType, CanvasEditElement element) {

    }

    @Override
    public void onEditPhotoReplaced(CanvasEditPhotoElement editPhotoElement) {

    }

    @Override
    public void onEditTextSizeChanged(CanvasEditTextElement editTextElement, float sizePercent) {

    }

    /**
     * Toggles repair mode. Tapping it while selected falls back to move/zoom, and the switch
     * methods then reset all three labels.
     */
    public void onRepairClick() {
        if (mEditStage == null || mEditPhotoElement == null) {
            return;
        }

        boolean isOldState = mRepairTxtView.isSelected();
        mRepairTxtView.setSelected(!isOldState);
        if (mRepairTxtView.isSelected()) {
            switchToRepairState();
        } else {
            switchToEmptyState();
        }
    }

    /**
     * Same toggle as onRepairClick, applied to erase mode.
     */
    public void onEraseClick() {
        if (mEditStage == null || mEditPhotoElement == null) {
            return;
        }

        boolean isOldState = mEraseTxtView.isSelected();
        mEraseTxtView.setSelected(!isOldState);
        if (mEraseTxtView.isSelected()) {
            switchToEraseState();
        } else {
            switchToEmptyState();
        }
    }

    /**
     * Not a toggle; this always returns to move/zoom mode.
     */
    public void onMoveOrZoomClick() {
        if (mEditStage == null || mEditPhotoElement == null) {
            return;
        }

        switchToEmptyState();
    }

    /**
     * The undo/redo button state comes back later through onEditUndoEnabled and onEditRedoEnabled.
     */
    public void onUndoClick() {
        if (mEditStage == null) {
            return;
        }

        mEditStage.undoEdit();
    }

    public void onRedoClick() {
        if (mEditStage == null) {
            return;
        }

        mEditStage.redoEdit();
    }

    /**
     * Reuse of the activity resets it to erase mode; switchToEraseState returns early if the stage
     * or photo element is not ready.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        switchToEraseState();
    }

    @Override
    protected boolean isHandleStateBar() {
        return true;
    }

    @Override
    protected int getStateBarColor() {
        return Color.WHITE;
    }

    /**
     * Event type 68 closes the screen; the base class still handles every type first.
     */
    @Override
    public void onEventReceive(int type, Intent intent) {
        super.onEventReceive(type, intent);

        if (type == ReceiverAction.ACTION_FINISH_PHOTO_EDIT_ACTIVITY) {
            finish();
        }
    }

    /**
     * fromUser is not checked, so setProgress calls made in code also arrive here with the bar's
     * raw progress.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        updateThicknessProgress(Math.round(progress * 0.99f) + 1, false);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
