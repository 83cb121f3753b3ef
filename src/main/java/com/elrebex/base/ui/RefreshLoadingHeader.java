/*
 * A SmartRefreshLayout header or footer that shows only a small centered frame-animation loading
 * image. The layout calls onStartAnimator to start the animation and onFinish to stop it. onFinish
 * also reports a 500 ms finish time. Drag progress, state changes, colors and horizontal drags
 * have no effect, so the indicator looks the same throughout a pull.
 */
package com.elrebex.base.ui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elrebex.base.R;
import com.elrebex.base.util.ScreenUtil;
import com.scwang.smart.refresh.layout.api.RefreshFooter;
import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.api.RefreshKernel;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.scwang.smart.refresh.layout.constant.SpinnerStyle;
import com.scwang.smart.refresh.layout.util.SmartUtil;

public class RefreshLoadingHeader extends LinearLayout implements RefreshHeader, RefreshFooter {

    private ImageView mProgressView;
    private AnimationDrawable mAnimationDrawable;

    public RefreshLoadingHeader(Context context) {
        super(context);
        initView();
    }

    public RefreshLoadingHeader(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public RefreshLoadingHeader(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public RefreshLoadingHeader(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * Every constructor ends here, so the child image and its drawable exist before the layout
     * calls any callback.
     */
    private void initView() {
        setGravity(Gravity.CENTER);
        mProgressView = new ImageView(this.getContext());
        // The image view is 8dp tall and as wide as its content, centered in a container that is
        // at least 60dp high.
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ScreenUtil.dp2px(8));
        layoutParams.gravity = Gravity.CENTER;
        addView(mProgressView, layoutParams);

        // The resource must be an animation-list drawable, or the cast throws. This same instance
        // is started and stopped later.
        mAnimationDrawable = (AnimationDrawable) getContext().getResources().getDrawable(R.drawable.anim_drawable_loading);
        mProgressView.setImageDrawable(mAnimationDrawable);
        setMinimumHeight(SmartUtil.dp2px(60));
    }

    @NonNull
    @Override
    public View getView() {
        return this;
    }

    @NonNull
    @Override
    public SpinnerStyle getSpinnerStyle() {
        // Translate is reported whether the view is used as a header or as a footer.
        return SpinnerStyle.Translate;
    }

    @Override
    public void setPrimaryColors(int... colors) {

    }

    @Override
    public void onInitialized(@NonNull RefreshKernel kernel, int height, int maxDragHeight) {

    }

    @Override
    public void onMoving(boolean isDragging, float percent, int offset, int height, int maxDragHeight) {

    }

    @Override
    public void onReleased(@NonNull RefreshLayout refreshLayout, int height, int maxDragHeight) {

    }

    @Override
    public void onStartAnimator(@NonNull RefreshLayout refreshLayout, int height, int maxDragHeight) {
        mAnimationDrawable.start();
    }

    @Override
    public int onFinish(@NonNull RefreshLayout refreshLayout, boolean success) {
        // This stop pairs with the start in onStartAnimator. The returned 500 is the finish
        // duration in milliseconds that the layout waits for.
        mAnimationDrawable.stop();
        return 500;
    }

    @Override
    public void onStateChanged(@NonNull RefreshLayout refreshLayout, @NonNull RefreshState oldState, @NonNull RefreshState newState) {

    }

    @Override
    public boolean isSupportHorizontalDrag() {
        return false;
    }

    @Override
    public boolean setNoMoreData(boolean noMoreData) {
        // Returns the flag it was given. The view makes no visual change for the no-more-data
        // state.
        return noMoreData;
    }

    @Override
    public void onHorizontalDrag(float percentX, int offsetX, int offsetMax) {

    }

    @Override
    public boolean autoOpen(int duration, float dragRate, boolean animationOnly) {
        return false;
    }
}
