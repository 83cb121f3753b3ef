/*
 * Builds the poster background as one bitmap the size of the parent layout's content, then draws
 * it with a checkerboard and a frame. The bitmap comes from either a texture or a plain colour. A
 * centerCrop texture is shown with a user transform, and a repeat texture is tiled and tinted by
 * the colour through blend modes. The bitmap may then be clipped by a stretched mask, shrunk into
 * a frame's display area, and passed through effect layers. Each content setter stores its state
 * and rebuilds the bitmap into mRenderBitmap, then notifies the listener. Nothing renders until
 * setParentEditLayout is called and the parent reports a positive content size. onDraw paints a
 * checkerboard where transparency exists, then the render bitmap, then a nine-patch frame on top.
 */
package com.elrebex.base.edit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.elrebex.base.R;
import com.elrebex.base.edit.CanvasEditManager;
import com.elrebex.base.edit.helper.CanvasHelper;
import com.elrebex.base.edit.model.CanvasEffectLayer;
import com.elrebex.base.nativecode.NativeImageUtils;
import com.elrebex.base.util.ConvertUtil;
import com.elrebex.base.util.ImageUtil;

import java.util.List;

/**
 * 海报背景，纹理层，颜色，遮罩
 */
public class CanvasBgView extends AppCompatImageView
{
    // 父布局
    private CanvasEditLayout mParentLayout = null;

    // 纹理
    private String mTextureMode;
    /**
     * In centerCrop mode this is a pre-scaled copy that covers the maxWidth by maxHeight given to
     * setTexture; in other modes it is the bitmap as passed.
     */
    private Bitmap mTextureBitmap = null;
    /**
     * The translate, scale and rotate values are only turned into mTextureMatrix in centerCrop
     * mode, pivoting on the texture's centre.
     */
    private float mTextureTransX = 0;
    private float mTextureTransY = 0;
    private float mTextureScaleX = 1;
    private float mTextureScaleY = 1;
    private float mTextureRotate = 0;
    /**
     * Rebuilt by updateTextureMatrix and copied during rendering, so the fit scale appended there
     * never accumulates in this matrix.
     */
    private Matrix mTextureMatrix = null;

    // 颜色
    private String mColorString;
    // 遮罩
    private Bitmap mMaskBitmap = null;

    // 边框相关
    private String mFrameMode;
    /**
     * The stretch rect drives the nine-patch drawing in onDraw, and the display rect drives the
     * shrinking of the render bitmap. A frame scale of zero or less turns both off.
     */
    private Bitmap mFrameBitmap = null;
    private Rect mFrameStretchRect = null;
    private Rect mFrameDisplayRect = null;
    private float mFrameScale = 1.0f;
    private float mFrameOpacity = 1.0f;

    // 特效
    private List<CanvasEffectLayer> mEffectLayers = null;

    /**
     * Recomputed on each rebuild. It controls the checkerboard in onDraw and whether effect layers
     * are applied at all.
     */
    private boolean mHasTransparentPart = false;
    /**
     * Read only in onDraw.
     */
    private boolean mTransparentVisibility = true;
    // 最终渲染的位图
    private Bitmap mRenderBitmap = null;
    // 经过缩放之后的蒙版
    private Bitmap mRenderMaskBitmap = null;

    /**
     * Called after mRenderBitmap is replaced; with effect layers, this happens from inside their
     * callback.
     */
    private OnBgUpdateListener mListener = null;

    /**
     * Shared by the rebuild and by onDraw, and both of them swap its shader for shaded drawing.
     */
    private Paint mPaint = null;

    public interface OnBgUpdateListener
    {
        void onBgViewUpdated();
    }

    public CanvasBgView(Context context)
    {
        this(context, null);
    }

    public CanvasBgView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Only this constructor creates the matrix and paint; the other two delegate to it.
     */
    public CanvasBgView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        //初始化纹理变化矩阵
        mTextureMatrix = new Matrix();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setFilterBitmap(true);
    }

    /**
     * 更新渲染的图片
     */
    private void updateRenderBitmapAndInvalidate()
    {
        // Without a parent or a laid-out content size there is nothing to size the bitmap from, so
        // the previous render bitmap stays as it is.
        if (mParentLayout == null || mParentLayout.getContentWidth() <= 0 || mParentLayout.getContentHeight() <= 0)
        {
            return;
        }
        // Rounding up covers a fractional content size in full, so a width of 300.4 gives 301
        // pixels.
        int width = (int) Math.ceil(mParentLayout.getContentWidth());
        int height = (int) Math.ceil(mParentLayout.getContentHeight());
        // Starts as the zoom factor, which sizes the repeat tile; the centerCrop branch overwrites
        // it with its fit scale.
        float scale = mParentLayout.getZoomFactor();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (!TextUtils.isEmpty(mTextureMode) && mTextureBitmap != null)
        {
            // Drops any tile shader left from an earlier repeat render before the texture is drawn
            // plainly.
            mPaint.setShader(null);
            if (mTextureMode.equals("centerCrop"))
            {
                Matrix matrix = new Matrix(mTextureMatrix);
                float scaleX = width / (float) mTextureBitmap.getWidth();
                float scaleY = height / (float) mTextureBitmap.getHeight();
                // Taking the larger ratio makes the texture cover the whole canvas. For example, a
                // 200x100 texture on a 400x400 canvas gives ratios 2 and 4, so it uses 4; the
                // texture becomes 800x400 and is moved by (-200, 0) to centre it.
                scale = scaleX >= scaleY ? scaleX : scaleY;
                matrix.postScale(scale, scale);
                matrix.postTranslate((width - scale * mTextureBitmap.getWidth()) / 2, (height - scale * mTextureBitmap.getHeight()) / 2);
                canvas.drawBitmap(mTextureBitmap, matrix, mPaint);
                // The transparency flag comes from the texture's own pixels, not from the region
                // actually drawn.
                mHasTransparentPart = NativeImageUtils.hasTransparentPixels(mTextureBitmap);
            }
            else if (mTextureMode.equals("repeat"))
            {
                // 纹理和透明色互斥，如果设置了透明，则不显示纹理
                if (!TextUtils.isEmpty(mColorString) && TextUtils.equals(mColorString, "#00000000"))
                {
                    mHasTransparentPart = true;
                }
                else
                {
                    // Draws into an offscreen layer, so the blend modes below act only on the
                    // tiled texture before it is composited back on restore.
                    int saveLayer = canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), mPaint, Canvas.ALL_SAVE_FLAG);
                    // The tile follows the zoom, so a 64px tile at zoom 1.5 becomes 96px.
                    Bitmap scaleBitmap = Bitmap.createScaledBitmap(mTextureBitmap, (int) (mTextureBitmap.getWidth() * scale), (int) (mTextureBitmap.getHeight() * scale), true);
                    mPaint.setShader(new BitmapShader(scaleBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
                    canvas.drawRect(new Rect(0, 0, width, height), mPaint);

                    if (!TextUtils.isEmpty(mColorString))
                    {
                        int colorInt = ConvertUtil.convertColorToInt(mColorString);
                        // Black and white use fixed tints: black multiplies by #333333 and white
                        // screens with #DBDBDB.
                        if (Color.BLACK == colorInt)
                        {
                            canvas.drawColor(ConvertUtil.convertColorToInt("#333333"), PorterDuff.Mode.MULTIPLY);
                        }
                        else if (Color.WHITE == colorInt)
                        {
                            canvas.drawColor(ConvertUtil.convertColorToInt("#DBDBDB"), PorterDuff.Mode.SCREEN);
                        }
                        else if (Color.alpha(colorInt) != 0)
                        {
                            canvas.drawColor(colorInt, PorterDuff.Mode.MULTIPLY);
                            int alpha = Color.alpha(colorInt);
                            int red = Color.red(colorInt);
                            int green = Color.green(colorInt);
                            int blue = Color.blue(colorInt);
                            canvas.drawColor(Color.argb((int) (alpha * 0.85f), red, green, blue), PorterDuff.Mode.SCREEN);
                            canvas.drawColor(Color.argb((int) (alpha * 0.68f), red, green, blue), PorterDuff.Mode.MULTIPLY);
                        }
                    }
                    canvas.restoreToCount(saveLayer);
                    // A tiled texture fills the whole canvas, so nothing is left transparent.
                    mHasTransparentPart = false;
                }
            }
        }
        else
        {
            // White is the default when no colour string is set.
            int colorInt = Color.WHITE;
            if (!TextUtils.isEmpty(mColorString))
            {
                colorInt = ConvertUtil.convertColorToInt(mColorString);
            }

            // A zero-alpha colour leaves the canvas clear and turns on the checkerboard.
            if (Color.alpha(colorInt) == 0)
            {
                mHasTransparentPart = true;
            }
            else
            {
                mHasTransparentPart = false;
                canvas.drawColor(colorInt);
            }
        }

        if (mMaskBitmap != null)
        {
            // The mask is stretched on each axis separately to exactly width by height. That
            // scaled copy is kept for getRenderMaskBitmap.
            float scaleX = width / (float) mMaskBitmap.getWidth();
            float scaleY = height / (float) mMaskBitmap.getHeight();
            mRenderMaskBitmap = ImageUtil.scaleBitmap(mMaskBitmap, scaleX, scaleY);
            // The render bitmap is replaced by the masked result, using identity matrices for both
            // the content and the mask.
            bitmap = ImageUtil.setTransformWithMask(bitmap, width, height, new Matrix(), mRenderMaskBitmap, new Matrix());
            mHasTransparentPart = true;
        }
        else
        {
            // Cleared so that getRenderMaskBitmap does not return a mask that has been removed.
            mRenderMaskBitmap = null;
        }

        //边框
        if (mFrameBitmap != null && mFrameDisplayRect != null && !mFrameDisplayRect.isEmpty() && mFrameScale > 0)
        {
            Matrix matrix = new Matrix();
            // Subtracts the frame border, scaled, from the canvas size. For example, a 1000px
            // width with a 500px frame bitmap, a 400px display rect and scale 2 gives 1000 - 100*2
            // = 800, a ratio of 0.8.
            float scaleWidth = width - (mFrameBitmap.getWidth() - mFrameDisplayRect.width()) * mFrameScale;
            float scaleHeight = height - (mFrameBitmap.getHeight() - mFrameDisplayRect.height()) * mFrameScale;
            float scaleX = scaleWidth / width;
            float scaleY = scaleHeight / height;
            // Uses the larger ratio on both axes and centres the scaled content in the scaleWidth
            // by scaleHeight area. The result is then passed with the full width and height to
            // ImageUtil.outsideBitmap.
            float s = scaleX >= scaleY ? scaleX : scaleY;
            matrix.postScale(s, s);
            matrix.postTranslate((scaleWidth - s * width) / 2, (scaleHeight - s * height) / 2);
            bitmap = ImageUtil.setTransform(bitmap, (int) scaleWidth, (int) scaleHeight, matrix);
            bitmap = ImageUtil.outsideBitmap(bitmap, width, height);
        }

        // Effect layers are applied only when part of the background is transparent. In this
        // branch, the render bitmap, the listener call and the invalidate all happen inside the
        // callback.
        if (mHasTransparentPart && mEffectLayers != null && !mEffectLayers.isEmpty())
        {
            CanvasEditManager.getInstance().applyEffectLayersToBitmap(bitmap, mEffectLayers, mParentLayout.getImageUrlPrefix(), new CanvasEditManager.OnCallback<Bitmap>()
            {
                @Override
                public void call(Bitmap bitmap)
                {
                    mRenderBitmap = bitmap;
                    if (mListener != null)
                    {
                        mListener.onBgViewUpdated();
                    }
                    invalidate();
                }
            });
        }
        else
        {
            // With no effects, the result is published straight away.
            mRenderBitmap = bitmap;

            if (mListener != null)
            {
                mListener.onBgViewUpdated();
            }
            invalidate();
        }
    }

    /**
     * 更新纹理变化矩阵
     */
    private void updateTextureMatrix()
    {
        // Only centerCrop uses the matrix; other modes leave it untouched.
        if (TextUtils.equals(mTextureMode, "centerCrop"))
        {
            if (mTextureBitmap == null)
            {
                return;
            }

            // The reset keeps repeated calls from stacking. The order is scale, then rotate, both
            // about the texture's centre, then translate; a 100x100 texture pivots on (50, 50).
            mTextureMatrix.reset();
            mTextureMatrix.postScale(mTextureScaleX, mTextureScaleY, mTextureBitmap.getWidth() / 2f, mTextureBitmap.getHeight() / 2f);
            mTextureMatrix.postRotate(mTextureRotate, mTextureBitmap.getWidth() / 2f, mTextureBitmap.getHeight() / 2f);
            mTextureMatrix.postTranslate(mTextureTransX, mTextureTransY);
        }
    }

    public String getColor()
    {
        return mColorString;
    }

    public Bitmap getMaskBitmap()
    {
        return mMaskBitmap;
    }

    public Bitmap getRenderBitmap()
    {
        return mRenderBitmap;
    }

    public Bitmap getRenderMaskBitmap()
    {
        return mRenderMaskBitmap;
    }

    public Bitmap getTextureBitmap()
    {
        return mTextureBitmap;
    }

    public String getTextureMode()
    {
        return mTextureMode;
    }

    public float getTextureRotate()
    {
        return mTextureRotate;
    }

    public float getTextureScaleX()
    {
        return mTextureScaleX;
    }

    public float getTextureScaleY()
    {
        return mTextureScaleY;
    }

    public float getTextureTransX()
    {
        return mTextureTransX;
    }

    public float getTextureTransY()
    {
        return mTextureTransY;
    }

    /**
     * Reflects the most recent rebuild, not the current setters.
     */
    public boolean hasTransparentPart()
    {
        return mHasTransparentPart;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // 绘制透明部分
        if (mHasTransparentPart && mTransparentVisibility)
        {
            // The checkerboard tile is decoded from resources on every draw and tiled across the
            // whole view.
            Bitmap transparentBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.edit_transparent_unit);
            mPaint.setShader(new BitmapShader(transparentBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
            canvas.drawRect(new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), mPaint);
            mPaint.setShader(null);
        }

        // 绘制经过计算的位图
        if (mRenderBitmap != null)
        {
            try
            {
                // A failure while drawing the render bitmap is only logged, so the frame below
                // still gets drawn.
                canvas.drawBitmap(mRenderBitmap, 0, 0, mPaint);
            }
            catch (RuntimeException e)
            {
                e.printStackTrace();
            }
        }

        // 绘制边框
        if (mFrameBitmap != null && mFrameStretchRect != null && !mFrameStretchRect.isEmpty() && mFrameScale > 0)
        {
            // The frame is drawn on each frame rather than baked into the render bitmap. Mode
            // "repeat" passes 1 to the helper, and any other mode passes 0.
            CanvasHelper.drawBitmapNinePatch(canvas, TextUtils.equals(mFrameMode, "repeat") ? 1 : 0,
                    mFrameBitmap, mFrameStretchRect, mFrameScale, mFrameOpacity);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // The render bitmap is sized from the parent's content, so it is regenerated whenever the
        // layout changes.
        if (changed)
        {
            // 重新生成位图
            updateRenderBitmapAndInvalidate();
        }
    }

    public void setColor(String color)
    {
        mColorString = color;
        updateRenderBitmapAndInvalidate();
    }

    public void setEffectLayers(List<CanvasEffectLayer> effectLayers)
    {
        mEffectLayers = effectLayers;
        updateRenderBitmapAndInvalidate();
    }

    public void setFrame(String frameMode, Bitmap frameBitmap, Rect frameStretchRect, Rect frameDisplayRect, float frameScale, float frameOpacity)
    {
        mFrameMode = frameMode;
        mFrameBitmap = frameBitmap;
        mFrameStretchRect = frameStretchRect;
        mFrameDisplayRect = frameDisplayRect;
        mFrameScale = frameScale;
        mFrameOpacity = frameOpacity;
        updateRenderBitmapAndInvalidate();
    }

    public void setMaskBitmap(Bitmap maskBitmap)
    {
        mMaskBitmap = maskBitmap;
        updateRenderBitmapAndInvalidate();
    }

    public void setOnBgUpdateListener(OnBgUpdateListener listener)
    {
        mListener = listener;
    }

    public void setParentEditLayout(CanvasEditLayout parentLayout)
    {
        // Does not rebuild; rendering starts at the next setter call or layout change.
        mParentLayout = parentLayout;
    }

    public void setTexture(String textureMode, Bitmap textureBitmap, int maxWidth, int maxHeight)
    {
        mTextureMode = textureMode;
        // A centerCrop texture is pre-scaled to cover maxWidth by maxHeight. For example, a
        // 1000x500 texture with a 600x600 limit gives ratios 0.6 and 1.2, so it uses 1.2 and
        // becomes 1200x600. The matrix is then recomputed, since its pivot depends on the new
        // size.
        if (mTextureMode.equals("centerCrop") && textureBitmap != null && textureBitmap.getWidth() > 0 && textureBitmap.getHeight() > 0)
        {
            float scaleWidth = maxWidth / (float) textureBitmap.getWidth();
            float scaleHeight = maxHeight / (float) textureBitmap.getHeight();
            float scale = scaleWidth >= scaleHeight ? scaleWidth : scaleHeight;
            mTextureBitmap = Bitmap.createScaledBitmap(textureBitmap, (int) (textureBitmap.getWidth() * scale), (int) (textureBitmap.getHeight() * scale), true);
            updateTextureMatrix();
        }
        else
        {
            mTextureBitmap = textureBitmap;
        }
        updateRenderBitmapAndInvalidate();
    }

    public void setTextureTransform(float transX, float transY, float scaleX, float scaleY, float rotate)
    {
        mTextureTransX = transX;
        mTextureTransY = transY;
        mTextureScaleX = scaleX;
        mTextureScaleY = scaleY;
        mTextureRotate = rotate;

        // The matrix must be updated before the rebuild, which reads it.
        updateTextureMatrix();
        updateRenderBitmapAndInvalidate();
    }

    public void setTransparentVisibility(boolean isVisible)
    {
        // Does not invalidate; the change shows on the next draw.
        mTransparentVisibility = isVisible;
    }
}
