/*
 * Replays adding or removing a single element on the stage as one undoable step. The constructor
 * fixes the element, the stage and the operation type. Redo repeats that operation and undo
 * performs the opposite one, so an add record removes the element on undo and a remove record adds
 * it back.
 */
package com.elrebex.base.edit.record;

import android.content.Context;

import com.elrebex.base.edit.CanvasEditElement;
import com.elrebex.base.edit.CanvasEditStage;

/**
 * 添加删除元素记录
 */
public class CanvasEditAddDelRecord extends CanvasEditRecord
{
    // 添加元素
    public static final int TYPE_ADD_ELEMENT = 1;
    // 删除元素
    public static final int TYPE_REMOVE_ELEMENT = 2;

    // 具体执行事件工具类
    private CanvasEditStage mStage;
    // 操作类型
    private int mOpType;

    /**
     * 构造函数
     * @param context
     * @param recordElement 记录添加删除的元素
     * @param stage 具体执行添加或删除元素
     * @param opType 操作类型
     */
    public CanvasEditAddDelRecord(Context context, CanvasEditElement recordElement, CanvasEditStage stage, int opType)
    {
        super(context, recordElement);

        mStage = stage;
        mOpType = opType;
    }

    /**
     * Exposes the stored operation type so callers can tell add records from remove records.
     */
    public int getOpType()
    {
        return mOpType;
    }

    @Override
    public void redo()
    {
        // Without a stage or an element there is nothing to replay, and an operation type other
        // than the two constants also leaves the stage unchanged.
        if (mStage != null && mRecordElement != null)
        {
            // 添加元素
            if (TYPE_ADD_ELEMENT == mOpType)
            {
                mStage.addElementByZOrder(mRecordElement, true, false);
            }
            // 删除元素
            else if (TYPE_REMOVE_ELEMENT == mOpType)
            {
                mStage.removeElement(mRecordElement, true, false);
            }
        }
    }

    @Override
    public void undo()
    {
        if (mStage != null && mRecordElement != null)
        {
            // 恢复到添加元素之前的状态，只需要删除元素
            if (TYPE_ADD_ELEMENT == mOpType)
            {
                // Undo uses the same trailing arguments as the matching branch of redo, so add and
                // remove stay symmetric.
                mStage.removeElement(mRecordElement, true, false);
            }
            // 恢复到删除元素之前的状态，只需要重新添加元素
            else if (TYPE_REMOVE_ELEMENT == mOpType)
            {
                mStage.addElementByZOrder(mRecordElement, true, false);
            }
        }
    }
}
