/*
 * Shows a finished mark bitmap stretched to the content size, either as it is or, for the blur and
 * mosaic styles, as an alpha mask through which a filtered copy of a background bitmap shows. The
 * filtered copy is rebuilt whenever the background or the style is set. The mark's position and
 * rotation decide which part of the background lines up under the mask. Every setter ends with
 * requestMeasureAndInvalidate so the view redraws.
 */
package com.elrebex.base.edit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGaussianBlurFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePixelationFilter;

/**
 * 涂抹的视图
 */

public class CanvasMarkView extends CanvasBaseEffectView
{
    // 纯色,不透明无效果
    public static final int STYLE_NONE  = 0;
    // 模糊
    public static final int STYLE_BLUR  = 1;
    // 马赛克
    public static final int STYLE_MOSAIC = 2;

    //标记样式
    private int mMarkStyle = STYLE_NONE;
    //标记的bitmap
    private Bitmap mMarkBitmap = null;
    //背景bitmap
    private Bitmap mBgBitmap = null;
    //特效背景bitmap
    private Bitmap mStyleBgBitmap = null;
    //标记的图片在容器上的x坐标
    private float mMarkPosX = 0;
    //标记的图片在容器上的y坐标
    private float mMarkPosY = 0;
    //标记的旋转角度
    private float mMarkRotate = 0;
    //画笔
    private Paint mPaint = null;

    public CanvasMarkView(Context context) {
        this(context, null);
    }

    public CanvasMarkView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CanvasMarkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setFilterBitmap(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMarkBitmap == null) {
            return;
        }

        Matrix matrix = new Matrix();
        // The matrix stretches the mark bitmap to mContentWidth by mContentHeight whatever its
        // pixel size, and it places the mask the same way in every style.
        matrix.postScale(mContentWidth / mMarkBitmap.getWidth(), mContentHeight / mMarkBitmap.getHeight());
        // Style values other than the three constants draw nothing.
        if (mMarkStyle == STYLE_NONE) {
            canvas.drawBitmap(mMarkBitmap, matrix, mPaint);
        } else if (STYLE_BLUR == mMarkStyle || STYLE_MOSAIC == mMarkStyle) {
            // Blur and mosaic need the filtered background, which exists only after
            // setMarkBgBitmap has received a bitmap.
            if (mStyleBgBitmap == null) {
                return;
            }

            //包含alpha值用于存储混合后的结果
            int saved = canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), mPaint,
                    Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                            Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

            //先画源图像（目标代表遮罩）
            canvas.drawBitmap(mMarkBitmap, matrix, mPaint);

            //设置混合模式
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            //画目标
            matrix = new Matrix();
            // The background is rotated by the opposite of the mark's angle about the mark's
            // centre in container coordinates, then shifted by the mark's position, so the part
            // under the mark lands at this view's origin. With position (50,30) and no rotation,
            // background pixel (50,30) is drawn at (0,0), and SRC_IN keeps it only where the mask
            // has alpha.
            matrix.postRotate(-mMarkRotate, mMarkPosX + mContentWidth / 2, mMarkPosY + mContentHeight / 2);
            matrix.postTranslate(-mMarkPosX, -mMarkPosY);
            canvas.drawBitmap(mStyleBgBitmap, matrix, mPaint);

            //移除混合模式
            mPaint.setXfermode(null);
            // Closing the layer composites the masked result onto the canvas; the xfermode was
            // cleared first, so the shared paint draws normally next time.
            canvas.restoreToCount(saved);
        }
    }

    /**
     * 设置标记的bitmap
     *
     * @param bitmap
     */
    public void setMarkBitmap(Bitmap bitmap) {
        mMarkBitmap = bitmap;
        requestMeasureAndInvalidate();
    }

    /**
     * 设置背景图片
     * @param bitmap
     */
    public void setMarkBgBitmap(Bitmap bitmap) {
        mBgBitmap = bitmap;
        // The filtered copy is rebuilt here and in setMarkStyle, so it follows the latest
        // background and style.
        updateStyleBgBitmap();
        requestMeasureAndInvalidate();
    }

    /**
     * 设置标记的位置
     *
     * @param markPosX x坐标
     * @param markPosY y坐标
     */
    public void setMarkPosition(float markPosX, float markPosY) {
        mMarkPosX = markPosX;
        mMarkPosY = markPosY;
        requestMeasureAndInvalidate();
    }

    /**
     * 设置标记的旋转角度
     *
     * @param markRotate 标记图片旋转角度
     */
    public void setMarkRotate(float markRotate) {
        mMarkRotate = markRotate;
        requestMeasureAndInvalidate();
    }

    /**
     * 设置标记的样式
     *
     * @param markStyle 标记类型
     */
    public void setMarkStyle(int markStyle) {
        mMarkStyle = markStyle;
        updateStyleBgBitmap();
        requestMeasureAndInvalidate();
    }

    /**
     * 更新特效的背景图
     */
    protected void updateStyleBgBitmap() {
        // Without a background the previous filtered copy is kept.
        if (mBgBitmap == null) {
            return;
        }

        // STYLE_NONE and unknown styles keep the unfiltered background itself.
        mStyleBgBitmap = mBgBitmap;
        if (STYLE_BLUR == mMarkStyle) {
            // Both filters run through a new GPUImage instance on the calling thread and return a
            // new bitmap; blur uses a size of 5 and mosaic a pixel size of 30.
            GPUImageGaussianBlurFilter filter = new GPUImageGaussianBlurFilter(5);
            GPUImage gpuImage = new GPUImage(getContext());
            gpuImage.setFilter(filter);
            gpuImage.setImage(mBgBitmap);
            mStyleBgBitmap = gpuImage.getBitmapWithFilterApplied();
        } else if (STYLE_MOSAIC == mMarkStyle) {
            GPUImagePixelationFilter filter = new GPUImagePixelationFilter();
            filter.setPixel(30);
            GPUImage gpuImage = new GPUImage(getContext());
            gpuImage.setFilter(filter);
            gpuImage.setImage(mBgBitmap);
            mStyleBgBitmap = gpuImage.getBitmapWithFilterApplied();
        }
    }
}
