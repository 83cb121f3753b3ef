/*
 * Undoes and redoes a move, resize or rotate of one element. Each direction applies the stored
 * transform's scale, position and rotation, then extras by type: a cached font size for text, the
 * effect scale and an optional inner image transform for photos, and the effect scale for SVGs.
 * The extras are set through the three setters after construction and before undo or redo. Left
 * unset, the text size stays -1 and is skipped, the image transforms stay null and are skipped,
 * and the effect scales stay 1.
 */
package com.elrebex.base.edit.record;

import android.content.Context;

import com.elrebex.base.edit.CanvasEditElement;
import com.elrebex.base.edit.CanvasEditPhotoElement;
import com.elrebex.base.edit.CanvasEditSvgElement;
import com.elrebex.base.edit.CanvasEditTextElement;
import com.elrebex.base.edit.model.CanvasTransform;

public class CanvasEditTransformRecord extends CanvasEditRecord {
    /**
     * Outer transform snapshots. A null snapshot makes the matching direction a no-op.
     */
    private CanvasTransform mOldTransform;
    private CanvasTransform mNewTransform;

    //图片元素单独属性的设置
    private CanvasTransform mOldImageTransform = null;
    /**
     * Inner image placement for photo elements; null means it was not recorded.
     */
    private CanvasTransform mNewImageTransform = null;

    //文本元素单独属性的设置
    private float mOldTextSize = -1f;
    /**
     * -1 marks that no font size was cached, so a plain move leaves the text size alone.
     */
    private float mNewTextSize = -1f;

    //存储元素大小经过的缩放比例
    private float mEffectScaleX = 1;
    /**
     * Ratios by which the element's size changed. Redo passes them unchanged and undo passes their
     * reciprocals, so a width doubled (2) is undone with 0.5. A zero ratio gives an infinite value
     * on undo.
     */
    private float mEffectScaleY = 1;

    public CanvasEditTransformRecord(Context context, CanvasEditElement editElement, CanvasTransform oldTransform, CanvasTransform newTransform) {
        super(context, editElement);
        mOldTransform = oldTransform;
        mNewTransform = newTransform;
    }

    //设置元素缩放过程中宽高属性的变化比例
    public void setTransformEffectScale(float scaleX, float scaleY) {
        // Needed only for photo and SVG elements, which are the only kinds that read these ratios.
        mEffectScaleX = scaleX;
        mEffectScaleY = scaleY;
    }

    //设置图片图层特殊属性的原新变换信息
    public void setTransformImageTransform(CanvasTransform oldImageTransform, CanvasTransform newImageTransform) {
        mOldImageTransform = oldImageTransform;
        mNewImageTransform = newImageTransform;
    }

    //设置文本字号的缓存
    public void setTransformTextSize(float oldTextSize, float newTextSize) {
        mOldTextSize = oldTextSize;
        mNewTextSize = newTextSize;
    }

    @Override
    public void undo() {
        if (null == mRecordElement || null == mOldTransform) {
            return;
        }
        // The old scale, position and rotation are restored first; the per-type extras follow.
        mRecordElement.setScale(mOldTransform.scaleX, mOldTransform.scaleY);
        mRecordElement.setPosition(mOldTransform.left, mOldTransform.top);
        mRecordElement.setRotation(mOldTransform.rotate);

        //元素类型：1 图片，2 SVG，3 文本
        if (CanvasEditElement.TYPE_ELEMENT_TEXT == mRecordElement.getElementType()) {
            if (mOldTextSize != -1f) {
                ((CanvasEditTextElement) mRecordElement).setTextSize(mOldTextSize, false, false);
            }
        }
        if (CanvasEditElement.TYPE_ELEMENT_PHOTO == mRecordElement.getElementType()) {
            ((CanvasEditPhotoElement)mRecordElement).onImageEffectChanged(1 / mEffectScaleX, 1 / mEffectScaleY);
            // The inner transform is applied after the effect callback, and only its scaleX is
            // passed.
            if (mOldImageTransform != null) {
                ((CanvasEditPhotoElement) mRecordElement).setPhotoImageTransform(
                        mOldImageTransform.left, mOldImageTransform.top, mOldImageTransform.rotate, mOldImageTransform.scaleX);
            }
        }
        if (CanvasEditElement.TYPE_ELEMENT_SVG == mRecordElement.getElementType()) {
            ((CanvasEditSvgElement) mRecordElement).onImageEffectChanged(1 / mEffectScaleX, 1 / mEffectScaleY);
        }
    }

    @Override
    public void redo() {
        if (null == mRecordElement || null == mNewTransform) {
            return;
        }
        mRecordElement.setScale(mNewTransform.scaleX, mNewTransform.scaleY);
        mRecordElement.setPosition(mNewTransform.left, mNewTransform.top);
        mRecordElement.setRotation(mNewTransform.rotate);

        //元素类型：1 图片，2 SVG，3 文本
        if (CanvasEditElement.TYPE_ELEMENT_TEXT == mRecordElement.getElementType()) {
            if (mNewTextSize != -1f) {
                ((CanvasEditTextElement) mRecordElement).setTextSize(mNewTextSize, false, false);
            }
        }
        if (CanvasEditElement.TYPE_ELEMENT_PHOTO == mRecordElement.getElementType()) {
            ((CanvasEditPhotoElement)mRecordElement).onImageEffectChanged(mEffectScaleX, mEffectScaleY);
            if (mNewImageTransform != null) {
                ((CanvasEditPhotoElement) mRecordElement).setPhotoImageTransform(
                        mNewImageTransform.left, mNewImageTransform.top, mNewImageTransform.rotate, mNewImageTransform.scaleX);
            }
        }
        if (CanvasEditElement.TYPE_ELEMENT_SVG == mRecordElement.getElementType()) {
            ((CanvasEditSvgElement) mRecordElement).onImageEffectChanged(mEffectScaleX, mEffectScaleY);
        }
    }
}
