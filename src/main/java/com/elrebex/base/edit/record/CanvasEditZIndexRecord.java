/*
 * Records a change to an element's stacking position, so undo and redo ask the stage to move the
 * element back to the old or on to the new z-index. A missing stage or element, or an index of -1
 * on either side, turns that direction into a no-op.
 */
package com.elrebex.base.edit.record;

import android.content.Context;

import com.elrebex.base.edit.CanvasEditElement;
import com.elrebex.base.edit.CanvasEditStage;

public class CanvasEditZIndexRecord extends CanvasEditRecord {
    private CanvasEditStage mStage;

    private int mOldZIndex;
    private int mNewZIndex;

    public CanvasEditZIndexRecord(Context context, CanvasEditStage canvasEditStage, CanvasEditElement editElement, int oldZIndex, int newZIndex) {
        super(context, editElement);
        mStage = canvasEditStage;

        mOldZIndex = oldZIndex;
        mNewZIndex = newZIndex;
    }

    @Override
    public void undo() {
        if (null == mStage || null == mRecordElement) {
            return;
        }
        if (-1 != mOldZIndex) {
            // The false flag is passed to the stage on both undo and redo.
            mStage.setElementZIndex(mRecordElement, mOldZIndex, false);
        }
    }

    @Override
    public void redo() {
        if (null == mStage || null == mRecordElement) {
            return;
        }
        if (-1 != mNewZIndex) {
            mStage.setElementZIndex(mRecordElement, mNewZIndex, false);
        }
    }
}
