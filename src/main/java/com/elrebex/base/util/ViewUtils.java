/*
 * Provides show and hide animations for views: a paired circular reveal and dismiss, and slide-in
 * and slide-out from the bottom loaded from animation resources. The circular pair is meant to be
 * used together: show expands circularView from its right-edge midpoint and turns rotateView from
 * 0 to 135 degrees, while dismiss shrinks it back and turns rotateView from 135 to 0. After the
 * shrink ends, dismiss hides circularView and shows the companion view. The reveal work is
 * deferred with post, so the measured sizes are read when the view's queue runs rather than at
 * call time.
 */
package com.elrebex.base.util;

import android.animation.Animator;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;

import com.elrebex.base.R;

public class ViewUtils
{
    /**
     * A duration in milliseconds for callers to pass as duration; the methods here do not apply it
     * themselves.
     */
    public static final long DEFAULT_CIRCULAR_ANIMATION_DURATION = 500;

    /**
     * 显示动画，circularView从右侧中点圆形展开，rotateView同时旋转135度
     */
    public static void showCircularRevealAnimation(final View circularView, final View rotateView, final View hideView, final long duration)
    {
        // hideView is hidden at once, before the posted reveal runs.
        if (hideView != null)
        {
            hideView.setVisibility(View.GONE);
        }

        circularView.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The view must be visible before the reveal starts, or the expanding clip would
                // not be drawn.
                circularView.setVisibility(View.VISIBLE);

                try
                {
                    int startRadius = 0;
                    // With the centre on the right edge, a radius equal to the width reaches the
                    // left edge at mid-height; for a 400x200 view, the centre is (400,100) and
                    // radius 400 reaches (0,100), while the top-left corner lies about 412 away.
                    int endRadius = circularView.getMeasuredWidth();
                    // The centre is (measured width, measured height / 2), the midpoint of the
                    // right edge.
                    Animator animator = ViewAnimationUtils.createCircularReveal(circularView,
                            circularView.getMeasuredWidth(),
                            circularView.getMeasuredHeight() / 2,
                            startRadius, endRadius);
                    animator.setDuration(duration);
                    animator.start();

                    // Rotation pivots on the centre of rotateView; fillAfter keeps it at 135
                    // degrees, which is the angle dismiss starts from.
                    Animation anim = new RotateAnimation(0f, 135f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    anim.setDuration(duration);
                    anim.setFillAfter(true);
                    if (rotateView != null)
                    {
                        rotateView.startAnimation(anim);
                    }
                }
                catch (Exception e)
                {
                    // Any failure while creating or starting the animations is printed and
                    // swallowed, and circularView stays visible.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Unlike show, no view is hidden up front; showView is revealed only after the shrink
     * completes.
     */
    public static void dismissCircularRevealAnimation(final View circularView, final View rotateView, final View showView, final long duration)
    {
        circularView.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Failures here are dropped without printing, which leaves circularView visible
                // and showView unchanged.
                try
                {
                    // Starting at the full width and ending at 0 collapses the clip toward the
                    // right-edge midpoint, reversing the show.
                    int startRadius = circularView.getMeasuredWidth();
                    int endRadius = 0;

                    Animator animatorHide = ViewAnimationUtils.createCircularReveal(circularView,
                            circularView.getMeasuredWidth(),
                            circularView.getMeasuredHeight() / 2,
                            startRadius, endRadius);
                    animatorHide.setDuration(duration);
                    animatorHide.addListener(new Animator.AnimatorListener()
                    {
                        @Override
                        public void onAnimationStart(Animator animation)
                        {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            // Visibility changes only when the animation ends; setting GONE
                            // earlier would cut off the shrink before it is seen.
                            circularView.setVisibility(View.GONE);

                            if (showView != null)
                            {
                                showView.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation)
                        {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation)
                        {

                        }
                    });

                    animatorHide.start();

                    // Rotates back from 135 to 0 degrees, mirroring the show; fillAfter holds the
                    // final angle.
                    Animation anim = new RotateAnimation(135f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    anim.setDuration(duration);
                    anim.setFillAfter(true);
                    if (rotateView != null)
                    {
                        rotateView.startAnimation(anim);
                    }
                }
                catch (Exception e)
                {

                }
            }
        });
    }

    /**
     * 从屏幕底部开始出现
     */
    public static void showViewAnimation(View view)
    {
        // An already visible view is left alone, so the slide-in is not replayed; this also
        // returns early while a slide-out is still running, because the view stays visible until
        // it ends.
        if(view.getVisibility() == View.VISIBLE)
        {
            return;
        }

        Animation bottomIn = AnimationUtils.loadAnimation(view.getContext(), R.anim.bottom_dialog_in);
        // Made visible before the animation starts so that the slide-in is drawn.
        view.setVisibility(View.VISIBLE);
        view.startAnimation(bottomIn);
    }

    /**
     * 从屏幕底部开始退出
     */
    public static void hideViewAnimation(View view)
    {
        // 如果已经隐藏了，那么动画也没有意义
        if(view.getVisibility() == View.GONE)
        {
            return;
        }

        // The view stays visible during the slide-out, so a second call during that time passes
        // the check above and restarts the animation.
        Animation bottomIn = AnimationUtils.loadAnimation(view.getContext(), R.anim.bottom_dialog_out);
        bottomIn.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // The view is set GONE only here, after the slide-out has finished.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
        view.startAnimation(bottomIn);
    }
}
