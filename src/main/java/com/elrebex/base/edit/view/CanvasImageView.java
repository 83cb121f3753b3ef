/*
 * Renders a single image with its editing effects inside a canvas editor view. Each setter stores
 * its parameters and usually calls updateImageRenderBitmaps, which builds one transformed bitmap
 * (position, rotation, scale, nine-patch, mask, frame opening) and derives stroke, colour, shadow,
 * texture, reflection and projection bitmaps from it, then requests measure and redraw. Setters
 * for a single effect regenerate only that effect's bitmap from the current transformed bitmap, so
 * the content must already be set for them to show anything. onDraw composes the cached bitmaps,
 * scaling each back to the content size and offsetting it by the inherited expansion margins.
 * getEffectLayerExpandSize enlarges those margins so the projection, manual extra padding and the
 * right/bottom fill pixels fit.
 */
package com.elrebex.base.edit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.elrebex.base.R;
import com.elrebex.base.edit.helper.CanvasHelper;
import com.elrebex.base.edit.model.CanvasColour;
import com.elrebex.base.nativecode.NativeImageUtils;
import com.elrebex.base.util.ConvertUtil;
import com.elrebex.base.util.ImageUtil;

import java.util.Iterator;
import java.util.List;

//画布中的图片
public class CanvasImageView extends CanvasBaseEffectView
{
    /**
     * Values for mNinePatchMode, passed through to ImageUtil.setNinePatch; any other mode value
     * makes getTransformBitmap skip nine-patch stretching and use the matrix transform path
     * instead.
     */
    public static final int NINE_PATCH_STRETCH = 0;
    public static final int NINE_PATCH_REPEAT = 1;

    // 显示模式
    public static final int DISPLAY_MODE_FULL_EFFECT = 0;
    /**
     * Only the effect layers, projection, frame and replace flag are drawn in full-effect mode;
     * no-effect mode draws just the scaled content, and mask mode adds the tinted mask on top of
     * that.
     */
    public static final int DISPLAY_MODE_NO_EFFECT = 1;
    /**
     * Mask mode needs mColorMaskBitmap, which setDisplayMode and setMaskBitmap build from the mask
     * whenever this mode is active and the mask has a positive size.
     */
    public static final int DISPLAY_MODE_MASK = 2;
    /**
     * ARGB colour string converted by ConvertUtil and painted over the mask's opaque pixels with
     * ImageUtil.setSolidColor to form the mask highlight.
     */
    public static final String MASK_HIGHLIGHT_COLOR = "#99FF0000";

    // 图片显示模式
    private int mDisplayMode = DISPLAY_MODE_FULL_EFFECT;
    //图片变换参数
    private float mContentPosX = 0;
    /**
     * Position is in source-bitmap pixels: getTransformBitmap multiplies it by areaScale and
     * no-effect drawing multiplies it by scaleRatio before it reaches a matrix.
     */
    private float mContentPosY = 0;
    /**
     * Rotation is in degrees, as Matrix.postRotate expects, and is applied about the bitmap
     * centre; the scale below is applied about the centre as well, before the rotation.
     */
    private float mContentRotate = 0;
    private float mContentScale = 1;
    //原图
    private Bitmap mContentBitmap = null;
    //蒙版
    private Bitmap mMaskBitmap = null;
    // 蒙板高亮显示
    private Bitmap mColorMaskBitmap = null;
    //变换生成的图
    private Bitmap mTransformBitmap = null;
    //变换生成的图片最大的大小
    private int mTransformBitmapMaxSize = 2000;
    //关于透明边的矩形INFO
    private int[] mTransformBitmapCoutoursROI = null;
    //边框处理图
    private Bitmap mStrokeBitmap = null;
    //颜色处理图
    private Bitmap mColorBitmap = null;
    //阴影处理图
    private Bitmap mShadowBitmap = null;
    //纹理处理图
    private Bitmap mTextureApplyBitmap = null;
    //倒影处理图
    private Bitmap mReflectionBitmap = null;
    //投影模糊度
    private float mProjectionBlur = 0f;
    //投影颜色
    private int mProjectionColor = 0;
    //投影角度
    private float mProjectionAngle = 0f;
    //投影长度
    private float mProjectionLengthScale = 0f;
    //投影处理图
    private Bitmap mProjectionBitmap = null;
    //图片九宫格拉伸模式
    private int mNinePatchMode = NINE_PATCH_STRETCH;
    /**
     * Stretch area in source-bitmap pixels; getTransformBitmap multiplies it by mNinePatchScale
     * and falls back to the whole scaled bitmap when the result does not fit inside it.
     */
    private Rect mNinePatchRect = null;
    private float mNinePatchScale = 1.0f;
    //图片边框
    private int mFrameMode = 0;
    /**
     * Frame source image; when it, the display rect and a positive scale are all set, the image is
     * shrunk into the frame opening and the right/bottom fill padding is turned off.
     */
    private Bitmap mFrameBitmap = null;
    private Rect mFrameStretchRect = null;
    /**
     * Region of the frame bitmap, in frame pixels, where the image shows through; its left/top and
     * size define the opening that getTransformBitmap fits the image into.
     */
    private Rect mFrameDisplayRect = null;
    /**
     * Converts frame-bitmap pixels to content units; 0 or below disables both the opening fit and
     * the frame drawing.
     */
    private float mFrameScale = 1;
    /**
     * Only passed to CanvasHelper.drawBitmapNinePatch in onDraw, so changing it does not require
     * rebuilding the transformed bitmap.
     */
    private float mFrameOpacity = 1;
    // 替换图片
    private boolean mReplaceFlag = false;
    /**
     * Decoded lazily the first time setReplaceFlag enables the flag and kept afterwards, even when
     * the flag is turned off again.
     */
    private Bitmap mReplaceIcon = null;

    // 额外扩展区域像素
    private float[] mExtraExpandSize;

    // 是否区域插值


    private boolean mIsAreaInterpolation = false;
    //右下角填充的像素
    private int mFillRBPadding = 2;

    /**
     * Shared by every draw call in this view; drawImageShadow and drawImageProjection set a colour
     * filter on it temporarily and must clear it so later bitmaps are drawn untinted.
     */
    private Paint mImagePaint = null;

    public Bitmap getMaskBitmap()
    {
        return mMaskBitmap;
    }

    public int getDisplayMode()
    {
        return mDisplayMode;
    }

    public Rect getFrameStretchRect()
    {
        return mFrameStretchRect;
    }

    public float getFrameScale()
    {
        return mFrameScale;
    }

    public Rect getFrameDisplayRect()
    {
        return mFrameDisplayRect;
    }

    public Bitmap getFrameBitmap()
    {
        return mFrameBitmap;
    }

    public CanvasImageView(Context context)
    {
        this(context, null);
    }

    public CanvasImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CanvasImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        // Bitmap filtering stays off on the shared paint, while anti-aliasing and dithering are
        // on; the extra expand margins start at zero and are stored in the order left, top, right,
        // bottom, matching setExtraExpandSize.
        super(context, attrs, defStyleAttr);
        mImagePaint = new Paint();
        mImagePaint.setAntiAlias(true);
        mImagePaint.setDither(true);
        mImagePaint.setFilterBitmap(false);
        mExtraExpandSize = new float[]{0.0f, 0.0f, 0.0f, 0.0f};
    }

    // 更新图片数据
    public void setContentBitmap(Bitmap bitmap)
    {
        // A null bitmap leaves the earlier derived bitmaps untouched because
        // updateImageRenderBitmaps skips everything without content, but onDraw then draws
        // nothing.
        mContentBitmap = bitmap;
        updateImageRenderBitmaps();
        requestMeasureAndInvalidate();
    }

    public Bitmap getContentBitmap()
    {
        return mContentBitmap;
    }

    public Bitmap getContentTransformBitmap()
    {
        return mTransformBitmap;
    }

    //更新图片位置
    public void setContentPosition(float pox_x, float pos_y)
    {
        mContentPosX = pox_x;
        mContentPosY = pos_y;
        updateImageRenderBitmaps();
        requestMeasureAndInvalidate();
    }

    // 设置图片规格
    @Override
    public void setContentDimension(float width, float height)
    {
        // Overrides the inherited size setter so the transformed bitmap is rebuilt at the new
        // size; a zero width or height makes the rebuild a no-op and keeps the previous bitmaps.
        mContentWidth = width;
        mContentHeight = height;
        updateImageRenderBitmaps();
        requestMeasureAndInvalidate();
    }

    // 旋转图片
    public void setContentRotate(float rotate)
    {
        mContentRotate = rotate;
        updateImageRenderBitmaps();
        requestMeasureAndInvalidate();
    }

    // 设置图片缩放
    public void setContentScale(float scale)
    {
        mContentScale = scale;
        updateImageRenderBitmaps();
        requestMeasureAndInvalidate();
    }

    // 设置蒙板图片mask
    public void setMaskBitmap(Bitmap bitmap)
    {
        // The highlight copy is only refreshed while mask mode is active; in other modes it is
        // built later when setDisplayMode switches to mask mode.
        mMaskBitmap = bitmap;
        // 更新蒙板高亮图片
        if (DISPLAY_MODE_MASK == mDisplayMode && null != mMaskBitmap &&
                mMaskBitmap.getWidth() > 0 && mMaskBitmap.getHeight() > 0)
        {
            mColorMaskBitmap = ImageUtil.setSolidColor(mMaskBitmap,
                    ConvertUtil.convertColorToInt(MASK_HIGHLIGHT_COLOR));
        }
        updateImageRenderBitmaps();
        requestMeasureAndInvalidate();
    }

    // 图片九宫格拉伸
    public void setContentNinePatch(int ninePatchMode, Rect ninePatchRect, float ninePatchScale)
    {
        mNinePatchMode = ninePatchMode;
        mNinePatchRect = ninePatchRect;
        mNinePatchScale = ninePatchScale;
        updateImageRenderBitmaps();
        requestMeasureAndInvalidate();
    }

    // 设置图片显示模式
    public void setDisplayMode(int displayMode)
    {
        // Unknown modes are ignored, so mDisplayMode only ever holds one of the three constants.
        if (DISPLAY_MODE_FULL_EFFECT != displayMode &&
            DISPLAY_MODE_NO_EFFECT != displayMode &&
            DISPLAY_MODE_MASK != displayMode)
        {
            return;
        }

        mDisplayMode = displayMode;
        if (DISPLAY_MODE_FULL_EFFECT == mDisplayMode)
        {
            // Effect bitmaps are only rebuilt while in full-effect mode, so switching back here
            // must rebuild them to pick up any transform changes made meanwhile.
            updateImageRenderBitmaps();
        }
        // 显示蒙板
        else if (DISPLAY_MODE_MASK == mDisplayMode)
        {
            // An empty or missing mask leaves the previous highlight bitmap in place.
            if (null != mMaskBitmap && mMaskBitmap.getWidth() > 0 && mMaskBitmap.getHeight() > 0)
            {
                mColorMaskBitmap = ImageUtil.setSolidColor(mMaskBitmap,ConvertUtil.convertColorToInt(MASK_HIGHLIGHT_COLOR));
            }
        }
        requestMeasureAndInvalidate();
    }

    // 设置颜色
    public void setImageColour(int type, int[] colors, float[] positions, float angle)
    {
        // The colour bitmap is rebuilt only under the same validity rule that drawImageEffectLayer
        // uses to pick it: a solid colour needs at least one value, and a gradient needs as many
        // positions as colours. Otherwise the stored type fails that rule and the old bitmap is
        // simply not drawn.
        setContentColour(type, colors, positions, angle);
        if (null != mTransformBitmap && ((COLOR_SOLID == type && null != colors && colors.length >= 1) ||
            (COLOR_GRADIENT == type &&
            null != colors && null != positions && colors.length == positions.length)))
        {
            mColorBitmap = getColorBitmap(mTransformBitmap, type, colors, positions, angle);
        }
        requestMeasureAndInvalidate();
    }

    //设置边框
    public void setImageStroke(int type, float width, int color)
    {
        setContentStroke(type, width, color);
        if (null != mTransformBitmap)
        {
            // getStrokeBitmap returns null for a width of 0 or below, which removes the stroke
            // from the next draw.
            mStrokeBitmap = getStrokeBitmap(mTransformBitmap, type, width, color);
        }
        requestMeasureAndInvalidate();
    }

    //设置阴影
    public void setImageShadow(float dx, float dy, float blur, int color)
    {
        setContentShadow(dx, dy, blur, color);
        if (null != mTransformBitmap)
        {
            // A negative blur yields a null shadow bitmap, and drawImageEffectLayer also skips
            // shadows with a negative blur.
            mShadowBitmap = getShadowBitmap(mTransformBitmap, blur);
        }
        requestMeasureAndInvalidate();
    }

    //设置图片应用纹理
    public void setImageTexture(int textureMode, Bitmap textureBitmap)
    {
        setContentTexture(textureMode, textureBitmap);
        if (null != mTransformBitmap)
        {
            // An unknown texture mode or a null texture gives a null result, so drawing falls back
            // to the colour or plain image.
            mTextureApplyBitmap = getTextureApplyBitmap(mTransformBitmap, textureMode, textureBitmap);
        }
        requestMeasureAndInvalidate();
    }

    //图片应用倒影
    public void setImageReflection(float gap, float opacity, float fade)
    {
        setContentReflection(gap, opacity, fade);
        if (null != mTransformBitmap)
        {
            // The reflection is cut to the opaque rows recorded in the contour ROI, so transparent
            // bands above and below the image are not mirrored.
            mReflectionBitmap = getReflectionBitmap(mTransformBitmap, mTransformBitmapCoutoursROI,
                    opacity, fade);
        }
        requestMeasureAndInvalidate();
    }

    //图片应用投影
    public void setImageProjection(float blur, int color, float angle, float distance)
    {
        // Projection settings live in this class rather than the base; getEffectLayerExpandSize
        // reads them to reserve room, and onDraw only draws the projection while the length scale
        // is above 0.
        mProjectionBlur = blur;
        mProjectionColor = color;
        mProjectionAngle = angle;
        mProjectionLengthScale = distance;
        if (null != mTransformBitmap)
        {
            mProjectionBitmap = getProjectionBitmap(mTransformBitmap, mTransformBitmapCoutoursROI,
                    blur, angle, distance);
        }
        requestMeasureAndInvalidate();
    }

    //图片应用边框
    public void setImageFrame(int frameMode, Bitmap frameBitmap, Rect frameStretchRect,
                              Rect frameDisplayRect, float frameScale, float frameOpacity)
    {
        boolean needUpdate = false;
        // Rebuild only when something used by getTransformBitmap's frame step changes: mode, frame
        // bitmap reference, scale, or the display rect. A null stored display rect also forces a
        // rebuild, so the first call always rebuilds. Changes to the stretch rect or opacity alone
        // only need a redraw.
        if (mFrameMode != frameMode || mFrameBitmap != frameBitmap ||
            mFrameScale != frameScale || (null == mFrameDisplayRect || (null != mFrameDisplayRect &&
                !mFrameDisplayRect.equals(frameDisplayRect))))
        {
            needUpdate = true;
        }

        mFrameMode = frameMode;
        mFrameBitmap = frameBitmap;
        mFrameStretchRect = frameStretchRect;
        mFrameDisplayRect = frameDisplayRect;
        mFrameScale = frameScale;
        mFrameOpacity = frameOpacity;
        if (needUpdate)
        {
            updateImageRenderBitmaps();
        }
        requestMeasureAndInvalidate();
    }

    /**
     * Replaces the extra layers; a null list just clears them. Each layer's transformed bitmap
     * comes from the current content position, rotation, scale and nine-patch settings with that
     * layer's own mask, but with no frame and no area interpolation, and its stroke, colour,
     * shadow and texture bitmaps are derived from it.
     */
    public void setImageEffectLayers(List<ImageEffectLayer> effecLayerList)
    {
        // 清除旧的图片层效果
        clearContentEffectLayers();
        // 重新设置新的图片层效果
        if (null != effecLayerList)
        {
            // Each layer is computed before it is added, so the layer list only ever holds layers
            // whose bitmaps were built from the current content parameters.
            Iterator<ImageEffectLayer> iter = effecLayerList.iterator();
            while (iter.hasNext())
            {
                ImageEffectLayer effectLayer = iter.next();
                // 转换图片
                effectLayer.transformBitmap = getTransformBitmap(mContentBitmap, mContentWidth, mContentHeight,
                        mContentPosX, mContentPosY, mContentRotate, mContentScale, mNinePatchMode,
                        mNinePatchRect, mNinePatchScale, effectLayer.maskBitmap, null, null, 1.0f, false);
                // 描边
                effectLayer.strokeBitmap = getStrokeBitmap(effectLayer.transformBitmap, effectLayer.strokeType,
                        effectLayer.strokeWidth, effectLayer.strokeColor);
                // 颜色
                effectLayer.colorBitmap = getColorBitmap(effectLayer.transformBitmap, effectLayer.colorType,
                        effectLayer.colorValues, effectLayer.colorPositions, effectLayer.colorDirection);
                // 阴影
                effectLayer.shadowBitmap = getShadowBitmap(effectLayer.transformBitmap, effectLayer.shadowBlur);
                // 纹理
                effectLayer.textureApplyBitmap = getTextureApplyBitmap(effectLayer.transformBitmap,
                                                effectLayer.textureMode, effectLayer.textureBitmap);
                addContentEffectLayer(effectLayer);
            }
        }
        requestMeasureAndInvalidate();
    }

    public void clearImageEffectLayers()
    {
        clearContentEffectLayers();
        requestMeasureAndInvalidate();
    }

    // 设置是否插值
    public void setIsAreaInterpolation(boolean isAreaInterpolation)
    {
        // Only stored; it takes effect at the next rebuild of the transformed bitmap and at the
        // next draw of the frame, since no redraw is requested here.
        mIsAreaInterpolation = isAreaInterpolation;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Nothing is drawn until a content bitmap exists, whatever the display mode.
        if (null == mContentBitmap)
        {
            return;
        }

        if (DISPLAY_MODE_FULL_EFFECT == mDisplayMode)
        {
            //绘制上一层的效果
            if (null != mEffectLayerList)
            {
                // Layers are drawn from the last index to the first, so index 0 ends up above the
                // other layers; all of them sit under the projection and the main image drawn
                // next.
                for(int i = mEffectLayerList.size() - 1; i >= 0; i--)
                {
                    drawImageEffectLayer(canvas, (ImageEffectLayer)mEffectLayerList.get(i));
                }
            }
            //绘制投影
            if(null != mProjectionBitmap && mProjectionLengthScale > 0)
            {
                // The bitmap is already null when the length is 0 or below; the extra check also
                // stops a bitmap left from an earlier length from being drawn.
                drawImageProjection(canvas, mProjectionBitmap,
                        mProjectionBlur, mProjectionAngle, mProjectionLengthScale, mProjectionColor);
            }
            //绘制原始的图
            ImageEffectLayer layer = new ImageEffectLayer();
            // The main image's state is packed into a temporary layer with no offset, so the same
            // drawImageEffectLayer routine handles shadow, fill choice, stroke and reflection for
            // both the main image and the extra layers.
            layer.layerDx = 0;
            layer.layerDy = 0;
            layer.maskBitmap = mMaskBitmap;
            layer.transformBitmap = mTransformBitmap;
            layer.colorType = mColorType;
            layer.colorValues = mColorValues;
            layer.colorPositions = mColorPositions;
            layer.colorDirection = mColorDirection;
            layer.colorBitmap = mColorBitmap;
            layer.strokeType = mStrokeType;
            layer.strokeWidth = mStrokeWidth;
            layer.strokeColor = mStrokeColor;
            layer.strokeBitmap = mStrokeBitmap;
            layer.shadowDx = mShadowDx;
            layer.shadowDy = mShadowDy;
            layer.shadowBlur = mShadowBlur;
            layer.shadowColor = mShadowColor;
            layer.shadowBitmap = mShadowBitmap;
            layer.textureMode = mTextureMode;
            layer.textureBitmap = mTextureBitmap;
            layer.textureApplyBitmap = mTextureApplyBitmap;
            layer.reflectionGap = mReflectionGap;
            layer.reflectionOpacity = mReflectionOpacity;
            layer.reflectionFade = mReflectionFade;
            layer.reflectionBitmap = mReflectionBitmap;
            drawImageEffectLayer(canvas, layer);

            // 绘制图片的边框
            if (null != mFrameBitmap && null != mFrameStretchRect && mFrameScale > 0)
            {
                // With area interpolation and both sides under 6000, the frame is first drawn into
                // an offscreen bitmap sized to the content, with each side truncated to a whole
                // pixel, e.g. 300.7 becomes 300. That bitmap is then placed at the expansion
                // offset with the shared paint.
                if (mIsAreaInterpolation && mContentWidth < 6000 && mContentHeight < 6000)  //区域插值时先绘制到离屏位图
                {
                    float width = mContentWidth;
                    float height= mContentHeight;
                    Bitmap bitmap = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
                    Canvas canvas1 =  new Canvas(bitmap);
                    CanvasHelper.drawBitmapNinePatch(canvas1,
                            mFrameMode,mFrameBitmap,mFrameStretchRect, mFrameScale, mFrameOpacity);
                    canvas.drawBitmap(bitmap, mContentExpandSize[0], mContentExpandSize[1], mImagePaint);
                } else
                {
                    // Save, translate, clip and restore keep the frame's nine-patch inside the
                    // content rectangle at the expansion offset, and undo that state so later
                    // draws use the original canvas.
                    canvas.save();
                    canvas.translate(mContentExpandSize[0], mContentExpandSize[1]);
                    canvas.clipRect(0, 0, mContentWidth, mContentHeight);
                    CanvasHelper.drawBitmapNinePatch(canvas,
                            mFrameMode,mFrameBitmap,mFrameStretchRect, mFrameScale, mFrameOpacity);
                    canvas.restore();
                }
            }

            //绘制替换标志
            if (mReplaceFlag && null != mReplaceIcon)
            {
                // Drawn last so the darkened overlay and the icon cover the framed image.
                drawImageReplaceFlag(canvas);
            }

        }
        // 只显示原内容，无变换效果
        else if (DISPLAY_MODE_NO_EFFECT == mDisplayMode || DISPLAY_MODE_MASK == mDisplayMode)
        {
            // Cover scale: the larger of the width and height ratios, so the scaled bitmap fills
            // the content in both directions. E.g. a 1000x500 bitmap in 200x200 content gives
            // max(0.2, 0.4) = 0.4, which makes it 400x200. A new scaled bitmap is created on every
            // draw in these modes.
            float scaleRatio = mContentWidth / mContentBitmap.getWidth();
            if (scaleRatio < mContentHeight / mContentBitmap.getHeight())
            {
                scaleRatio = mContentHeight / mContentBitmap.getHeight();
            }

            Bitmap contentBitmap = Bitmap.createScaledBitmap(mContentBitmap,
                    (int) (mContentBitmap.getWidth() * scaleRatio), (int)(mContentBitmap.getHeight() * scaleRatio), true);
            // The position is scaled by the same ratio because it is stored in source pixels;
            // getTransformMatrix then applies its own cover fit, which is close to 1 here since
            // the bitmap was already scaled.
            Matrix matrix = getTransformMatrix(contentBitmap, mContentWidth, mContentHeight,
                    mContentPosX * scaleRatio, mContentPosY * scaleRatio, mContentRotate, mContentScale);
            matrix.postTranslate(mContentExpandSize[0], mContentExpandSize[1]);
            canvas.drawBitmap(contentBitmap, matrix, mImagePaint);

            // 高亮显示蒙板
            if (DISPLAY_MODE_MASK == mDisplayMode && null != mColorMaskBitmap)
            {
                // The mask matrix stretches the highlight over the whole content rectangle on each
                // axis independently, matching how the mask was laid out in getTransformBitmap.
                matrix = getMaskTransformMatrix(mColorMaskBitmap, mContentWidth, mContentHeight);
                matrix.postTranslate(mContentExpandSize[0], mContentExpandSize[1]);
                canvas.drawBitmap(mColorMaskBitmap, matrix, mImagePaint);
            }
        }
    }

    //绘制投影
    private void drawImageProjection(Canvas canvas, Bitmap projectionBitmap,
                                    float blur, float angle, float distance, int projectionColor)
    {
        Matrix matrix = new Matrix();
        // Maps transformed-bitmap pixels back to content units; both ratios are 1 when the
        // transformed bitmap was built at content size.
        float scaleX = mContentWidth / mTransformBitmap.getWidth();
        float scaleY = mContentHeight / mTransformBitmap.getHeight();
        if (null != mTransformBitmap)
        {
            matrix.postScale(scaleX, scaleY);
        }
        matrix.postTranslate(mContentExpandSize[0], mContentExpandSize[1]);

        // Brings any angle into [0, 360), e.g. -450 becomes -90 and then 270, so that the quadrant
        // tests below cover every input.
        while(angle < 0){
            angle += 360;
        }
        angle = angle % 360;
        // The cosine gives the horizontal and the sine the vertical direction of the projection,
        // and their signs decide which quadrant branch applies.
        double radian = angle / 180f * Math.PI;
        float x = (float) Math.cos(radian);
        float y = (float) Math.sin(radian);
        float projectionHeight = mContentHeight;
        // ROI index 1 is used as the first opaque row and index 3 as the count of opaque rows.
        // When they are set, the projection height is the opaque part only, and the bitmap is
        // lifted by the transparent band below it. E.g. height 400, top 50 and 300 rows lift it by
        // (400 - 350) * scaleY.
        if (null != mTransformBitmapCoutoursROI && (mTransformBitmapCoutoursROI[1] != 0 || mTransformBitmapCoutoursROI[3] != 0)) {
            projectionHeight = scaleY * mTransformBitmapCoutoursROI[3];
            matrix.postTranslate(0, -scaleY * (mTransformBitmap.getHeight()
                    - (mTransformBitmapCoutoursROI[1] + mTransformBitmapCoutoursROI[3])));
        }

        // Quadrant placement: under 90 degrees the projection starts at the content's bottom edge;
        // from 90 to 180 it also moves left by |cos| * height * distance, since cos is negative
        // there; from 180 to 270 it moves left and up by |sin| * height * length scale; from 270
        // to 360 it only moves up.
        if(angle >= 0 && angle < 90 ) {
            matrix.postTranslate(0, mContentHeight);
        }
        else if(angle >= 90 && angle < 180){
            matrix.postTranslate(x * projectionHeight * distance, mContentHeight);
        }
        else if(angle >= 180 && angle < 270){
            matrix.postTranslate(x * projectionHeight * distance,
                    mContentHeight - Math.abs(y * (projectionHeight * mProjectionLengthScale)));
        }
        else if(angle >= 270 && angle < 360){
            matrix.postTranslate(0, mContentHeight - Math.abs(y * (projectionHeight * mProjectionLengthScale)));
        }

        // Negative blur counts as 0; the bitmap is moved up and left by the blur amount on both
        // axes.
        blur = -Math.max(blur,0f);
        matrix.postTranslate(blur,blur);

        int originColor = mImagePaint.getColor();
        // SRC_IN keeps the projection bitmap's alpha and replaces its colour with projectionColor;
        // the filter is cleared afterwards because mImagePaint is shared with every other draw.
        mImagePaint.setColorFilter(new PorterDuffColorFilter(projectionColor, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(projectionBitmap, matrix, mImagePaint);
        mImagePaint.setColorFilter(null);
        mImagePaint.setColor(originColor);
    }

    //绘制原始的图
    private void drawImageEffectLayer(Canvas canvas, ImageEffectLayer effectLayer)
    {
        // Fill padding and a frame are exclusive, so the padding is only subtracted when
        // isNeedFillRBPixels says the transformed bitmap was built with it.
        boolean needFillRBPixel = isNeedFillRBPixels();

        Matrix matrix = new Matrix();
        if (null != effectLayer.transformBitmap)
        {
            // The scale ignores the padding columns and rows, so the image part maps exactly onto
            // the content size and the padding spills into the right/bottom margin. E.g. for
            // 300x200 content the bitmap is 302x202, and the scale is 300/300 = 1 on x and 200/200
            // = 1 on y.
            matrix.postScale(mContentWidth / (effectLayer.transformBitmap.getWidth() - (needFillRBPixel ? mFillRBPadding : 0)),
                    mContentHeight / (effectLayer.transformBitmap.getHeight() - (needFillRBPixel ? mFillRBPadding : 0)));
        }
        // Layer offset plus the inherited left/top expansion margin places every layer relative to
        // the same content origin.
        matrix.postTranslate(effectLayer.layerDx + mContentExpandSize[0], effectLayer.layerDy + mContentExpandSize[1]);

        // 阴影绘制
        if (effectLayer.shadowBlur >= 0 && null != effectLayer.shadowBitmap)
        {
            // The shadow is drawn first so it stays under the image, the stroke and the reflection
            // drawn afterwards.
            drawImageShadow(canvas, effectLayer.shadowBitmap, matrix, effectLayer.shadowBlur,
                    effectLayer.shadowDx, effectLayer.shadowDy, effectLayer.shadowColor);
        }

        //绘制图片
        Bitmap effectBitmap = null;
        // Fill priority: an applied texture wins, then a colour fill that passes the same validity
        // rule as setImageColour, then the plain transformed image.
        if (null != effectLayer.textureApplyBitmap && effectLayer.textureMode != -1 && null != effectLayer.textureBitmap)
        {
            effectBitmap = effectLayer.textureApplyBitmap;
        }
        else if (null != effectLayer.colorBitmap &&
                ((COLOR_SOLID == effectLayer.colorType &&
                        null != effectLayer.colorValues && effectLayer.colorValues.length >= 1) || (
                        COLOR_GRADIENT == effectLayer.colorType &&
                                null != effectLayer.colorValues && null != effectLayer.colorPositions &&
                                effectLayer.colorValues.length == effectLayer.colorPositions.length)))
        {
            effectBitmap = effectLayer.colorBitmap;
        }
        else if (null != effectLayer.transformBitmap)
        {
            effectBitmap = effectLayer.transformBitmap;
        }
        if (null != effectBitmap)
        {
            canvas.drawBitmap(effectBitmap, matrix, mImagePaint);
        }

        //绘制描边
        if (null != effectLayer.strokeBitmap && effectLayer.strokeWidth > 0)
        {
            // The stroke is drawn after the fill so it covers the image edges; a width of 0 or
            // below draws no stroke even if an old bitmap remains.
            drawImageStroke(canvas, effectLayer.strokeBitmap, matrix,
                    effectLayer.strokeType, effectLayer.strokeWidth);
        }

        //绘制倒影
        if(null != effectLayer.reflectionBitmap && effectLayer.reflectionFade>0)
        {
            // A fade of 0 or below hides the reflection, matching getReflectionBitmap, which
            // builds nothing in that case.
            drawImageReflection(canvas, effectLayer.reflectionBitmap, matrix, effectLayer.reflectionGap);
        }
    }

    //绘制倒影
    private void drawImageReflection(Canvas canvas, Bitmap reflectionBitmap, Matrix matrix,
                                     float gap) {
        // The layer matrix is copied so the caller's matrix stays unchanged for the later draws.
        Matrix reflectionMatrix = new Matrix(matrix);
        // Like the projection, the reflection is first lifted by the transparent band below the
        // opaque rows and then moved down by the content height plus the gap, so it starts gap
        // units below the visible bottom of the image.
        if(null != mTransformBitmapCoutoursROI && (mTransformBitmapCoutoursROI[1] != 0 || mTransformBitmapCoutoursROI[3] != 0)){
            float scaleY = mContentHeight / (float) mTransformBitmap.getHeight();
            reflectionMatrix.postTranslate(0, -scaleY * (mTransformBitmap.getHeight()
                    - (mTransformBitmapCoutoursROI[1] + mTransformBitmapCoutoursROI[3])));
        }
        reflectionMatrix.postTranslate(0, mContentHeight + gap);
        canvas.drawBitmap(reflectionBitmap, reflectionMatrix, mImagePaint);
    }


    //绘制图片描边
    private void drawImageStroke(Canvas canvas,Bitmap strokeBitmap, Matrix matrix,
                                 int strokeType,float strokeWidth)
    {
        // Centre strokes are moved up and left by half the width and outer strokes by the full
        // width; any other type is drawn at the image's own position.
        Matrix strokeMatrix = new Matrix(matrix);
        if (STROKE_CENTER == strokeType)
        {
            strokeMatrix.postTranslate(-strokeWidth / 2.f, -strokeWidth / 2.f);
        }
        else if (STROKE_OUTER == strokeType)
        {
            strokeMatrix.postTranslate(-strokeWidth, -strokeWidth);
        }
        canvas.drawBitmap(strokeBitmap, strokeMatrix, mImagePaint);
    }

    // 绘制图片替换标志
    private void drawImageReplaceFlag(Canvas canvas)
    {
        // Without a transformed bitmap there is no shape to darken, so the icon is skipped too.
        if (null == mTransformBitmap)
        {
            return;
        }

        //图片画布转换矩阵
        Matrix contentCanvasMatrix = new Matrix();
        // Maps the transformed bitmap onto the content rectangle at the expansion offset.
        contentCanvasMatrix.postScale(mContentWidth / mTransformBitmap.getWidth(),
                mContentHeight / mTransformBitmap.getHeight());
        contentCanvasMatrix.postTranslate(mContentExpandSize[0], mContentExpandSize[1]);
        //绘制图片的蒙版
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // SRC_IN paints the fixed ARGB colour only where the transformed image has alpha, so the
        // darkening follows the image's shape rather than covering the whole rectangle.
        paint.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#80000000"),
                PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(mTransformBitmap, contentCanvasMatrix, paint);

        //绘制替换图标
        //图片替换图标的源矩形区域
        Rect iconSrcRect = new Rect(0, 0, mReplaceIcon.getWidth(), mReplaceIcon.getHeight());
        // The icon is only drawn when both its source rect and its computed target rect are
        // non-empty; the null paint uses default drawing.
        RectF replaceRect = getReplaceRect();
        if (null != mReplaceIcon && !iconSrcRect.isEmpty() && !replaceRect.isEmpty())
        {
            canvas.drawBitmap(mReplaceIcon, iconSrcRect, replaceRect, null);
        }
    }

    //绘制阴影
    private void drawImageShadow(Canvas canvas,Bitmap shadowBitmap, Matrix matrix,float shadowBlur,
                                 float shadowDx,float shadowDy,int color)
    {
        int originColor = mImagePaint.getColor();
        // Tints the shadow bitmap with the shadow colour while keeping its alpha; the filter must
        // be cleared afterwards because the paint is shared.
        mImagePaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        Matrix shadowMatrix = new Matrix(matrix);
        // Moves the shadow by its offset and then back up and left by the blur amount.
        shadowMatrix.postTranslate(shadowDx - shadowBlur, shadowDy - shadowBlur);
        canvas.drawBitmap(shadowBitmap, shadowMatrix, mImagePaint);
        mImagePaint.setColorFilter(null);
        mImagePaint.setColor(originColor);
    }

    //更新图片渲染的一系列图片
    protected void updateImageRenderBitmaps()
    {
        // Without content or with a zero size nothing is rebuilt, so the previous derived bitmaps
        // stay as they were.
        if (null != mContentBitmap && 0 != mContentWidth && 0 != mContentHeight)
        {
            // 转换图片
            mTransformBitmap = getTransformBitmap(mContentBitmap, mContentWidth, mContentHeight,
                    mContentPosX, mContentPosY, mContentRotate, mContentScale, mNinePatchMode,
                    mNinePatchRect, mNinePatchScale, mMaskBitmap,
                    mFrameBitmap, mFrameDisplayRect, mFrameScale, mIsAreaInterpolation);
            // A fresh ROI array is filled by the native call each time; indices 1 and 3 are read
            // elsewhere as the top row and row count of the opaque area.
            mTransformBitmapCoutoursROI = new int[]{0, 0, 0, 0};
            NativeImageUtils.getWholeCoutoursROI(mTransformBitmap, mTransformBitmapCoutoursROI);

            // 只处理全特效显示的效果逻辑
            if (DISPLAY_MODE_FULL_EFFECT == mDisplayMode)
            {
                // 描边
                mStrokeBitmap = getStrokeBitmap(mTransformBitmap, mStrokeType,
                        mStrokeWidth, mStrokeColor);
                // 阴影
                mShadowBitmap = getShadowBitmap(mTransformBitmap, mShadowBlur);
                // 颜色
                mColorBitmap = getColorBitmap(mTransformBitmap, mColorType,
                        mColorValues, mColorPositions, mColorDirection);
                //纹理
                mTextureApplyBitmap = getTextureApplyBitmap(mTransformBitmap, mTextureMode, mTextureBitmap);
                //倒影
                mReflectionBitmap = getReflectionBitmap(mTransformBitmap, mTransformBitmapCoutoursROI,
                        mReflectionOpacity, mReflectionFade);
                //投影
                mProjectionBitmap = getProjectionBitmap(mTransformBitmap, mTransformBitmapCoutoursROI,
                        mProjectionBlur, mProjectionAngle, mProjectionLengthScale);
                // Extra layers are rebuilt from the current content parameters with their own
                // masks but without a frame or area interpolation. The cast requires every entry
                // in the inherited list to be an ImageEffectLayer, otherwise a ClassCastException
                // is thrown.
                if (null != mEffectLayerList)
                {
                    Iterator<EffectLayer> iter = mEffectLayerList.iterator();
                    while (iter.hasNext())
                    {
                        ImageEffectLayer effectLayer = (ImageEffectLayer) iter.next();
                        // 转换图片
                        effectLayer.transformBitmap = getTransformBitmap(mContentBitmap, mContentWidth, mContentHeight,
                                mContentPosX, mContentPosY, mContentRotate, mContentScale, mNinePatchMode,
                                mNinePatchRect, mNinePatchScale, effectLayer.maskBitmap,
                                null, null, 1.0f, false);
                        // 描边
                        effectLayer.strokeBitmap = getStrokeBitmap(effectLayer.transformBitmap, effectLayer.strokeType,
                                effectLayer.strokeWidth, effectLayer.strokeColor);
                        // 颜色
                        effectLayer.colorBitmap = getColorBitmap(effectLayer.transformBitmap, effectLayer.colorType,
                                effectLayer.colorValues, effectLayer.colorPositions, effectLayer.colorDirection);
                        // 阴影
                        effectLayer.shadowBitmap = getShadowBitmap(effectLayer.transformBitmap, effectLayer.shadowBlur);
                        // 纹理
                        effectLayer.textureApplyBitmap = getTextureApplyBitmap(effectLayer.transformBitmap,
                                        effectLayer.textureMode, effectLayer.textureBitmap);
                    }
                }
            }
        }
    }

    //获取完全转换后的图
    private Bitmap getTransformBitmap(Bitmap contentBitmap,
                                      float contentWidth,
                                      float contentHeight,
                                      float contentPosX,
                                      float contentPosY,
                                      float contentRotate,
                                      float contentScale,
                                      int ninePatchMode,
                                      Rect ninePatchRect,
                                      float ninePatchScale,
                                      Bitmap maskBitmap,
                                      Bitmap frameBitmap,
                                      Rect frameDisplayRect,
                                      float frameScale,
                                      boolean isAreaInterpolation){
        // Returns null for missing content or a non-positive size; every derived-bitmap helper
        // then returns null too.
        if (null == contentBitmap || contentWidth <= 0 || contentHeight <= 0)
        {
            return null;
        }

        Bitmap transformBitmap = null;
        //区域拉伸的内容尺寸
        float areaContentWidth = Math.round(contentWidth);
        // The target area starts as the content size rounded to whole pixels and may shrink below
        // to respect mTransformBitmapMaxSize.
        float areaContentHeight = Math.round(contentHeight);

        // 九宫格拉伸图片
        if ((NINE_PATCH_STRETCH == ninePatchMode || NINE_PATCH_REPEAT == ninePatchMode) &&
                null != ninePatchRect && !ninePatchRect.isEmpty() && ninePatchScale > 0)
        {
            // 缩放九宫格拉伸点数据
            Bitmap scaleBitmap = ImageUtil.scaleBitmap(contentBitmap, ninePatchScale, ninePatchScale);
            // Scales the stretch rect with the bitmap, e.g. (10, 10, 90, 90) at 0.5 becomes (5, 5,
            // 45, 45). This path applies neither position, rotation, content scale nor mask.
            Rect scaleNinePatch = new Rect((int) (ninePatchRect.left * ninePatchScale), (int) (ninePatchRect.top * ninePatchScale),
                    (int) (ninePatchRect.right * ninePatchScale), (int) (ninePatchRect.bottom * ninePatchScale));
            Rect scaleSrcRect = new Rect(0, 0, scaleBitmap.getWidth(), scaleBitmap.getHeight());
            // A stretch rect that no longer fits inside the scaled bitmap is replaced by the whole
            // bitmap.
            if (!scaleSrcRect.contains(scaleNinePatch))
            {
                scaleNinePatch.set(scaleSrcRect);
            }

            // 对图片进行九宫格拉伸
            transformBitmap = ImageUtil.setNinePatch(ninePatchMode, scaleBitmap,
                    (int) areaContentWidth, (int) areaContentHeight, scaleNinePatch);
        }
        else
        {
            //计算区域拉伸的尺寸限制
            if (mTransformBitmapMaxSize > 0)
            {
                // The size limit is the smaller of the source's longer side and
                // mTransformBitmapMaxSize. Content larger than that is scaled down with its aspect
                // kept. E.g. a 1500x1000 source in 3000x1500 content gives limit 1500 and ratio
                // min(0.5, 1.0) = 0.5, so the area is 1500x750. A limit of 0 or below disables
                // this.
                float maxSize = Math.min(Math.max(contentBitmap.getWidth(), contentBitmap.getHeight()),
                        mTransformBitmapMaxSize);
                if (contentWidth > maxSize || contentHeight > maxSize)
                {
                    float scaleRatio = Math.min(maxSize/contentWidth,maxSize/contentHeight);
                    areaContentWidth = Math.round(contentWidth * scaleRatio);
                    areaContentHeight = Math.round(contentHeight * scaleRatio);
                }
            }

            //生成矩阵
            float areaScale = Math.max(areaContentWidth / contentBitmap.getWidth(), areaContentHeight / contentBitmap.getHeight());
            // areaScale is the cover ratio from source pixels to the area, e.g. a 1500x1000 source
            // in a 1500x750 area gives max(1.0, 0.75) = 1.0; it also converts the stored position
            // into area pixels.
            Matrix transformMatrix;

            //以下为插值处理
            Bitmap contentBitmapInter = contentBitmap;
            // The size the source would have after the cover ratio and content scale; the
            // pre-resize below produces exactly this size.
            int scaleWidth =(int) (contentBitmap.getWidth() * areaScale * contentScale);
            int scaleHeight =(int) (contentBitmap.getHeight() * areaScale * contentScale);
            boolean keepMatrix = true;
            if(isAreaInterpolation && scaleWidth > 0 &&  scaleHeight > 0
                    && contentBitmap.getWidth() > scaleWidth * 2 && contentBitmap.getHeight() > scaleHeight * 2){
                // Taken only with area interpolation when the source is more than twice the target
                // size on both sides. The native routine resizes it into a new bitmap of the
                // target size, so the matrix then only rotates about that bitmap's centre, moves
                // by the scaled position and centres it in the area.
                keepMatrix = false;
                contentBitmapInter = Bitmap.createBitmap(scaleWidth, scaleHeight, Bitmap.Config.ARGB_8888);
                NativeImageUtils.resizeBitmap(mContentBitmap, contentBitmapInter, scaleWidth, scaleHeight, 3);
                transformMatrix = new Matrix();
                transformMatrix.postRotate(contentRotate, scaleWidth / 2f, scaleHeight / 2f);
                transformMatrix.postTranslate(contentPosX  * areaScale, contentPosY * areaScale);
                transformMatrix.postTranslate((areaContentWidth - contentBitmapInter.getWidth()) / 2f,
                        (areaContentHeight - contentBitmapInter.getHeight()) / 2f);
            }else{
                // Otherwise the full scale, rotate, move and cover-fit matrix works directly on
                // the original bitmap.
                transformMatrix = getTransformMatrix(contentBitmap, areaContentWidth, areaContentHeight,
                        contentPosX * areaScale, contentPosY * areaScale, contentRotate, contentScale);
            }



            //生成遮罩矩阵
            Matrix maskTransformMatrix = null;
            // The mask is stretched over the whole area, so it stays fixed in output space while
            // the image moves under it.
            if (null != maskBitmap)
            {
                maskTransformMatrix = getMaskTransformMatrix(maskBitmap, areaContentWidth, areaContentHeight);
            }

            // With fill padding the output is mFillRBPadding pixels wider and taller on the right
            // and bottom; drawImageEffectLayer and getEffectLayerExpandSize both account for those
            // pixels.
            if (isNeedFillRBPixels()) {  //变换图右下两边填充mFillRBPadding个像素
                transformBitmap = ImageUtil.setTransformWithMask(contentBitmapInter,
                        (int) (areaContentWidth + mFillRBPadding), (int) (areaContentHeight + mFillRBPadding),
                        transformMatrix, maskBitmap, maskTransformMatrix, keepMatrix);
            }else{
                transformBitmap = ImageUtil.setTransformWithMask(contentBitmapInter,
                        (int) areaContentWidth,(int) areaContentHeight, transformMatrix, maskBitmap, maskTransformMatrix, keepMatrix);
            }


        }

        //绘制图片边框
        if (null != frameBitmap && null != frameDisplayRect && !frameDisplayRect.isEmpty() && frameScale > 0)
        {

            //图片位置位移大小
            float sharpenScale = transformBitmap.getWidth() / contentWidth;

            //边框所占宽度的真实尺寸
            float frameWidth = contentWidth - (frameBitmap.getWidth() - frameDisplayRect.width()) * frameScale;
            // The opening size in content units is the content size minus the frame border, i.e.
            // the frame bitmap size minus the display rect size, times frameScale. E.g. content
            // 400, frame 200 wide, rect 160 wide, scale 2 gives 400 - 40 * 2 = 320. sharpenScale
            // later converts this into transformed-bitmap pixels.
            float frameHeight = contentHeight - (frameBitmap.getHeight() - frameDisplayRect.height()) * frameScale;

            //垂直方向位移大小
            float translateScale = sharpenScale * frameScale;
            // The opening's offset is the display rect's left/top in frame pixels, converted by
            // frameScale and then to bitmap pixels, e.g. left 20 at scale 2 with a
            // bitmap-to-content ratio of 1 gives 40.
            float translateWidth = frameDisplayRect.left * translateScale;
            float translateHeight = frameDisplayRect.top * translateScale;

            // Both opening sizes are converted from content units into transformed-bitmap pixels,
            // because the area may have been shrunk by the size limit.
            frameWidth *= sharpenScale;
            frameHeight *= sharpenScale;

            // When the border leaves no positive opening, the image keeps its full-area layout
            // without the frame fit.
            if (frameWidth > 0 && frameHeight > 0)
            {
                //转换矩阵
                Matrix matrix = new Matrix();
                // Cover-fits the area image into the opening and centres it. E.g. a 400x300 area
                // and a 320x200 opening give max(0.8, 0.667) = 0.8, so the image becomes 320x240,
                // shifted up by 20.
                float sharpenTransformScale = Math.max(frameWidth / areaContentWidth, frameHeight / areaContentHeight);
                matrix.postScale(sharpenTransformScale, sharpenTransformScale);
                matrix.postTranslate((frameWidth - areaContentWidth * sharpenTransformScale) / 2,
                        (frameHeight - areaContentHeight * sharpenTransformScale) / 2);
                // 绘制区域拉伸的位图
                transformBitmap = ImageUtil.setTransform(transformBitmap, (int) (frameWidth), (int) (frameHeight), matrix);

                // 垂直方向位移
                matrix = new Matrix();
                // The opening-sized image is then placed at its rounded offset inside a new
                // area-sized bitmap, leaving the border region for the frame that onDraw paints
                // over it.
                matrix.setTranslate(Math.round(translateWidth), Math.round(translateHeight));
                transformBitmap = ImageUtil.setTransform(transformBitmap,(int) areaContentWidth, (int) areaContentHeight, matrix);
            }
        }



        return transformBitmap;
    }


    private Bitmap getColorBitmap(Bitmap transformBitmap, int colorType,
                                  int[] colorValues,
                                  float[] colorPositions,
                                  float colorDirection)
    {
        // Returns null for a missing bitmap, an unknown colour type or values that fail the
        // validity rule, which makes drawing fall back to the texture or plain image.
        if (null == transformBitmap)
        {
            return null;
        }

        Bitmap colorBitmap = null;
        if (colorType == COLOR_SOLID)
        {
            if (null != colorValues && colorValues.length >= 1)
            {
                colorBitmap = ImageUtil.setSolidColor(transformBitmap, colorValues[0]);
            }
        }
        else if (COLOR_GRADIENT == colorType)
        {
            if (null != colorValues && null != colorPositions && colorValues.length == colorPositions.length)
            {
                // Gradient end points come from CanvasColour for this bitmap's size and direction,
                // and the four values are passed straight to ImageUtil.setGradientColor.
                float[] coordinates = CanvasColour.getGradientCoordinates(transformBitmap.getWidth(),
                        transformBitmap.getHeight(), colorDirection);
                colorBitmap = ImageUtil.setGradientColor(transformBitmap, coordinates[0], coordinates[1],
                        coordinates[2], coordinates[3], colorValues, colorPositions);
            }
        }
        return colorBitmap;
    }

    private Matrix getTransformMatrix(Bitmap bitmap, float width,
                                      float height, float posX, float posY,
                                      float rotate, float scale)
    {
        // With a null bitmap or a zero target size the identity matrix is returned.
        Matrix matrix = new Matrix();

        // Order matters: content scale and rotation about the bitmap centre, then the position
        // offset, then a cover scale to the target and centring. E.g. a 100x50 bitmap into 200x200
        // gives max(2, 4) = 4, so it becomes 400x200 and is moved by (-100, 0).
        if (null != bitmap && 0 != width && 0 != height)
        {
            // 缩放图片
            matrix.postScale(scale, scale, bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f);
            // 旋转图片
            matrix.postRotate(rotate, bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f);
            // 位移图片
            matrix.postTranslate(posX, posY);

            // 填充画面
            float transformScale = width / bitmap.getWidth();
            if (transformScale < (height / bitmap.getHeight()))
            {
                transformScale = height / bitmap.getHeight();
            }
            matrix.postScale(transformScale, transformScale);
            //中心对齐
            matrix.postTranslate((width - bitmap.getWidth() * transformScale) / 2,
                    (height - bitmap.getHeight() * transformScale) / 2);
        }
        return matrix;
    }

    //获得蒙版变换矩阵
    private Matrix getMaskTransformMatrix(Bitmap maskBitmap, float width, float height)
    {
        // Stretches the mask on each axis independently to the target size; a null mask or zero
        // size gives the identity matrix.
        Matrix maskMatrix = new Matrix();
        if (null != maskBitmap && 0 != width && 0 != height)
        {
            float scaleX = width / maskBitmap.getWidth();
            float scaleY = height / maskBitmap.getHeight();
            maskMatrix.postScale(scaleX, scaleY);
        }
        return maskMatrix;
    }

    //获取阴影图
    private Bitmap getShadowBitmap(Bitmap bitmap, float shadowBlur)
    {
        Bitmap shadowBitmap = null;
        // A blur of 0 still produces a shadow bitmap, and fractional blur is rounded to whole
        // pixels, e.g. 2.5 becomes 3.
        if (null != bitmap && shadowBlur >=0)
        {
            shadowBitmap = ImageUtil.expandBlur(bitmap, Math.round(shadowBlur));
        }
        return shadowBitmap;
    }

    //获取图片纹理
    private Bitmap getTextureApplyBitmap(Bitmap bitmap, int textureMode, Bitmap textureBitmap)
    {
        // A null bitmap or texture gives null, and so does any mode other than centre-crop or
        // repeat.
        if (null != bitmap && null != textureBitmap)
        {
            Bitmap applyBitmap = null;
            if (TEXTURE_CENTERCROP == textureMode)
            {
                applyBitmap = ImageUtil.setCenterCropTexture(bitmap, textureBitmap);
            }
            else if (TEXTURE_REPEAT == textureMode)
            {
                applyBitmap = ImageUtil.setRepeatTexture(bitmap, textureBitmap);
            }
            return applyBitmap;
        }
        return null;
    }

    //获取倒影图
    private Bitmap getReflectionBitmap(Bitmap bitmap, int[] coutoursROI, float opacity, float fade)
    {
        Bitmap reflectionBitmap = null;
        // Nothing is built for a fade of 0 or below. When the ROI marks opaque rows, only those
        // full-width rows are passed on, so transparent space is not mirrored.
        if(null != bitmap && fade > 0)
        {
            if(null != coutoursROI && (coutoursROI[1] != 0 || coutoursROI[3] != 0)){
                bitmap = Bitmap.createBitmap(bitmap, 0, coutoursROI[1],
                        bitmap.getWidth(), coutoursROI[3]);
            }
            reflectionBitmap = CanvasHelper.getReflectionBitmap(bitmap, opacity, fade);
        }
        return reflectionBitmap;
    }

    //获取投影图
    private Bitmap getProjectionBitmap(Bitmap transformBitmap, int[] coutoursROI,
                                       float blur, float angle, float distance)
    {
        // A distance of 0 or below means no projection, which also keeps getEffectLayerExpandSize
        // and onDraw from reserving or drawing one.
        if (null == transformBitmap || distance <= 0){
            return null;
        }
        if(null != coutoursROI && (coutoursROI[1] != 0 || coutoursROI[3] != 0)){
            transformBitmap = Bitmap.createBitmap(transformBitmap, 0, coutoursROI[1],
                    transformBitmap.getWidth(), coutoursROI[3]);
        }
        blur = blur < 0 ? 0: blur;
        // The blur is given in content units and converted to bitmap pixels, e.g. a
        // 1000-pixel-wide bitmap for content 500 wide turns blur 10 into 20.
        float scale = transformBitmap.getWidth() / mContentWidth;
        if(scale != 1){
            blur = scale * blur;
        }
        //大图先缩小再生成投影
        float scaleWidth = 500;
        float scaleHeight = 500;
        // Bitmaps larger than 500 on a side are shrunk first, e.g. 2000x1000 gives min(0.25, 0.5)
        // = 0.25, so it becomes 500x250 with the blur scaled the same way. The result is then
        // enlarged by 1/0.25, and integer truncation can lose a pixel on each side.
        float scaleRatio = Math.min(scaleWidth / transformBitmap.getWidth(), scaleHeight / transformBitmap.getHeight());
        Bitmap projectionBitmap = transformBitmap;
        if (scaleRatio < 1){
            transformBitmap = Bitmap.createScaledBitmap(transformBitmap, (int)(transformBitmap.getWidth() * scaleRatio),
                    (int)(transformBitmap.getHeight() * scaleRatio), true);
            projectionBitmap = CanvasHelper.getProjectionBitmap(transformBitmap, blur * scaleRatio, angle, distance);
            projectionBitmap = Bitmap.createScaledBitmap(projectionBitmap, (int) (projectionBitmap.getWidth() / scaleRatio),
                    (int) (projectionBitmap.getHeight() / scaleRatio), true);
        }else{
            projectionBitmap = CanvasHelper.getProjectionBitmap(transformBitmap, blur, angle, distance);
        }
        return projectionBitmap;
    }

    //获取图片边框
    private Bitmap getStrokeBitmap(Bitmap transformBitmap, int strokeType, float strokeWidth, int strokeColor)
    {
        // A width of 0 or below produces no stroke bitmap.
        if (null == transformBitmap || strokeWidth <= 0)
        {
            return null;
        }
        //计算边框根据尺寸的比例
        if (mTransformBitmapMaxSize > 0)
        {
            // When the content exceeds the size limit, the stroke width is scaled down by the same
            // kind of ratio used to shrink the area. E.g. a 1500x750 bitmap, limit 2000 and
            // content 3000x1500 give limit 1500 and ratio 0.5, so stroke 10 becomes 5.
            float maxSize = Math.min(Math.max(transformBitmap.getWidth(), transformBitmap.getHeight()),
                    mTransformBitmapMaxSize);
            if (mContentWidth > maxSize || mContentHeight > maxSize)
            {
                float scaleRatio = Math.min(maxSize / mContentWidth, maxSize / mContentHeight);
                strokeWidth *= scaleRatio;
            }
        }
        return CanvasHelper.getStrokeBitmap(transformBitmap, strokeType, strokeWidth, strokeColor);
    }

    //是否需要填充右下边的像素
    private boolean isNeedFillRBPixels() {
        // An active frame disables the padding so the frame opening fit works on an unpadded
        // bitmap; otherwise padding is used whenever mFillRBPadding is positive.
        if(null != mFrameBitmap && null != mFrameDisplayRect && !mFrameDisplayRect.isEmpty() && mFrameScale > 0){
            return false;
        }
        if(mFillRBPadding > 0){
            return true;
        }
        return false;
    }


    ///------------------- 扩展尺寸相关 -------------------
    @Override
    protected float[] getEffectLayerExpandSize(EffectLayer effectLayer)
    {
        // 手动扩展区域
        float[] expandSize = super.getEffectLayerExpandSize(effectLayer);

        //如果是投影扩展大小
        if(mProjectionLengthScale > 0)
        {
            // Same angle handling as drawImageProjection, so the reserved margins match where the
            // projection is drawn. The expandSize order is left, top, right, bottom.
            float angle = mProjectionAngle;
            while(angle < 0){
                angle += 360.f;
            }
            angle = angle % 360;
            double radian = (angle / 180f) * Math.PI;
            float dx = (float) Math.cos(radian);
            float dy = (float) Math.sin(radian);
            float blur = Math.max(mProjectionBlur, 0);

            // Cos and sin are both non-negative here, so the projection reaches right and down by
            // height times length scale times the trig factor, plus blur. E.g. 45 degrees, height
            // 200, scale 0.5 and blur 4 give about 70.7 + 4 = 74.7 on the right and bottom; the
            // left only needs the blur.
            if (angle >= 0 && angle < 90)
            {
                expandSize[0] = Math.max(expandSize[0], blur);
                expandSize[2] = Math.max(expandSize[2], dx * (mContentHeight * mProjectionLengthScale) + blur);
                expandSize[3] = Math.max(expandSize[3], dy * (mContentHeight * mProjectionLengthScale) + blur);
            }
            else if (angle >= 90 && angle < 180)
            {
                // Cos is negative here, so the horizontal reach goes to the left margin while the
                // bottom still gets the sine part.
                expandSize[0] = Math.max(expandSize[0], Math.abs(dx * (mContentHeight * mProjectionLengthScale)) + blur);
                expandSize[2] = Math.max(expandSize[2], blur);
                expandSize[3] = Math.max(expandSize[3], dy * (mContentHeight * mProjectionLengthScale) + blur);
            }
            else if (angle >= 180 && angle < 270)
            {
                expandSize[0] = Math.max(expandSize[0], Math.abs(dx * (mContentHeight * mProjectionLengthScale)) + blur);
                // Only the part of the upward reach that exceeds the content height needs a top
                // margin; for short projections the value is negative and Math.max keeps the
                // earlier margin.
                expandSize[1] = Math.max(expandSize[1], Math.abs(dy * (mContentHeight * mProjectionLengthScale)) - mContentHeight + blur);
                expandSize[2] = Math.max(expandSize[2], blur);
                expandSize[3] = Math.max(expandSize[3], blur);
            }
            else if (angle >= 270 && angle < 360)
            {
                expandSize[0] = Math.max(expandSize[0], blur);
                // Upward and to the right: the top gets the reach beyond the content height and
                // the right gets the cosine part plus blur.
                expandSize[1] = Math.max(expandSize[1], Math.abs(dy * (mContentHeight * mProjectionLengthScale)) - mContentHeight + blur);
                expandSize[2] = Math.max(expandSize[2], dx * (mContentHeight * mProjectionLengthScale) + blur);
                expandSize[3] = Math.max(expandSize[3], blur);
            }
        }



        // 更新手动扩展大小
        for(int i = 0; i < 4; ++i)
        {
            // Manual margins from setExtraExpandSize only ever raise a side, never shrink one
            // computed above.
            expandSize[i] = Math.max(expandSize[i], mExtraExpandSize[i]);
        }

        // Reserves room on the right and bottom for the fill padding that drawImageEffectLayer
        // lets spill past the content size.
        if (isNeedFillRBPixels()) {
            expandSize[2] = Math.max(expandSize[2], mFillRBPadding);
            expandSize[3] = Math.max(expandSize[3], mFillRBPadding);
        }

        return expandSize;
    }

    public void setExtraExpandSize(float left, float top, float right, float bottom)
    {
        // Values are stored in the order left, top, right, bottom; no remeasure is requested here,
        // so they apply the next time the expansion is recomputed.
        mExtraExpandSize[0] = left;
        mExtraExpandSize[1] = top;
        mExtraExpandSize[2] = right;
        mExtraExpandSize[3] = bottom;
    }

    /**
     * Per-layer cache of derived bitmaps: the caller supplies maskBitmap, and setImageEffectLayers
     * and updateImageRenderBitmaps fill the transformed, colour, stroke, shadow and texture
     * bitmaps from the current content parameters.
     */
    public static class ImageEffectLayer extends EffectLayer
    {
        public Bitmap transformBitmap = null;  // 变换图
        public Bitmap maskBitmap = null;
        public Bitmap colorBitmap = null;
        public Bitmap strokeBitmap = null;
        public Bitmap shadowBitmap = null;
        public Bitmap textureApplyBitmap = null;
        public Bitmap reflectionBitmap = null;  //倒影处理图
    }

    // 获取图片替换标志缩放大小
    public RectF getReplaceRect()
    {
        // Returns an empty rect when the flag is off or there is no icon. Otherwise the icon is
        // shrunk to fit the content, never enlarged, then centred and moved by the expansion
        // margins. E.g. content 100x80 and icon 120x60 give min(0.833, 1.333) = 0.833, so it
        // becomes 100x50 at left 0, top 15.
        RectF replaceRect = new RectF();
        //更新图片替换标志位置
        if (mReplaceFlag && null != mReplaceIcon)
        {
            float replaceScale = 1.0f;
            float maxIconWidth = mContentWidth - 0;
            float maxIconHeight = mContentHeight - 0;
            if (maxIconWidth < mReplaceIcon.getWidth() || maxIconHeight < mReplaceIcon.getHeight())
            {
                replaceScale = Math.min(maxIconWidth / mReplaceIcon.getWidth(), maxIconHeight / mReplaceIcon.getHeight());
            }

            replaceRect.left = 0 + (mContentWidth - 0 - mReplaceIcon.getWidth() * replaceScale) / 2;
            replaceRect.top = 0 + (mContentHeight - 0 - mReplaceIcon.getHeight() * replaceScale) / 2;
            replaceRect.right = replaceRect.left + mReplaceIcon.getWidth() * replaceScale;
            replaceRect.bottom = replaceRect.top + mReplaceIcon.getHeight() * replaceScale;

            //考虑到扩展大小
            replaceRect.left += mContentExpandSize[0];
            replaceRect.top += mContentExpandSize[1];
            replaceRect.right += mContentExpandSize[0];
            replaceRect.bottom += mContentExpandSize[1];
        }
        return replaceRect;
    }

    public boolean getReplaceFlag() {
        return mReplaceFlag;
    }

    public void setReplaceFlag(boolean replaceFlag) {
        // Acts only on a real change; the icon is decoded from resources the first time the flag
        // is turned on.
        if (mReplaceFlag != replaceFlag)
        {
            mReplaceFlag = replaceFlag;
            if (replaceFlag && null == mReplaceIcon)
            {
                mReplaceIcon = BitmapFactory.decodeResource(getResources(), R.drawable.edit_photo_replace);
            }
            requestMeasureAndInvalidate();
        }

    }

    //设置图片变换后的最大的尺寸
    public void setTransformBitmapMaxSize(int transformBitmapMaxSize)  {
        // Applies at the next rebuild; 0 or below removes the size limit in both
        // getTransformBitmap and getStrokeBitmap.
        this.mTransformBitmapMaxSize = transformBitmapMaxSize;
    }
}
