/*
 * Custom view that edits one HSV colour, starting as white (hue 0, saturation 0, value 1). On the
 * wheel, hue maps to angle and saturation to distance from the centre; value appears as a dark
 * overlay on the wheel and as a black-to-full-colour bar underneath. A press selects either the
 * wheel or the bar for the whole gesture. Each touch event updates the HSV array, redraws and
 * sends the packed colour to every subscribed observer. setInitialColor seeds the same state with
 * fromUser false.
 */
package com.elrebex.base.ui.colorPicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elrebex.base.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 取色器: 上方色相/饱和度色盘, 下方亮度条
 */
public class ColorPickerView extends View
{
    /**
     * Receives every colour change; fromUser separates touch updates from setInitialColor, and
     * this view always passes shouldPropagate as true.
     */
    public interface ColorObserver
    {
        void onColor(int color, boolean fromUser, boolean shouldPropagate);
    }

    /**
     * Observers in subscription order; subscribe refuses null and duplicates.
     */
    private final List<ColorObserver> mObservers = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSelectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // 色相, 饱和度, 亮度
    private final float[] mHsv = {0f, 0f, 1f};
    private final int mBarHeight;
    private final int mSpacing;
    /**
     * Set on ACTION_DOWN and kept for the rest of the gesture, so a drag that wanders off the bar
     * still edits value.
     */
    private boolean mTouchOnBar = false;

    public ColorPickerView(Context context)
    {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        // Bar height and gap set the layout: the wheel gets all the height above them.
        mBarHeight = ScreenUtil.dp2px(context, 24);
        mSpacing = ScreenUtil.dp2px(context, 12);
        mSelectorPaint.setStyle(Paint.Style.STROKE);
        mSelectorPaint.setStrokeWidth(ScreenUtil.dp2px(context, 2));
    }

    public void setInitialColor(int color)
    {
        // Color.colorToHSV overwrites all three HSV entries in place, replacing any state left by
        // earlier touches.
        Color.colorToHSV(color, mHsv);
        invalidate();
        // Notifies with fromUser false so observers can tell this apart from a touch.
        notifyColor(false);
    }

    public int getColor()
    {
        // Packs the current HSV into an ARGB int whose alpha is always 0xFF.
        return Color.HSVToColor(mHsv);
    }

    public void subscribe(ColorObserver observer)
    {
        // contains compares with equals, so subscribing the same observer a second time is
        // ignored.
        if (observer != null && !mObservers.contains(observer))
        {
            mObservers.add(observer);
        }
    }

    public void unsubscribe(ColorObserver observer)
    {
        mObservers.remove(observer);
    }

    /**
     * Observers must not subscribe or unsubscribe from inside onColor, because this for-each loop
     * walks the live list.
     */
    private void notifyColor(boolean fromUser)
    {
        int color = getColor();
        for (ColorObserver observer : mObservers)
        {
            observer.onColor(color, fromUser, true);
        }
    }

    /**
     * Half the smaller of the width and the height above bar and gap, minus four selector stroke
     * widths so the ring fits. For example, a 600×700 view with a 72 px bar, 36 px spacing and a 6
     * px stroke gives min(600, 592)/2 - 24 = 272. The floor of 1 keeps the saturation division in
     * onTouchEvent from dividing by zero.
     */
    private float getWheelRadius()
    {
        return Math.max(1, Math.min(getWidth(), getHeight() - mBarHeight - mSpacing) / 2f - mSelectorPaint.getStrokeWidth() * 4);
    }

    /**
     * Vertical centre of the area above the bar and gap, so the wheel is centred within that area.
     */
    private float getWheelCenterY()
    {
        return (getHeight() - mBarHeight - mSpacing) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float cx = getWidth() / 2f;
        float cy = getWheelCenterY();
        float radius = getWheelRadius();

        // 色盘
        int[] hueColors = new int[7];
        // Hue stops 360, 300, 240, 180, 120, 60, 360. The % applies to i*60, so the last stop is
        // 360 - 0 and the ring closes on red. SweepGradient runs clockwise on screen, so hue grows
        // counterclockwise, the same direction that atan2(-dy, dx) measures in onTouchEvent.
        for (int i = 0; i < hueColors.length; i++)
        {
            hueColors[i] = Color.HSVToColor(new float[]{360f - i * 60f % 360f, 1f, 1f});
        }
        Shader sweep = new SweepGradient(cx, cy, hueColors, null);
        // White at the centre fading to transparent white at the rim, composed over the sweep, so
        // saturation rises from 0 at the centre to 1 at the edge.
        Shader radial = new RadialGradient(cx, cy, radius, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);
        mPaint.setShader(new ComposeShader(sweep, radial, PorterDuff.Mode.SRC_OVER));
        canvas.drawCircle(cx, cy, radius, mPaint);
        // 亮度遮罩
        mPaint.setShader(null);
        // Black overlay with alpha (1 - value) * 255; for example, value 0.25 gives alpha 191,
        // which darkens the whole wheel to match.
        mPaint.setColor(Color.argb(Math.round((1f - mHsv[2]) * 255), 0, 0, 0));
        canvas.drawCircle(cx, cy, radius, mPaint);

        // 亮度条
        float barTop = getHeight() - mBarHeight;
        // The right end of the bar uses the current hue and saturation at full value, so the bar
        // spans value 0 to 1 for this colour.
        int fullColor = Color.HSVToColor(new float[]{mHsv[0], mHsv[1], 1f});
        // Restores full alpha after the overlay colour; paint alpha also scales shader output, so
        // without this the bar would fade.
        mPaint.setAlpha(255);
        mPaint.setShader(new LinearGradient(0, 0, getWidth(), 0, Color.BLACK, fullColor, Shader.TileMode.CLAMP));
        canvas.drawRect(0, barTop, getWidth(), getHeight(), mPaint);
        mPaint.setShader(null);

        // 选中点
        double angle = Math.toRadians(-mHsv[0]);
        // Hue is negated because screen y grows downward, which puts the dot where atan2(-dy, dx)
        // in onTouchEvent reads the same hue back.
        float px = (float) (cx + Math.cos(angle) * mHsv[1] * radius);
        float py = (float) (cy + Math.sin(angle) * mHsv[1] * radius);
        // Black ring on bright colours (value above 0.5) and white on dark ones, so the marker
        // stays visible.
        mSelectorPaint.setColor(mHsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(px, py, mBarHeight / 3f, mSelectorPaint);
        // Value maps linearly to x: value 0.5 on a 600 px wide view puts the marker at 300.
        float bx = mHsv[2] * getWidth();
        mSelectorPaint.setColor(Color.WHITE);
        canvas.drawRect(bx - mBarHeight / 6f, barTop, bx + mBarHeight / 6f, getHeight(), mSelectorPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float x = event.getX();
        float y = event.getY();
        if (MotionEvent.ACTION_DOWN == event.getActionMasked())
        {
            // The bar's press zone starts half the spacing above the bar, so the gap is split
            // between the wheel and the bar.
            mTouchOnBar = y >= getHeight() - mBarHeight - mSpacing / 2f;
            // Stops scrolling parents from taking over the drag; ViewGroup clears the flag again
            // when the gesture ends.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (mTouchOnBar)
        {
            // x as a fraction of the width, clamped to 0..1 even when the finger slides past
            // either side; Math.max(1, ...) guards against a zero width.
            mHsv[2] = Math.max(0f, Math.min(1f, x / Math.max(1, getWidth())));
        }
        else
        {
            float dx = x - getWidth() / 2f;
            float dy = y - getWheelCenterY();
            // atan2 with y flipped gives the counterclockwise screen angle in -180..180, and
            // negative results shift into 0..360; for example, straight down is -90, which becomes
            // 270.
            float hue = (float) Math.toDegrees(Math.atan2(-dy, dx));
            mHsv[0] = hue < 0 ? hue + 360f : hue;
            // Distance divided by radius, capped at 1 so touches outside the wheel pick the rim;
            // for example, 136 px from the centre with radius 272 gives 0.5.
            mHsv[1] = Math.min(1f, (float) Math.hypot(dx, dy) / getWheelRadius());
        }
        // Every event (down, move and up) redraws and notifies, so a drag sends observers a stream
        // of fromUser updates.
        invalidate();
        notifyColor(true);
        // Consumes every event, the first ACTION_DOWN included, so the rest of the gesture keeps
        // arriving here.
        return true;
    }
}
