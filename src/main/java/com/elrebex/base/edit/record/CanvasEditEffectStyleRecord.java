/*
 * Switches an element's effect style between two stored style strings. Redo applies the new string
 * and undo applies the old one. In either direction an empty or null string counts as no style and
 * cancels the element's effect instead of setting one.
 */
package com.elrebex.base.edit.record;

import android.content.Context;
import android.text.TextUtils;

import com.elrebex.base.edit.CanvasEditElement;
import com.elrebex.base.edit.CanvasEditStage;

/**
 * 特效风格属性变化记录
 */
public class CanvasEditEffectStyleRecord extends CanvasEditRecord
{
    // 具体执行画布操作实现类
    private CanvasEditStage mStage;
    // 老的特效风格
    private String mOldStyleString;
    // 新的特效风格
    private String mNewStyleString;

    /**
     * 构造函数
     * @param context
     * @param recordElement 记录元素
     * @param stage 具体执行画布操作实现类
     * @param oldStyleString 老的特效风格
     * @param newStyleString 新的特效风格
     */
    public CanvasEditEffectStyleRecord(Context context, CanvasEditElement recordElement, CanvasEditStage stage, String oldStyleString, String newStyleString)
    {
        super(context, recordElement);

        mStage = stage;
        mOldStyleString = oldStyleString;
        mNewStyleString = newStyleString;
    }

    @Override
    public void redo()
    {
        if (mStage == null)
        {
            return;
        }
        // TextUtils.isEmpty is true for both null and "", so either value cancels the style. Any
        // other string is set with a fixed 1.0F argument.
        if (TextUtils.isEmpty(mNewStyleString))
        {
            mStage.cancelElementEffectStyle(mRecordElement);
        }
        else
        {
            mStage.setElementEffectStyle(mRecordElement, mNewStyleString, 1.0F);
        }
    }

    @Override
    public void undo()
    {
        if (mStage == null)
        {
            return;
        }
        // Undo follows the same rule as redo, applied to the style that was in place before the
        // change.
        if (TextUtils.isEmpty(mOldStyleString))
        {
            mStage.cancelElementEffectStyle(mRecordElement);
        }
        else
        {
            mStage.setElementEffectStyle(mRecordElement, mOldStyleString, 1.0F);
        }
    }
}
