/*
 * Stores the before and after state of one background property and pushes either state back to the
 * stage. The int type chosen at construction decides what the generic value must hold: a
 * CanvasBackground for TYPE_ALL, a CanvasTransform for TYPE_TRANSFORM, a CanvasFrame for
 * TYPE_FRAME, and a String for TYPE_MASK and TYPE_EFFECTSTYLE. Redo applies the new value and undo
 * the old one through the same per-type branches. A type outside these five changes nothing.
 */
package com.elrebex.base.edit.record;

import android.content.Context;

import com.elrebex.base.edit.CanvasEditStage;
import com.elrebex.base.edit.model.CanvasBackground;
import com.elrebex.base.edit.model.CanvasColour;
import com.elrebex.base.edit.model.CanvasFrame;
import com.elrebex.base.edit.model.CanvasTexture;
import com.elrebex.base.edit.model.CanvasTransform;

import java.util.List;

/**
 * 画布背景记录
 */
public class CanvasEditBackgroundRecord<T> extends CanvasEditRecord
{
    // 全部原始属性
    public static final int TYPE_ALL = 0;
    // 变换属性
    public static final int TYPE_TRANSFORM = 1;
    // 边框属性
    public static final int TYPE_FRAME = 2;
    // 遮罩属性
    public static final int TYPE_MASK = 3;
    // 滤镜属性
    public static final int TYPE_EFFECTSTYLE = 4;

    // 具体执行操作类
    private CanvasEditStage mStage;
    // 属性
    private int mType;
    // 原始数据
    private T mOldValue;
    // 修改背景之后的新数据
    private T mNewValue;

    /**
     * 构造函数
     * @param context
     * @param stage 具体执行背景修改操作类
     * @param type 属性
     * @param oldValue 旧属性值
     * @param newValue 新属性值
     */
    public CanvasEditBackgroundRecord(Context context, CanvasEditStage stage, int type, T oldValue, T newValue)
    {
        // The record carries no element; all of its state lives in the old and new values.
        super(context, null);

        mStage = stage;
        mType = type;

        mOldValue = oldValue;
        mNewValue = newValue;
    }

    @Override
    public void redo()
    {
        // A null new value makes redo do nothing, so a record whose new state is null cannot be
        // replayed.
        if (mStage == null || mNewValue == null)
        {
            return;
        }

        if (mType == TYPE_ALL)
        {
            // This cast throws ClassCastException if the value does not match the type given to
            // the constructor, as do the casts in every branch below.
            CanvasBackground canvasBackground = (CanvasBackground) mNewValue;

            CanvasTexture texture = canvasBackground.texture;
            // A missing texture is sent as an empty mode and an empty uri, while a present texture
            // passes its fields as they are.
            String textureMode = texture == null ? "" : texture.mode;
            String textureUri =  texture == null ? "" : texture.uri;

            String colour = "";
            CanvasColour canvasColour = canvasBackground.colour;
            if (canvasColour != null)
            {
                List<String> colorStringList = canvasColour.colors;
                // Only the first colour is used, so a list of two colours passes just its first
                // entry. A null or empty list leaves colour as the empty string.
                if (colorStringList != null && !colorStringList.isEmpty())
                {
                    colour = canvasBackground.colour.colors.get(0);
                }
            }

            // The other background parts are passed straight from the stored object.
            mStage.setBackground(textureMode, textureUri, colour, canvasBackground.transform, canvasBackground.maskURI, canvasBackground.frame, canvasBackground.stroke, canvasBackground.shadow, canvasBackground.effectLayers, false);
        }
        else if(mType == TYPE_TRANSFORM)
        {
            CanvasTransform transform = (CanvasTransform) mNewValue;
            mStage.setBackgroundTransform(transform.left, transform.top, transform.scaleX, transform.scaleY, transform.rotate, false);
        }
        else if (mType == TYPE_FRAME)
        {
            CanvasFrame frame = (CanvasFrame) mNewValue;
            mStage.setBackgroundFrame(frame.mode, frame.uri, frame.stretchArea, frame.displayArea, frame.scaleX, frame.opacity, false);
        }
        else if (mType == TYPE_MASK)
        {
            mStage.setBackgroundMaskURI((String) mNewValue, false);
        }
        else if (mType == TYPE_EFFECTSTYLE)
        {
            // The style string is applied with a fixed 1f argument, and undo uses the same value.
            mStage.setBackgroundEffectStyle((String) mNewValue, 1f, false);
        }
    }

    @Override
    public void undo()
    {
        // Undo mirrors redo with the old value, so nothing is restored when the old value is null.
        if (mStage == null || mOldValue == null)
        {
            return;
        }

        if (mType == TYPE_ALL)
        {
            // 恢复原始背景属性设置
            CanvasBackground canvasBackground = (CanvasBackground) mOldValue;

            // Undo flattens the old background the same way redo does: empty strings for a missing
            // texture and only the first colour.
            CanvasTexture texture = canvasBackground.texture;
            String textureMode = texture == null ? "" : texture.mode;
            String textureUri =  texture == null ? "" : texture.uri;

            String colour = "";
            CanvasColour canvasColour = canvasBackground.colour;
            if (canvasColour != null)
            {
                List<String> colorStringList = canvasColour.colors;
                if (colorStringList != null && !colorStringList.isEmpty())
                {
                    colour = canvasBackground.colour.colors.get(0);
                }
            }

            mStage.setBackground(textureMode, textureUri, colour, canvasBackground.transform, canvasBackground.maskURI, canvasBackground.frame, canvasBackground.stroke, canvasBackground.shadow, canvasBackground.effectLayers, false);
        }
        else if(mType == TYPE_TRANSFORM)
        {
            CanvasTransform transform = (CanvasTransform) mOldValue;
            mStage.setBackgroundTransform(transform.left, transform.top, transform.scaleX, transform.scaleY, transform.rotate, false);
        }
        else if (mType == TYPE_FRAME)
        {
            CanvasFrame frame = (CanvasFrame) mOldValue;
            mStage.setBackgroundFrame(frame.mode, frame.uri, frame.stretchArea, frame.displayArea, frame.scaleX, frame.opacity, false);
        }
        else if (mType == TYPE_MASK)
        {
            // The mask is a plain String, so passing the old String restores the previous mask.
            mStage.setBackgroundMaskURI((String) mOldValue, false);
        }
        else if (mType == TYPE_EFFECTSTYLE)
        {
            mStage.setBackgroundEffectStyle((String) mOldValue, 1f, false);
        }
    }
}
