/*
 * Lets the user re-fit a cut-out subject onto a different canvas size and returns the chosen
 * layout to the calling screen. The static launcher stores the subject bitmap, its rect, its
 * rotation and the original-image info in the EditAssistManager singleton, and passes only the
 * canvas width and height as Intent extras. onCreate builds a transparent canvas stage once the
 * edit layout has been laid out, and onEditLayoutInitCompleted then places the subject on that
 * stage. Choosing a size-list entry, or entering a custom size, goes through dimensionChangeImpl,
 * which resizes the stage and moves the subject. Confirm writes the stage size and the subject
 * rect and rotation back into EditAssistManager before returning RESULT_OK, and onDestroy deletes
 * the stage's working directory and releases the stage.
 */
package com.elrebex.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Size;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.Const;
import com.elrebex.base.R;
import com.elrebex.base.adapter.CanvasSizeListAdapter;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseListResponse;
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
import com.elrebex.base.listener.OnRecyclerViewItemClickListener;
import com.elrebex.base.manager.AIBackgroundManager;
import com.elrebex.base.manager.EditAssistManager;
import com.elrebex.base.manager.EditManager;
import com.elrebex.base.model.DesignTemplateDimension;
import com.elrebex.base.ui.edit.EditCustomSizeDialog;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.ScreenUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class EditDimensionActivity extends BaseFragmentActivity implements View.OnClickListener,
        CanvasEditListener, EditCustomSizeDialog.OnEditCustomSizeListener
{
    /**
     * Passed to createEditStage as the user, works and design ids; all three are the same fixed
     * value rather than being read from the Intent.
     */
    private final int EDIT_DIMENSION_USERID = -101;
    private final int EDIT_DIMENSION_WORKSID = -101;
    private final int EDIT_DIMENSION_DESIGNID = -101;

    private ImageView mConfirmImgView;
    // 画布
    private CanvasEditLayout mEditLayout;
    private TextView mCanvasSizeTxtView;
    private RecyclerView mCanvasSizeListRecyView;
    private CanvasSizeListAdapter mCanvasSizeListAdapter;

    // 原始尺寸
    private int mOriginWidth;
    /**
     * Canvas size from the Intent extras; size-list entry 0 switches back to it.
     */
    private int mOriginHeight;

    // 选择的尺寸
    private int mSelectedWidth;
    /**
     * Current canvas size; dimensionChangeImpl compares against it to skip repeated selections,
     * and the custom-size dialog is prefilled from it.
     */
    private int mSelectedHeight;

    // 原始图片信息
    private EditAssistManager.EditDiminsionOriginalImageInfo mOriginalImageInfo;

    // 前景图
    private Bitmap mSubjectBitmap;
    /**
     * Both stay null until onEditLayoutInitCompleted succeeds, and dimensionChangeImpl only
     * repositions the subject when both are set.
     */
    private CanvasEditPhotoElement mSubjectPhotoElement;

    /**
     * Null until the runnable posted in onCreate runs, so a confirm tap before then returns early.
     */
    private CanvasEditStage mEditStage = null;

    /**
     * On non-positive sizes, a null bitmap or an empty rect it returns without starting anything,
     * so the caller gets no result at all. The bitmap and geometry go into the singleton rather
     * than the Intent, and the new activity reads them back in onCreate and
     * onEditLayoutInitCompleted, so these setters must run before startActivityForResult.
     */
    public static void launchActivityForResult(Activity activity, int reqCode, int width, int height, Bitmap subjectBitmap, boolean containAlpha, Rect subjectRt, float subjectRotate, EditAssistManager.EditDiminsionOriginalImageInfo originalImageInfo)
    {
        if (width <= 0 || height <= 0 || subjectBitmap == null || subjectRt == null || subjectRt.isEmpty())
        {
            return;
        }

        EditAssistManager.getInstance().setEditDimensionSubjectBitmap(subjectBitmap, containAlpha, subjectRt, subjectRotate);
        EditAssistManager.getInstance().setEditDimensionOriginalImageInfo(originalImageInfo);
        Intent intent = new Intent(activity, EditDimensionActivity.class);
        intent.putExtra("EXTRA_WIDTH", width);
        intent.putExtra("EXTRA_HEIGHT", height);
        activity.startActivityForResult(intent, reqCode);
    }

    @Override
    protected boolean isHandleStateBar()
    {
        return true;
    }

    @Override
    public void onClick(View v)
    {
        if(R.id.imgv_back == v.getId())
        {
            finish();
        }
        else if(R.id.imgv_confirm == v.getId())
        {
            if (mEditStage == null || mSubjectPhotoElement == null)
            {
                return;
            }

            // The returned size is read from the stage rather than from mSelectedWidth and
            // mSelectedHeight, so it is the size adjustSize actually applied.
            Size size = new Size(mEditStage.getStageWidth(), mEditStage.getStageHeight());

            CanvasEditPhotoElement photoElement = mSubjectPhotoElement;
            CanvasTransform transform = photoElement.getContentData().transform;

            // The box is the unrotated extent: left and top plus the unscaled size times the
            // scale. For example, left 100, top 50, width 400, height 600 and scale 0.5 on both
            // axes give (100, 50, 300, 350). Rotation is reported separately, and the int casts
            // truncate toward zero.
            Rect rect = new Rect((int) transform.left, (int) transform.top, (int) (transform.left + transform.width * transform.scaleX), (int) (transform.top + transform.height * transform.scaleY));
            float rotate = transform.rotate;
            EditAssistManager.getInstance().setEditDimensionResultInfo(size, rect, rotate);
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected int getStateBarColor()
    {
        return Color.WHITE;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_dimension);
        mConfirmImgView = findViewById(R.id.imgv_confirm);
        mEditLayout = findViewById(R.id.customv_edit_layout);
        mCanvasSizeTxtView =  findViewById(R.id.txt_canvas_size);
        mCanvasSizeListRecyView = findViewById(R.id.recyv_size_list);

        findViewById(R.id.imgv_back).setOnClickListener(this);
        mConfirmImgView.setOnClickListener(this);

        // 获取原宽高
        mOriginWidth = 1200;
        mOriginHeight = 1200;
        if (getIntent() != null)
        {
            mOriginWidth = getIntent().getIntExtra("EXTRA_WIDTH", 1200);
            mOriginHeight = getIntent().getIntExtra("EXTRA_HEIGHT", 1200);
        }

        // If this is null, entry -1 in the size list does nothing and the bottom-edge check in
        // dimensionChangeImpl stays false.
        mOriginalImageInfo = EditAssistManager.getInstance().getEditDimensionOriginalImageInfo();

        // 设置原尺寸
        mSelectedWidth = mOriginWidth;
        mSelectedHeight = mOriginHeight;
        mCanvasSizeTxtView.setText(mSelectedWidth + "x" + mSelectedHeight + "px");

        // 初始化编辑器
        mEditLayout.post(() ->
        {
            // Runs after the layout pass so mEditLayout has a measured size when the stage is
            // created. The canvas starts at the original size with a fully transparent solid
            // background.
            CanvasModel canvasModel = new CanvasModel();
            CanvasModel.CanvasData canvasData = new CanvasModel.CanvasData();
            canvasModel.data = canvasData;
            canvasModel.data.width = mOriginWidth;
            canvasModel.data.height = mOriginHeight;

            canvasModel.data.background = new CanvasBackground();
            canvasModel.data.background.colour = new CanvasColour();
            canvasModel.data.background.colour.type = "solid";
            canvasModel.data.background.colour.colors = Arrays.asList("#00000000");

            // 创建根目录
            String dirPath = Const.FILE_ROOT_PATH + "edit_dimension/";
            // Working directory for the stage; it is created if missing and deleted in onDestroy
            // through getUserDesignRoot.
            File dirFile = new File(dirPath);
            if (!dirFile.exists())
            {
                dirFile.mkdirs();
            }

            // This activity is registered as the CanvasEditListener, so the stage later calls
            // onEditLayoutInitCompleted, where the subject gets added.
            mEditStage = CanvasEditManager.getInstance().createEditStage(canvasModel, EDIT_DIMENSION_USERID, EDIT_DIMENSION_WORKSID, EDIT_DIMENSION_DESIGNID, dirPath, "https://cdn.example/", mEditLayout, this);
        });

        // 尺寸列表
        mCanvasSizeListRecyView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        mCanvasSizeListAdapter = new CanvasSizeListAdapter();
        mCanvasSizeListRecyView.setAdapter(mCanvasSizeListAdapter);
        // Taps are handled by this touch listener rather than by the adapter; it maps positions
        // back to the adapter's list.
        mCanvasSizeListRecyView.addOnItemTouchListener(new EditDimensionActivity.OnCanvasSizeItemTouchListener(mCanvasSizeListRecyView));
        mCanvasSizeListRecyView.addItemDecoration(new RecyclerView.ItemDecoration()
        {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state)
            {
                super.getItemOffsets(outRect, view, parent, state);
                // Every item gets 8dp on each side. The first item's left becomes 16dp and the
                // last item's right becomes 16dp; because of the else-if, a single-item list only
                // gets the wider left margin.
                outRect.set(ScreenUtil.dp2px(8f), 0, ScreenUtil.dp2px(8f), 0);

                int position = parent.getChildAdapterPosition(view);
                if (0 == position)
                {
                    outRect.left = ScreenUtil.dp2px(16f);
                }
                else if (parent.getAdapter().getItemCount() - 1 == position)
                {
                    outRect.right = ScreenUtil.dp2px(16f);
                }
            }
        });

        // The list fills asynchronously; until the response arrives the row stays empty and only
        // the size text is shown.
        requestCanvasSizeList();
    }


    private void requestCanvasSizeList()
    {
        // 获取模板尺寸列表
        Api.getInstance().getTemplateDimensionList(1, 50, "AI_BG").subscribe(new ApiListener<BaseListResponse<DesignTemplateDimension>>()
        {
            @Override
            public void onCompleted()
            {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e)
            {
                super.onError(e);
            }

            @Override
            public void onResponse(BaseListResponse<DesignTemplateDimension> response)
            {
                // On failure, an unsuccessful response or a null list, the adapter never receives
                // data; onError and onCompleted only defer to the base listener.
                List<DesignTemplateDimension> dimensionList = null;
                if (response != null && response.isSucceed())
                {
                    dimensionList = response.getResultList().getList();
                }

                if (dimensionList != null)
                {
                    // 添加原始尺寸
                    DesignTemplateDimension dimension = new DesignTemplateDimension();
                    // Ten entries go in front of the server list. Ids 0, -1 and -2 are markers
                    // with no size that onItemClick treats specially, ids -3 to -9 are fixed
                    // presets carrying width and height, and server entries start at index 10 and
                    // are applied by their own width and height.
                    dimension.templateCommonId = 0;
                    dimensionList.add(0, dimension);

                    // 添加最原始选择尺寸
                    dimension = new DesignTemplateDimension();
                    dimension.templateCommonId = -1;
                    dimensionList.add(1, dimension);

                    // 添加自定义尺寸
                    dimension = new DesignTemplateDimension();
                    dimension.templateCommonId = -2;
                    dimensionList.add(2, dimension);

                    // 添加1:1
                    dimension = new DesignTemplateDimension();
                    dimension.templateCommonId = -3;
                    dimension.width = 800;
                    dimension.height = 800;
                    dimensionList.add(3, dimension);

                    // 添加3:2
                    dimension = new DesignTemplateDimension();
                    dimension.templateCommonId = -4;
                    dimension.width = 1200;
                    dimension.height = 800;
                    dimensionList.add(4, dimension);

                    // 添加2:3
                    dimension = new DesignTemplateDimension();
                    dimension.templateCommonId = -5;
                    dimension.width = 800;
                    dimension.height = 1200;
                    dimensionList.add(5, dimension);

                    // 添加4:3
                    dimension = new DesignTemplateDimension();
                    dimension.templateCommonId = -6;
                    dimension.width = 1000;
                    dimension.height = 750;
                    dimensionList.add(6, dimension);

                    // 添加3:4
                    dimension = new DesignTemplateDimension();
                    dimension.templateCommonId = -7;
                    dimension.width = 750;
                    dimension.height = 1000;
                    dimensionList.add(7, dimension);

                    // 添加16:9
                    dimension = new DesignTemplateDimension();
                    dimension.templateCommonId = -8;
                    dimension.width = 1600;
                    dimension.height = 900;
                    dimensionList.add(8, dimension);

                    // 添加9:16
                    dimension = new DesignTemplateDimension();
                    dimension.templateCommonId = -9;
                    dimension.width = 900;
                    dimension.height = 1600;
                    dimensionList.add(9, dimension);

                    // Only receives the list once a successful response has been extended with the
                    // fixed entries.
                    if (mCanvasSizeListAdapter != null)
                    {
                        mCanvasSizeListAdapter.setDimensionList(dimensionList);
                    }
                }
            }
        });
    }

    /**
     * Does nothing if the size is unchanged; otherwise it updates the label, resizes the stage,
     * then moves the subject. With isSetOriginal the subject goes to the original image's crop
     * area; otherwise AIBackgroundManager computes a rect from the canvas and bitmap sizes. In
     * both cases rotation resets to 0 and any manual placement is replaced.
     */
    private void dimensionChangeImpl(int selectedWidth, int selectedHeight, boolean isSetOriginal)
    {
        if (mSelectedWidth == selectedWidth && mSelectedHeight == selectedHeight)
        {
            return;
        }

        mSelectedWidth = selectedWidth;
        mSelectedHeight = selectedHeight;
        mCanvasSizeTxtView.setText(selectedWidth + "x" + selectedHeight + "px");

        // 编辑层修改尺寸
        mEditStage.adjustSize(1, 100, selectedWidth, selectedHeight, false);

        // 调整大小
        if (mSubjectPhotoElement != null && mSubjectBitmap != null)
        {
            Rect subjectRt = null;
            if (isSetOriginal)
            {
                if (mOriginalImageInfo != null)
                {
                    subjectRt = mOriginalImageInfo.cropArea;
                }
            }
            else
            {
                boolean isBottomCompleted = false;
                if (mOriginalImageInfo != null && mOriginalImageInfo.cropArea != null && !mOriginalImageInfo.cropArea.isEmpty())
                {
                    // The subject counts as touching the bottom when its crop area ends less than
                    // 10px above the original image's bottom edge. For example, height 1000 with
                    // bottom 995 gives 5, which is true, while bottom 980 gives 20, which is
                    // false.
                    isBottomCompleted = (mOriginalImageInfo.height - mOriginalImageInfo.cropArea.bottom) < 10;
                }
                subjectRt = AIBackgroundManager.getInstance().generateAIBackgroundSubjectRt(selectedWidth, selectedHeight, mSubjectBitmap.getWidth(), mSubjectBitmap.getHeight(), isBottomCompleted);
            }

            // In this case the stage has already been resized, but the subject keeps its previous
            // transform.
            if (subjectRt == null || subjectRt.isEmpty())
            {
                return;
            }

            mSubjectPhotoElement.setPosition(subjectRt.left, subjectRt.top);
            // Scale is target rect over bitmap size per axis; a 500x400 bitmap into a 250x200 rect
            // gives 0.5 and 0.5. The axes are computed independently, so a rect of a different
            // aspect ratio stretches the subject.
            mSubjectPhotoElement.setScale(1f * subjectRt.width() / mSubjectBitmap.getWidth(), 1f * subjectRt.height() / mSubjectBitmap.getHeight());
            mSubjectPhotoElement.setRotation(0);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (mEditStage != null)
        {
            // The directory path is read from the stage before release is called on it.
            FileUtil.deleteDirOrFile(mEditStage.getUserDesignRoot());
            mEditStage.release();
        }
    }

    private class OnCanvasSizeItemTouchListener extends OnRecyclerViewItemClickListener
    {
        public OnCanvasSizeItemTouchListener(@NonNull RecyclerView recyclerView)
        {
            super(recyclerView);
        }

        @Override
        public void onItemClick(RecyclerView.ViewHolder vh)
        {
            int position = vh.getAdapterPosition();
            List<DesignTemplateDimension> dimensionList = mCanvasSizeListAdapter.getmDimensionList();
            // Rejects stale or out-of-range holder positions, and taps that arrive before the list
            // has loaded.
            if(dimensionList == null || position < 0 || position >= dimensionList.size())
            {
                return;
            }

            DesignTemplateDimension dimension = dimensionList.get(position);
            // Id 0 restores the Intent size. Id -1 uses the original image size and places the
            // subject at its crop area. Id -2 opens the custom dialog prefilled with the current
            // pixels and their millimetre conversion. Every other id applies the entry's own width
            // and height.
            if (0 == dimension.templateCommonId)
            {
                dimensionChangeImpl(mOriginWidth, mOriginHeight, false);
            }
            else if (-1 == dimension.templateCommonId)
            {
                if (mOriginalImageInfo != null)
                {
                    dimensionChangeImpl(mOriginalImageInfo.width, mOriginalImageInfo.height, true);
                }
            }
            else if (-2 == dimension.templateCommonId)
            {
                // 自定义
                int width = mSelectedWidth;
                int height = mSelectedHeight;
                int[] arr = EditManager.getInstance().convertEditSizePxToMM(width, height);
                int widthMM = arr[0];
                int heightMM = arr[1];
                // The entered size comes back through onGetEditCustomSize.
                EditCustomSizeDialog.showDialog(getSupportFragmentManager(), 1, width, height, widthMM, heightMM, false, EditDimensionActivity.this, null);
            }
            else
            {
                dimensionChangeImpl(dimension.width, dimension.height, false);
            }
        }
    }

    @Override
    public void onEditLayoutInitCompleted()
    {
        // Reads back the values the launcher stored. If the stage, the layout or the bitmap is
        // unusable, it returns before adding anything, and mSubjectPhotoElement stays null, so
        // later size changes only resize the canvas.
        mSubjectBitmap = EditAssistManager.getInstance().getEditDimensionSubjectBitmap();
        boolean containAlpha = EditAssistManager.getInstance().getEditDimensionSubjectBitmapHasAlpha();
        Rect editDimensionSubjectRt = EditAssistManager.getInstance().getEditDimensionSubjectRt();
        float editDimensionSubjectRotate = EditAssistManager.getInstance().getEditDimensionSubjectRotate();
        if (mEditStage == null || mEditLayout == null || mSubjectBitmap == null || mSubjectBitmap.getWidth() <= 0 || mSubjectBitmap.getHeight() <= 0)
        {
            return;
        }

        mSubjectPhotoElement = mEditStage.addPhotoElement(mSubjectBitmap, containAlpha, null, false);
        if (mSubjectPhotoElement != null)
        {
            // 调整大小
            if (editDimensionSubjectRt != null && !editDimensionSubjectRt.isEmpty())
            {
                mSubjectPhotoElement.setPosition(editDimensionSubjectRt.left, editDimensionSubjectRt.top);
                // Same per-axis scale derivation as in dimensionChangeImpl, but here the
                // launcher's rotation is kept instead of being reset to 0.
                mSubjectPhotoElement.setScale(1f * editDimensionSubjectRt.width() / mSubjectBitmap.getWidth(), 1f * editDimensionSubjectRt.height() / mSubjectBitmap.getHeight());
                mSubjectPhotoElement.setRotation(editDimensionSubjectRotate);
            }

            mSubjectPhotoElement.setMode(CanvasEditElement.MODE_ELEMENT_ALWAYS_SELECTED);
            mSubjectPhotoElement.setRestrictTransformEnable(true);
        }

        mEditLayout.setIsShowFullFrame(false);
    }

    @Override
    public void onGetEditCustomSize(int type, int width, int height, int widthMM, int heightMM)
    {
        // Only the pixel width and height are applied; the type and millimetre values from the
        // dialog are ignored.
        dimensionChangeImpl(width, height, false);
    }

    /**
     * These CanvasEditListener callbacks have empty bodies; only layout-init completion drives
     * this screen.
     */
    @Override
    public void onEditBackgroundClicked(CanvasBackground background)
    {

    }

    @Override
    public void onEditElementSelected(int type, CanvasEditElement element)
    {

    }

    @Override
    public void onEditElementDoubleClicked(int type, CanvasEditElement element)
    {

    }

    @Override
    public void onEditGroupMemberSelected(CanvasEditElementGroup editElementGroup, int type, CanvasEditElement element)
    {

    }

    @Override
    public void onEditGroupMemberDoubleClicked(CanvasEditElementGroup editElementGroup, int type, CanvasEditElement element)
    {

    }

    @Override
    public void onEditElementBoxSelected(List<CanvasEditElement> selectedList)
    {

    }

    @Override
    public void onEditTextSizeChanged(CanvasEditTextElement textElement, float scaleSize)
    {

    }

    @Override
    public void onEditPhotoReplaced(CanvasEditPhotoElement photoElement)
    {

    }

    @Override
    public void onEditUndoEnabled(boolean enable)
    {

    }

    @Override
    public void onEditRedoEnabled(boolean enable)
    {

    }
}
