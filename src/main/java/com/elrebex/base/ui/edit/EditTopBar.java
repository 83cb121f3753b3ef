/*
 * Inflates a top toolbar layout into this LinearLayout and turns taps on its back button, five
 * image buttons and a save text into callbacks on one optional listener. Each tap is mapped from
 * its view id to one of the FUNC_TYPE_ integer codes, and the same codes let callers pick which
 * view to enable or show. A master enable flag, set by setAllFunctionViewEnable, is ANDed into
 * every later per-function enable call, so a function switched off globally stays off until the
 * flag is turned back on. With no listener registered, clicks do nothing.
 */
package com.elrebex.base.ui.edit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrebex.base.R;

public class EditTopBar extends LinearLayout implements View.OnClickListener
{
    // 功能类型
    /**
     * 撤销
     */
    public static final int FUNC_TYPE_UNDO = 0;
    /**
     * 删除
     */
    public static final int FUNC_TYPE_REMOVE = 1;
    /**
     * 复制
     */
    public static final int FUNC_TYPE_COPY = 2;
    /**
     * 置顶
     */
    public static final int FUNC_TYPE_BRING_TOP = 3;
    /**
     * 开通VIP
     */
    public static final int FUNC_TYPE_VIP = 4;
    /**
     * 保存
     */
    public static final int FUNC_TYPE_SAVE = 5;

    // 总功能开关
    private boolean mAllFuncEnable = true;
    // 顶部功能条监听器
    private OnEditTopBarListener mListener;

    // 功能View
    private ImageView mUndoImgView;
    /**
     * Each view below is looked up once in the constructor and is never reassigned afterwards.
     */
    private ImageView mCopyImgView;
    private ImageView mRemoveImgView;
    private ImageView mBringUpImgView;
    private ImageView mVipImgView;
    private TextView mSaveTxtView;

    public EditTopBar(Context context)
    {
        this(context, null);
    }

    public EditTopBar(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public EditTopBar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        // Passing this as the root attaches the layout's children to the bar, and the findViewById
        // lookups that follow only work after this call.
        View.inflate(context, R.layout.view_edit_topbar, this);

        mUndoImgView = findViewById(R.id.imgv_undo);
        mCopyImgView = findViewById(R.id.imgv_copy);
        mRemoveImgView = findViewById(R.id.imgv_remove);
        mBringUpImgView = findViewById(R.id.imgv_bring_up);
        mVipImgView = findViewById(R.id.imgv_vip);
        mSaveTxtView = findViewById(R.id.txt_save);

        // The back button gets the click listener but is not kept in a field, so it cannot be
        // enabled, disabled or hidden through the setters.
        findViewById(R.id.imgv_back).setOnClickListener(this);
        mVipImgView.setOnClickListener(this);
        mUndoImgView.setOnClickListener(this);
        mCopyImgView.setOnClickListener(this);
        mRemoveImgView.setOnClickListener(this);
        mBringUpImgView.setOnClickListener(this);
        mSaveTxtView.setOnClickListener(this);

        mAllFuncEnable = true;
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        // Back is handled on its own branch because it has no FUNC_TYPE code and reports through
        // onTopBackClick instead.
        if (R.id.imgv_back == id)
        {
            if(mListener != null)
            {
                mListener.onTopBackClick();
            }
        }
        else
        {
            // -1 stays in place when the id matches none of the buttons, and the check below then
            // skips the callback.
            int funcType = -1;
            if (R.id.imgv_undo == id)
            {
                funcType = FUNC_TYPE_UNDO;
            }
            else if (R.id.imgv_remove == id)
            {
                funcType = FUNC_TYPE_REMOVE;
            }
            else if (R.id.imgv_copy == id)
            {
                funcType = FUNC_TYPE_COPY;
            }
            else if (R.id.imgv_bring_up == id)
            {
                funcType = FUNC_TYPE_BRING_TOP;
            }
            else if (R.id.imgv_vip == id)
            {
                funcType = FUNC_TYPE_VIP;
            }
            else if (R.id.txt_save == id)
            {
                funcType = FUNC_TYPE_SAVE;
            }

            if(funcType != -1 && mListener != null)
            {
                mListener.onTopFunctionSelected(funcType);
            }
        }
    }

    /**
     * 设置功能按钮的可响应状态
     *
     * @param enable
     */
    public void setAllFunctionViewEnable(boolean enable)
    {
        // The flag is stored before any view is touched so that later setFunctionViewEnable calls
        // are combined with it; the VIP view is not among those updated here, so its enabled state
        // is left as it was.
        mAllFuncEnable = enable;
        if (mUndoImgView != null)
        {
            mUndoImgView.setEnabled(enable);
        }
        if (mRemoveImgView != null)
        {
            mRemoveImgView.setEnabled(enable);
        }
        if (mCopyImgView != null)
        {
            mCopyImgView.setEnabled(enable);
        }
        if (mBringUpImgView != null)
        {
            mBringUpImgView.setEnabled(enable);
        }
        if (mSaveTxtView != null)
        {
            mSaveTxtView.setEnabled(enable);
        }
    }

    /**
     * 设置功能按钮的可响应状态
     *
     * @param funcType 对应注释为FUNC_TYPE_XXX的功能类型
     * @param enable   按钮是否可响应
     */
    public void setFunctionViewEnable(int funcType, boolean enable)
    {
        // The master flag wins. For example, after setAllFunctionViewEnable(false), a call to
        // setFunctionViewEnable(FUNC_TYPE_UNDO, true) runs setEnabled(false && true), which is
        // false. Per-function requests are not remembered, so a later
        // setAllFunctionViewEnable(true) re-enables all five views even if one was switched off
        // here. FUNC_TYPE_VIP and unknown codes fall to default and change nothing.
        switch (funcType)
        {
            case FUNC_TYPE_UNDO:
                if (mUndoImgView != null)
                {
                    mUndoImgView.setEnabled(mAllFuncEnable && enable);
                }
                break;
            case FUNC_TYPE_REMOVE:
                if (mRemoveImgView != null)
                {
                    mRemoveImgView.setEnabled(mAllFuncEnable && enable);
                }
                break;
            case FUNC_TYPE_COPY:
                if (mCopyImgView != null)
                {
                    mCopyImgView.setEnabled(mAllFuncEnable && enable);
                }
                break;
            case FUNC_TYPE_BRING_TOP:
                if (mBringUpImgView != null)
                {
                    mBringUpImgView.setEnabled(mAllFuncEnable && enable);
                }
                break;
            case FUNC_TYPE_SAVE:
                if (mSaveTxtView != null)
                {
                    mSaveTxtView.setEnabled(mAllFuncEnable && enable);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 设置功能的显示状态
     *
     * @param funcType 对应注释为FUNC_TYPE_XXX的功能类型
     * @param visible  功能按钮的显示状态
     */
    public void setFunctionViewVisibility(int funcType, boolean visible)
    {
        // false maps to GONE rather than INVISIBLE, so the LinearLayout takes back the hidden
        // button's space. Unlike the enable setter, this method also covers the VIP view. Unknown
        // codes are ignored.
        switch (funcType)
        {
            case FUNC_TYPE_UNDO:
                if (mUndoImgView != null)
                {
                    mUndoImgView.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
                break;
            case FUNC_TYPE_REMOVE:
                if (mRemoveImgView != null)
                {
                    mRemoveImgView.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
                break;
            case FUNC_TYPE_COPY:
                if (mCopyImgView != null)
                {
                    mCopyImgView.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
                break;
            case FUNC_TYPE_BRING_TOP:
                if (mBringUpImgView != null)
                {
                    mBringUpImgView.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
                break;
            case FUNC_TYPE_VIP:
                if (mVipImgView != null)
                {
                    mVipImgView.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
                break;
            case FUNC_TYPE_SAVE:
                if (mSaveTxtView != null)
                {
                    mSaveTxtView.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Replaces any earlier listener, and passing null stops all callbacks.
     */
    public void setOnEditTopBarListener(OnEditTopBarListener listener)
    {
        this.mListener = listener;
    }

    /**
     * 顶部功能条监听器
     */
    public interface OnEditTopBarListener
    {
        /**
         * 顶部功能条点击事件
         */
        void onTopFunctionSelected(int funcType);

        /**
         * 顶部栏回退按钮点击事件
         */
        void onTopBackClick();
    }
}
