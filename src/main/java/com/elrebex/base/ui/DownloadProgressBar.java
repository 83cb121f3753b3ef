/*
 * Text view that paints a rounded progress bar behind its own text. A light background rectangle
 * is sized in onSizeChanged, and a darker rectangle's width is the progress share of the view
 * width; both use a 6dp corner radius. setProgress caps values above 100, writes the downloading
 * string with the percentage and redraws.
 */
package com.elrebex.base.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.elrebex.base.R;
import com.elrebex.base.util.ScreenUtil;

/**
 * 下载进度条，左右都是圆角，背景色是淡蓝色，进度条颜色是深蓝色
 */
public class DownloadProgressBar extends AppCompatTextView {


    private RectF bgRectf = new RectF();
    private RectF progressRectf = new RectF();
    private Paint bgPaint = new Paint();
    private Paint progressPaint = new Paint();

    private int radius;
    /**
     * Values above 100 are capped to 100 in setProgress; lower values are stored as given.
     */
    private int progress = 0;

    public DownloadProgressBar(Context context) {
        super(context);
        initView();
    }

    public DownloadProgressBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public DownloadProgressBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    private void initView() {
        radius = ScreenUtil.dp2px(6);
        bgPaint.setColor(Color.parseColor("#6CC1FF"));
        progressPaint.setColor(Color.parseColor("#0795FD"));
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // bgRectf stays empty until the first onSizeChanged, so no background is drawn before
        // layout.
        canvas.drawRoundRect(bgRectf, radius, radius, bgPaint);

        // E.g. width 200 and progress 45 give 200 * 45 / 100 = 90 px; the 1.0f factor makes the
        // division float, so 45% of 201 is 90.45 rather than 90.
        progressRectf.set(0, 0, getWidth() * progress * 1.0f / 100, getHeight());
        canvas.drawRoundRect(progressRectf, radius, radius, progressPaint);

        // super.onDraw runs last so the text appears over both rectangles.
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bgRectf.set(0, 0, w, h);

    }

    public void setProgress(int progress) {
        this.progress = progress;
        if (progress > 100) {
            this.progress = 100;
        }
        // Shows the capped value, e.g. setProgress(120) displays 100%.
        setText(getResources().getString(R.string.downloading) + "(" + this.progress + "%)");
        invalidate();
    }
}
