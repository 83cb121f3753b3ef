/*
 * Shows a fixed-layout confirm dialog with a message, an optional left button, a right button and
 * a divider between them, sized to the screen width minus a side margin. Clicks on either button
 * go through onClick to clickLeftButton or clickRightButton, which may cancel the dialog first and
 * then forward to the single OnButtonClickListener. setText decides whether the left button and
 * divider appear, so call it before show for the dialog to look right.
 */
package com.elrebex.base.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.elrebex.base.R;
import com.elrebex.base.util.ScreenUtil;

public class BaseTipDialog extends Dialog implements View.OnClickListener{

    private boolean mAutoCancel = true;
    private TextView mTvContent;
    private TextView mTvGiveUp;
    private TextView mTvSave;
    private View mDivider;

    public BaseTipDialog(@NonNull Context context) {
        super(context, R.style.DialogTheme);

        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_base_tip, null);
        setContentView(contentView);

        mTvContent = contentView.findViewById(R.id.tv_content);
        mTvGiveUp = contentView.findViewById(R.id.tv_give_up);
        mTvSave = contentView.findViewById(R.id.tv_save);
        mDivider = contentView.findViewById(R.id.divider);
        mTvGiveUp.setOnClickListener(this);
        mTvSave.setOnClickListener(this);

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Width is the raw screen width less 41dp on each side; setMargin can later replace
            // this with a pixel margin chosen by the caller.
            params.width = ScreenUtil.getRawScreenWidth(context) - ScreenUtil.dp2px(41) * 2;
            window.setAttributes(params);
        }
    }

    /**
     * Posting waits for the next layout pass, so getLineCount reflects the wrapped text. The
     * TextView is then fixed at line height times line count minus 10dp: for example, 3 lines of
     * 48px with 10dp at 30px gives 144 - 30 = 114px.
     */
    private void checkContentHeight() {
        mTvContent.post(new Runnable() {
            @Override
            public void run() {
                int maxHeight = mTvContent.getLineHeight() * mTvContent.getLineCount() - ScreenUtil.dp2px(10);
                ViewGroup.LayoutParams layoutParams = mTvContent.getLayoutParams();
                if (layoutParams != null) {
                    layoutParams.height = maxHeight;
                    mTvContent.setLayoutParams(layoutParams);
                }
            }
        });

    }

    /**
     * With auto-cancel on, the dialog is cancelled before the listener runs. With it off, the
     * listener must close the dialog itself, and clickRightButton follows the same rule.
     */
    void clickLeftButton(){
        if (mAutoCancel) {
            cancel();
        }
        if(mOnButtonClickListener != null) {
            mOnButtonClickListener.onLeftButtonClick();
        }
    }

    void clickRightButton(){
        if (mAutoCancel) {
            cancel();
        }
        if(mOnButtonClickListener != null) {
            mOnButtonClickListener.onRightButtonClick();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_give_up) {
            clickLeftButton();
        } else if (id == R.id.tv_save) {
            clickRightButton();
        }
    }

    @Override
    public void show() {
        super.show();

    }

    public void setAutoCancel(boolean autoCancel) {
        mAutoCancel = autoCancel;
    }

    /**
     * margin is in pixels and applied to both sides, so a 1080px screen with margin 60 gives a
     * 960px-wide window.
     */
    public void setMargin(int margin) {
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ScreenUtil.getRawScreenWidth(getContext()) - margin * 2;
            window.setAttributes(params);
        }
    }

    public interface OnButtonClickListener {
        void onLeftButtonClick();
        void onRightButtonClick();
    }

    private OnButtonClickListener mOnButtonClickListener;
    public void setOnButtonClickListener(OnButtonClickListener listener) {
        mOnButtonClickListener = listener;
    }

    /**
     * A null or empty giveUpStr hides the left button and its divider, leaving only the save
     * button. A non-empty one makes both visible again, so one dialog instance can switch between
     * the one- and two-button forms.
     */
    public void setText(String content, String giveUpStr, String saveStr) {
        mTvContent.setText(content);
        mTvSave.setText(saveStr);
        if (TextUtils.isEmpty(giveUpStr)) {
            mTvGiveUp.setVisibility(View.GONE);
            mDivider.setVisibility(View.GONE);
        } else {
            mTvGiveUp.setText(giveUpStr);
            mTvGiveUp.setVisibility(View.VISIBLE);
            mDivider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every id must resolve through getString. A one-button dialog therefore needs the String
     * overload with an empty left label.
     */
    public void setText(@StringRes int contentRes, @StringRes int giveUpRes, @StringRes int saveRes) {
        setText(getContext().getString(contentRes),
                getContext().getString(giveUpRes),
                getContext().getString(saveRes));
    }

}
