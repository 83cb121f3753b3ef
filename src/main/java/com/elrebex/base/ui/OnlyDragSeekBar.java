/*
 * SeekBar that ignores any gesture whose press starts outside the thumb, so progress changes only
 * by dragging the thumb, not by tapping the track.
 */
package com.elrebex.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * 只能通过拖动滑块改变进度的Seekbar
 */
public class OnlyDragSeekBar extends SeekBar
{
    public OnlyDragSeekBar(Context context)
    {
        super(context);
    }

    public OnlyDragSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public OnlyDragSeekBar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public OnlyDragSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        int seekBarThumbLeft = getThumb().getBounds().left;
        int seekBarThumbRight = getThumb().getBounds().right;

        float x = event.getX(); // 获取x坐标
        int actionCode = event.getAction();
        // 只有通过点击进度条的滑块才能拖动进度条，其它地方不能拖动
        if(actionCode == MotionEvent.ACTION_DOWN)
        {
            int x_int = (int) x;
            // Both edges are excluded: with thumb bounds 100 to 140, a press at x 100 or 140 is
            // rejected and x 120 is accepted.
            if(x_int <= seekBarThumbLeft || x_int >= seekBarThumbRight)
            {
                // Returning false for ACTION_DOWN declines the gesture, so its later move and up
                // events are not sent to this view.
                return false;
            }
        }
        // Only the press is checked; once it is accepted, moving anywhere drags the thumb.
        return super.dispatchTouchEvent(event);
    }
}
