/*
 * Turns a drag on a full-size overlay into a box selection. On down, the view records the anchor
 * point and reports the start. Each move builds a rectangle from the anchor to the finger. On up
 * or cancel, it reports that rectangle divided by the parent's zoom factor and then clears it. The
 * box is drawn as a white solid stroke with a grey dashed stroke over it.
 */
package com.elrebex.base.edit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elrebex.base.util.ConvertUtil;
import com.elrebex.base.util.ScreenUtil;

public class CanvasBoxSelectView extends View
{
    public interface OnBoxSelectListener
    {
        void onBoxSelectStart();
        void onBoxSelectEnd(float left, float top, float right, float bottom);
    }

    private CanvasEditLayout mParentLayout = null;
    private OnBoxSelectListener mListener = null;

    /**
     * Held in view pixels and kept ordered, so left is at most right and top is at most bottom.
     */
    private RectF mSelectRect = null;
    private float mTouchDownX = 0;
    private float mTouchDownY = 0;

    private Paint mSolidPaint = null;
    private Paint mDashPaint = null;

    public CanvasBoxSelectView(Context context)
    {
        this(context, null);
    }

    public CanvasBoxSelectView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CanvasBoxSelectView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        mSelectRect = new RectF();

        // Two 1dp strokes are drawn on the same rectangle: solid white first, then grey dashes of
        // 5dp on and 4dp off.
        mSolidPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mSolidPaint.setStyle(Paint.Style.STROKE);
        mSolidPaint.setStrokeWidth(ScreenUtil.dp2px(getContext(), 1));
        mSolidPaint.setColor(ConvertUtil.convertColorToInt("#FFFFFF"));

        mDashPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mDashPaint.setStyle(Paint.Style.STROKE);
        mDashPaint.setStrokeWidth(ScreenUtil.dp2px(context, 1));
        float dash[] = {ScreenUtil.dp2px(context, 5), ScreenUtil.dp2px(context, 4)};
        DashPathEffect dashPathEffect = new DashPathEffect(dash, 0);
        mDashPaint.setPathEffect(dashPathEffect);
        mDashPaint.setColor(ConvertUtil.convertColorToInt("#4D4D4D"));
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        // An empty rectangle, before the first move or after a selection ends, draws nothing.
        if (mSelectRect != null && !mSelectRect.isEmpty())
        {
            canvas.drawRect(mSelectRect, mSolidPaint);
            canvas.drawRect(mSelectRect, mDashPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int actionMasked = event.getActionMasked();
        // Coordinates come from the pointer that caused the event.
        int pointIndex = event.getActionIndex();
        float x = event.getX(pointIndex);
        float y = event.getY(pointIndex);
        float scale = 1;
        switch (actionMasked)
        {
            case MotionEvent.ACTION_DOWN:
                mTouchDownX = x;
                mTouchDownY = y;
                if (mListener != null)
                {
                    mListener.onBoxSelectStart();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Taking the min and max keeps the rectangle valid when dragging up or to the
                // left.
                mSelectRect.left = Math.min(mTouchDownX, x);
                mSelectRect.right = Math.max(mTouchDownX, x);
                mSelectRect.top = Math.min(mTouchDownY, y);
                mSelectRect.bottom = Math.max(mTouchDownY, y);
                invalidate();
                break;

            // A second finger lifting is ignored, and the selection carries on.
            case MotionEvent.ACTION_POINTER_UP:
                break;

            // 手指抬起或取消时结束框选
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mListener != null)
                {
                    if (mParentLayout != null)
                    {
                        // The scale stays 1 without a parent. Dividing converts to content
                        // coordinates, so a right edge at 300 with zoom 1.5 reports 200. A tap
                        // with no move reports all zeros.
                        scale = mParentLayout.getZoomFactor();
                    }
                    mListener.onBoxSelectEnd(mSelectRect.left/scale, mSelectRect.top/scale, mSelectRect.right/scale, mSelectRect.bottom/scale);
                }
                mSelectRect.setEmpty();
                invalidate();
                break;
        }
        // Consuming every event keeps the whole gesture coming to this view.
        return true;
    }

    public void setOnBoxSelectListener(OnBoxSelectListener listener)
    {
        mListener = listener;
    }

    public void setParentEditLayout(CanvasEditLayout parentLayout)
    {
        mParentLayout = parentLayout;
    }
}
