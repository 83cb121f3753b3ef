/*
 * Extends the compare view with a slider thumb built from a drawable, setters for the before and
 * after bitmaps, and a one-shot animation that sweeps the compare percent from 0.5 to 1, then to
 * 0, then back to 0.5. The only state kept here is the animator. Starting a new sweep cancels the
 * previous one, and detaching the view cancels it as well, so a removed view stops receiving
 * percent updates.
 */
package com.elrebex.base.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * 引导页前后对比图, 可自动来回滑动
 */
public class BeforeAfterSlider extends PhotoCompareView {
    private ValueAnimator mSlideAnimator;

    public BeforeAfterSlider(Context context) {
        this(context, null);
    }

    public BeforeAfterSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BeforeAfterSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Starts the divider at the middle, which is also where the slide animation begins and
        // ends.
        setComparePercent(0.5f, false);
    }

    public void setSliderThumb(Drawable drawable) {
        if (drawable == null) {
            return;
        }
        // A drawable with no intrinsic size reports -1, so each side is clamped to 1 px;
        // Bitmap.createBitmap would throw on a zero or negative size.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Bounds must be set before draw, or the drawable paints into whatever bounds it had
        // before.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        // Replaces the inherited thumb bitmap, and invalidate then redraws the view with it.
        mCursorBitmap = bitmap;
        invalidate();
    }

    public void setBeforeImage(Bitmap bitmap) {
        setBitmap(bitmap);
    }

    public void setAfterImage(Bitmap bitmap) {
        setCompareBitmap(bitmap);
    }

    /**
     * 分割线从中间滑到两端再回到中间
     */
    public void startAnimations(long duration) {
        // Cancels any earlier sweep so two animators never both drive the percent.
        if (mSlideAnimator != null) {
            mSlideAnimator.cancel();
        }
        // Three segments at equal fractions of the run (middle to 1, 1 to 0, 0 back to the
        // middle), played once because no repeat count is set.
        mSlideAnimator = ValueAnimator.ofFloat(0.5f, 1.0f, 0.0f, 0.5f);
        mSlideAnimator.setDuration(duration);
        mSlideAnimator.addUpdateListener(animation -> setComparePercent((float) animation.getAnimatedValue(), false));
        mSlideAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops a running sweep so it no longer updates a view that has left the window.
        if (mSlideAnimator != null) {
            mSlideAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }
}
