/*
 * A ring progress indicator made of a gray full circle, a blue arc whose sweep grows with
 * progress, and a small blue rounded square in the middle. onSizeChanged derives all the geometry
 * from the smaller side of the view and onDraw only reads it. setProgress stores a value on a 0 to
 * 100 scale and triggers a redraw. The ring sits in the view's top-left square, because its center
 * is placed at (radius, radius).
 */
package com.elrebex.base.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.elrebex.base.util.ConvertUtil;
import com.elrebex.base.util.ScreenUtil;

public class RingProgressBar extends View {
    /**
     * 画中间矩形
     */
    private Paint centerRectPaint;
    /**
     * 中间矩形的宽度
     */
    private int centerRectWidth;
    
    /**
     * 中间矩形位置
     */
    private int centerRectX;
    private int centerRectY;

    private final float centerRectRadius = ScreenUtil.dp2px(1);

    /**
     * 圆环背景的画笔
     */
    private Paint bgCirclePaint;
    /**
     * 画圆环的画笔
     */
    private Paint circlePaint;
    /**
     * 圈圈的宽度
     */
    private int circleWidth = ScreenUtil.dp2px(4);
    /**
     * 实际圆环半径
     */
    private int radius;

    /**
     * 圆环的进度
     */
    private float progress;
    /**
     * 圆环中心x
     */
    private int circleCenter;
    /**
     * 区域
     */
    private RectF progressRect;

    public RingProgressBar(Context context) {
        super(context);

        initView();
    }

    public RingProgressBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public RingProgressBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    public RingProgressBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initView();
    }

    private void initView() {
        // 绘制矩形的画笔
        centerRectPaint = new Paint();
        centerRectPaint.setAntiAlias(true);
        centerRectPaint.setColor(ConvertUtil.convertColorToInt("#0795FD"));

        // 圆环背景的画笔
        bgCirclePaint = new Paint();
        bgCirclePaint.setAntiAlias(true);// 设置画笔为抗锯齿
        bgCirclePaint.setColor(ConvertUtil.convertColorToInt("#C8C8C8"));// 设置画笔颜色
        bgCirclePaint.setStyle(Paint.Style.STROKE);// 设置画笔的样式为描边或者空心
        bgCirclePaint.setStrokeWidth(circleWidth); // 设置画笔描边的粗细

        // 画响应进度的圆的画笔
        circlePaint = new Paint();
        circlePaint.setStrokeWidth(circleWidth);
        circlePaint.setColor(ConvertUtil.convertColorToInt("#0795FD"));// 设置画笔颜色
        circlePaint.setStyle(Paint.Style.STROKE);// 设置画笔的样式为描边或者空心
        circlePaint.setAntiAlias(true);// 设置画笔为抗锯齿
    }

    /**
     * 画中间矩形以及两个圆，一个作为背景，一个表示进度的程度，圆心都是一样的
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The square's corner and width come from onSizeChanged. Its equal width and height keep
        // it square and centered on the ring.
        canvas.drawRoundRect(centerRectX, centerRectY, centerRectX + centerRectWidth, centerRectY + centerRectWidth,
                centerRectRadius, centerRectRadius, centerRectPaint);

        canvas.drawCircle(circleCenter, circleCenter, radius, bgCirclePaint);

        // The arc starts at angle 0, the three o'clock position, and sweeps clockwise 3.6 degrees
        // per progress unit. So 100 gives a full 360-degree circle and 25 gives a quarter.
        canvas.drawArc(progressRect, 0, progress * 3.6f, false, circlePaint);
    }

    /**
     * 测量大小改变后的数据
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The ring's outer diameter is the smaller of width and height.
        if (w < h) {
            radius = w / 2;
        } else {
            radius = h / 2;
        }
        circleCenter = radius;
        // The arc bounds are inset by half the stroke so the thick stroke stays inside the square.
        // With a 100 px square and an 8 px stroke the bounds are (4, 4, 96, 96).
        progressRect = new RectF(circleWidth / 2, circleWidth / 2, radius * 2 - circleWidth / 2, radius * 2 - circleWidth / 2);

        // The radius shrinks by the same half stroke so the background circle follows the same
        // path as the arc; in the example, 50 becomes 46.
        radius = radius - circleWidth / 2;
        // The center square is 22.7% of that path's diameter, truncated. For example, 2 × 46 ×
        // 0.227 = 20.9 becomes 20 px, and the square is placed at 50 − 10 = 40 on both axes.
        centerRectWidth = (int) (2 * radius * 0.227f);

        centerRectX = circleCenter - centerRectWidth / 2;
        centerRectY = centerRectX;
    }

    /**
     * 设置进度(从起始位置开始)
     */
    public void setProgress(float progress) {
        // Only the upper bound is capped at 100; lower values are stored as given.
        this.progress = progress > 100 ? 100 : progress;
        invalidate();
    }
}
