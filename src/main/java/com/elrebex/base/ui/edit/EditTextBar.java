/*
 * A horizontal bar of six text-editing options and a close button. Each option tap passes one of
 * the EDIT_TEXT_* ids to an OnTextEditListener. The close button hides the bar and reports that it
 * closed. The constructor spaces the items from the screen width: a fixed margin at both outer
 * ends and one equal computed gap before each item after the first.
 */
package com.elrebex.base.ui.edit;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.R;
import com.elrebex.base.util.ScreenUtil;

public class EditTextBar extends LinearLayout implements View.OnClickListener {
    /**
     * Ids passed to onTextBarItemClick to say which option was tapped.
     */
    public static final int EDIT_TEXT_CONTENT = 0;    // 编辑文本内容
    public static final int EDIT_TEXT_STYLE = 1;      // 编辑文本样式
    public static final int EDIT_TEXT_SHADOW = 2;     // 编辑文本阴影
    public static final int EDIT_TEXT_INVERTED = 3;   // 编辑文本倒影
    public static final int EDIT_TEXT_EFFECT = 4;     // 编辑文本效果
    public static final int EDIT_TEXT_TRANSPARENCY = 5; // 文本透明度编辑

    private Activity mActivity = null;
    private OnTextEditListener mListener = null;

    private TextView mContentTxtView;
    private TextView mStyleTxtView;
    private TextView mEffectTxtView;
    private TextView mTransparencyTxtView;
    private TextView mShadowTxtView;
    private TextView mInvertedTxtView;

    public EditTextBar(Context context) {
        this(context, null);
    }

    public EditTextBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The layout is inflated into this view, then all six options and the close button share the
     * single onClick handler.
     */
    public EditTextBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View.inflate(context, R.layout.view_text_bar_edit, this);

        mContentTxtView = findViewById(R.id.txt_text_edit_content);
        mStyleTxtView = findViewById(R.id.txt_text_edit_style);
        mEffectTxtView = findViewById(R.id.txt_text_edit_effect);
        mTransparencyTxtView = findViewById(R.id.txt_text_edit_trans);
        mShadowTxtView = findViewById(R.id.txt_text_edit_shadow);
        mInvertedTxtView = findViewById(R.id.txt_text_edit_inverted);

        mContentTxtView.setOnClickListener(this);
        mStyleTxtView.setOnClickListener(this);
        mEffectTxtView.setOnClickListener(this);
        mShadowTxtView.setOnClickListener(this);
        mInvertedTxtView.setOnClickListener(this);
        mTransparencyTxtView.setOnClickListener(this);

        findViewById(R.id.imgv_text_edit_close).setOnClickListener(this);

        // 显示的屏幕宽度
        int screenWidth = ScreenUtil.getScreenWidthPx(BaseApplication.getDefaultApplication());
        // Outer margin used before the first item and after the last.
        int marginWidth = ScreenUtil.dp2px(17);

        // The screen width minus a fixed dp2px(280) is split into quarters. For example, if
        // dp2px(280) returns 840 on a 1080 px wide screen, each gap is 60 px. The five items after
        // the first each take one gap, and the value is truncated to int when applied.
        double marginGap = (screenWidth - ScreenUtil.dp2px(280)) / 4.0;

        // Each item's existing layout params are changed and set again so the new margins take
        // effect.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mContentTxtView.getLayoutParams();
        layoutParams.setMarginStart(marginWidth);
        mContentTxtView.setLayoutParams(layoutParams);

        layoutParams = (LinearLayout.LayoutParams) mStyleTxtView.getLayoutParams();
        layoutParams.setMarginStart((int) marginGap);
        mStyleTxtView.setLayoutParams(layoutParams);

        layoutParams = (LinearLayout.LayoutParams) mEffectTxtView.getLayoutParams();
        layoutParams.setMarginStart((int) marginGap);
        mEffectTxtView.setLayoutParams(layoutParams);

        layoutParams = (LinearLayout.LayoutParams) mTransparencyTxtView.getLayoutParams();
        layoutParams.setMarginStart((int) marginGap);
        mTransparencyTxtView.setLayoutParams(layoutParams);

        layoutParams = (LinearLayout.LayoutParams) mShadowTxtView.getLayoutParams();
        layoutParams.setMarginStart((int) marginGap);
        mShadowTxtView.setLayoutParams(layoutParams);

        // The last item also gets the outer end margin, matching the start margin of the first
        // item.
        layoutParams = (LinearLayout.LayoutParams) mInvertedTxtView.getLayoutParams();
        layoutParams.setMarginStart((int) marginGap);
        layoutParams.setMarginEnd(marginWidth);
        mInvertedTxtView.setLayoutParams(layoutParams);
    }

    /**
     * 设置父Activity
     *
     * @param parentActivity
     */
    public void setParentActivity(Activity parentActivity) {
        mActivity = parentActivity;
    }

    public void setOnTextEditListener(OnTextEditListener listener) {
        mListener = listener;
    }

    /**
     * Each option maps to its id constant. With no listener set, option taps do nothing, but close
     * still hides the bar.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if(R.id.txt_text_edit_content == viewId)
        {
            if (mListener != null) {
                mListener.onTextBarItemClick(EDIT_TEXT_CONTENT);
            }
        }
        else if(R.id.txt_text_edit_style == viewId)
        {
            if (mListener != null) {
                mListener.onTextBarItemClick(EDIT_TEXT_STYLE);
            }
        }
        else if(R.id.txt_text_edit_effect == viewId)
        {
            if (mListener != null) {
                mListener.onTextBarItemClick(EDIT_TEXT_EFFECT);
            }
        }
        else if(R.id.txt_text_edit_shadow == viewId)
        {
            if (mListener != null) {
                mListener.onTextBarItemClick(EDIT_TEXT_SHADOW);
            }
        }
        else if(R.id.txt_text_edit_inverted == viewId)
        {
            if (mListener != null) {
                mListener.onTextBarItemClick(EDIT_TEXT_INVERTED);
            }
        }
        else if(R.id.txt_text_edit_trans == viewId)
        {
            if (mListener != null) {
                mListener.onTextBarItemClick(EDIT_TEXT_TRANSPARENCY);
            }
        }
        else if(R.id.imgv_text_edit_close == viewId)
        {
            // The bar is hidden before the listener is told, so the callback already sees it as
            // gone.
            setVisibility(GONE);

            if (mListener != null) {
                mListener.onTextEditBarClosed();
            }
        }
    }

    /**
     * onTextBarItemClick receives one of the EDIT_TEXT_* ids. onTextEditBarClosed fires after the
     * bar has been hidden.
     */
    public interface OnTextEditListener {
        void onTextEditBarClosed();
        void onTextBarItemClick(int itemType);
    }


}
