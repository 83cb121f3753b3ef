/*
 * A horizontal dial for choosing a rotation angle, where a wide bar bitmap slides sideways under a
 * fixed pointer as the user drags. Each drag continues from the offset left by the previous one.
 * The offset snaps to multiples of 21 px, one degree each, and is limited to ±90 degrees. The
 * listener is told when a touch starts, each time the whole-degree value changes during moves, and
 * when the finger lifts.
 */
package com.elrebex.base.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elrebex.base.R;
import com.elrebex.base.util.ScreenUtil;

/**
 * 旋转角度条
 */
public class RotateDegreeView extends View {
    /**
     * Pixels of bar movement per degree. Move handling keeps the offset at a multiple of this
     * value.
     */
    private final int DISTANCE_PER_DEGREE = 21;

    private Bitmap mDegreeBarBitmap = null;
    private Bitmap mDegreePointerBitmap = null;

    /**
     * The offset saved at touch-down. Moves add the finger's total travel to this saved value
     * rather than to the live offset, so earlier steps of the same drag are not counted twice.
     */
    private int mPreOffsetDistance = 0;
    private int mOffsetDistance = 0;
    private float mTouchDownX = 0;

    private int mPreDegree = 0;
    private int mDegree = 0;

    private OnModifyDegreeListener mListener = null;

    private Paint mPaint = null;

    public RotateDegreeView(Context context) {
        this(context, null);
    }

    public RotateDegreeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RotateDegreeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Keeps both bitmaps at their stored pixel size, whatever the screen density.
        options.inScaled = false;
        mDegreeBarBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.rotate_degree_bar, options);
        mDegreePointerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.rotate_degree_pointer, options);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setFilterBitmap(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mDegreeBarBitmap != null) {
            Matrix matrix = new Matrix();

            // The bar is centered, nudged 2dp left and 6dp up, and then shifted by the current
            // offset; a positive offset moves it right.
            matrix.postTranslate((canvas.getWidth() - mDegreeBarBitmap.getWidth()) / 2.0f - ScreenUtil.dp2px(2), (canvas.getHeight() - mDegreeBarBitmap.getHeight()) / 2.0f - ScreenUtil.dp2px(6));
            matrix.postTranslate(mOffsetDistance, 0);
            canvas.drawBitmap(mDegreeBarBitmap, matrix, mPaint);
        }

        if (mDegreePointerBitmap != null) {
            // The pointer stays fixed at the horizontal center, 12dp above the bottom edge.
            canvas.drawBitmap(mDegreePointerBitmap, (canvas.getWidth() - mDegreePointerBitmap.getWidth()) / 2.0f, canvas.getHeight() - mDegreePointerBitmap.getHeight() - ScreenUtil.dp2px(12), mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX(event.getActionIndex());
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                mTouchDownX = x;
                mPreOffsetDistance = mOffsetDistance;

                if (mListener != null) {
                    mListener.onModifyDegreeStart();
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // 获取移动偏移量
                float deltaX = x - mTouchDownX;
                // Travel under 21 px counts as no travel, so the finger must cover one degree's
                // distance before the bar moves.
                if (Math.abs(deltaX) < DISTANCE_PER_DEGREE) {
                    deltaX = 0;
                }

                mOffsetDistance = Math.round(mPreOffsetDistance + deltaX);
                // Snaps to the nearest multiple of 21. Starting from 0 with a 50 px drag, 50 / 21
                // ≈ 2.38 rounds to 2, which gives an offset of 42.
                mOffsetDistance = DISTANCE_PER_DEGREE * Math.round((float)mOffsetDistance / (float)DISTANCE_PER_DEGREE);

                // 最大角度限制在[-90, 90]度
                if (mOffsetDistance < -1890) {
                    // 1890 is 90 degrees times 21 px per degree.
                    mOffsetDistance = -1890;
                } else if (mOffsetDistance > 1890) {
                    mOffsetDistance = 1890;
                }

                // 角度的变换
                mPreDegree = mDegree;
                // The degree is the negated offset in steps, so dragging right gives a negative
                // angle; offset 42 yields −2. The division is exact because the offset is always a
                // multiple of 21 here.
                mDegree = -mOffsetDistance / DISTANCE_PER_DEGREE;
                // The listener hears only real changes of the whole-degree value, not every move.
                if (mListener != null && mDegree != mPreDegree) {
                    mListener.onModifyRotateDegree(mDegree);
                }

                invalidate();
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (mListener != null) {
                    mListener.onModifyDegreeEnd();
                }
                break;
            }
        }
        // Every event is consumed so this view keeps receiving the rest of the gesture.
        return true;
    }

    public void setListener(OnModifyDegreeListener listener) {
        mListener = listener;
    }

    /**
     * Callbacks come in gesture order: start on down, zero or more degree changes during moves,
     * and end on up.
     */
    public interface OnModifyDegreeListener {
        void onModifyDegreeStart();
        void onModifyRotateDegree(int degree);
        void onModifyDegreeEnd();
    }
}
