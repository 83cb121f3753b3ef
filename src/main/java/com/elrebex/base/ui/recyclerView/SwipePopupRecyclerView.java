/*
 * Lets a vertical list sit inside a pull-to-dismiss popup by splitting one drag between list
 * scrolling and a listener that moves the window. Once a listener is set, dispatchTouchEvent
 * decides on each move who gets the event, from whether the list can scroll further in the drag
 * direction and whether the finger is inside the list. windowScrollY totals the movement handed to
 * the listener in one gesture; on release, a total above 1dp consumes the up so the list never
 * receives it. Without a listener, events go straight to RecyclerView.
 */
package com.elrebex.base.ui.recyclerView;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.util.ScreenUtil;

// 解决recyclerView滑到头改变PopwindowLocation的冲突,用于下拉关闭的弹窗
// 重点在于如果一直上滑,那么一会就拦截触摸事件而不让RecyclerView 滑动了,所以只是拦截了一段触摸事件
public class SwipePopupRecyclerView extends RecyclerView{
    /**
     * Set only by the overriding setOnTouchListener, never View's own slot, so it is called only
     * from dispatchTouchEvent.
     */
    private View.OnTouchListener onTouchListener;
    private int windowScrollY;
    private boolean isTouchInView = true;
    private int downY;
    private int downX;
    /**
     * True when the last move went to the list, so a later switch to window dragging can be
     * detected.
     */
    private boolean lastScrollRecyclerView = false;

    public boolean dispatchTouchEvent(MotionEvent event) {
        if (onTouchListener == null) {
            return super.dispatchTouchEvent(event);
        }

        switch (event.getAction()) {
            // Down always reaches both listener and list; returning true keeps the rest of the
            // gesture coming here.
            case MotionEvent.ACTION_DOWN:
                windowScrollY = 0;
                downY = (int) event.getRawY();
                downX = (int) event.getRawX();
                if (onTouchListener != null) {
                    onTouchListener.onTouch(SwipePopupRecyclerView.this, event);
                }

                super.dispatchTouchEvent(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Measured from the last anchor: down at 500 and a move at 530 give delta 30, a
                // downward drag.
                int delta = (int) (event.getRawY() - downY);
                // A mostly horizontal move goes to the list and resets the anchor, so later
                // vertical deltas start from here.
                if (Math.abs((int) (event.getRawX() - downX)) > Math.abs(delta)) {
                    downY = (int) event.getRawY();
                    downX = (int) event.getRawX();
                    return super.dispatchTouchEvent(event);
                } else  if (!canScrollVertically(1) && !canScrollVertically(-1)) {//列表上下都无法滑动时交给外部处理
                    lastScrollRecyclerView = false;
                    windowScrollY += delta;
                    return onTouchListener.onTouch(SwipePopupRecyclerView.this, event);
                } else if (!canScrollVertically(1) && delta > 0) {
                    lastScrollRecyclerView = true;
                    return super.dispatchTouchEvent(event);
                } else if (!canScrollVertically(-1) && delta < 0) {
                    lastScrollRecyclerView = true;
                    return super.dispatchTouchEvent(event);
                } else if ((!isTouchInView && delta <= 0) || (isTouchInView = isTouchInView(event)) || onTouchListener == null) {
                    if (delta < 0 && !isTouchInView && onTouchListener != null) {
                        lastScrollRecyclerView = false;
                        windowScrollY += delta;
                        return onTouchListener.onTouch(SwipePopupRecyclerView.this, event);
                    } else if (canScrollVertically(1) && canScrollVertically(-1) || onTouchListener == null) {
                        lastScrollRecyclerView = true;
                        return super.dispatchTouchEvent(event);
                    } else if (event.getRawY() - downY > ScreenUtil.dp2px(10f) && lastScrollRecyclerView) {
                        event.setAction(MotionEvent.ACTION_DOWN);
                        lastScrollRecyclerView = false;
                        super.dispatchTouchEvent(event);
                        downY = (int) (event.getRawY());
                        windowScrollY += delta;
                        return onTouchListener.onTouch(SwipePopupRecyclerView.this, event);
                    } else {
                        lastScrollRecyclerView = false;
                        windowScrollY += delta;
                        return onTouchListener.onTouch(SwipePopupRecyclerView.this, event);
                    }
                }
                    // The finger has left the list; the move is relabeled as a DOWN and sent only
                    // to the listener, restarting its drag here.
                    event.setAction(MotionEvent.ACTION_DOWN);
                lastScrollRecyclerView = false;
                return onTouchListener.onTouch(SwipePopupRecyclerView.this, event);
            case MotionEvent.ACTION_UP:
                isTouchInView = true;
                if (onTouchListener != null && onTouchListener.onTouch(SwipePopupRecyclerView.this, event)) {
                    return true;
                }

                // Falls through to the default case when neither test consumes the up.
                if (Math.abs(windowScrollY) > ScreenUtil.dp2px(1)) {
                    return true;
                }
            default:
                return super.dispatchTouchEvent(event);
        }
    }

    /**
     * Compares the raw pointer position with this view's rectangle in screen coordinates.
     */
    public boolean isTouchInView(MotionEvent event) {
        int[] location = new int[2];
        getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        RectF rectF = new RectF(x, y, x + getWidth(), y + getHeight());
        return rectF.contains(event.getRawX(), event.getRawY());
    }

    /**
     * Passing null restores plain RecyclerView dispatch.
     */
    public void setOnTouchListener(View.OnTouchListener l) {
        onTouchListener = l;
    }

    public SwipePopupRecyclerView(@NonNull Context context) {
        super(context);
    }

    public SwipePopupRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipePopupRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
