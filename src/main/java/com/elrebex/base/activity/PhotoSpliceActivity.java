/*
 * Builds a photo collage screen. launchActivity asks the server for a default splice template that
 * fits the photo count. EditManager then writes an edit JSON and a splice JSON into a fixed
 * working directory, and the activity is started with both paths. After layout, onCreate builds
 * the canvas stage; when the stage reports init complete, the photo elements named in the splice
 * JSON are collected, locked into their grid cells and given a small frame. Picking a template
 * moves and rescales those elements by index, picking a frame size re-applies frames, tapping a
 * photo opens a picker that replaces it, and confirm hands a thumbnail to the main editor.
 */
package com.elrebex.base.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.elrebex.base.Callback;
import com.elrebex.base.Const;
import com.elrebex.base.R;
import com.elrebex.base.ReceiverAction;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.edit.CanvasEditElement;
import com.elrebex.base.edit.CanvasEditElementGroup;
import com.elrebex.base.edit.CanvasEditListener;
import com.elrebex.base.edit.CanvasEditManager;
import com.elrebex.base.edit.CanvasEditPhotoElement;
import com.elrebex.base.edit.CanvasEditStage;
import com.elrebex.base.edit.CanvasEditTextElement;
import com.elrebex.base.edit.model.CanvasBackground;
import com.elrebex.base.edit.model.CanvasContent;
import com.elrebex.base.edit.model.CanvasFrame;
import com.elrebex.base.edit.model.CanvasModel;
import com.elrebex.base.edit.model.CanvasPhotoContent;
import com.elrebex.base.edit.model.CanvasTransform;
import com.elrebex.base.edit.view.CanvasEditLayout;
import com.elrebex.base.edit.view.CanvasEditView;
import com.elrebex.base.manager.EditManager;
import com.elrebex.base.model.DesignDetectItem;
import com.elrebex.base.model.DesignTemplateContent;
import com.elrebex.base.ui.edit.EditGridSpliceTemplateView;
import com.elrebex.base.ui.edit.EditSelectPhotoPopupWindow;
import com.elrebex.base.util.DownloadUtils;
import com.elrebex.base.util.EditUtils;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.PathUtil;
import com.elrebex.base.util.ProgressUtils;
import com.elrebex.base.util.ToastUtil;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PhotoSpliceActivity extends BaseFragmentActivity implements CanvasEditListener, View.OnClickListener, EditGridSpliceTemplateView.OnEditGridSpliceTemplateListener, EditSelectPhotoPopupWindow.OnSelectPhotoListener {
    /**
     * The three -200 ids go to both PathUtil.getDesignConcretePath in launchActivity and
     * createEditStage in onCreate, so the generated files and the stage resolve to the same place
     * under PHOTO_SPLICE_ROOT_PATH.
     */
    private static final int PHOTO_SPLICE_USERID = -200;
    private static final int PHOTO_SPLICE_DESIGNID = -200;
    private static final int PHOTO_SPLICE_WORKSID = -200;
    /**
     * Working root for generated files; onDestroy deletes the whole directory.
     */
    private static final String PHOTO_SPLICE_ROOT_PATH = Const.FILE_ROOT_PATH + "image_splice/";

    private CanvasEditLayout mEditLayout;
    /**
     * Stays null until the posted block in onCreate runs, which is why the methods that use it
     * either check for null or run only after onEditLayoutInitCompleted.
     */
    private CanvasEditStage mEditStage = null;

    private FrameLayout mEditSnapshotLayout;
    private ImageView mEditSnapshotImgView;
    private ImageView mConfirmImgView;
    private EditGridSpliceTemplateView mGridSpliceTemplateView;
    private EditSelectPhotoPopupWindow mPhotoSelectWindow = null;
    /**
     * Last element reported by onEditElementSelected; onSelectOnePhoto writes the chosen picture
     * into it.
     */
    private CanvasEditElement mSelectedElement;

    private String mEditJsonPath;
    private String mSpliceJsonPath;
    private List<String> mSplicePhotoList;
    /**
     * Photo elements matched by name against the splice JSON, kept in stage order; entry i is
     * paired with the i-th photo content of a chosen grid template.
     */
    private List<CanvasEditPhotoElement> mSplicePhotoElementList;

    private void dismissPhotoSelectPopupWindow() {
        if(mPhotoSelectWindow != null && mPhotoSelectWindow.isShowing()){
            mPhotoSelectWindow.dismiss();
        }
    }

    /**
     * Parses the splice JSON as a list of DesignDetectItem and returns the stage elements whose
     * name equals an item's name, in stage element order. Returns null when the path is empty, the
     * file is missing or empty, or the stage is absent or has no elements. A top-level element is
     * added at most once because of the break, and each group contributes at most one member.
     */
    private List<CanvasEditPhotoElement> getSplicePhotoElementList() {
        if (TextUtils.isEmpty(mSpliceJsonPath) || !FileUtil.isFileExist(mSpliceJsonPath)) {
            return null;
        }

        String jsonContent = FileUtil.readStringFromFile(new File(mSpliceJsonPath));
        if (TextUtils.isEmpty(jsonContent)) {
            return null;
        }

        Gson gson = new Gson();
        List<DesignDetectItem> detectItemList;
        try {
            detectItemList = gson.fromJson(jsonContent, new TypeToken<ArrayList<DesignDetectItem>>() {
            }.getType());
        } catch (JsonParseException e) {
            return null;
        }
        if (detectItemList == null) {
            return null;
        }
        // Runs after parsing, so the file is read even when the stage check then returns null;
        // normally the caller is onEditLayoutInitCompleted, by which time the stage exists.
        if (mEditStage == null || mEditStage.getEditElemList() == null || mEditStage.getEditElemList().isEmpty()) {
            return null;
        }

        List<CanvasEditPhotoElement> elementList = new ArrayList<>();
        nextElement:
        for (CanvasEditElement editElement : mEditStage.getEditElemList()) {
            // Type-1 elements are cast to photo elements and type-10 elements to groups; any other
            // type is ignored.
            if (CanvasEditElement.TYPE_ELEMENT_PHOTO == editElement.getElementType()) {
                for (DesignDetectItem detectItem : detectItemList) {
                    if (TextUtils.equals(editElement.getName(), detectItem.name)) {
                        elementList.add((CanvasEditPhotoElement) editElement);
                        break;
                    }
                }
            } else if (CanvasEditElement.TYPE_ELEMENT_GROUP == editElement.getElementType()) {
                CanvasEditElementGroup editElementGroup = (CanvasEditElementGroup) editElement;
                for (CanvasEditElementGroup.GroupMemberInfo memberInfo : editElementGroup.getGroupMemberList()) {
                    if (CanvasEditElement.TYPE_ELEMENT_PHOTO != memberInfo.memberElem.getElementType()) {
                        continue;
                    }

                    // only the first matching photo member of a group is taken
                    for (DesignDetectItem detectItem : detectItemList) {
                        if (TextUtils.equals(memberInfo.memberElem.getName(), detectItem.name)) {
                            elementList.add((CanvasEditPhotoElement) memberInfo.memberElem);
                            // The labelled continue leaves both inner loops and moves straight to
                            // the next stage element, skipping the group's remaining members.
                            continue nextElement;
                        }
                    }
                }
            }
        }

        return elementList;
    }

    /**
     * A new window is created whenever none is showing; a showing window is reused and only
     * reconfigured. It runs in replace mode, ignores outside taps and passes touches through to
     * the edit layout. complete0, if given, runs each time the window is dismissed.
     */
    private void showPhotoSelectPopupWindow(final Callback.OnComplete0 complete0) {
        if(mPhotoSelectWindow == null || !mPhotoSelectWindow.isShowing()){
            mPhotoSelectWindow = new EditSelectPhotoPopupWindow(this, this);
        }
        mPhotoSelectWindow.isReplace = true;
        mPhotoSelectWindow.isClickOutsideDismiss = false;
        mPhotoSelectWindow.setFullDispatchTouch(false);
        mPhotoSelectWindow.setOnSelectPhotoListener(this);
        mPhotoSelectWindow.setTouchView(mEditLayout);
        mPhotoSelectWindow.setOnDismissListener(() -> {
            if(complete0 != null){
                complete0.onComplete();
            }
        });
        mPhotoSelectWindow.show(mEditLayout,4);
    }

    /**
     * Grouped elements and elements without an edit view are left alone. Small frames scale by
     * 0.5, large by 1.5, and any other non-NONE type by 1.0. NONE clears the frame and returns
     * before any edge work.
     */
    private void updateSpliceElementGridFrame(CanvasEditPhotoElement photoElement, int frameType) {
        if (photoElement == null || photoElement.getEditView() == null || photoElement.getParentGroup() != null) {
            return;
        }

        float scaleVertical = 1.0f;
        float scaleHorizontal = 1.0f;
        if (EditGridSpliceTemplateView.GRID_FRAME_SMALL == frameType) {
            scaleVertical = 0.5f;
            scaleHorizontal = 0.5f;
        } else if (EditGridSpliceTemplateView.GRID_FRAME_LARGE == frameType) {
            scaleVertical = 1.5f;
            scaleHorizontal = 1.5f;
        }

        // Edge values for the frame. An edge lying on the stage border is adjusted in modifyFrame.
        // Example: a cell at left 0, top 0 whose right and bottom are inside the stage gives [112,
        // 112, 944, 944]; if its right edge also meets the stage width, index 2 becomes 944 - 56 =
        // 888.
        List<Float> normalFrame = Arrays.asList(56f, 56f, 944f, 944f);
        CanvasPhotoContent photoContent = (CanvasPhotoContent) photoElement.getContentData();
        if (EditGridSpliceTemplateView.GRID_FRAME_NONE == frameType) {
            photoElement.setPhotoFrame("", "", null, null, 1.0f, 1.0f, 1.0f, false);
            return;
        }

        // Works on a copy so normalFrame keeps its original values, since both lists go to
        // setPhotoFrame.
        List<Float> modifyFrame = new ArrayList<>(normalFrame);
        RectF rectF = photoContent.transform.getBoundRect();
        // An edge counts as touching the stage border when it lies within 5 stage units of it;
        // updateSpliceElementOperate uses the same test.
        if (Math.abs(rectF.left) < 5) {
            modifyFrame.set(0, normalFrame.get(0) * 2);
        }

        if (Math.abs(rectF.top) < 5) {
            modifyFrame.set(1, normalFrame.get(1) * 2);
        }

        if (Math.abs(rectF.right - mEditStage.getStageWidth()) < 5) {
            modifyFrame.set(2, normalFrame.get(2) - normalFrame.get(0));
        }

        if (Math.abs(rectF.bottom - mEditStage.getStageHeight()) < 5) {
            modifyFrame.set(3, normalFrame.get(3) - normalFrame.get(1));
        }

        CanvasFrame canvasFrame = photoContent.imageFrame;
        // An enabled frame from the content keeps its own mode and URI, and only the edges and
        // scale change. Without one, a new 1000x1000 bitmap is applied in stretch mode.
        if (canvasFrame != null && canvasFrame.isEnable()) {
            photoElement.setPhotoFrame(canvasFrame.mode, canvasFrame.uri, normalFrame, modifyFrame, scaleVertical, scaleHorizontal, 0.0f, false);
        } else {
            Bitmap bitmap = Bitmap.createBitmap(1000, 1000, Bitmap.Config.RGB_565);
            if (bitmap != null) {
                photoElement.setPhotoFrameByBitmap("stretch", bitmap, normalFrame, modifyFrame, scaleVertical, scaleHorizontal, 0.0f, false);
            }
        }
    }

    /**
     * Locks an ungrouped photo into its cell: the listed auxiliary handles and the translate,
     * rotate and scale gestures are turned off, and linkage and direct image editing are turned
     * on. Long-click is enabled for every element passed in, and for its parent group when it has
     * one.
     */
    private void updateSpliceElementOperate(CanvasEditPhotoElement photoElement) {
        if (photoElement == null || photoElement.getEditView() == null) {
            return;
        }

        if (photoElement.getParentGroup() == null) {
            photoElement.getEditView().setAuxiliaryEnable(CanvasEditView.HT_SCALE_LEFT_TOP, false);
            photoElement.getEditView().setAuxiliaryEnable(CanvasEditView.HT_SCALE_RIGHT_TOP, false);
            photoElement.getEditView().setAuxiliaryEnable(CanvasEditView.HT_SCALE_LEFT_BOTTOM, false);
            photoElement.getEditView().setAuxiliaryEnable(CanvasEditView.HT_SCALE_RIGHT_BOTTOM, false);
            photoElement.getEditView().setAuxiliaryEnable(CanvasEditView.HT_ROTATE, false);

            RectF rectF = photoElement.getContentData().transform.getBoundRect();
            // Handles 102 to 105 follow the left, top, right and bottom edges. Each is enabled
            // only when its edge is at least 5 units from the stage border; for example, left 3
            // disables 102 and left 200 enables it.
            photoElement.getEditView().setAuxiliaryEnable(CanvasEditView.HT_SCALE_LEFT, !(Math.abs(rectF.left) < 5));
            photoElement.getEditView().setAuxiliaryEnable(CanvasEditView.HT_SCALE_TOP, !(Math.abs(rectF.top) < 5));
            photoElement.getEditView().setAuxiliaryEnable(CanvasEditView.HT_SCALE_RIGHT, !(Math.abs(rectF.right - mEditStage.getStageWidth()) < 5));
            photoElement.getEditView().setAuxiliaryEnable(CanvasEditView.HT_SCALE_BOTTOM, !(Math.abs(rectF.bottom - mEditStage.getStageHeight()) < 5));

            photoElement.getEditView().setGestureTranslateEnable(false);
            photoElement.getEditView().setGestureRotateEnable(false);
            photoElement.getEditView().setGestureScaleEnable(false);

            // 图片比例填充联动元素
            photoElement.setLinkageEnable(true);
            // 支持直接编辑图片
            photoElement.setDirectImageTransformEnable(true);
        }

        photoElement.setLongClickEnable(true);
        if (photoElement.getParentGroup() != null) {
            photoElement.getParentGroup().setLongClickEnable(true);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (R.id.imgv_back == viewId) {
            finish();
        } else if (R.id.imgv_confirm == viewId) {
            onConfirmClick();
        }
    }

    /**
     * Confirm is disabled so repeated taps cannot start a second thumbnail. A static snapshot
     * covers the canvas while getThumbBitmap runs. Its callback removes the overlay, re-enables
     * confirm and opens the editor. The loading dialog is closed only in startEditActivity's
     * result callback, and a toast appears if opening fails.
     */
    public void onConfirmClick() {
        if (mEditStage == null) {
            return;
        }

        mConfirmImgView.setEnabled(false);
        mEditSnapshotImgView.setImageBitmap(mEditStage.getSnapshotBitmap(true));
        mEditSnapshotLayout.setVisibility(View.VISIBLE);

        ProgressUtils.showLoadingDialog(this, "", 0);
        mEditStage.getThumbBitmap(new CanvasEditManager.OnCallback<Bitmap>() {
            @Override
            public void call(Bitmap bitmap) {
                mEditSnapshotImgView.setImageBitmap(null);
                mEditSnapshotLayout.setVisibility(View.GONE);
                mConfirmImgView.setEnabled(true);

                EditManager.getInstance().startEditActivity(PhotoSpliceActivity.this, 3,
                        bitmap, false, result -> {
                            ProgressUtils.dismissLoadingDialog();
                            if (!result) {
                                ToastUtil.showShort(R.string.open_failed);
                            }
                        });
            }
        });
    }

    /**
     * Needs at least two photos; with null, zero or one photo it returns before any dialog is
     * shown. The template is requested for the photo count. The activity starts only when
     * generation succeeds and both JSON files exist, and the dialog is closed on either outcome.
     */
    public static void launchActivity(final Context context, final ArrayList<String> photoList) {
        if (photoList == null || photoList.size() <= 1) {
            return;
        }

        ProgressUtils.showLoadingDialog(context, "", 0);
        Api.getInstance().getDefaultSpliceTemplateDetail(1, photoList.size()).subscribe(new ApiListener<BaseResponse<DesignTemplateContent>>() {
            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // The error path has to close the dialog itself because onResponse will not run.
                ProgressUtils.dismissLoadingDialog();
                ToastUtil.showShort(R.string.open_failed);
            }

            @Override
            public void onResponse(BaseResponse<DesignTemplateContent> baseResponse) {
                // A null or unsuccessful response is reported like a network error.
                if (baseResponse == null || !baseResponse.isSucceed()) {
                    ProgressUtils.dismissLoadingDialog();
                    ToastUtil.showShort(R.string.open_failed);
                    return;
                }

                DesignTemplateContent templateContent = baseResponse.getResult();
                // 解析模板内容
                String targetDirPath = PathUtil.getDesignConcretePath(PHOTO_SPLICE_ROOT_PATH, PHOTO_SPLICE_USERID, PHOTO_SPLICE_DESIGNID, PHOTO_SPLICE_WORKSID);
                EditManager.getInstance().generateEditResourceByPhotoList(templateContent, photoList, targetDirPath, result -> {
                    // Both file names are appended directly to the directory path from PathUtil.
                    String editJsonPath = targetDirPath + "data.json";
                    String spliceJsonPath = targetDirPath + "splice.json";
                    if (result && FileUtil.isFileExist(editJsonPath) && FileUtil.isFileExist(spliceJsonPath)) {
                        // 创建编辑预览画面
                        Intent intent = new Intent(context, PhotoSpliceActivity.class);
                        intent.putExtra("EXTRA_EDIT_JSON_PATH", editJsonPath);
                        intent.putExtra("EXTRA_SPLICE_JSON_PATH", spliceJsonPath);
                        // onCreate reads these three extras back under the same keys.
                        intent.putStringArrayListExtra("EXTRA_PHOTO_PATH_LIST", photoList);
                        context.startActivity(intent);
                    } else {
                        ToastUtil.showShort(R.string.open_failed);
                    }

                    ProgressUtils.dismissLoadingDialog();
                });
            }
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_splice);

        mConfirmImgView = findViewById(R.id.imgv_confirm);
        mEditLayout = findViewById(R.id.customv_edit_layout);
        mEditSnapshotLayout = findViewById(R.id.flayout_edit_snapshot);
        mEditSnapshotImgView = findViewById(R.id.imgv_edit_snapshot);
        mGridSpliceTemplateView = findViewById(R.id.customv_template_list);

        findViewById(R.id.imgv_back).setOnClickListener(this);
        mConfirmImgView.setOnClickListener(this);
        mGridSpliceTemplateView.setOnEditGridSpliceTemplateListener(this);
        if (getIntent() != null) {
            mEditJsonPath = getIntent().getStringExtra("EXTRA_EDIT_JSON_PATH");
            mSpliceJsonPath = getIntent().getStringExtra("EXTRA_SPLICE_JSON_PATH");
            mSplicePhotoList = getIntent().getStringArrayListExtra("EXTRA_PHOTO_PATH_LIST");
        }

        mGridSpliceTemplateView.setSpliceImageCount(mSplicePhotoList.size());
        // The stage is built only when the edit JSON exists. Creation is posted to the edit layout
        // so it runs on a later main-thread pass, after this setup. Without the JSON, mEditStage
        // stays null and confirm does nothing.
        if (!TextUtils.isEmpty(mEditJsonPath) && FileUtil.isFileExist(mEditJsonPath)) {
            mEditLayout.post(() -> {
                mEditStage = CanvasEditManager.getInstance().createEditStage(mEditJsonPath,
                        PHOTO_SPLICE_USERID, PHOTO_SPLICE_DESIGNID, PHOTO_SPLICE_WORKSID,
                        PHOTO_SPLICE_ROOT_PATH, "https://cdn.photo-splice.example/", mEditLayout, PhotoSpliceActivity.this);
            });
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

    /**
     * Releases the stage, then removes the entire working root, including the JSON files
     * launchActivity generated.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mEditStage != null) {
            mEditStage.release();
        }

        FileUtil.deleteDirOrFile(PHOTO_SPLICE_ROOT_PATH);
    }

    @Override
    public void onEditElementSelected(int type, CanvasEditElement selectedElement) {
        // Only type-1 selections open the picker, but the selection is stored for every type, so
        // onSelectOnePhoto has to check the type again.
        if(CanvasEditElement.TYPE_ELEMENT_PHOTO == type){
            showPhotoSelectPopupWindow(null);
        }
        mSelectedElement = selectedElement;
    }

    @Override
    public void onEditBackgroundClicked(CanvasBackground background) {

    }

    @Override
    public void onEditElementDoubleClicked(int type, CanvasEditElement selectedElement) {

    }

    @Override
    public void onEditElementBoxSelected(List<CanvasEditElement> editElementList) {

    }

    @Override
    public void onEditGroupMemberSelected(CanvasEditElementGroup editElementGroup, int elementType, CanvasEditElement memberElement) {

    }

    @Override
    public void onEditGroupMemberDoubleClicked(CanvasEditElementGroup editElementGroup, int elementType, CanvasEditElement memberElement) {

    }

    @Override
    public void onEditTextSizeChanged(CanvasEditTextElement editTextElement, float size) {

    }

    @Override
    public void onEditPhotoReplaced(CanvasEditPhotoElement photoElement) {

    }

    /**
     * Runs once the stage finishes loading. It collects the splice elements, locks them and
     * applies the small frame as the initial look. If no element matches, nothing is changed and
     * later template or frame picks do nothing.
     */
    @Override
    public void onEditLayoutInitCompleted() {
        mSplicePhotoElementList = getSplicePhotoElementList();
        if (mSplicePhotoElementList == null || mSplicePhotoElementList.isEmpty()) {
            return;
        }

        for (CanvasEditPhotoElement photoElement : mSplicePhotoElementList) {
            updateSpliceElementOperate(photoElement);
            updateSpliceElementGridFrame(photoElement, EditGridSpliceTemplateView.GRID_FRAME_SMALL);
        }
    }

    @Override
    public void onEventReceive(int event, Intent intent) {
        super.onEventReceive(event, intent);
        // Event 70 closes this screen, in addition to the base handling.
        if (event == ReceiverAction.ACTION_FINISH_PHOTO_SPLICE_ACTIVITY) {
            finish();
        }
    }

    @Override
    public void onEditUndoEnabled(boolean enable) {

    }

    @Override
    public void onEditRedoEnabled(boolean enable) {

    }

    /**
     * Uses only the first item's JSON URL. A failed download returns silently, while an unparsable
     * model, empty contents or a missing stage shows a toast. Photo contents are paired by index
     * with mSplicePhotoElementList, so the counts must match exactly or nothing is moved.
     */
    @Override
    public void onGridSpliceTemplateSelected(DesignTemplateContent templateContent) {
        if (templateContent == null) {
            return;
        }

        if (templateContent.itemList == null || templateContent.itemList.isEmpty() || TextUtils.isEmpty(templateContent.itemList.get(0).jsonUrl)) {
            return;
        }

        DownloadUtils.resuestUrl(templateContent.itemList.get(0).jsonUrl, new DownloadUtils.OnRequestCallback() {
            @Override
            public void onRequestCompleted(boolean success, String content) {
                if (!success) {
                    return;
                }

                CanvasModel canvasModel = CanvasModel.parseFromJsonString(content);
                if (canvasModel == null || canvasModel.data == null) {
                    ToastUtil.showShort(R.string.open_failed);
                    return;
                }

                List<CanvasContent> contentList = canvasModel.data.contents;
                if (contentList == null || contentList.isEmpty() || mEditStage == null) {
                    ToastUtil.showShort(R.string.open_failed);
                    return;
                }

                // 调整画板大小
                if (mEditStage.getStageWidth() != templateContent.width || mEditStage.getStageHeight() != templateContent.height) {
                    // The comparison uses templateContent's size, but the new size comes from the
                    // parsed model's data.
                    mEditStage.adjustSize(1, 100, canvasModel.data.width, canvasModel.data.height, false);
                }

                List<CanvasContent> photoContentList = new ArrayList<>();
                for (CanvasContent content1 : canvasModel.data.contents) {
                    if (TextUtils.equals(content1.type, "photo")) {
                        photoContentList.add(content1);
                    }
                }

                if (mSplicePhotoElementList == null || mSplicePhotoElementList.size() != photoContentList.size()) {
                    ToastUtil.showShort(R.string.open_failed);
                    return;
                }

                // 数量相同时，按Json文件中的顺序将照片元素与照片内容一一对应
                for (int index = 0; index < photoContentList.size(); index++) {
                    CanvasTransform canvasTransform = photoContentList.get(index).transform;
                    CanvasEditPhotoElement photoElement = mSplicePhotoElementList.get(index);
                    photoElement.setPosition(canvasTransform.left, canvasTransform.top);
                    // The scale is the target rendered size divided by the element's own content
                    // size. Example: target width 300 at scaleX 2 gives 600, and a content width
                    // of 200 gives a scale of 3.
                    float scaleX = canvasTransform.width * canvasTransform.scaleX / photoElement.getContentData().transform.width;
                    float scaleY = canvasTransform.height * canvasTransform.scaleY / photoElement.getContentData().transform.height;
                    photoElement.setScale(scaleX, scaleY);
                    photoElement.setPhotoImageTransform(0.0f, 0.0f, 0.0f, 1.0f);

                    // New bounds can change which edges touch the border, so locks, edge handles
                    // and the currently selected frame are re-applied.
                    updateSpliceElementOperate(photoElement);
                    updateSpliceElementGridFrame(photoElement, mGridSpliceTemplateView.getCurrentGridFrame());
                }
            }
        });
    }

    /**
     * Re-applies the chosen frame to every splice element; grouped ones are skipped inside
     * updateSpliceElementGridFrame.
     */
    @Override
    public void onGridSpliceFrameChanged(int gridFrameType) {
        if (mSplicePhotoElementList == null || mSplicePhotoElementList.isEmpty()) {
            return;
        }

        for (CanvasEditPhotoElement photoElement : mSplicePhotoElementList) {
            updateSpliceElementGridFrame(photoElement, gridFrameType);
        }
    }

    @Override
    public void onSelectOnePhoto(String photoSource, int index, int totalCount, boolean isMulti) {
        // Acts only for multi selections and only when the last selected element is a type-1 photo
        // element. Sources starting with "http", which includes "https", are set as a URI;
        // anything else is treated as a local path.
        if(isMulti && mSelectedElement != null && CanvasEditElement.TYPE_ELEMENT_PHOTO == mSelectedElement.getElementType()){
            CanvasEditPhotoElement photoElement = (CanvasEditPhotoElement) mSelectedElement;
            if (photoSource.startsWith("http")) {
                photoElement.setPhotoURI(photoSource, false);
            } else {
                EditUtils.setPhotoElementPath(photoElement, photoSource);
            }
        }
    }
}
