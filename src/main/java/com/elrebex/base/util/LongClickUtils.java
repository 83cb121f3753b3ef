/*
 * Gives a view a long-press whose delay the caller chooses. A touch listener posts a runnable on
 * the given Handler at ACTION_DOWN. It removes the runnable on UP, on CANCEL, or when the finger
 * moves more than TOUCH_MAX pixels on either axis. The listener therefore fires only if the finger
 * stays down, near where it started, for delayMillis.
 */
package com.elrebex.base.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * 自定义长按时长
 */
public class LongClickUtils {
    // 按下后移动超过该距离取消长按
    private static final int TOUCH_MAX = 50;

    @SuppressLint("ClickableViewAccessibility")
    public static void setLongClick(final Handler handler, final View longClickView, final long delayMillis,
                                    final View.OnLongClickListener longClickListener) {
        final Runnable longClickRunnable = () -> longClickListener.onLongClick(longClickView);
        longClickView.setOnTouchListener(new View.OnTouchListener() {
            private float mDownX;
            private float mDownY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        mDownX = event.getX();
                        mDownY = event.getY();
                        // Removing before posting keeps at most one run pending, even if a new
                        // press arrives before an earlier one has ended.
                        handler.removeCallbacks(longClickRunnable);
                        handler.postDelayed(longClickRunnable, delayMillis);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Each axis is checked on its own: a move of 40 px in x and 40 px in y
                        // stays within TOUCH_MAX of 50 and keeps the long-click pending. Once
                        // removed, the runnable is not posted again if the finger moves back.
                        if (Math.abs(event.getX() - mDownX) > TOUCH_MAX || Math.abs(event.getY() - mDownY) > TOUCH_MAX) {
                            handler.removeCallbacks(longClickRunnable);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        handler.removeCallbacks(longClickRunnable);
                        break;
                    default:
                        break;
                }
                // Returning true consumes every event, so the view's own click and long-click
                // handling never receives them.
                return true;
            }
        });
    }
}
