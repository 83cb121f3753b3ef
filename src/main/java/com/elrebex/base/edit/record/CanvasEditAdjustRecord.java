/*
 * Records a canvas size change together with the scale and offset used for it, so the change can
 * be applied again or reversed through the stage's adjustSize. Redo passes the new size with the
 * stored values, and undo passes the old size with inverted values.
 */
package com.elrebex.base.edit.record;

import android.content.Context;

import com.elrebex.base.edit.CanvasEditStage;

/**
 * 缩放画布记录
 */
public class CanvasEditAdjustRecord extends CanvasEditRecord
{
    // 具体执行缩放工具类
    private CanvasEditStage mStage;
    private int[] mNewSize;
    private int[] mOldSize;
    private float mAdjustScale;
    private float mAdjustTransX;
    private float mAdjustTransY;

    /**
     * 构造函数
     * @param context
     * @param stage
     * @param oldSize
     * @param adjustScale
     * @param adjustTransX
     * @param adjustTransY
     */
    public CanvasEditAdjustRecord(Context context, CanvasEditStage stage, int[] oldSize, int[] newSize, float adjustScale, float adjustTransX, float adjustTransY)
    {
        super(context, null);

        mStage = stage;
        mOldSize = oldSize;
        mNewSize = newSize;
        mAdjustScale = adjustScale;
        mAdjustTransX = adjustTransX;
        mAdjustTransY = adjustTransY;
    }

    @Override
    public void redo()
    {
        // The size array must hold exactly two entries, because only indexes 0 and 1 are read.
        if (mStage == null || mNewSize == null || 2 != mNewSize.length)
        {
            return;
        }

        mStage.adjustSize(mNewSize[0], mNewSize[1], mAdjustScale, mAdjustTransX, mAdjustTransY, false);
    }

    @Override
    public void undo()
    {
        if (mStage == null || mOldSize == null || 2 != mOldSize.length || 0 == mAdjustScale)
        {
            return;
        }

        // The scale and offsets are inverted: a scale of 2 with transX 10 gives 1 / 2 = 0.5 and
        // -10 / 2 = -5. The zero-scale check above keeps the float division from producing
        // infinite values.
        mStage.adjustSize(mOldSize[0], mOldSize[1], 1 / mAdjustScale, -mAdjustTransX / mAdjustScale, -mAdjustTransY / mAdjustScale, false);
    }
}
