/*
 * Shows a plain Android dialog with a message and one or two text buttons. The constructor sizes
 * it to the screen width minus a margin on each side. Callers fill the texts through either
 * setText overload, register an OnButtonClickListener, and then call show. Button clicks are only
 * forwarded to that listener, so the caller decides whether and when the dialog is dismissed.
 */
package com.elrebex.base.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.elrebex.base.R;
import com.elrebex.base.util.ScreenUtil;

public class SimplePromptDialog extends Dialog implements View.OnClickListener{

    private TextView mContentTxtView;
    private TextView mLeftBtnTxtView;
    private TextView mRightBtnTxtView;
    private View mDividerView;

    /**
     * Null until setOnButtonClickListener is called; while it is null, taps on either button do
     * nothing.
     */
    private OnButtonClickListener mOnButtonClickListener;

    public SimplePromptDialog(@NonNull Context context) {
        super(context, R.style.DialogTheme);
        setContentView(R.layout.dialog_simple_prompt);

        mContentTxtView = (TextView) findViewById(R.id.txt_content);
        mLeftBtnTxtView = (TextView) findViewById(R.id.txt_left_btn);
        mRightBtnTxtView = (TextView) findViewById(R.id.txt_right_btn);
        mDividerView = findViewById(R.id.view_divider);

        mLeftBtnTxtView.setOnClickListener(this);
        mRightBtnTxtView.setOnClickListener(this);

        Window window = getWindow();
        if(window != null)
        {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // The width is the raw screen width less twice dp2px(41), which leaves an equal gap on
            // both sides; the height is left as the layout and theme give it.
            layoutParams.width = ScreenUtil.getRawScreenWidth(context) - ScreenUtil.dp2px(41) * 2;
            window.setAttributes(layoutParams);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(R.id.txt_left_btn == id)
        {
            if(mOnButtonClickListener != null)
            {
                mOnButtonClickListener.onLeftButtonClick();
            }
        }
        else if(R.id.txt_right_btn == id)
        {
            if(mOnButtonClickListener != null)
            {
                mOnButtonClickListener.onRightButtonClick();
            }
        }
    }

    public void setOnButtonClickListener(OnButtonClickListener onButtonClickListener) {
        mOnButtonClickListener = onButtonClickListener;
    }

    public void setText(String content, String leftBtn, String rightBtn)
    {
        mContentTxtView.setText(content);

        mRightBtnTxtView.setText(rightBtn);
        // A null or empty left label removes the left button and its divider, so only the right
        // button shows. A non-empty label makes both visible again, so one instance can switch
        // between the one-button and two-button layouts.
        if(TextUtils.isEmpty(leftBtn))
        {
            mLeftBtnTxtView.setVisibility(View.GONE);
            mDividerView.setVisibility(View.GONE);
        }
        else
        {
            mLeftBtnTxtView.setText(leftBtn);
            mLeftBtnTxtView.setVisibility(View.VISIBLE);
            mDividerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * All three ids are resolved through getString before delegating, so each must be a valid
     * string resource. With this overload the left button is hidden only when its resource
     * resolves to an empty string.
     */
    public void setText(@StringRes int contentRes, @StringRes int leftBtnRes, @StringRes int rightBtnRes)
    {
        String content = getContext().getString(contentRes);
        String leftBtn = getContext().getString(leftBtnRes);
        String rightBtn = getContext().getString(rightBtnRes);

        setText(content, leftBtn, rightBtn);
    }

    public interface OnButtonClickListener
    {
        void onLeftButtonClick();
        void onRightButtonClick();
    }
}
