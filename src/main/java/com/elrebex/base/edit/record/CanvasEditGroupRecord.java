/*
 * Records grouping and ungrouping of an element group so that either can be replayed or reversed.
 * Redo repeats the recorded operation, and undo runs the opposite helper: a build record ungroups
 * on undo and a cancel record regroups. Both helpers cast the recorded element to
 * CanvasEditElementGroup, so the element must be a group for either operation type.
 */
package com.elrebex.base.edit.record;

import android.content.Context;

import com.elrebex.base.edit.CanvasEditElement;
import com.elrebex.base.edit.CanvasEditElementGroup;
import com.elrebex.base.edit.CanvasEditStage;

/**
 * 编组和取消编组记录
 */
public class CanvasEditGroupRecord extends CanvasEditRecord
{
    // 编组
    public static final int TYPE_BUILD_GROUP = 1;
    // 取消编组
    public static final int TYPE_CANCEL_GROUP = 2;

    // 具体执行工具类
    private CanvasEditStage mStage;
    // 操作类型
    private int mOpType;

    /**
     * 构造函数
     * @param context
     * @param recordElement 记录元素
     * @param stage 执行编组和取消编组工具类
     * @param opType 操作类型
     */
    public CanvasEditGroupRecord(Context context, CanvasEditElement recordElement, CanvasEditStage stage, int opType)
    {
        super(context, recordElement);

        mStage = stage;
        mOpType = opType;
    }

    /**
     * 编组
     */
    private void doBuildGroup()
    {
        CanvasEditElementGroup elementGroup = (CanvasEditElementGroup) mRecordElement;

        // Regrouping passes the same group object that was recorded back to the stage.
        mStage.restoreElementGroup(elementGroup);
    }

    /**
     * 取消编组
     */
    private void doCancelGroup()
    {
        CanvasEditElementGroup elementGroup = (CanvasEditElementGroup) mRecordElement;

        mStage.cancelElementGroup(elementGroup, false);
    }

    /**
     * Lets callers see whether the record builds or cancels a group.
     */
    public int getOpType()
    {
        return mOpType;
    }

    @Override
    public void redo()
    {
        // A missing stage or element, or an operation type other than the two constants, leaves
        // the stage unchanged.
        if (mStage != null && mRecordElement != null)
        {
            // 按照redo的操作来实现
            if (TYPE_BUILD_GROUP == mOpType)
            {
                // 编组
                doBuildGroup();
            }
            else if (TYPE_CANCEL_GROUP == mOpType)
            {
                // 取消编组
                doCancelGroup();
            }
        }
    }

    @Override
    public void undo()
    {
        // The same guard as in redo applies here, so undo is also a no-op without a stage, an
        // element or a known type.
        if (mStage != null && mRecordElement != null)
        {
            // 撤回和redo正好相反
            if (TYPE_BUILD_GROUP == mOpType)
            {
                doCancelGroup();
            }
            else if (TYPE_CANCEL_GROUP == mOpType)
            {
                doBuildGroup();
            }
        }
    }
}
