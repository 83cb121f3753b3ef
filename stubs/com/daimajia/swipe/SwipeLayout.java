/*
 * Stands in for com.daimajia.swipe.SwipeLayout (AndroidSwipeLayout: the registry's 1.2.0 is built on the old
 * support library, android.support.v4, which this AndroidX build lacks). A FrameLayout whose last child is the
 * surface and whose first child is the bottom view laid out at its right edge: a drag to the left swipes the
 * surface open (PullOut: the bottom view comes along; LayDown: it stays under), released past half it stays
 * open, else it closes.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * AndroidSwipeLayout drags with ViewDragHelper and supports several drag edges and swipe
 * listeners; unlike it, this stub handles only a horizontal drag to the left and moves the
 * children by translationX.
 */
public class SwipeLayout extends FrameLayout
{
    public enum ShowMode
    {
        LayDown,
        PullOut
    }

    private ShowMode mShowMode = ShowMode.PullOut;
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private float mStartOffset;
    private boolean mDragging;

    public SwipeLayout(Context context)
    {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode)
    {
        mShowMode = mode;
        requestLayout();
    }

    public void open(boolean smooth)
    {
        moveTo(-dragRange(), smooth);
    }

    public void close(boolean smooth)
    {
        moveTo(0, smooth);
    }

    private View surface()
    {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private View bottom()
    {
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    private int dragRange()
    {
        View bottom = bottom();
        return bottom == null ? 0 : bottom.getWidth();
    }

    private float offset()
    {
        View surface = surface();
        return surface == null ? 0 : surface.getTranslationX();
    }

    private void moveTo(float offset, boolean smooth)
    {
        View surface = surface();
        View bottom = bottom();
        if(surface == null)
        {
            return;
        }
        float bottomOffset = mShowMode == ShowMode.PullOut ? offset : 0;
        if(smooth)
        {
            surface.animate().translationX(offset).start();
            if(bottom != null)
            {
                bottom.animate().translationX(bottomOffset).start();
            }
        }
        else
        {
            surface.setTranslationX(offset);
            if(bottom != null)
            {
                bottom.setTranslationX(bottomOffset);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        View bottomView = bottom();
        if(bottomView != null)
        {
            // PullOut: 底部视图在表面右侧之外, 随表面拉出; LayDown: 在右侧, 被表面盖住
            int width = bottomView.getMeasuredWidth();
            int l = mShowMode == ShowMode.PullOut ? getWidth() - getPaddingRight() : getWidth() - getPaddingRight() - width;
            bottomView.layout(l, bottomView.getTop(), l + width, bottomView.getBottom());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        switch(ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mStartOffset = offset();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                if(!mDragging && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY))
                {
                    mDragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        switch(ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mStartOffset = offset();
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(Math.max(-dragRange(), Math.min(0, mStartOffset + ev.getX() - mDownX)), false);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                if(offset() < -dragRange() / 2f)
                {
                    open(true);
                }
                else
                {
                    close(true);
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
