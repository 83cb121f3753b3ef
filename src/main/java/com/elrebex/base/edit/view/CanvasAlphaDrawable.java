/*
 * Wraps another drawable and, once a mask bitmap is set, draws it with the mask's opaque pixels
 * cut out. Until a mask bitmap is set, draw outputs nothing. Alpha, colour filter and opacity go
 * straight to the wrapped drawable.
 */
package com.elrebex.base.edit.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class CanvasAlphaDrawable extends Drawable {
    private Drawable mAlphaDrawable;
    private Paint mPaint = null;
    private Bitmap mAlphaBitmap = null;
    private Matrix mAlphaMatrix = null;

    public CanvasAlphaDrawable(Drawable alphaDrawable) {
        mAlphaDrawable = alphaDrawable;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (mAlphaBitmap != null) {
            // The offscreen layer keeps DST_OUT from erasing whatever the canvas already held;
            // only the wrapped drawable's pixels get cut.
            int saveCount = canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), mPaint, Canvas.ALL_SAVE_FLAG);
            mAlphaDrawable.setBounds(getBounds());
            mAlphaDrawable.draw(canvas);

            // DST_OUT keeps destination pixels scaled by one minus the mask's alpha, so opaque
            // mask pixels become holes.
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            if (mAlphaMatrix != null) {
                // With no matrix the mask sits unscaled at the canvas origin, not at the
                // drawable's bounds.
                canvas.drawBitmap(mAlphaBitmap, mAlphaMatrix, mPaint);
            } else {
                canvas.drawBitmap(mAlphaBitmap, 0, 0, mPaint);
            }
            // Cleared so the same paint, passed to saveLayer on the next draw, carries no transfer
            // mode.
            mPaint.setXfermode(null);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    public int getOpacity() {
        return mAlphaDrawable.getOpacity();
    }

    @Override
    public void setAlpha(int alpha) {
        mAlphaDrawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        mAlphaDrawable.setColorFilter(colorFilter);
    }

    /**
     * Passing null turns drawing off entirely.
     */
    public void setAlphaBitmap(Bitmap alphaBitmap) {
        mAlphaBitmap = alphaBitmap;
    }

    /**
     * Passing null falls back to drawing the mask at the canvas origin.
     */
    public void setAlphaMatrix(Matrix matrix) {
        mAlphaMatrix = matrix;
    }
}
