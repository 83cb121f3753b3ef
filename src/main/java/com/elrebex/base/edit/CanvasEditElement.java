/*
 * Base of editable canvas elements. Each instance couples a CanvasContent data record with a
 * CanvasEditView it creates eagerly, and belongs to a CanvasEditStage and optionally a parent
 * group. constructEditElement builds the concrete subclass for a content type by reflection and
 * attaches the content. Accessors read name, opacity, z-order and custom data from the content and
 * flags from the view, falling back to defaults when either is absent. setMode keeps the view's
 * selected state consistent with the stage layout's current selection, and appendModifyRecord
 * passes real changes to the stage as edit records.
 */
package com.elrebex.base.edit;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.elrebex.base.edit.model.CanvasContent;
import com.elrebex.base.edit.record.CanvasEditModifyRecord;
import com.elrebex.base.edit.view.CanvasEditView;

import java.io.Serializable;

/**
 * 可编辑元素抽象类
 */
public abstract class CanvasEditElement implements Serializable
{
    // view的模式
    public static final int MODE_ELEMENT_FREE = 0;
    /**
     * Per setMode, FIXED disables selection of the view and ALWAYS_SELECTED forces it.
     */
    public static final int MODE_ELEMENT_FIXED = 1;
    public static final int MODE_ELEMENT_ALWAYS_SELECTED = 2;

    /**
     * Values for mType. Only PHOTO enables the direct image transform methods.
     */
    public static final int TYPE_ELEMENT_NULL = 0;
    public static final int TYPE_ELEMENT_PHOTO = 1;
    public static final int TYPE_ELEMENT_SVG = 2;
    public static final int TYPE_ELEMENT_TEXT = 3;
    public static final int TYPE_ELEMENT_MARK = 4;
    public static final int TYPE_ELEMENT_GROUP = 10;

    protected Context mContext;

    /**
     * Receives modify records, and its edit layout tracks which view is selected.
     */
    protected CanvasEditStage mEditStage;

    // 元素类型
    protected int mType;

    // 可编辑元素内容数据缓存，用于构造可编辑元素内容数据结构树
    protected CanvasContent mContentData = null;

    protected CanvasEditElementGroup mParentGroup = null;

    protected CanvasEditView mEditView = null;

    protected CanvasEditListener mEditListener = null;

    protected View mCustomTopView = null;

    /**
     * 当前view选择及编辑模式
     */
    protected int mMode;

    /**
     * The mode starts as free and the view is created here, but content data stays null until
     * setContentData.
     */
    public CanvasEditElement(Context context, CanvasEditStage stage, int type)
    {
        this.mContext = context;
        this.mType = type;
        this.mEditStage = stage;
        mMode = MODE_ELEMENT_FREE;

        mEditView = new CanvasEditView(context);
    }

    /**
     * Returns null when any argument is null, when forType knows no class for content.type, or
     * when reflection fails. Reflection fails, with the stack trace printed, if the class has no
     * public (Context, CanvasEditStage) constructor or that constructor throws. The content object
     * itself is attached to the new element.
     */
    public static CanvasEditElement constructEditElement(Context context, CanvasEditStage stage, CanvasContent content)
    {
        if (context == null || stage == null || content == null)
        {
            return null;
        }
        Class clazz = CanvasEditElementClass.forType(content.type);
        CanvasEditElement element = null;
        if (clazz != null)
        {
            try
            {
                element = (CanvasEditElement) clazz.getConstructor(Context.class, CanvasEditStage.class).newInstance(context, stage);
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            if (element != null)
            {
                element.setContentData(content);
            }
        }
        return element;
    }

    public abstract void renderEditView();

    /**
     * Skipped when there is no stage, when either value is null, or when the values are equal by
     * equals(). This keeps no-op edits from producing records.
     */
    public <T> void appendModifyRecord(int modifyType, T oldData, T newData)
    {
        if (mEditStage == null)
        {
            return;
        }
        if (oldData == null || newData == null)
        {
            return;
        }
        if (oldData.equals(newData))
        {
            return;
        }
        CanvasEditModifyRecord record = new CanvasEditModifyRecord(mContext, this, modifyType, oldData, newData);
        mEditStage.appendEditRecord(record);
    }

    public CanvasContent getContentData()
    {
        return mContentData;
    }

    public String getCustomData()
    {
        if (mContentData == null)
        {
            return null;
        }
        return mContentData.customData;
    }

    public View getCustomTopView()
    {
        return mCustomTopView;
    }

    /**
     * Reports false for every non-photo element, whatever the view says.
     */
    public boolean getDirectImageTransformEnable()
    {
        if (mEditView != null && mType == TYPE_ELEMENT_PHOTO)
        {
            return mEditView.getDirectImageTransformEnable();
        }
        return false;
    }

    public CanvasEditStage getEditStage()
    {
        return mEditStage;
    }

    public CanvasEditView getEditView()
    {
        return mEditView;
    }

    public int getElementType()
    {
        return mType;
    }

    /**
     * 获取是否允许可编辑元素视图联动变换
     */
    public boolean getLinkageEnable()
    {
        if (mEditView == null)
        {
            return false;
        }
        return mEditView.getLinkageEnable();
    }

    /**
     * 获取是否允许响应长按事件
     */
    public boolean getLongClickEnable()
    {
        if (mEditView == null)
        {
            return false;
        }
        return mEditView.getLongClickEnable();
    }

    public int getMode()
    {
        return mMode;
    }

    /**
     * With no content data, name falls back to an empty string, opacity to 1.0 and z-order to 0.
     */
    public String getName()
    {
        if (mContentData == null)
        {
            return "";
        }
        return mContentData.name;
    }

    public float getOpacity()
    {
        if (mContentData == null)
        {
            return 1.0f;
        }
        return mContentData.opacity;
    }

    public CanvasEditElementGroup getParentGroup()
    {
        return mParentGroup;
    }

    public int getZOrder()
    {
        if (mContentData == null)
        {
            return 0;
        }
        return mContentData.zorder;
    }

    public abstract void setPosition(float x, float y);

    public abstract void setRotation(float rotation);

    public void setContentData(CanvasContent content)
    {
        mContentData = content;
    }

    public void setCustomData(String data)
    {
        if (mContentData != null)
        {
            mContentData.customData = data;
        }
    }

    /**
     * @param topView 位于可编辑元素布局前端的自定义视图
     */
    public void setCustomTopView(View topView)
    {
        // Ignored when there is no view. Otherwise the view is stored and installed as the edit
        // view's foreground.
        if (mEditView == null)
        {
            return;
        }
        mCustomTopView = topView;
        mEditView.setForegroundView(topView);
    }

    /**
     * 设置是否直接允许双指对图片元素进行图片内变换
     */
    public void setDirectImageTransformEnable(boolean enable)
    {
        // Enabling this also turns off the layout's content transform. Disabling it leaves the
        // layout's setting unchanged.
        if (mEditView != null && mType == TYPE_ELEMENT_PHOTO)
        {
            mEditView.setDirectImageTransformEnable(enable);
            if (enable)
            {
                mEditStage.getEditLayout().setContentTransformEnable(false);
            }
        }
    }

    public void setEditListener(CanvasEditListener listener)
    {
        this.mEditListener = listener;
    }

    /**
     * 设置可编辑元素视图是否联动强制变化
     */
    public void setLinkageEnable(boolean enable)
    {
        if (mEditView == null)
        {
            return;
        }
        mEditView.setLinkageEnable(enable);
    }

    /**
     * 设置可编辑元素视图是否响应长按事件
     */
    public void setLongClickEnable(boolean enable)
    {
        if (mEditView == null)
        {
            return;
        }
        mEditView.setLongClickEnable(enable);
    }

    /**
     * The mode is stored even when the view is null or the value is unknown.
     */
    public void setMode(int mode)
    {
        this.mMode = mode;
        // FREE downgrades ALWAYS to NORMAL and DISABLED to NULL, and leaves other states as they
        // are.
        if (MODE_ELEMENT_FREE == mode)
        {
            if (mEditView != null)
            {
                int state = mEditView.getSelectedState();
                if (CanvasEditView.SELECTED_STATE_ALWAYS == state)
                {
                    mEditView.setSelectedState(CanvasEditView.SELECTED_STATE_NORMAL);
                } else if (CanvasEditView.SELECTED_STATE_DISABLED == state)
                {
                    mEditView.setSelectedState(CanvasEditView.SELECTED_STATE_NULL);
                }
            }
        } else if (MODE_ELEMENT_FIXED == mode)
        {
            // The layout's selection is cleared first if it points at this view, so the layout
            // never keeps a disabled view selected.
            if (mEditStage != null && mEditStage.getEditLayout() != null && mEditView == mEditStage.getEditLayout().getSelectedEditView())
            {
                /*
                    如果变更模式会导致视图失去焦点，那么则应该让当前选中视图为空
                 */
                mEditStage.getEditLayout().setSelectedEditView(null);
            }
            if (mEditView != null)
            {
                mEditView.setSelectedState(CanvasEditView.SELECTED_STATE_DISABLED);
            }
        } else if (MODE_ELEMENT_ALWAYS_SELECTED == mode)
        {
            // The layout is made to select this view before the view is marked as always selected.
            if (mEditStage != null && mEditStage.getEditLayout() != null)
            {
                /*
                    如果变更模式会导致视图必须选中，那么则应该让当前选中视图为该视图
                 */
                mEditStage.getEditLayout().setSelectedEditView(mEditView);
            }
            if (mEditView != null)
            {
                mEditView.setSelectedState(CanvasEditView.SELECTED_STATE_ALWAYS);
            }
        }
    }

    public void setName(String name)
    {
        if (mContentData == null)
        {
            return;
        }
        // Empty or null names are ignored, so a name cannot be cleared through this method.
        if (TextUtils.isEmpty(name))
        {
            return;
        }
        mContentData.name = name;
    }

    public void setOpacity(float opacity)
    {
        if (mEditView == null || mContentData == null)
        {
            return;
        }
        // Accepts 0 to 1 inclusive and silently ignores anything else. The content and the view
        // are updated together so they stay in step.
        if (opacity < 0f || opacity > 1f)
        {
            return;
        }
        mContentData.opacity = opacity;
        mEditView.setContentOpacity(opacity);
    }

    public void setParentGroup(CanvasEditElementGroup group)
    {
        mParentGroup = group;
    }

    public abstract void setScale(float scaleX, float scaleY);

    /**
     * 设置可编辑元素视图是否受限于父可编辑元素组视图范围变换
     */
    public void setRestrictTransformEnable(boolean enable)
    {
        if (mEditView == null)
        {
            return;
        }
        mEditView.setRestrictTransformEnable(enable);
    }
}
