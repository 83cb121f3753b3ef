/*
 * Edits a mark element on the canvas: it keeps the element's CanvasMarkContent in sync with an
 * on-screen CanvasEditView that wraps a CanvasMarkView. Model coordinates are stored unscaled, and
 * every path to the view multiplies by the stage zoom factor, while the view callbacks divide it
 * back out. Style and image changes go through setMarkStyle and setMarkURI and can append modify
 * records to the stage. A drag or resize gesture is bracketed by onViewTransformStart and
 * onViewTransformEnd, which together produce a single transform record for undo.
 */
package com.elrebex.base.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.elrebex.base.R;
import com.elrebex.base.edit.model.CanvasContent;
import com.elrebex.base.edit.model.CanvasMarkContent;
import com.elrebex.base.edit.model.CanvasTransform;
import com.elrebex.base.edit.record.CanvasEditModifyRecord;
import com.elrebex.base.edit.record.CanvasEditTransformRecord;
import com.elrebex.base.edit.view.CanvasEditView;
import com.elrebex.base.edit.view.CanvasMarkView;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.ImageUtil;

import java.util.UUID;

public class CanvasEditMarkElement extends CanvasEditElement implements
        CanvasEditView.OnViewTransformListener, CanvasEditView.OnViewFunctionListener
{
    private final String TAG = this.getClass().getName();

    /**
     * Content view placed inside mEditView; it receives the mark's style, image, and for blur or
     * mosaic the stage background plus position and rotation.
     */
    private CanvasMarkView mMarkView;
    /**
     * Last bitmap loaded successfully by setMarkURI.
     */
    private Bitmap mMarkBitmap = null;
    /**
     * Snapshot of the transform taken when a gesture starts, compared against the final transform
     * when it ends.
     */
    private CanvasTransform mPreTransform = null;

    public CanvasEditMarkElement(Context context, CanvasEditStage editStage)
    {
        super(context, editStage, TYPE_ELEMENT_MARK);

        // Nine handles are added below: four corner and four edge scale handles, plus a rotate
        // handle at bottom centre that is the only one given an offset array.
        mMarkView = new CanvasMarkView(context);

        // 增加四角、四边和旋转控制点（最后一个参数为变换类型）
        mEditView.addAuxiliaryInfo(68, 68, R.drawable.edit_circle, Gravity.LEFT | Gravity.TOP, null, CanvasEditView.HT_SCALE_LEFT_TOP);
        mEditView.addAuxiliaryInfo(68, 68, R.drawable.edit_circle, Gravity.LEFT | Gravity.BOTTOM, null, CanvasEditView.HT_SCALE_LEFT_BOTTOM);
        mEditView.addAuxiliaryInfo(68, 68, R.drawable.edit_circle, Gravity.RIGHT | Gravity.TOP, null, CanvasEditView.HT_SCALE_RIGHT_TOP);
        mEditView.addAuxiliaryInfo(68, 68, R.drawable.edit_circle, Gravity.RIGHT | Gravity.BOTTOM, null, CanvasEditView.HT_SCALE_RIGHT_BOTTOM);
        mEditView.addAuxiliaryInfo(75, 68, R.drawable.edit_horizontal_line, Gravity.TOP | Gravity.CENTER_HORIZONTAL, null, CanvasEditView.HT_SCALE_TOP);
        mEditView.addAuxiliaryInfo(68, 75, R.drawable.edit_vertical_line, Gravity.LEFT | Gravity.CENTER_VERTICAL, null, CanvasEditView.HT_SCALE_LEFT);
        mEditView.addAuxiliaryInfo(75, 68, R.drawable.edit_horizontal_line, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, null, CanvasEditView.HT_SCALE_BOTTOM);
        mEditView.addAuxiliaryInfo(68, 75, R.drawable.edit_vertical_line, Gravity.RIGHT | Gravity.CENTER_VERTICAL, null, CanvasEditView.HT_SCALE_RIGHT);
        mEditView.addAuxiliaryInfo(90, 90, R.drawable.edit_rotate, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, new int[]{0, -90}, CanvasEditView.HT_ROTATE);
        mEditView.setTransformListener(this);
        mEditView.setFunctionListener(this);
    }

    @Override
    public void renderEditView()
    {
        // mEditView is used below without a check, so only the stage, the content and the mark
        // view are guarded here.
        if(mEditStage == null || mContentData == null || mMarkView == null)
        {
            return;
        }

        float zoomFactor = mEditStage.getZoomFactor();
        CanvasMarkContent markContent = (CanvasMarkContent) mContentData;

        mEditView.removeAllViews();
        mEditView.setContentView(mMarkView);
        // Model values are unscaled; for example, left 50 at zoom 2 places the content at 100 view
        // pixels.
        mEditView.setContentPosition(markContent.transform.left * zoomFactor, markContent.transform.top * zoomFactor);
        // The displayed size is the base size times the content scale times the zoom: width 200,
        // scaleX 1.5 and zoom 2 give 600.
        mEditView.setContentDimension(markContent.transform.width * markContent.transform.scaleX * zoomFactor, markContent.transform.height * markContent.transform.scaleY * zoomFactor);
        mEditView.setRotation(markContent.transform.rotate);
        mEditView.setContentOpacity(markContent.opacity);
        if(mCustomTopView != null)
        {
            mEditView.setForegroundView(mCustomTopView);
        }

        // 先设置样式，再设置图片
        setMarkStyle(markContent.style, false);
        setMarkURI(markContent.imageURI, false);
        // Only blur and mosaic need the stage background and the current on-screen position and
        // rotation, so plain marks skip this step.
        if(TextUtils.equals(markContent.style, "blur") || TextUtils.equals(markContent.style, "mosaic"))
        {
            updateMarkBackground();
            mMarkView.setMarkPosition(markContent.transform.left * zoomFactor, markContent.transform.top * zoomFactor);
            mMarkView.setMarkRotate(markContent.transform.rotate);
        }
    }

    @Override
    public void setPosition(float x, float y)
    {
        if(mContentData == null || mContentData.transform == null || mEditView == null)
        {
            return;
        }

        // x and y arrive in model units; onViewPositionChanged divides by the same zoom again, so
        // the stored left and top end up equal to the values passed in.
        float zoomFactor = mEditStage.getZoomFactor();
        x *= zoomFactor;
        y *= zoomFactor;

        onViewPositionChanged(x, y);
        mEditView.setContentPosition(x, y);
    }

    @Override
    public void setRotation(float rotation)
    {
        if(mContentData == null || mContentData.transform == null || mEditView == null)
        {
            return;
        }

        // The model is updated and the mark view is told the angle before the edit view itself
        // rotates.
        onViewRotateChanged(rotation);
        mEditView.setRotation(rotation);
    }

    @Override
    public void setScale(float scaleX, float scaleY)
    {
        if(mContentData == null || mContentData.transform == null || mEditView == null)
        {
            return;
        }

        // The result is converted to view pixels, and onViewDimensionChanged turns it back into
        // scale: 600 / 200 / 2 gives back 1.5.
        float zoomFactor = mEditStage.getZoomFactor();
        float width = mContentData.transform.width * scaleX * zoomFactor;
        float height = mContentData.transform.height * scaleY * zoomFactor;
        onViewDimensionChanged(width, height);
        mEditView.setContentDimension(width, height);
    }

    /**
     * Public entry that always records the change for undo.
     */
    public void setMarkStyle(String styleName)
    {
        setMarkStyle(styleName, true);
    }

    public void setMarkStyle(String style, boolean record)
    {
        if(mContentData == null || mMarkView == null)
        {
            return;
        }

        // An empty style is ignored, so the stored style is never cleared through this method.
        if(TextUtils.isEmpty(style))
        {
            return;
        }

        String oldStyle = ((CanvasMarkContent)mContentData).style;
        ((CanvasMarkContent)mContentData).style = style;
        // Any style other than blur or mosaic maps to code 0.
        int styleCode = 0;
        if(TextUtils.equals(style, "blur"))
        {
            styleCode = 1;
        }
        else if(TextUtils.equals(style, "mosaic"))
        {
            styleCode = 2;
        }

        mMarkView.setMarkStyle(styleCode);
        if(record && mEditStage != null)
        {
            // The record holds the previous and new style names, so undo can restore the old name.
            mEditStage.appendElementModifyRecord(this, CanvasEditModifyRecord.TYPE_MARK_STYLE, oldStyle, style);
        }
    }

    public void setMarkURI(String uri, boolean record)
    {
        if(mContentData == null || mMarkView == null)
        {
            return;
        }

        if(TextUtils.isEmpty(uri))
        {
            return;
        }

        // The current URI is captured before the asynchronous load so it can be restored and
        // recorded as the old value.
        final String old = ((CanvasMarkContent)mContentData).imageURI;
        mEditStage.getPhotoBitmapByURI(uri, new CanvasEditManager.OnCallback<Bitmap>()
        {
            @Override
            public void call(Bitmap bitmap)
            {
                // The model URI and the edit record change only once a bitmap has actually loaded;
                // a failed load leaves the previous URI in place and records nothing.
                if(bitmap != null)
                {
                    ((CanvasMarkContent)mContentData).imageURI = uri;
                    mMarkBitmap = bitmap;
                    mMarkView.setMarkBitmap(bitmap);
                    if(record && mEditStage != null)
                    {
                        mEditStage.appendElementModifyRecord(CanvasEditMarkElement.this, CanvasEditModifyRecord.TYPE_MARK_IMAGEURI, old, uri);
                    }
                }
                else
                {
                    ((CanvasMarkContent)mContentData).imageURI = old;
                }
            }
        });
    }

    public void updateMarkBackground()
    {
        // mContentData is cast without a null check, so a null content with a live stage would
        // fail here.
        if(mMarkView == null || mEditStage == null || mEditStage.getBackground() == null)
        {
            return;
        }

        CanvasMarkContent markContent = (CanvasMarkContent) mContentData;
        if(TextUtils.equals(markContent.style, "blur") || TextUtils.equals(markContent.style, "mosaic"))
        {
            // The stage background's rendered bitmap becomes the source the mark view works from
            // for blur and mosaic.
            Bitmap bgBitmap = mEditStage.getBackground().getRenderBitmap();
            mMarkView.setMarkBgBitmap(bgBitmap);
        }
    }

    public void setMarkBitmap(Bitmap bitmap)
    {
        if(mContentData == null || mMarkView == null)
        {
            return;
        }

        if(bitmap == null)
        {
            return;
        }

        // The bitmap is written under the design root with a fresh random name, and only the
        // relative path is stored as the URI.
        String path = "images/" + UUID.randomUUID().toString() + ".png";
        boolean result = ImageUtil.saveBitmapToPath(bitmap, mEditStage.getUserDesignRoot() + path, true);
        if(!result)
        {
            // If saving fails the mark keeps its current image and no record is appended.
            return;
        }

        setMarkURI(path, true);
    }

    public void setMarkPath(String path)
    {
        if(mContentData == null || mMarkView == null)
        {
            return;
        }

        // The source file must exist; it is copied instead of referenced, so the design keeps its
        // own copy under images/.
        if(TextUtils.isEmpty(path) || !FileUtil.isFileExist(path))
        {
            return;
        }

        String uri = "images/" + UUID.randomUUID().toString() + ".png";
        boolean result = FileUtil.copyFile(path, mEditStage.getUserDesignRoot() + uri);
        if(!result)
        {
            Log.e(TAG, "copy sign failed, path: " + path);
            return;
        }

        setMarkURI(uri, true);
    }

    @Override
    public void onViewPositionChanged(float x, float y)
    {
        // NaN positions from the view are dropped so they never reach the model.
        if(Float.isNaN(x) || Float.isNaN(y))
        {
            return;
        }

        float zoomFactor = mEditStage.getZoomFactor();
        // View pixels are converted back to model units: 100 at zoom 2 becomes left 50.
        mContentData.transform.left = x / zoomFactor;
        mContentData.transform.top = y / zoomFactor;
        if(mMarkView != null)
        {
            mMarkView.setMarkPosition(x, y);
        }
    }

    @Override
    public void onViewDimensionChanged(float width, float height)
    {
        // Zero, negative or NaN sizes are rejected, so the stored scale stays positive.
        if(width <= 0 || height <= 0 || Float.isNaN(width) || Float.isNaN(height))
        {
            return;
        }

        float zoomFactor = mEditStage.getZoomFactor();
        // The new scale is relative to the base size: width 600 on a base of 200 at zoom 2 gives
        // scaleX 1.5.
        mContentData.transform.scaleX = width  / mContentData.transform.width / zoomFactor;
        mContentData.transform.scaleY = height / mContentData.transform.height / zoomFactor;
    }

    @Override
    public void onViewRotateChanged(float degrees)
    {
        if(Float.isNaN(degrees))
        {
            return;
        }

        mContentData.transform.rotate = degrees;
        if(mMarkView != null)
        {
            mMarkView.setMarkRotate(degrees);
        }
    }

    @Override
    public void onViewTransformStart(int transformType)
    {
        // A clone is taken because the live transform keeps changing during the gesture.
        mPreTransform = mContentData.transform.clone();
    }

    @Override
    public void onViewTransformEnd()
    {
        if(mPreTransform == null)
        {
            return;
        }

        // A gesture that ends where it started produces no record, which avoids empty undo steps.
        if(!mContentData.transform.equals(mPreTransform))
        {
            // 保存编辑记录
            CanvasEditTransformRecord editRecord = new CanvasEditTransformRecord(mContext, this,
                    mPreTransform, mContentData.transform.clone());
            if(mEditStage != null)
            {
                mEditStage.appendEditRecord(editRecord);
            }
        }
    }

    @Override
    public void onViewSelected(boolean selected)
    {
        // Only selection is reported to the listener; deselection is not.
        if(selected)
        {
            if(mEditListener != null)
            {
                mEditListener.onEditElementSelected(TYPE_ELEMENT_MARK, this);
            }
        }
    }

    @Override
    public void onViewDoubleClicked(float x, float y)
    {
        if(mEditListener != null)
        {
            mEditListener.onEditElementDoubleClicked(TYPE_ELEMENT_MARK, this);
        }
    }

    @Override
    public void onViewClicked(float x, float y)
    {

    }

    @Override
    public void onViewLongClicked(float x, float y)
    {

    }

    /**
     * Maps the mark into a rescaled frame: left 10 with scale 2 and adjustX 5 becomes 25, and the
     * scale factors are multiplied by the same scale.
     */
    public void adjustMarkContent(float scale, float adjustX, float adjustY)
    {
        if(mContentData == null)
        {
            return;
        }

        CanvasMarkContent markContent = (CanvasMarkContent) mContentData;
        CanvasTransform transform = markContent.transform;
        // setPosition changes only left and top, so the scale values read on the next line are
        // still the old ones.
        setPosition(transform.left * scale + adjustX, transform.top * scale + adjustY);
        setScale(transform.scaleX * scale, transform.scaleY * scale);
    }
}
