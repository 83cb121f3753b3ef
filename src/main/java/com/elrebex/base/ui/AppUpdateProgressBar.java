/*
 * Progress bar with a range fixed at 0 to 100 that draws the platform bar and then a centred white
 * monospace label over it. onDraw picks the label from the state set by setState. STATE_DEFAULT
 * uses the text from setText, or the start_update string when that text is empty.
 * STATE_DOWNLOADING always shows the updating string, and other states show the stored text.
 * setProgress and setState only store their value and invalidate, so the label changes on the next
 * draw.
 */
package com.elrebex.base.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.elrebex.base.R;
import com.elrebex.base.util.ScreenUtil;

public class AppUpdateProgressBar extends ProgressBar
{
    /**
     * Any other state value, including the initial 0 before setState is called, is drawn like
     * STATE_DEFAULT.
     */
    public static final int STATE_DEFAULT = 101;
    public static final int STATE_DOWNLOADING = 102;
    public static final int STATE_PAUSE = 103;
    public static final int STATE_DOWNLOAD_FINISH = 104;

    public static final float TEXT_SIZE_SP = 16F;
    public static final float ICON_TEXT_SPACING_DP = 5.0f;

    private Paint mPaint;
    private float mProgress;

    private int mState;
    private Context mContext;

    private PorterDuffXfermode mPorterDuffXfermode;

    public AppUpdateProgressBar(Context context)
    {
        // Only this constructor forces the horizontal style; the attribute constructor uses the
        // style from the layout.
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        mContext = context;

        init();
    }

    public AppUpdateProgressBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;

        init();
    }

    private void init()
    {
        setIndeterminate(false);
        setMax(100);

        mPaint = new Paint();
        mPaint.setDither(true);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setTextAlign(Paint.Align.LEFT);
        // TEXT_SIZE_SP becomes pixels here through ScreenUtil.sp2px, once per view.
        mPaint.setTextSize(ScreenUtil.sp2px(TEXT_SIZE_SP));
        mPaint.setTypeface(Typeface.MONOSPACE);
        mPaint.setColor(Color.WHITE);

        mPorterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The base bar is drawn first so the label lands on top of it.
        super.onDraw(canvas);

        switch(mState)
        {
            case STATE_DEFAULT:
                drawIconAndText(canvas, STATE_DEFAULT, true);
                break;
            case STATE_DOWNLOADING:
                drawIconAndText(canvas, STATE_DOWNLOADING, false);
                break;
            case STATE_DOWNLOAD_FINISH:
                drawIconAndText(canvas, STATE_DOWNLOAD_FINISH, true);
                break;
            case STATE_PAUSE:
                drawIconAndText(canvas, STATE_PAUSE, false);
                break;
            default:
                drawIconAndText(canvas, STATE_DEFAULT, false);
                break;
        }
    }

    /**
     * 绘制icon和文字
     *
     * @param canvas
     * @param state
     * @param justText 是否只绘制文字
     */
    private void drawIconAndText(Canvas canvas, int state, boolean justText)
    {
        // Centres the label. x is half the width minus the centre x of the text bounds, and the
        // baseline is half the height minus the bounds' centre y, which is negative above the
        // baseline. E.g. width 300, centre x 60, height 40 and centre y -6 give x 90 and baseline
        // 26.
        String text = getText(state);

        Rect textRect = new Rect();
        mPaint.getTextBounds(text, 0, text.length(), textRect);

        float offset;
        float canvasCenterX;
        // Integer division, so an odd width loses half a pixel before the float assignment.
        canvasCenterX = getWidth() / 2;
        offset = canvasCenterX - textRect.centerX();

        canvas.drawText(text, offset, getHeight() / 2 - textRect.centerY(), mPaint);
    }

    /**
     * Shared by setText and getText; getText may overwrite it with the start_update fallback.
     */
    private String text = "";

    public void setText(String text)
    {
        this.text = text;
    }

    /**
     * STATE_DEFAULT writes the start_update string into text when it is empty. After one default
     * draw, the pause and finish states show that string too, until setText runs again.
     * STATE_DOWNLOADING ignores text.
     */
    private String getText(int state)
    {
        switch(state)
        {
            case STATE_DEFAULT:
                if(TextUtils.isEmpty(text))
                    text = getResources().getString(R.string.start_update);
                break;
            case STATE_DOWNLOADING:
                return getResources().getString(R.string.updating);
            default:
                break;
        }
        return text;
    }

    private float getOffsetX(float iconWidth, float spacing, float textWidth, boolean justText)
    {
        float offset = 0;
        if(justText)
        {
            offset = (iconWidth + textWidth + spacing * 2) / 2 - iconWidth - textWidth;
        }
        else
        {
            offset = (iconWidth + textWidth + spacing * 2) / 2 - iconWidth;
        }
        return offset;
    }

    @Override
    public synchronized void setProgress(int progress)
    {
        super.setProgress(progress);
        mProgress = progress;
        invalidate();
    }

    /**
     * Synchronized like the base setProgress; the invalidate call still has to happen on the UI
     * thread.
     */
    public synchronized void setState(int state)
    {
        mState = state;
        invalidate();
    }
}
