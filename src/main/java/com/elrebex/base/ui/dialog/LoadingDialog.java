/*
 * Builds a small loading window with an animated image and an optional prompt, sized from the
 * prompt text, plus an optional cancel row that appears after a delay. Callers use showDialog and
 * dismissDialog rather than show and dismiss, because those start and stop the animation;
 * dismissDialog also drops any pending cancel-row reveal and the cancel callback.
 */
package com.elrebex.base.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.elrebex.base.R;
import com.elrebex.base.util.ScreenUtil;

public class LoadingDialog extends Dialog {
    public static final int BG_MODE_WHITE = 0;
    public static final int BG_MODE_BLACK = 1;

    private LinearLayout mContentLayout;
    private ImageView mLoadingImgView;
    private TextView mPromptTxtView;

    // 取消提示控件
    private View mLineView;
    private TextView mCancelTxtView;
    private Runnable mCancelClickCb;
    private final Handler mHandler = new Handler();

    private AnimationDrawable mAnimationDrawable;

    /**
     * An empty prompt skips the text measure and gives the minimum 96dp by 96dp window.
     */
    public LoadingDialog(@NonNull Context context) {
        this(context, "");
    }

    public LoadingDialog(@NonNull Context context, String prompt) {
        super(context, R.style.DialogTheme);

        setContentView(R.layout.dialog_loading);

        mContentLayout = findViewById(R.id.llayout_content);
        mLoadingImgView = findViewById(R.id.imgv_loading);
        mPromptTxtView = findViewById(R.id.txt_prompt);
        mLineView = findViewById(R.id.view_line);
        mCancelTxtView = findViewById(R.id.txt_cancel);
        mCancelTxtView.setOnClickListener(v -> {
            if (mCancelClickCb != null) {
                mCancelClickCb.run();
            }
        });

        int width = 0;

        // 根据提示语计算宽度
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        if (!TextUtils.isEmpty(prompt)) {
            TextPaint textPaint = new TextPaint();
            textPaint.setTextSize(ScreenUtil.sp2px(15));
            width = (int) textPaint.measureText(prompt);
        }
        // Width is the text width plus 48dp, with a floor of 96dp; for example, at a density where
        // 48dp is 144 px and 96dp is 288 px, a prompt measuring 200 px gives max(344, 288) = 344
        // px.
        layoutParams.width = Math.max(width + ScreenUtil.dp2px(48), ScreenUtil.dp2px(96));
        layoutParams.height = ScreenUtil.dp2px(96);
        getWindow().setAttributes(layoutParams);

        if (!TextUtils.isEmpty(prompt)) {
            mPromptTxtView.setText(prompt);
        }

        // The cast holds only if the resource is an animation list; the animation is attached here
        // but starts only in showDialog.
        mAnimationDrawable = (AnimationDrawable) getContext().getResources().getDrawable(R.drawable.anim_drawable_loading);
        mLoadingImgView.setImageDrawable(mAnimationDrawable);
    }

    public void dismissDialog() {
        if (mAnimationDrawable != null) {
            mAnimationDrawable.stop();
        }

        // Removing every handler message cancels a cancel-row reveal that has not fired yet, so it
        // cannot resize the window after dismissal.
        mHandler.removeCallbacksAndMessages(null);
        mCancelClickCb = null;

        // 需要捕获 illegal 异常
        try {
            // dismiss can throw IllegalArgumentException, for example when the window is no longer
            // attached; the error is logged and ignored.
            dismiss();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    // 设置背景模式
    public void setBackgroundMode(int backgroundMode) {
        // Values other than the two constants leave the current background and colors unchanged.
        if (BG_MODE_WHITE == backgroundMode) {
            mContentLayout.setBackground(getContext().getDrawable(R.drawable.bg_rounded_corner_9dp));
            mPromptTxtView.setTextColor(Color.parseColor("#ff999999"));
            mLineView.setBackgroundColor(Color.parseColor("#ff999999"));
            mCancelTxtView.setTextColor(Color.parseColor("#ff999999"));
        } else if (BG_MODE_BLACK == backgroundMode) {
            mContentLayout.setBackground(getContext().getDrawable(R.drawable.bg_rounded_corner_9dp_2));
            mPromptTxtView.setTextColor(Color.parseColor("#ffffffff"));
            mLineView.setBackgroundColor(Color.parseColor("#ff999999"));
            mCancelTxtView.setTextColor(Color.parseColor("#ffffffff"));
        }
    }

    // 启用取消功能
    public void setCancelShowIntervalAndClickCb(int interval, Runnable cancelClickCb) {
        // 时间不合法需要直接返回
        if (interval < 0) {
            // A negative interval never shows the cancel row, while zero posts the reveal for the
            // next pass of the message loop.
            return;
        }

        // 延时进行处理
        mHandler.postDelayed(() -> {
            // The callback is stored only when the row is revealed, so calling dismissDialog
            // before the delay leaves it unset.
            mCancelClickCb = cancelClickCb;

            // 重新设置高度
            ConstraintLayout.LayoutParams contentLayoutParams = (ConstraintLayout.LayoutParams) mContentLayout.getLayoutParams();
            // The content layout and the window both grow from 96dp to 120dp to make room for the
            // line and the cancel text.
            contentLayoutParams.height = ScreenUtil.dp2px(120);
            mContentLayout.setLayoutParams(contentLayoutParams);

            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.height = ScreenUtil.dp2px(120);
            getWindow().setAttributes(layoutParams);

            // 显示取消提示语
            mLineView.setVisibility(View.VISIBLE);
            mCancelTxtView.setVisibility(View.VISIBLE);
        }, interval);

    }

    /**
     * Starts the frame animation before showing, since the constructor only attaches it to the
     * image view.
     */
    public void showDialog() {
        if (mAnimationDrawable != null) {
            mAnimationDrawable.start();
        }
        show();
    }
}
