/*
 * A before-and-after image comparison view. The original bitmap fills the left part of a centered,
 * aspect-fitted image and the compare bitmap fills the right part, with a white divider and a
 * draggable cursor between them. The setters keep the full-size bitmaps and post a rescale to the
 * view's size. onDraw crops both scaled copies by mComparePercent on every frame. Touches that
 * start on the cursor band move the split through setComparePercent, which can also animate it;
 * touches are ignored while an animation runs.
 */
package com.elrebex.base.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elrebex.base.R;
import com.elrebex.base.util.ImageUtil;
import com.elrebex.base.util.ScreenUtil;

public class PhotoCompareView extends View {
    private Paint mPaint;

    private Bitmap mBitmap;
    private Bitmap mCompareBitmap;
    /**
     * These are the two bitmaps scaled to fit the view. Drawing and touch mapping use these copies
     * and not the full-size originals.
     */
    private Bitmap mShowBitmap;
    private Bitmap mShowCompareBitmap;
    protected Bitmap mCursorBitmap;
    private Bitmap mBeforeCmpDescBitmap;
    private Bitmap mAfterCmpDescBitmap;
    /**
     * Fraction of the image width, from 0 to 1, that is taken from the right side of the compare
     * image. At 0 only the original shows.
     */
    private float mComparePercent;
    private ValueAnimator mAnimation;

    /**
     * Only a down event on the cursor band sets this, and up or cancel clears it, so a move that
     * starts elsewhere does not drag the split.
     */
    private boolean mCanTouchCompare;

    public PhotoCompareView(Context context) {
        this(context, null);
    }

    public PhotoCompareView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoCompareView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mBitmap = null;
        mCompareBitmap = null;
        mShowBitmap = null;
        mShowCompareBitmap = null;
        mCursorBitmap = null;
        mBeforeCmpDescBitmap = null;
        mAfterCmpDescBitmap = null;
        mComparePercent = 0;
        mAnimation = null;

        mCanTouchCompare = false;

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setFilterBitmap(true);

        // The cursor is decoded once here. If decoding gives null, dragging stays off because
        // onTouchEvent requires the cursor.
        mCursorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_compare_cursor);
    }

    /**
     * 将触屏点转换到显示图片上去
     */
    private float[] convertTouchPtToShowPt(float x, float y) {
        // Undoes the centering offset used in onDraw, which gives coordinates relative to the
        // scaled image's top-left corner. For example, view width 1080 and image width 1000 give
        // an offset of 40, so touch x 540 maps to 500. With no scaled image the point comes back
        // unchanged.
        float[] point = {x, y};
        if (mShowBitmap != null) {
            Matrix matrix = new Matrix();
            matrix.postTranslate((getWidth() - mShowBitmap.getWidth()) / 2.0f, (getHeight() - mShowBitmap.getHeight()) / 2.0f);
            Matrix invMatrix = new Matrix();
            matrix.invert(invMatrix);
            invMatrix.mapPoints(point);
        }
        return point;
    }

    /**
     * 缩放图片, 为了使view与显示图一致, 对显示图也进行缩放
     */
    private void updateShowBitmapAndInvalidate() {
        if (mBitmap == null) {
            return;
        }

        // Posted so that the size is read after layout. Before measuring, getWidth() is 0, the
        // scale is 0 and nothing is rebuilt. The scale fits the whole image inside the view: a
        // 2160x2880 bitmap in a 1080x1920 view gets min(0.5, 0.667) = 0.5, which gives 1080x1440.
        post(() -> {
            float scale = Math.min((float) getWidth() / (float) mBitmap.getWidth(), (float) getHeight() / (float) mBitmap.getHeight());
            if (scale > 0) {
                mShowBitmap = ImageUtil.scaleBitmap(mBitmap, scale, scale);
                if (mCompareBitmap != null) {
                    // The compare image is stretched to exactly the scaled original's size, even
                    // when its aspect ratio differs, so the two crops line up pixel for pixel.
                    mShowCompareBitmap = Bitmap.createScaledBitmap(mCompareBitmap, mShowBitmap.getWidth(), mShowBitmap.getHeight(), true);
                }
                invalidate();
            }
        });
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public Bitmap getCompareBitmap() {
        return mCompareBitmap;
    }

    public float getComparePercent() {
        return mComparePercent;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap != null && mShowBitmap != null) {
            // 绘制原图部分
            int srcWidth = (int) (mShowBitmap.getWidth() * (1.0f - mComparePercent));
            // The original supplies the left (1 - percent) of the width. With width 1000 and
            // percent 0.3, srcWidth is 700 and that 700-pixel strip is drawn at the centered image
            // origin.
            if (srcWidth > 0) {
                canvas.drawBitmap(Bitmap.createBitmap(mShowBitmap,0, 0, srcWidth, mShowBitmap.getHeight())
                        , (getWidth() - mShowBitmap.getWidth()) / 2.0f, (getHeight() - mShowBitmap.getHeight()) / 2.0f, mPaint);
            }
            // 是否有compare图片
            if (mShowCompareBitmap != null) {
                // 绘制compare图
                float left = (getWidth() - mShowBitmap.getWidth()) / 2.0f + srcWidth;
                float top = (getHeight() - mShowBitmap.getHeight()) / 2.0f;
                // The compare crop is the rightmost percent of its image, drawn from the split
                // onward. In the same example, pixels 700 to 1000 are placed at the origin plus
                // 700, so the strips meet without overlap.
                int compareSrcWidth = (int)(mShowCompareBitmap.getWidth() * mComparePercent);
                if (compareSrcWidth > 0) {
                    canvas.drawBitmap(Bitmap.createBitmap(mShowCompareBitmap,mShowCompareBitmap.getWidth() - compareSrcWidth, 0, compareSrcWidth, mShowCompareBitmap.getHeight())
                            , left, top, mPaint);
                }

                // 绘制分割线以及cursor
                Paint paint = new Paint();
                // The divider is a 1dp white vertical line at the split that spans the full image
                // height.
                paint.setColor(Color.WHITE);
                paint.setStrokeWidth(ScreenUtil.dp2px(1));
                canvas.drawLine(left, top, left, top + mShowBitmap.getHeight(), paint);

                if (mCursorBitmap != null) {
                    // The cursor is centered horizontally on the divider and vertically on the
                    // middle of the image.
                    canvas.drawBitmap(mCursorBitmap, left - mCursorBitmap.getWidth() / 2.0f, top + mShowBitmap.getHeight() / 2.0f - mCursorBitmap.getHeight() / 2.0f, mPaint);
                }

                // 绘制比较描述
                // 对比前
                if (mBeforeCmpDescBitmap != null) {
                    // Both labels sit inside the scaled image's bottom corners, 13dp in from the
                    // side and 11dp up from the bottom edge. They are drawn at their own size.
                    canvas.drawBitmap(mBeforeCmpDescBitmap, (getWidth() - mShowBitmap.getWidth()) / 2.0f + ScreenUtil.dp2px(13), (getHeight() + mShowBitmap.getHeight()) / 2.0f - mBeforeCmpDescBitmap.getHeight() - ScreenUtil.dp2px(11), mPaint);
                }
                // 对比后
                if (mAfterCmpDescBitmap != null) {
                    canvas.drawBitmap(mAfterCmpDescBitmap, (getWidth() + mShowBitmap.getWidth()) / 2.0f - mAfterCmpDescBitmap.getWidth() -ScreenUtil.dp2px(13), (getHeight() + mShowBitmap.getHeight()) / 2.0f - mAfterCmpDescBitmap.getHeight() - ScreenUtil.dp2px(11), mPaint);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Dragging needs both scaled images and the cursor; without them, events are still
        // consumed and nothing happens. While an animation runs, touches are swallowed so a drag
        // cannot compete with it.
        if (mShowBitmap != null && mShowCompareBitmap != null && mCursorBitmap != null) {
            if (mAnimation != null && mAnimation.isRunning()) {
                return true;
            }

            int action = event.getActionMasked();
            int actionIndex = event.getActionIndex();
            float x = event.getX(actionIndex);
            float y = event.getY(actionIndex);
            float[] point = convertTouchPtToShowPt(x, y);
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    // A drag starts only when the down point, in image coordinates, falls inside a
                    // band as wide as the cursor bitmap, centered on the split and as tall as the
                    // image.
                    float offset = mShowBitmap.getWidth() * (1.0f - mComparePercent);
                    RectF cursorRectF = new RectF(offset - mCursorBitmap.getWidth() / 2.0f, 0.0f, offset + mCursorBitmap.getWidth() / 2.0f, mShowBitmap.getHeight());
                    if (cursorRectF.contains(point[0], point[1])) {
                        mCanTouchCompare = true;
                    }
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    if (mCanTouchCompare) {
                        // The split follows the finger. With image width 1000, x 250 gives percent
                        // 0.75. Points past the image edges are clamped to 0 or 1 by
                        // setComparePercent.
                        setComparePercent(1.0f - point[0] / mShowBitmap.getWidth(), false);
                    }
                    break;
                }

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    mCanTouchCompare = false;
                    break;
                }

                default:
                    break;
            }
        }
        return true;
    }

    /**
     * A null bitmap is ignored and the previous one is kept. A new bitmap triggers a rescale of
     * both images.
     */
    public void setBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        mBitmap = bitmap;
        updateShowBitmapAndInvalidate();
    }

    /**
     * The same null rule applies here. The compare image is rescaled only after an original
     * exists, because the rescale returns early without one.
     */
    public void setCompareBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        mCompareBitmap = bitmap;
        updateShowBitmapAndInvalidate();
    }

    /**
     * Either label may be null, and that label is then not drawn.
     */
    public void setCompareDescBitmap(Bitmap beforeDescBitmap, Bitmap afterDescBitmap) {
        mBeforeCmpDescBitmap = beforeDescBitmap;
        mAfterCmpDescBitmap = afterDescBitmap;
        invalidate();
    }

    public void setComparePercent(float percent, boolean enableAnim) {
        // Percent is clamped to [0, 1] for both immediate and animated changes.
        if (percent < 0) {
            percent = 0;
        }

        if (percent > 1.0f) {
            percent = 1.0f;
        }

        if (enableAnim) {
            // Cancelling first stops two animators from writing mComparePercent at once. The
            // duration is one second per full range, so going from 0.2 to 0.7 takes 500 ms.
            if (mAnimation != null) {
                mAnimation.cancel();
            }
            mAnimation = ValueAnimator.ofFloat(mComparePercent, percent);
            mAnimation.setDuration((int) (Math.abs(mComparePercent - percent) * 1000));
            mAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mComparePercent = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            mAnimation.start();
        } else {
            mComparePercent = percent;
            invalidate();
        }
    }
}
