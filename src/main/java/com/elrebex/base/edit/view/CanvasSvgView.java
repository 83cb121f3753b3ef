/*
 * Renders SVG text into a cached ARGB bitmap sized to the content area, optionally recoloured,
 * masked and outlined. onDraw scales that bitmap back to the content size. Each setter that
 * changes the data, colours, mask, stroke or content size rebuilds mRenderBitmap and mStrokeBitmap
 * through updateRenderBitmap and then calls requestMeasureAndInvalidate, so drawing only reads the
 * cached bitmaps. The cache is capped at 2000 pixels per side.
 */
package com.elrebex.base.edit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.elrebex.base.edit.helper.CanvasHelper;
import com.elrebex.base.util.ImageUtil;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

/**
 * 画布中动态SVG View
 * */
public class CanvasSvgView extends CanvasBaseEffectView {

    /*SVG 数据*/
    private String mSvgData;
    /*原始SVG 宽度*/
    private int mSvgWidth = 0;
    /*原始SVG 高度*/
    private int mSvgHeight = 0;
    /*修改颜色*/
    private String[] mModifyColors;
    /*新颜色*/
    private String[] mModifyNewColors;

    /*遮罩图*/
    private Bitmap mMaskBitmap = null;
    /*描边图*/
    private Bitmap mStrokeBitmap = null;
    /*SVG 元素生成缓存图片*/
    private Bitmap mRenderBitmap = null;

    /**
     * Shared by the content and stroke draws; bitmap filtering smooths the scaling that onDraw
     * applies.
     */
    private Paint mPaint = null;

    public CanvasSvgView(Context context) {
        this(context, null);
    }

    public CanvasSvgView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CanvasSvgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setDither(true);
    }

    /**
     * Does nothing until the content size is positive, leaving any earlier bitmaps in place. A
     * null picture clears both cached bitmaps.
     */
    private void updateRenderBitmap() {
        if (mContentWidth <= 0 || mContentHeight <= 0) {
            return;
        }
        Picture picture = getSvgPicture();
        if (picture == null) {
            mRenderBitmap = null;
            mStrokeBitmap = null;
            return;
        }

        // 内容超过2000时按比例缩小
        float innerContentWidth = mContentWidth;
        float innerContentHeight = mContentHeight;
        float scale = 1;
        // For example, 4000×1000 content gives scale = min(0.5, 2) = 0.5 and a 2000×500 cache. The
        // stroke width below is multiplied by the same 0.5, so it keeps its size once onDraw
        // scales the cache back up.
        if (innerContentWidth > 2000 || innerContentHeight > 2000) {
            scale = Math.min((float) 2000 / innerContentWidth, (float)2000 / innerContentHeight);
            innerContentWidth = mContentWidth * scale;
            innerContentHeight = mContentHeight * scale;
        }

        // A very small size can truncate to 0 (a width of 0.5 becomes 0), and createBitmap rejects
        // zero sizes, so the old bitmaps are kept instead.
        if ((int) innerContentWidth <= 0 || (int) innerContentHeight <= 0) {
            return;
        }
        // 生成缓存图像
        mRenderBitmap = Bitmap.createBitmap((int) innerContentWidth, (int) innerContentHeight, Bitmap.Config.ARGB_8888);
        Canvas cacheCanvas = new Canvas(mRenderBitmap);
        // Drawing into this rectangle stretches the picture to fill the whole cache on both axes
        // independently.
        cacheCanvas.drawPicture(picture, new RectF(0, 0, innerContentWidth, innerContentHeight));

        // 遮罩处理 遮罩图宽高与缓存图宽高不同 需要计算缩放
        if (mMaskBitmap != null) {
            // The mask is stretched onto the cache size while the content keeps an identity
            // matrix. For example, a 500×500 mask on a 2000×500 cache scales by 4 and 1.
            Matrix maskMatrix = new Matrix();
            float scaleX = 1.0f * innerContentWidth / mMaskBitmap.getWidth();
            float scaleY = 1.0f * innerContentHeight / mMaskBitmap.getHeight();
            maskMatrix.postScale(scaleX, scaleY);
            mRenderBitmap = ImageUtil.setTransformWithMask(mRenderBitmap, (int) innerContentWidth, (int) innerContentHeight, new Matrix(), mMaskBitmap, maskMatrix);
        }

        // 描边处理
        if (mStrokeWidth > 0) {
            mStrokeBitmap = CanvasHelper.getStrokeBitmap(mRenderBitmap, mStrokeType, mStrokeWidth * scale, mStrokeColor);
        } else {
            mStrokeBitmap = null;
        }
    }

    // 设置SVG描边
    public void setSvgStroke(int type, float strokeWidth, int strokeColor) {
        setContentStroke(type, strokeWidth , strokeColor);
        updateRenderBitmap();
        requestMeasureAndInvalidate();
    }

    /**
     * Starts from the content's matrix, so the stroke image gets the same cache-to-content scale.
     * It is then shifted up and left in view pixels by half the stroke width for a centre stroke
     * or the full width for an outer stroke; other types stay at the content position.
     */
    private void drawSvgStroke(Canvas canvas, Bitmap strokeBitmap, Matrix matrix, int type, float strokeWidth) {
        Matrix svgStrokeMatrix = new Matrix(matrix);
        // 描边类型0偏移半个描边宽度，类型1偏移整个描边宽度
        if (STROKE_CENTER == type) {
            svgStrokeMatrix.postTranslate(-strokeWidth / 2, -strokeWidth / 2);
        } else if (STROKE_OUTER == type) {
            svgStrokeMatrix.postTranslate(-strokeWidth, -strokeWidth);
        }
        canvas.drawBitmap(strokeBitmap, svgStrokeMatrix, mPaint);
    }

    /**
     * Colours are replaced only when there is data, a positive SVG size, and both colour arrays
     * are present with equal lengths; otherwise the original data is used unchanged. A parse
     * failure is printed and yields null.
     */
    private Picture getSvgPicture() {
        String svgData = mSvgData;
        // 如果修改颜色需要转化SVG数据
        if (!TextUtils.isEmpty(svgData) && mSvgWidth > 0 && mSvgHeight > 0 && mModifyColors != null && mModifyNewColors != null) {
            if (mModifyColors.length == mModifyNewColors.length) {
                svgData = CanvasHelper.modifySvgColor(mSvgData, mModifyColors, mModifyNewColors);
            }
        }

        if (TextUtils.isEmpty(svgData)) {
            return null;
        }

        Picture picture = null;
        try {
            SVG svg = SVG.getFromString(svgData);
            // 设置SVG文档大小
            svg.setDocumentWidth(mSvgWidth);
            svg.setDocumentHeight(mSvgHeight);
            picture = svg.renderToPicture();
        } catch (SVGParseException e) {
            e.printStackTrace();
        }
        return picture;
    }

    public Bitmap getRenderBitmap() {
        return mRenderBitmap;
    }

    /**
     * 设置SVG数据
     *
     * @param svgData SVG数据
     */
    public void setSvgData(String svgData) {
        // Empty input is ignored and the current SVG data is kept.
        if (TextUtils.isEmpty(svgData)) {
            return;
        }
        mSvgData = svgData;
        // SVG 大小
        int[] svgSize = CanvasHelper.getSvgSize(svgData);
        // If the size cannot be read, the previous width and height stay in use.
        if (svgSize != null) {
            mSvgWidth = svgSize[0];
            mSvgHeight = svgSize[1];
        }

        updateRenderBitmap();
        requestMeasureAndInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mRenderBitmap == null || mContentWidth <= 0 || mContentHeight <= 0) {
            return;
        }
        // 画图像
        Matrix matrix = new Matrix();
        // Undoes the 2000-pixel cap by scaling the cache back to the full content size, then
        // offsets it by the first two values of mContentExpandSize.
        float scaleX = 1.0f * mContentWidth / mRenderBitmap.getWidth();
        float scaleY = 1.0f * mContentHeight / mRenderBitmap.getHeight();
        matrix.postScale(scaleX, scaleY);
        matrix.postTranslate(mContentExpandSize[0], mContentExpandSize[1]);
        canvas.drawBitmap(mRenderBitmap, matrix, mPaint);

        // 画描边
        if (mStrokeBitmap != null && mStrokeWidth > 0) {
            // The stroke is drawn after the content, so it sits on top.
            drawSvgStroke(canvas, mStrokeBitmap, matrix, mStrokeType, mStrokeWidth);
        }
    }

    @Override
    public void setContentDimension(float width, float height) {
        mContentWidth = width;
        mContentHeight = height;
        updateRenderBitmap();
        requestMeasureAndInvalidate();
    }

    /**
     * Returns null when there is no SVG data; the sort flag is passed through unchanged.
     */
    public String[] getSvgColorList(boolean sort) {
        if (TextUtils.isEmpty(mSvgData)) {
            return null;
        }
        return CanvasHelper.getSvgColorList(mSvgData, sort);
    }

    /**
     * 替换SVG中颜色
     *
     * @param colors     需要替换颜色
     * @param newColors  新颜色
     */
    public void modifySvgColor(String[] colors, String[] newColors) {
        // The arrays are kept as given; arrays of different lengths leave the colours unchanged
        // when the SVG is next rendered.
        mModifyColors = colors;
        mModifyNewColors = newColors;
        // 更新动态svg bitmap
        updateRenderBitmap();
        requestMeasureAndInvalidate();
    }

    public void setMaskBitmap(Bitmap maskBitmap) {
        mMaskBitmap = maskBitmap;
        updateRenderBitmap();
        requestMeasureAndInvalidate();
    }

    public Bitmap getMaskBitmap() {
        return mMaskBitmap;
    }

    public int getSvgWidth() {
        return mSvgWidth;
    }

    public int getSvgHeight() {
        return mSvgHeight;
    }

    public String getSvgData() {
        return mSvgData;
    }
}
