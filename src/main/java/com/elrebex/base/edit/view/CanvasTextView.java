/*
 * Lays out a string as horizontal lines, vertical columns or along a circular arc, and paints it
 * with a background and stacked effect layers. Setters store a value, usually push it into the
 * shared mTextPaint, then call requestMeasureAndInvalidate. getMeasureDimension rebuilds
 * mFormatTextList against the content size before the base class measures. onDraw paints the
 * background, then each effect layer from last to first, then a layer built from the view's own
 * colour, stroke, shadow, texture and reflection settings, all through drawTextEffectLayer. The
 * fit helpers bisect the text size against a box and then set the paint back to mTextSize.
 */
package com.elrebex.base.edit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.elrebex.base.edit.helper.CanvasHelper;
import com.elrebex.base.edit.helper.CanvasTextHelper;
import com.elrebex.base.edit.model.CanvasColour;
import com.elrebex.base.util.ImageUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 设计图画布文字，基于文字的基本效果Properties，增加了一些能力：
 * 1.自带排版能力；
 * 2.支持横排、竖排、弧形排版模式；
 * 3.支持多行文本行距、文本字符间距；调整字体大小；
 * 4.支持约束宽度、高度手动调整文字大小；
 * 5.支持文本外边距、文本背景、文本字效、文本纹理；
 * 6.支持粗体、斜体、下划线；
 */
public class CanvasTextView extends CanvasBaseEffectView {
    private final String TAG = getClass().getName();

    /**
     * Alignment values. Vertical columns reuse them: LEFT keeps a column at the top, CENTER
     * centres it and RIGHT pushes it to the bottom of the content height.
     */
    public static final int TEXT_ALIGN_LEFT = 0;
    public static final int TEXT_ALIGN_CENTER = 1;
    public static final int TEXT_ALIGN_RIGHT = 2;

    /**
     * Orientation values. The draw helpers branch only on these two, so setTextOrientation ignores
     * any other value.
     */
    public static final int TEXT_ORIENT_HORIZONTAL = 100;
    public static final int TEXT_ORIENT_VERTICAL = 101;

    /**
     * Path types. Only TEXT_PATH_CIRCULAR_ARC is tested, so any other value lays the text out as
     * plain lines or columns.
     */
    public static final int TEXT_PATH_NONE = -1;
    public static final int TEXT_PATH_CIRCULAR_ARC = 88;

    // 横竖排
    private int mTextOrientation = TEXT_ORIENT_HORIZONTAL;
    // 左对齐、居中、右对齐
    private int mTextAlignType = TEXT_ALIGN_LEFT;
    // 字间距
    private float mTextLetterSpacing = 0f;
    // 行间距
    private float mTextLineSpacing = 1f;
    // 使用TextPaint：横竖排、字间距、行距、粗斜体、下划线
    private TextPaint mTextPaint = null;
    // 使用笔刷Paint：底部背景
    private Paint mBackgroundPaint = null;
    // 使用笔刷Paint：下划线
    private Paint mUnderlinePaint = null;
    // 字号
    private float mTextSize;
    /**
     * Kept only for getTextTypeface; drawing uses the typeface set on mTextPaint.
     */
    private Typeface mTextTypeface = null;
    /**
     * Also thickens the underline by a factor of 1.3 in drawHorizontalImpl.
     */
    private boolean mIsBold = false;
    private boolean mIsItalic = false;
    /**
     * The underline is drawn only for horizontal text that is not on an arc path.
     */
    private boolean mIsUnderline = false;
    //底部背景
    private TextBackground mTextBackground = null;

    //弧形设置
    private int mTextDrawPathType = TEXT_PATH_NONE;
    /**
     * Arc radius. Zero draws the text along a straight line. A positive value puts the circle
     * centre below the text, so the text curves over the top. A negative value puts the centre
     * above, so the text runs along the bottom. When left at zero with a non-zero angle, the next
     * measure derives it.
     */
    private float mTextDrawPathRadius = 0f;
    /**
     * Arc central angle in degrees, the counterpart of the radius. getMeasureDimension derives
     * whichever of the two is zero from the length of the text.
     */
    private float mTextDrawPathCentralAngle = 0f;

    // 文字内容为一段字符串
    private String mText;
    // 横竖排断句列表
    private List<String> mFormatTextList = null;
    // 横竖排断句因子
    private float mFormatFactor = 1f;
    // 是否禁止排版
    private boolean mIsForbidFormat = false;

    // 换行校正系数
    private float mLineChangeCorrectCoef = 0.8f;

    // 文本外边距：x、y
    private float[] mTextPadding;

    /**
     * Background box drawn behind the content. Each expand value grows the content rectangle on
     * its side. colorType 0 paints colorValues[0]. colorType 1 paints a linear gradient and needs
     * colorValues and colorPositions of equal length; colorDirection is passed to
     * CanvasColour.getGradientCoordinates. Any other combination draws nothing.
     */
    public static class TextBackground {
        public float expandLeft = 0;
        public float expandTop = 0;
        public float expandRight = 0;
        public float expandBottom = 0;

        public int colorType = 0;
        public int[] colorValues = null;
        public float[] colorPositions = null;
        public float colorDirection = 0.0f;
    }

    public CanvasTextView(Context context) {
        this(context, null);
    }

    public CanvasTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CanvasTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // 0内容，1下划线
        DRAW_FLAG_CONTENT = 0;
        DRAW_FLAG_UNDERLINE = 1;

        // Index 0 holds the x padding and index 1 the y padding.
        mTextPadding = new float[]{0, 0};

        mFormatTextList = new ArrayList<>();

        // Shared by all drawing helpers, which change its style, colour, shader, mask or size for
        // a single pass. Text starts black until a content colour is applied.
        mTextPaint = new TextPaint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setDither(true);
        mTextPaint.setColor(Color.BLACK);

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setAntiAlias(true);
        mBackgroundPaint.setDither(true);

        mUnderlinePaint = new Paint();
        mUnderlinePaint.setAntiAlias(true);
        mUnderlinePaint.setDither(true);
        // Only the colour and stroke width change later; both are set per underline in
        // drawTextEffectLayer and drawHorizontalImpl.
        mUnderlinePaint.setStyle(Paint.Style.FILL);
    }

    /******************************************************************************************
     ****************************************属性配置********************************************
     ******************************************************************************************/

    public int getTextOrientation() {
        return mTextOrientation;
    }

    /**
     * 设置横竖排
     */
    public void setTextOrientation(int orientation) {
        // Values other than the two orientations are ignored. An unchanged value returns early to
        // skip a re-measure.
        if (TEXT_ORIENT_HORIZONTAL == orientation || TEXT_ORIENT_VERTICAL == orientation) {
            if (mTextOrientation == orientation) {
                return;
            }
            mTextOrientation = orientation;
            requestMeasureAndInvalidate();
        }
    }

    /**
     * 设置对齐方式
     */
    public void setTextAlignmentEx(int alignType) {
        // Unknown alignment values are ignored, and an unchanged value skips the re-measure.
        if (TEXT_ALIGN_LEFT == alignType || TEXT_ALIGN_CENTER == alignType || TEXT_ALIGN_RIGHT == alignType) {
            if (mTextAlignType == alignType) {
                return;
            }
            mTextAlignType = alignType;
            requestMeasureAndInvalidate();
        }
    }

    public int getTextAlignmentEx() {
        return mTextAlignType;
    }

    public float getTextLetterSpacing() {
        return mTextLetterSpacing;
    }

    /**
     * 设置字体字间距
     */
    public void setTextLetterSpacing(float letterSpacing) {
        // Spacing is a multiple of the text size: each gap between fragments is mTextLetterSpacing
        // * mTextSize, so 0.1 at size 40 adds 4 px.
        mTextLetterSpacing = letterSpacing;
        requestMeasureAndInvalidate();
    }

    public float getTextLineSpacing() {
        return mTextLineSpacing;
    }

    /**
     * 设置字体行间距
     */
    public void setTextLineSpacing(float lineSpacing) {
        mTextLineSpacing = lineSpacing;
        requestMeasureAndInvalidate();
    }

    /******************************************************************************************
     ********************************************************************************************
     ******************************************************************************************/

    public Typeface getTextTypeface() {
        return mTextTypeface;
    }

    /**
     * 设置文字字型
     */
    public void setTextTypeface(Typeface typeface) {
        // Null is ignored, so this setter cannot restore the default typeface.
        if (null == typeface) {
            return;
        }
        mTextTypeface = typeface;
        mTextPaint.setTypeface(mTextTypeface);
        requestMeasureAndInvalidate();
    }

    public float getTextSizeEx() {
        return mTextSize;
    }

    /**
     * 谨慎设置字体大小，记得函数内调用已经调用requestMeasureAndInvalidate
     */
    public void setTextSizeEx(float textSize) {
        // mTextSize is the committed size. The fit searches change only the paint size and reset
        // it to this value afterwards.
        mTextSize = textSize;
        mTextPaint.setTextSize(textSize);
        requestMeasureAndInvalidate();
    }

    /**
     * 关闭横竖排断句
     */
    public void setIsForbidFormat(boolean isForbid) {
        // No re-measure is requested. When true, getMeasureDimension keeps the existing line list
        // and breaks the text again only if the list is empty.
        mIsForbidFormat = isForbid;
    }

    /**
     * 判断文本是否加粗
     */
    public boolean isTextBold() {
        return mIsBold;
    }

    /**
     * 设置文本加粗
     */
    public void setTextBold(boolean isBold) {
        mIsBold = isBold;
        // Fake bold thickens glyphs without needing a bold typeface.
        mTextPaint.setFakeBoldText(isBold);
        requestMeasureAndInvalidate();
    }

    /**
     * 判断文本是否为斜体
     */
    public boolean isTextItalic() {
        return mIsItalic;
    }

    /**
     * 设置文本为斜体，通过TextPaint的skewX实现
     */
    public void setTextItalic(boolean isItalic) {
        mIsItalic = isItalic;
        // A negative skew leans the glyphs to the right, giving a synthetic italic.
        mTextPaint.setTextSkewX(isItalic ? -0.14f : 0f);
        requestMeasureAndInvalidate();
    }

    /**
     * 判断文本是否有下划线
     */
    public boolean isTextUnderline() {
        return mIsUnderline;
    }

    /**
     * 设置文本有下划线
     */
    public void setTextUnderline(boolean isUnderline) {
        mIsUnderline = isUnderline;
        requestMeasureAndInvalidate();
    }

    public String getTextContent() {
        return mText;
    }

    /**
     * 设置文本内容
     */
    public void setTextContent(String text) {
        // Null or empty text is ignored, so the content cannot be cleared through this setter.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        mText = text;
        requestMeasureAndInvalidate();
    }

    public float getTextDrawPathRadius() {
        return mTextDrawPathRadius;
    }

    public float getTextDrawPathCentralAngle() {
        return mTextDrawPathCentralAngle;
    }

    /**
     * 暂时就只支持标准的圆弧，顾名思义圆弧的形状总只是圆的一段弧
     */
    public void setTextDrawPathWithAngle(int textPathType, float centralAngle) {
        // Angle mode: the radius is zeroed so that the next measure derives it from the angle.
        mTextDrawPathType = textPathType;
        mTextDrawPathRadius = 0f;
        mTextDrawPathCentralAngle = centralAngle;
        requestMeasureAndInvalidate();
    }

    public void setTextDrawPathWithRadius(int textPathType, float radius) {
        // Radius mode: the angle is zeroed so that the next measure derives it from the radius.
        mTextDrawPathType = textPathType;
        mTextDrawPathRadius = radius;
        mTextDrawPathCentralAngle = 0f;
        requestMeasureAndInvalidate();
    }

    /**
     * 设置文本内容颜色：单色、渐变
     */
    public void setTextColour(int type, int[] values, float[] positions, float direction) {
        // This and the effect setters below forward to the base class, then re-measure and redraw.
        setContentColour(type, values, positions, direction);
        requestMeasureAndInvalidate();
    }

    /**
     * 设置文本描边：单色、渐变
     */
    public void setTextStroke(int type, float width, int color) {
        setContentStroke(type, width, color);
        requestMeasureAndInvalidate();
    }

    /**
     * 设置文本阴影
     */
    public void setTextShadow(float dx, float dy, float blur, int color) {
        setContentShadow(dx, dy, blur, color);
        requestMeasureAndInvalidate();
    }

    /**
     * 设置文本纹理
     */
    public void setTextTexture(int textureMode, Bitmap textureBitmap) {
        setContentTexture(textureMode, textureBitmap);
        requestMeasureAndInvalidate();
    }

    /**
     * 设置文本倒影
     */
    public void setTextReflection(float gap, float opacity, float fade) {
        setContentReflection(gap, opacity, fade);
        requestMeasureAndInvalidate();
    }

    /**
     * 设置文本的外边距
     */
    public void setTextPadding(float paddingX, float paddingY) {
        mTextPadding[0] = paddingX;
        mTextPadding[1] = paddingY;
        requestMeasureAndInvalidate();
    }

    /**
     * Returns the stored array itself, so writing into it changes the padding without a
     * re-measure.
     */
    public float[] getTextPadding() {
        return mTextPadding;
    }

    /**
     * 清除字效配置
     */
    public void clearTextEffectLayers() {
        clearContentEffectLayers();
        requestMeasureAndInvalidate();
    }

    /**
     * 设置字效配置
     */
    public void setTextEffectLayers(List<TextEffectLayer> effects) {
        // The previous layers are always cleared, so a null list removes every layer. List order
        // is kept. onDraw paints from the last entry to the first, so the first entry ends up
        // above the other layers but below the view's own content layer.
        clearContentEffectLayers();
        if (effects != null) {
            Iterator<TextEffectLayer> iterator = effects.iterator();
            while (iterator.hasNext()) {
                TextEffectLayer effectLayer = iterator.next();
                addContentEffectLayer(effectLayer);
            }
        }
        requestMeasureAndInvalidate();
    }

    /**
     * 设置文本背景色
     */
    public void setTextBackground(TextBackground background) {
        // Null removes the background.
        mTextBackground = background;
        requestMeasureAndInvalidate();
    }

    /******************************************************************************************
     ********************************************************************************************
     ******************************************************************************************/

    /**
     * 指定宽度下文字排版后的高度
     */
    public float getHorizontalWrapHeight(float width) {
        // Empty text has no height.
        if (TextUtils.isEmpty(mText)) {
            return 0f;
        }

        // The paint size and the width are both scaled by mFormatFactor while breaking lines, then
        // the paint size is restored so the height is measured at the unscaled size. With factor
        // 2, size 30 and width 200, the text is broken at size 60 within 400.
        float oldTextSize = mTextPaint.getTextSize();
        mTextPaint.setTextSize(mFormatFactor * oldTextSize);
        // mLineChangeCorrectCoef is passed through to the line breaker unchanged.
        List<String> formatTextList = CanvasTextHelper.getHorizontalTextFormatList(mText, mFormatFactor * width, mTextLetterSpacing, mLineChangeCorrectCoef, mTextPaint);
        mTextPaint.setTextSize(oldTextSize);

        return calculateHorizontalHeight(formatTextList);
    }

    /**
     * Finds the largest text size whose wrapped height at wrapWidth fits wrapHeight. The current
     * height sets the search range by proportion: if size 40 gives height 300 in a 200 box, the
     * search runs from 26.67 to 40; if it gives height 100 in a 200 box, the search runs from 40
     * to 80. mTextSize is returned when the text is empty or already fits exactly. mTextSize
     * itself is not changed; the caller applies the result.
     */
    public float getHorizontalInsideMaxTextSize(float wrapWidth, float wrapHeight) {
        float textSize = mTextSize;

        float wrapHorValidHeight = getHorizontalWrapHeight(wrapWidth);
        if (0f < wrapHorValidHeight && wrapHorValidHeight != wrapHeight) {
            float lowerBound = mTextSize;
            float upperBound = mTextSize;
            if (wrapHorValidHeight > wrapHeight) {
                upperBound = lowerBound;
                lowerBound = wrapHeight / wrapHorValidHeight * lowerBound;
            } else {
                upperBound = wrapHeight / wrapHorValidHeight * lowerBound;
            }

            textSize = findHorizontalInsideMaxTextSize(lowerBound, upperBound, wrapWidth, wrapHeight);
        }

        // The search leaves a trial size on the paint, so the paint is set back to the committed
        // size.
        mTextPaint.setTextSize(mTextSize);
        return textSize;
    }

    /**
     * Recursive bisection. Each step sets the midpoint size on the paint, measures the wrapped
     * height and keeps the half that still holds the boundary. An exact match returns at once.
     * Once the range is under 1 px, the lower bound is returned. For the range 26.67 to 40, the
     * first trial is 33.33. Reversed bounds return 0.
     */
    private float findHorizontalInsideMaxTextSize(float lowerBound, float upperBound, float wrapWidth, float wrapHeight) {
        if (lowerBound > upperBound) {
            return 0f;
        }
        if (upperBound - lowerBound < 1f) {
            return lowerBound;
        }

        // 二分查找满足高度的最大字号
        float textSize = (lowerBound + upperBound) / 2f;
        mTextPaint.setTextSize(textSize);
        float wrapHorValidHeight = getHorizontalWrapHeight(wrapWidth);
        if (wrapHorValidHeight == wrapHeight) {
            return textSize;
        } else if (wrapHorValidHeight < wrapHeight) {
            lowerBound = textSize;
        } else {
            upperBound = textSize;
        }

        return findHorizontalInsideMaxTextSize(lowerBound, upperBound, wrapWidth, wrapHeight);
    }

    /**
     * 指定高度下文字排版后的宽度
     */
    public float getVerticalWrapWidth(float height) {
        // Vertical counterpart of getHorizontalWrapHeight. It breaks the text into columns no
        // taller than height, with the paint size and height scaled by mFormatFactor during
        // breaking, and returns the total width of the columns.
        if (TextUtils.isEmpty(mText)) {
            return 0f;
        }

        float oldTextSize = mTextPaint.getTextSize();
        mTextPaint.setTextSize(mFormatFactor * oldTextSize);
        List<String> formatTextList = CanvasTextHelper.getVerticalTextFormatList(mText, mFormatFactor * height, mTextLetterSpacing, mTextPaint);
        mTextPaint.setTextSize(oldTextSize);

        return calculateVerticalWidth(formatTextList);
    }

    /**
     * Vertical counterpart of getHorizontalInsideMaxTextSize. The wrapped width at wrapHeight is
     * compared with wrapWidth to set the bisection range, and the paint is reset to mTextSize at
     * the end.
     */
    public float getVerticalInsideMaxTextSize(float wrapWidth, float wrapHeight) {
        float textSize = mTextSize;

        float wrapVerValidWidth = getVerticalWrapWidth(wrapHeight);
        if (0f < wrapVerValidWidth && wrapVerValidWidth != wrapWidth) {
            float lowerBound = mTextSize;
            float upperBound = mTextSize;
            if (wrapVerValidWidth > wrapWidth) {
                upperBound = lowerBound;
                lowerBound = wrapWidth / wrapVerValidWidth * lowerBound;
            } else {
                upperBound = wrapWidth / wrapVerValidWidth * lowerBound;
            }

            textSize = findVerticalInsideMaxTextSize(lowerBound, upperBound, wrapWidth, wrapHeight);
        }

        mTextPaint.setTextSize(mTextSize);
        return textSize;
    }

    /**
     * Same bisection as findHorizontalInsideMaxTextSize, but it tests the column width at
     * wrapHeight against wrapWidth.
     */
    private float findVerticalInsideMaxTextSize(float lowerBound, float upperBound, float wrapWidth, float wrapHeight) {
        if (lowerBound > upperBound) {
            return 0f;
        }
        if (upperBound - lowerBound < 1f) {
            return lowerBound;
        }

        // 二分查找满足宽度的最大字号
        float textSize = (lowerBound + upperBound) / 2f;
        mTextPaint.setTextSize(textSize);
        float wrapVerValidWidth = getVerticalWrapWidth(wrapHeight);
        if (wrapVerValidWidth == wrapWidth) {
            return textSize;
        } else if (wrapVerValidWidth < wrapWidth) {
            lowerBound = textSize;
        } else {
            upperBound = textSize;
        }

        return findVerticalInsideMaxTextSize(lowerBound, upperBound, wrapWidth, wrapHeight);
    }

    /**
     * 设置排版断句的尺寸因子：断句时字号与排版宽、高都乘以该因子计算，非正数忽略
     */
    public void setFormatFactor(float factor) {
        // Zero and negative factors are ignored. Nothing is re-measured here, so the factor
        // applies from the next measure.
        if (0f >= factor) {
            return;
        }
        mFormatFactor = factor;
    }

    /**
     * The rectangle starts at the content origin inside the expand margin and grows by the
     * background expand values. For example, an expand of 10 on each side, with content 300 by 100
     * at margin 40, gives 30,30 to 350,150. The gradient coordinates are derived from the
     * rectangle's size only.
     */
    private void drawTextBackground(Canvas canvas) {
        float left = mContentExpandSize[0] - mTextBackground.expandLeft;
        float top = mContentExpandSize[1] - mTextBackground.expandTop;
        float right = left + (mContentWidth + mTextBackground.expandLeft + mTextBackground.expandRight);
        float bottom = top + (mContentHeight + mTextBackground.expandTop + mTextBackground.expandBottom);
        if (0 == mTextBackground.colorType && null != mTextBackground.colorValues && 1 <= mTextBackground.colorValues.length) {
            mBackgroundPaint.setColor(mTextBackground.colorValues[0]);
            canvas.drawRect(left, top, right, bottom, mBackgroundPaint);
        } else if (1 == mTextBackground.colorType && null != mTextBackground.colorValues && null != mTextBackground.colorPositions && mTextBackground.colorValues.length == mTextBackground.colorPositions.length) {
            float[] argsValues = CanvasColour.getGradientCoordinates((int) (right - left), (int) (bottom - top), mTextBackground.colorDirection);
            LinearGradient gradient = new LinearGradient(argsValues[0], argsValues[1], argsValues[2], argsValues[3], mTextBackground.colorValues, mTextBackground.colorPositions, Shader.TileMode.CLAMP);
            mBackgroundPaint.setShader(gradient);
            canvas.drawRect(left, top, right, bottom, mBackgroundPaint);
            // The shader is cleared so that later solid fills on this paint use the colour again.
            mBackgroundPaint.setShader(null);
        }
    }

    /**
     * draw method flag for EffectLayer drawing
     */
    private final int DRAW_FLAG_CONTENT;
    private final int DRAW_FLAG_UNDERLINE;

    /**
     * Paints one layer in a fixed order: shadow; a type-1 stroke at double width under the fill;
     * the fill; a stroke of any other type over the fill; the underline; and the reflection. Every
     * pass is shifted by layerDx and layerDy. A stroke is centred on the glyph edge, so the fill
     * covers the inner half of the doubled type-1 stroke and the visible outline is strokeWidth
     * wide outside the glyph.
     */
    private void drawTextEffectLayer(Canvas canvas, TextEffectLayer effectLayer) {
        // A negative blur means no shadow. A zero blur still draws a hard shadow.
        if (effectLayer.shadowBlur >= 0f) {
            // 低于API 24或有纹理时，阴影单独绘制到图层上
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                    || (effectLayer.textureMode != -1 && effectLayer.textureBitmap != null)) {
                drawTextShadow(canvas, effectLayer.layerDx, effectLayer.layerDy,
                        effectLayer.shadowBlur, effectLayer.shadowDx, effectLayer.shadowDy, effectLayer.shadowColor);
            } else {
                // 内容渐变的时候不可以实现setShader
                if (1 == effectLayer.colorType && null != effectLayer.colorValues && null != effectLayer.colorPositions && effectLayer.colorValues.length == effectLayer.colorPositions.length) {
                    drawTextShadow(canvas, effectLayer.layerDx, effectLayer.layerDy,
                            effectLayer.shadowBlur, effectLayer.shadowDx, effectLayer.shadowDy, effectLayer.shadowColor);
                } else if (1 == effectLayer.strokeType && effectLayer.strokeWidth > 0f) {
                    // 渐变描边的情况也不可以进行setShadowLayer
                    drawTextShadow(canvas, effectLayer.layerDx, effectLayer.layerDy,
                            effectLayer.shadowBlur, effectLayer.shadowDx, effectLayer.shadowDy, effectLayer.shadowColor);
                } else {
                    // The paint's own shadow layer is used only for plain fills on API 24 and
                    // later. A radius of 0 would remove the shadow layer, so 0.01 keeps a hard
                    // shadow instead.
                    mTextPaint.setShadowLayer(0f == effectLayer.shadowBlur ? 0.01f : effectLayer.shadowBlur,
                            effectLayer.shadowDx, effectLayer.shadowDy, effectLayer.shadowColor);
                }
            }
        }

        // Drawn before the fill so that the fill hides the inner half of the doubled width.
        if (1 == effectLayer.strokeType && effectLayer.strokeWidth > 0f) {
            drawTextStroke(canvas, effectLayer.layerDx, effectLayer.layerDy, 2 * effectLayer.strokeWidth, effectLayer.strokeColor);
        }

        // Only one fill is drawn: a texture takes precedence over a gradient, which takes
        // precedence over a solid colour.
        if (effectLayer.textureMode != -1 && effectLayer.textureBitmap != null) {
            drawTextTexture(canvas, effectLayer.layerDx, effectLayer.layerDy, effectLayer.textureMode, effectLayer.textureBitmap);
        } else if (1 == effectLayer.colorType && null != effectLayer.colorValues && null != effectLayer.colorPositions && effectLayer.colorValues.length == effectLayer.colorPositions.length) {
            drawTextGradient(canvas, effectLayer.layerDx, effectLayer.layerDy, effectLayer.colorValues, effectLayer.colorPositions, effectLayer.colorDirection);
        } else {
            // The solid colour is written to the shared paint and not restored. A later solid pass
            // without colour values therefore draws with whatever colour the paint last held.
            if (0 == effectLayer.colorType && null != effectLayer.colorValues && effectLayer.colorValues.length >= 1) {
                mTextPaint.setColor(effectLayer.colorValues[0]);
            }
            if (TEXT_ORIENT_HORIZONTAL == mTextOrientation) {
                drawHorizontalImpl(canvas, effectLayer.layerDx, effectLayer.layerDy, DRAW_FLAG_CONTENT);
            } else if (TEXT_ORIENT_VERTICAL == mTextOrientation) {
                drawVerticalImpl(canvas, effectLayer.layerDx, effectLayer.layerDy);
            }
        }

        // The shadow layer must be cleared before the stroke, underline and reflection passes;
        // otherwise each of them would cast the same shadow.
        mTextPaint.clearShadowLayer();

        // Strokes of other types sit over the fill at their own width, with half of that width
        // overlapping the glyph interior.
        if (1 != effectLayer.strokeType && effectLayer.strokeWidth > 0f) {
            drawTextStroke(canvas, effectLayer.layerDx, effectLayer.layerDy, effectLayer.strokeWidth, effectLayer.strokeColor);
        }

        // The underline colour falls back to black, then takes the first content colour, whatever
        // the colour type.
        if (mIsUnderline && TEXT_ORIENT_HORIZONTAL == mTextOrientation) {
            mUnderlinePaint.setColor(Color.BLACK);
            // 下划线字效暂时完全用文本内容的绘制配置
            if (null != effectLayer.colorValues && 0 < effectLayer.colorValues.length) {
                mUnderlinePaint.setColor(effectLayer.colorValues[0]);
            }
            drawHorizontalImpl(canvas, effectLayer.layerDx, effectLayer.layerDy, DRAW_FLAG_UNDERLINE);
        }

        // fade大于0才画倒影
        if (effectLayer.reflectionFade > 0f && TEXT_ORIENT_HORIZONTAL == mTextOrientation) {
            // drawTextReflection redraws only the glyph fill, so strokes and the underline do not
            // appear in the reflection.
            drawTextReflection(canvas, effectLayer.layerDx, effectLayer.layerDy,
                    effectLayer.reflectionGap, effectLayer.reflectionOpacity, effectLayer.reflectionFade);
        }
    }

    /**
     * Renders the shadow offscreen. The text is drawn in shadowColor through a blur mask into a
     * bitmap that is one text size plus twice the blur larger than the content. The text origin is
     * moved to (blur, blur) so the blur is not clipped. Content 300 by 100 at size 40 with blur 10
     * gives a 360 by 160 layer. The bitmap is then drawn back shifted by the layer and shadow
     * offsets, minus the blur.
     */
    private void drawTextShadow(Canvas canvas, float dx, float dy, float shadowBlur, float shadowDx, float shadowDy, int shadowColor) {
        // 鉴于canvas的剪裁，有必要进行图层混合处理，消除文字阴影绘制由于canvas大小限制的显示问题；
        // 注意对于没有模糊处理的阴影，传入一个0.01f的极细微的模糊
        int layerWidth = (int) (mContentWidth + mTextSize + 2 * shadowBlur);
        int layerHeight = (int) (mContentHeight + mTextSize + 2 * shadowBlur);
        Canvas layerCanvas;
        Bitmap layerBitmap = Bitmap.createBitmap(layerWidth, layerHeight, Bitmap.Config.ARGB_8888);
        layerCanvas = new Canvas(layerBitmap);

        // BlurMaskFilter needs a radius above zero, so a zero blur is drawn with 0.01.
        mTextPaint.setMaskFilter(new BlurMaskFilter(0f == shadowBlur ? 0.01f : shadowBlur, BlurMaskFilter.Blur.NORMAL));
        int oldTextColor = mTextPaint.getColor();
        mTextPaint.setColor(shadowColor);

        if (TEXT_ORIENT_HORIZONTAL == mTextOrientation) {
            // drawHorizontalImpl adds the expand margin and padding itself. Subtracting them here
            // and adding the blur puts the text at (blur, blur) in the layer.
            drawHorizontalImpl(layerCanvas, -mContentExpandSize[0] - mTextPadding[0] + shadowBlur,
                    -mContentExpandSize[1] - mTextPadding[1] + shadowBlur, DRAW_FLAG_CONTENT);
        } else if (TEXT_ORIENT_VERTICAL == mTextOrientation) {
            drawVerticalImpl(layerCanvas, -mContentExpandSize[0] - mTextPadding[0] + shadowBlur,
                    -mContentExpandSize[1] - mTextPadding[1] + shadowBlur);
        }

        mTextPaint.setMaskFilter(null);
        mTextPaint.setColor(oldTextColor);

        Matrix matrix = new Matrix();
        // 适配最大位图尺寸，画布混合阴影绘制的尺寸也不能超过了2000
        float scale = 1f;
        // Layers over 2000 px on either side are scaled down to fit, then drawn with the inverse
        // scale so the on-screen size is unchanged. For example, a 4000 by 1000 layer is stored at
        // 2000 by 500 and drawn at 2x.
        if (2000 < layerBitmap.getWidth() || 2000 < layerBitmap.getHeight()) {
            // 调整位图尺寸
            scale = 2000f / Math.max(layerBitmap.getWidth(), layerBitmap.getHeight());
            layerBitmap = ImageUtil.scaleBitmap(layerBitmap, scale, scale);
        }
        // 调整位图的绘制尺寸
        matrix.postScale(1 / scale, 1 / scale);
        // layerBitmap的绘制尺寸按照指定的缩放因子缩放
        matrix.postTranslate(dx + shadowDx - shadowBlur + mContentExpandSize[0] + mTextPadding[0],
                dy + shadowDy - shadowBlur + mContentExpandSize[1] + mTextPadding[1]);
        // The paint here has its colour restored and no mask filter, so its alpha still applies to
        // the bitmap.
        canvas.drawBitmap(layerBitmap, matrix, mTextPaint);
    }

    /**
     * Draws the glyph outlines in strokeColor, then sets the paint back to FILL, width 0 and the
     * previous colour. This assumes FILL was the style beforehand.
     */
    private void drawTextStroke(Canvas canvas, float dx, float dy, float strokeWidth, int strokeColor) {
        mTextPaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setStrokeWidth(strokeWidth);
        int oldTextColor = mTextPaint.getColor();
        mTextPaint.setColor(strokeColor);

        if (TEXT_ORIENT_HORIZONTAL == mTextOrientation) {
            drawHorizontalImpl(canvas, dx, dy, DRAW_FLAG_CONTENT);
        } else if (TEXT_ORIENT_VERTICAL == mTextOrientation) {
            drawVerticalImpl(canvas, dx, dy);
        }
        // recover paint
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setStrokeWidth(0f);
        mTextPaint.setColor(oldTextColor);
    }

    private void drawTextGradient(Canvas canvas, float dx, float dy, int[] colorValues, float[] colorPositions, float direction) {
        // Gradient coordinates are computed for the content size and shifted by the expand margin
        // into view coordinates. dx and dy are not added, so the gradient stays over the content
        // box while the offset glyphs move under it.
        float[] argsValues = CanvasColour.getGradientCoordinates((int) mContentWidth, (int) mContentHeight, direction);
        // 渐变的坐标还原
        argsValues[0] += mContentExpandSize[0];
        argsValues[1] += mContentExpandSize[1];
        argsValues[2] += mContentExpandSize[0];
        argsValues[3] += mContentExpandSize[1];
        LinearGradient gradient = new LinearGradient(argsValues[0], argsValues[1], argsValues[2], argsValues[3], colorValues, colorPositions, Shader.TileMode.CLAMP);
        mTextPaint.setShader(gradient);

        if (TEXT_ORIENT_HORIZONTAL == mTextOrientation) {
            drawHorizontalImpl(canvas, dx, dy, DRAW_FLAG_CONTENT);
        } else if (TEXT_ORIENT_VERTICAL == mTextOrientation) {
            drawVerticalImpl(canvas, dx, dy);
        }

        // Cleared so that later solid passes are not tinted by the gradient.
        mTextPaint.setShader(null);
    }

    /**
     * Draws the text into an offscreen layer at the layer origin, then paints the texture over it
     * with SRC_IN. Texture pixels survive only where glyph pixels exist, and they take the glyphs'
     * alpha. A texture mode other than center-crop or repeat leaves plain text in the layer.
     */
    private void drawTextTexture(Canvas canvas, float dx, float dy, int textureMode, Bitmap textureBitmap) {
        // 图层宽、高各多留一个字号，防止斜体等造成的像素超出
        int layerWidth = (int) (mContentWidth + mTextSize);
        int layerHeight = (int) (mContentHeight + mTextSize);
        Canvas layerCanvas;
        Bitmap layerBitmap = Bitmap.createBitmap(layerWidth, layerHeight, Bitmap.Config.ARGB_8888);
        layerCanvas = new Canvas(layerBitmap);

        if (TEXT_ORIENT_HORIZONTAL == mTextOrientation) {
            float px = -mContentExpandSize[0] - mTextPadding[0];
            float py = -mContentExpandSize[1] - mTextPadding[1];
            drawHorizontalImpl(layerCanvas, px, py, DRAW_FLAG_CONTENT);
        } else if (TEXT_ORIENT_VERTICAL == mTextOrientation) {
            float px = -mContentExpandSize[0] - mTextPadding[0];
            float py = -mContentExpandSize[1] - mTextPadding[1];
            drawVerticalImpl(layerCanvas, px, py);
        }

        // set src xfer
        mTextPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Center-crop uses the larger of the width and height ratios so the texture covers the
        // content box, then centres it. A 100 by 100 texture over 300 by 100 content scales by 3
        // to 300 by 300 and shifts up by 100.
        if (TEXTURE_CENTERCROP == textureMode) {
            // fill mode
            float minRatio = mContentWidth / textureBitmap.getWidth();
            if (minRatio < mContentHeight / textureBitmap.getHeight()) {
                minRatio = mContentHeight / textureBitmap.getHeight();
            }
            float offsetX = (mContentWidth - textureBitmap.getWidth() * minRatio) / 2f;
            float offsetY = (mContentHeight - textureBitmap.getHeight() * minRatio) / 2f;

            Matrix matrix = new Matrix();
            matrix.postScale(minRatio, minRatio);
            // 居中
            matrix.postTranslate(offsetX, offsetY);
            layerCanvas.drawBitmap(textureBitmap, matrix, mTextPaint);
        } else if (TEXTURE_REPEAT == textureMode) {
            // tile mode
            Bitmap bitmapBk = Bitmap.createBitmap(layerCanvas.getWidth(), layerCanvas.getHeight(), Bitmap.Config.ARGB_8888);
            // Repeat mode first fills a separate bitmap, the size of the whole layer, with the
            // texture tiled by a BitmapShader. It then composites that bitmap onto the text with
            // the same SRC_IN paint.
            Canvas canvasBk = new Canvas(bitmapBk);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);

            BitmapShader bitmapShadder = new BitmapShader(textureBitmap, Shader.TileMode.REPEAT,
                    Shader.TileMode.REPEAT);
            paint.setShader(bitmapShadder);

            RectF rect = new RectF(0, 0, layerCanvas.getWidth(), layerCanvas.getHeight());

            canvasBk.drawRect(rect, paint);
            paint.setShader(null);
            layerCanvas.drawBitmap(bitmapBk, 0, 0, mTextPaint);
        }
        // recover paint
        mTextPaint.setXfermode(null);

        // 适配最大位图尺寸，绘制的位图尺寸不能超过2000
        float scale = 1f;
        // Same 2000 px cap and inverse scaling as the shadow layer, so the texture layer keeps its
        // on-screen size.
        if (2000 < layerBitmap.getWidth() || 2000 < layerBitmap.getHeight()) {
            // 调整位图尺寸
            scale = 2000f / Math.max(layerBitmap.getWidth(), layerBitmap.getHeight());
            layerBitmap = ImageUtil.scaleBitmap(layerBitmap, scale, scale);
        }
        // 调整位图的绘制尺寸
        Matrix matrix = new Matrix();
        matrix.postScale(1 / scale, 1 / scale);
        // layerBitmap的绘制尺寸按照指定的缩放因子缩放
        matrix.postTranslate(dx + mContentExpandSize[0] + mTextPadding[0], dy + mContentExpandSize[1] + mTextPadding[1]);
        canvas.drawBitmap(layerBitmap, matrix, mTextPaint);
    }

    /**
     * Draws the glyph fill at zero offset into a layer covering the content plus its expand
     * margins, so layer and view coordinates match. It crops the content rectangle, widened by
     * half a text size on the right, and passes it to CanvasHelper.getReflectionBitmap with the
     * opacity and fade. The result is drawn reflectionGap below the content's bottom edge, shifted
     * by the layer offset. A null result draws nothing.
     */
    private void drawTextReflection(Canvas canvas, float dx, float dy, float reflectionGap, float reflectionOpacity, float reflectionFade) {
        int layerWidth = (int) (mContentWidth + mContentExpandSize[0] + mContentExpandSize[2] + mTextPadding[0]);
        int layerHeight = (int) (mContentHeight + mContentExpandSize[1] + mContentExpandSize[3] + mTextPadding[1]);
        Canvas layerCanvas;
        Bitmap layerBitmap;
        layerBitmap = Bitmap.createBitmap(layerWidth, layerHeight, Bitmap.Config.ARGB_8888);
        layerCanvas = new Canvas(layerBitmap);

        drawHorizontalImpl(layerCanvas, 0f, 0f, DRAW_FLAG_CONTENT);

        Bitmap reflectionBitmap = CanvasHelper.cropImage(layerBitmap, new Rect((int) (mContentExpandSize[0] + mTextPadding[0]),
                (int) (mContentExpandSize[1] + mTextPadding[1]),
                (int) (mContentExpandSize[0] + mTextPadding[0] + mContentWidth + mTextSize / 2),
                (int) (mContentExpandSize[1] + mTextPadding[1] + mContentHeight)));
        reflectionBitmap = CanvasHelper.getReflectionBitmap(
                reflectionBitmap, reflectionOpacity, reflectionFade);

        if (reflectionBitmap != null) {
            canvas.drawBitmap(reflectionBitmap, dx + mContentExpandSize[0] + mTextPadding[0],
                    dy + mContentExpandSize[1]
                            + mTextPadding[1] + mContentHeight + reflectionGap,
                    mTextPaint);
        }
    }

    /******************************************************************************************
     ********************************************************************************************
     ******************************************************************************************/

    /**
     * 计算弧形排版在指定圆心角下的包裹宽、高
     */
    public float[] getCircularArcWrapDimension(float centralAngle) {
        // Returns the width and height the text needs when bent into an arc of centralAngle
        // degrees. Empty text gives {0, 0}, and an angle of 0 gives the straight bounds. The arc
        // length is the text bound width plus one letter gap per fragment. For example, 10
        // fragments 300 wide, with spacing 0.1 at size 40, give 340.
        float[] wrapDimension = new float[]{0f, 0f};
        if (TextUtils.isEmpty(mText)) {
            return wrapDimension;
        }
        List<String> textFrags = CanvasTextHelper.splitTextString(mText);
        if (textFrags.isEmpty()) {
            return wrapDimension;
        }
        float[] textBoundDimension = CanvasTextHelper.getTextBoundDimension(mText, mTextPaint);
        float[] textAroundGaps = CanvasTextHelper.getTextAroundGaps(mText, mTextPaint);
        Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();

        // 字符串弯曲流线的延长长度
        float wrapWidth = textBoundDimension[0] + mTextSize * mTextLetterSpacing * textFrags.size();
        float wrapHeight = textBoundDimension[1];

        if (0f != centralAngle) {
            // The sign of the angle is ignored. The circle radius from arc length L and angle a is
            // L * 180 / (pi * a). The text height, minus (|descent| minus the fourth value from
            // getTextAroundGaps), is added to reach the outer edge. For L 314.16 at 180 degrees,
            // text height 40 and a correction of 0, that gives 100 + 40 = 140.
            float tempAngle = Math.abs(centralAngle);
            // 流线半径加上字高，得到外沿半径
            float radius = (float) (wrapWidth * 180 / (Math.PI * tempAngle))
                    + textBoundDimension[1] - (Math.abs(fontMetrics.descent) - textAroundGaps[3]);

            // A full turn or more gives a 2r square. From 180 degrees, the width is the diameter
            // and the height is r + r cos((360 - a) / 2). Below 180 degrees, the width is the
            // chord 2r sin(a / 2) and the height is r - (r - h) cos(a / 2), where h is the text
            // height. At 90 degrees with r 140 and h 40, that is about 198 by 69.
            if (tempAngle >= 360f) {
                wrapWidth = radius * 2f;
                wrapHeight = wrapWidth;
            } else if (tempAngle >= 180f) {
                wrapWidth = radius * 2f;
                wrapHeight = radius + (float) (radius * Math.cos((360f - tempAngle) / 2f * Math.PI / 180f));
            } else {
                wrapWidth = (float) (radius * 2f * Math.sin(tempAngle / 2f * Math.PI / 180f));
                wrapHeight = (float) (radius - (radius - textBoundDimension[1]) * Math.cos(tempAngle / 2f * Math.PI / 180f));
            }
        }

        return new float[]{wrapWidth, wrapHeight};
    }

    /******************************************************************************************
     ********************************************************************************************
     ******************************************************************************************/

    @Override
    protected float[] getMeasureDimension() {
        // Runs before the base class measures. The text is broken again on every measure against
        // the current content width or height, scaled by mFormatFactor like the paint size, unless
        // formatting is forbidden and a list already exists. For arc paths, the missing radius or
        // angle is then derived, and a non-zero radius replaces the list with the arc line
        // breaking.
        if (!TextUtils.isEmpty(mText)) {
            // remeasure format list
            if (mFormatTextList.isEmpty() || !mIsForbidFormat) {
                float oldTextSize = mTextPaint.getTextSize();
                mTextPaint.setTextSize(mFormatFactor * oldTextSize);
                // 校准排版内容
                if (TEXT_ORIENT_HORIZONTAL == mTextOrientation) {
                    mFormatTextList = CanvasTextHelper.getHorizontalTextFormatList(mText, mFormatFactor * mContentWidth, mTextLetterSpacing, mLineChangeCorrectCoef, mTextPaint);
                } else if (TEXT_ORIENT_VERTICAL == mTextOrientation) {
                    mFormatTextList = CanvasTextHelper.getVerticalTextFormatList(mText, mFormatFactor * mContentHeight, mTextLetterSpacing, mTextPaint);
                }
                mTextPaint.setTextSize(oldTextSize);
            }

            // reset related settings and refill them
            if (TEXT_PATH_CIRCULAR_ARC == mTextDrawPathType) {
                List<String> textFrags = CanvasTextHelper.splitTextString(mText);
                if (!textFrags.isEmpty()) {
                    float[] textBoundDimension = CanvasTextHelper.getTextBoundDimension(mText, mTextPaint);
                    // 字符串弯曲流线的延长长度
                    float wrapWidth = textBoundDimension[0] + mTextSize * mTextLetterSpacing * textFrags.size();
                    // 设定mTextDrawPathRadius、mTextDrawPathCentralAngle二者其中之一的情况，反向赋值另外一个
                    if (0 != mTextDrawPathRadius) {
                        // A non-zero radius is checked first, so after the first measure both
                        // values are set; later measures keep the radius and recompute the angle.
                        // For example, arc length 314.16 at radius 100 gives 180 degrees. The sign
                        // of whichever value was set carries over to the other.
                        mTextDrawPathCentralAngle = (float) (wrapWidth * 180 / (Math.PI * mTextDrawPathRadius));
                    } else if (0 != mTextDrawPathCentralAngle) {
                        mTextDrawPathRadius = (float) (wrapWidth * 180 / (Math.PI * mTextDrawPathCentralAngle));
                    }

                    if (0 != mTextDrawPathRadius) {
                        // When both values are zero, the straight line list stays and
                        // drawTextOnCircularArcPath draws along a straight baseline.
                        mFormatTextList = CanvasTextHelper.getCircluarArcTextFormatList(mText, mTextDrawPathRadius, mTextLetterSpacing, mLineChangeCorrectCoef, mTextPaint);
                    }
                }
            }
        }

        return super.getMeasureDimension();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until a measure has produced lines, so empty text draws nothing.
        if (null == mFormatTextList || mFormatTextList.isEmpty()) {
            return;
        }

        if (null != mTextBackground) {
            drawTextBackground(canvas);
        }

        if (null != mEffectLayerList) {
            // Layers are painted from last to first, so the first layer in the list lies on top of
            // the others.
            for (int i = mEffectLayerList.size() - 1; i >= 0; i--) {
                drawTextEffectLayer(canvas, (TextEffectLayer) mEffectLayerList.get(i));
            }
        }

        // The view's own settings are copied into a layer with no offset. It is drawn last, on top
        // of every effect layer.
        TextEffectLayer textEffectLayer = new TextEffectLayer();
        textEffectLayer.layerDx = 0;
        textEffectLayer.layerDy = 0;
        textEffectLayer.colorType = mColorType;
        textEffectLayer.colorValues = mColorValues;
        textEffectLayer.colorPositions = mColorPositions;
        textEffectLayer.colorDirection = mColorDirection;
        textEffectLayer.strokeType = mStrokeType;
        textEffectLayer.strokeWidth = mStrokeWidth;
        textEffectLayer.strokeColor = mStrokeColor;
        textEffectLayer.shadowDx = mShadowDx;
        textEffectLayer.shadowDy = mShadowDy;
        textEffectLayer.shadowBlur = mShadowBlur;
        textEffectLayer.shadowColor = mShadowColor;
        textEffectLayer.textureMode = mTextureMode;
        textEffectLayer.textureBitmap = mTextureBitmap;
        textEffectLayer.reflectionGap = mReflectionGap;
        textEffectLayer.reflectionOpacity = mReflectionOpacity;
        textEffectLayer.reflectionFade = mReflectionFade;

        // 渲染实现
        drawTextEffectLayer(canvas, textEffectLayer);
    }

    @Override
    protected float[] getEffectLayerExpandSize(EffectLayer effectLayer) {
        // Each side is at least the background expand on that side and never less than one text
        // size. With a base value of 5, a background expand of 12 and size 40, the side gets 40.
        float[] contentExpandSize = super.getEffectLayerExpandSize(effectLayer);

        // 四周扩展不小于背景的外扩量，且至少为一个字号
        if (null != mTextBackground) {
            contentExpandSize[0] = Math.max(contentExpandSize[0], mTextBackground.expandLeft);
            contentExpandSize[1] = Math.max(contentExpandSize[1], mTextBackground.expandTop);
            contentExpandSize[2] = Math.max(contentExpandSize[2], mTextBackground.expandRight);
            contentExpandSize[3] = Math.max(contentExpandSize[3], mTextBackground.expandBottom);
        }

        for (int i = 0; i < 4; i++) {
            contentExpandSize[i] = Math.max(contentExpandSize[i], mTextSize);
        }

        return contentExpandSize;
    }

    /******************************************************************************************
     ********************************************************************************************
     ******************************************************************************************/

    private void drawHorizontalImpl(Canvas canvas, float dx, float dy, int drawFlag) {
        // Draws either the glyphs or the underline for every formatted line, offset by dx and dy.
        // Arc paths draw glyphs only, so the underline flag draws nothing there.
        if (TEXT_PATH_CIRCULAR_ARC == mTextDrawPathType) {
            if (DRAW_FLAG_CONTENT == drawFlag) {
                drawTextOnCircularArcPath(canvas, dx, dy);
            }
        } else {
            float lineHeight = mTextSize;
            float textAscent = Math.abs(mTextPaint.getFontMetrics().ascent);
            float textIntervalTop = CanvasTextHelper.getTextAroundGaps(mText, mTextPaint)[1];
            // First baseline: the content top, plus the y padding, plus the ascent minus the top
            // gap, so the ink starts at the content top. Line i sits i * mTextLineSpacing *
            // mTextSize below it, for example 48 px per line at size 40 and spacing 1.2.
            float textPY = mContentExpandSize[1] + mTextPadding[1] + (textAscent - textIntervalTop);

            // 字符左右边界留白，首、尾行分别根据整体包裹体，多余的部分减去
            float[] lrGaps = CanvasTextHelper.getHorizontalFormatTextLRGaps(mFormatTextList, mTextPaint);

            for (int i = 0; i < mFormatTextList.size(); i++) {
                float lineDy = textPY + i * mTextLineSpacing * lineHeight;
                String drawText = mFormatTextList.get(i);
                if (TextUtils.isEmpty(drawText)) {
                    continue;
                }

                List<String> framentList = CanvasTextHelper.splitTextString(drawText);
                if (null == framentList || framentList.isEmpty()) {
                    continue;
                }

                String firstFrag = framentList.get(0);
                String lastFrag = framentList.get(framentList.size() - 1);
                // Line width used for alignment: the ink width of the line, the letter gaps
                // between fragments, and the first and last fragments' side gaps beyond the
                // block-wide gaps in lrGaps.
                float lineTextWidth = 0;
                lineTextWidth += CanvasTextHelper.getTextBoundDimension(drawText, mTextPaint)[0];
                lineTextWidth += mTextLetterSpacing * mTextSize * (framentList.size() - 1);
                lineTextWidth += (CanvasTextHelper.getTextAroundGaps(firstFrag, mTextPaint)[0] - lrGaps[0]);
                lineTextWidth += (CanvasTextHelper.getTextAroundGaps(lastFrag, mTextPaint)[2] - lrGaps[1]);

                // Starting at the content left edge, minus the block's left gap, lines up the
                // leftmost ink of all lines. Alignment moves only lines narrower than the content:
                // a 200 px line in 300 px content moves 50 px right when centred and 100 px when
                // right aligned.
                float lineDx = mContentExpandSize[0] - lrGaps[0] + mTextPadding[0];
                // 行宽小于内容宽度时才做居中、居右对齐
                if (mContentWidth > lineTextWidth) {
                    if (TEXT_ALIGN_CENTER == mTextAlignType) {
                        lineDx += (mContentWidth - lineTextWidth) / 2f;
                    } else if (TEXT_ALIGN_RIGHT == mTextAlignType) {
                        lineDx += mContentWidth - lineTextWidth;
                    }
                }

                if (DRAW_FLAG_CONTENT == drawFlag) {
                    // draw here
                    String firstDrawText = framentList.get(0);
                    canvas.drawText(firstDrawText, lineDx + dx, lineDy + dy, mTextPaint);

                    // Fragments are placed one by one. Each advances by the previous fragment's
                    // measured width plus one letter gap, so spacing is applied between every
                    // pair.
                    float dxAcc = lineDx;
                    for (int j = 1; j < framentList.size(); j++) {
                        String fragment = framentList.get(j - 1);
                        String tempDrawText = framentList.get(j);

                        dxAcc += mTextPaint.measureText(fragment) + mTextLetterSpacing * mTextSize;
                        canvas.drawText("" + tempDrawText, dxAcc + dx, lineDy + dy, mTextPaint);
                    }
                } else if (DRAW_FLAG_UNDERLINE == drawFlag) {
                    // The underline spans the measured fragment widths plus the letter gaps. It is
                    // mTextSize / 22 thick (1.3 times that when bold) and sits 0.2 text sizes
                    // below the baseline. Size 44 gives 2 px, or 2.6 px when bold, placed 8.8 px
                    // down.
                    float textWidth = 0;
                    for (int j = 0; j < framentList.size(); j++) {
                        textWidth += mTextPaint.measureText(framentList.get(j));
                    }
                    textWidth += mTextLetterSpacing * mTextSize * (framentList.size() - 1);
                    float underLineWidth = mTextSize / 22f;
                    if (mIsBold) {
                        underLineWidth *= 1.3f;
                    }
                    mUnderlinePaint.setStrokeWidth(underLineWidth);
                    canvas.drawLine(lineDx + dx, lineDy + dy + mTextSize * 0.2f,
                            lineDx + textWidth + dx, lineDy + dy + mTextSize * 0.2f, mUnderlinePaint);
                }
            }
        }
    }

    private void drawVerticalImpl(Canvas canvas, float dx, float dy) {
        if (TEXT_PATH_CIRCULAR_ARC == mTextDrawPathType) {
            drawTextOnCircularArcPath(canvas, dx, dy);
        } else {
            // Columns run from right to left. Column i starts at the content width minus the
            // column width minus i * mTextLineSpacing * mTextSize. With content 200, column width
            // 40, spacing 1.5 and size 40, the columns start at 160 and 100 before margins and
            // gaps. Fragments go down a column every mTextSize * (1 + mTextLetterSpacing), which
            // is 44 px at size 40 and spacing 0.1.
            float lineWidth = CanvasTextHelper.getVerticalTextColumnWidth(mText, mTextPaint);
            float textBoundHeight = CanvasTextHelper.getTextBoundDimension(mText, mTextPaint)[1];

            float[] tbGaps = CanvasTextHelper.getVerticalFormatTextTBGaps(mFormatTextList, mTextPaint);

            for (int i = 0; i < mFormatTextList.size(); i++) {
                String drawText = mFormatTextList.get(i);
                if (TextUtils.isEmpty(drawText)) {
                    continue;
                }

                List<String> framentList = CanvasTextHelper.splitTextString(drawText);
                if (null == framentList || framentList.isEmpty()) {
                    continue;
                }

                float lineDx = mContentWidth - lineWidth - i * mTextLineSpacing * mTextSize;
                lineDx += (mContentExpandSize[0] - mTextPadding[1]);

                // 左右间隙：防止由于字形不同，造成的不同行间，字相对间距的异动
                float[] lrGaps = CanvasTextHelper.getVerticalTextLRGaps(drawText, mTextPaint);
                lineDx -= lrGaps[0];

                // Column height estimate: the ink height plus one text size and one letter gap per
                // further fragment. The alignment types pick top, centre or bottom when the column
                // is shorter than the content.
                float lineHeightTotal = textBoundHeight;
                lineHeightTotal += mTextLetterSpacing * mTextSize * (framentList.size() - 1);
                lineHeightTotal += (framentList.size() - 1) * mTextSize;

                // 列高小于内容高度时的剩余高度，用于居中、底部对齐
                float correctHeight = mContentHeight - lineHeightTotal;

                // First baseline: the content top plus the ascent, minus the block's top gap from
                // getVerticalFormatTextTBGaps, offset by the padding value at index 0.
                float lineDy = mContentExpandSize[1] + Math.abs(mTextPaint.getFontMetrics().ascent) - tbGaps[0] + mTextPadding[0];
                if (mContentHeight > lineHeightTotal) {
                    if (TEXT_ALIGN_CENTER == mTextAlignType) {
                        lineDy += correctHeight / 2f;
                    } else if (TEXT_ALIGN_RIGHT == mTextAlignType) {
                        lineDy += correctHeight;
                    }
                }

                for (int j = 0; j < framentList.size(); j++) {
                    String tempDrawText = framentList.get(j);
                    float charDy = lineDy + j * (mTextSize + mTextLetterSpacing * mTextSize);
                    canvas.drawText(tempDrawText, lineDx + dx, charDy + dy, mTextPaint);
                }
            }
        }
    }

    /**
     * Zero radius lays the whole text, not the line list, on a horizontal path centred in the
     * content. Its baseline sits one text height, less the descent correction, below the top. A
     * non-zero radius centres a circle of that size horizontally, with its centre below the text
     * for a positive radius and above it for a negative one. Fragments are placed along the path
     * with hOffset starting at half a gap minus the first fragment's left gap, then growing by
     * each measured width plus a letter gap.
     */
    private void drawTextOnCircularArcPath(Canvas canvas, float dx, float dy) {
        float[] textBoundDimension = CanvasTextHelper.getTextBoundDimension(mText, mTextPaint);
        float[] textAroundGaps = CanvasTextHelper.getTextAroundGaps(mText, mTextPaint);
        Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();

        if (0f == mTextDrawPathRadius) {
            // 直线显示

            // get frags list
            List<String> cmpFrags = CanvasTextHelper.splitTextString(mText);
            if (cmpFrags.isEmpty()) {
                return;
            }

            // 字符串弯曲流线的延长长度
            float wrapWidth = textBoundDimension[0] + mTextSize * mTextLetterSpacing * cmpFrags.size();
            float pathPX = mContentExpandSize[0] + mTextPadding[0] + mContentWidth / 2f - wrapWidth / 2f;
            float pathPY = mContentExpandSize[1] + mTextPadding[1] + textBoundDimension[1] - (Math.abs(fontMetrics.descent) - textAroundGaps[3]) + dy;

            Path path = new Path();
            path.moveTo(pathPX + dx, pathPY);
            path.lineTo(pathPX + wrapWidth + dx, pathPY);
            float hOffset = mTextSize * mTextLetterSpacing / 2f - textAroundGaps[0];
            float vOffset = 0;

            canvas.drawTextOnPath("" + cmpFrags.get(0), path, hOffset, vOffset, mTextPaint);

            for (int i = 1; i < cmpFrags.size(); i++) {
                hOffset += mTextPaint.measureText(cmpFrags.get(i - 1)) + mTextSize * mTextLetterSpacing;
                canvas.drawTextOnPath("" + cmpFrags.get(i), path, hOffset, vOffset, mTextPaint);
            }
        } else {
            // 构造弧线Path，流线摆放所有字符，一个Path总跨度描述整条文本
            float radius = Math.abs(mTextDrawPathRadius);
            float pathPX = mContentExpandSize[0] + mTextPadding[0] + mContentWidth / 2f + dx;
            // 圆心纵坐标
            float pathPY;
            if (mTextDrawPathRadius > 0) {
                pathPY = mContentExpandSize[1] + mTextPadding[1] + textBoundDimension[1] - (Math.abs(fontMetrics.descent) - textAroundGaps[3]) + radius + dy;
            } else {
                pathPY = mContentExpandSize[1] + mTextPadding[1] + mContentHeight - (textBoundDimension[1] - (Math.abs(fontMetrics.descent) - textAroundGaps[3])) - radius + dy;
            }

            for (int i = 0; i < mFormatTextList.size(); i++) {
                String drawText = mFormatTextList.get(i);
                if (TextUtils.isEmpty(drawText)) {
                    continue;
                }

                // get frags list
                List<String> fragList = CanvasTextHelper.splitTextString(drawText);
                if (null == fragList || fragList.isEmpty()) {
                    continue;
                }

                float cAngle = Math.abs(mTextDrawPathCentralAngle) % 360f;

                Path path = new Path();
                // Angles are Android's clockwise degrees from the positive x axis. A single line
                // gets an arc symmetric about the vertical. For a positive radius and a 90-degree
                // sweep, it runs from 225 to 315 over the top. For a negative radius, it starts at
                // 135 and sweeps -90 to 45 along the bottom, so the text still reads left to
                // right. The sweep is capped at 360.
                if (1 == mFormatTextList.size()) {
                    // 单行：弧线关于竖直方向对称
                    float sweepAngle = Math.min(360f, Math.abs(mTextDrawPathCentralAngle));
                    float startAngle = 0f;
                    if (mTextDrawPathRadius > 0) {
                        startAngle = 180f;
                        startAngle += (180f - sweepAngle) / 2f;
                    } else {
                        startAngle = 180f;
                        startAngle -= (180f - sweepAngle) / 2f;
                        sweepAngle = -sweepAngle;
                    }
                    path.addArc(pathPX - radius, pathPY - radius, pathPX + radius,
                            pathPY + radius, startAngle, sweepAngle);
                } else if (1 < mFormatTextList.size()) {
                    // 多行：使用接近整圆的弧线
                    if (mTextDrawPathRadius > 0) {
                        // Every line of a multi-line arc is laid on the same nearly full circle,
                        // starting at half of (180 minus the central angle modulo 360). The start
                        // is mirrored for a negative radius.
                        path.addArc(pathPX - radius, pathPY - radius, pathPX + radius,
                                pathPY + radius, (180f - cAngle) / 2f, 359.9f);
                    } else {
                        path.addArc(pathPX - radius, pathPY - radius, pathPX + radius,
                                pathPY + radius, -(180f - cAngle) / 2f, -359.9f);
                    }
                }
                if (path.isEmpty()) {
                    continue;
                }

                float hOffset = mTextSize * mTextLetterSpacing / 2f - textAroundGaps[0];
                // For a negative radius, the glyphs are pushed below the path by the text height
                // less twice the descent correction. A positive radius keeps them on the path.
                float vOffset = mTextDrawPathRadius < 0 ? textBoundDimension[1] - (Math.abs(fontMetrics.descent) - textAroundGaps[3]) * 2 : 0f;

                canvas.drawTextOnPath("" + fragList.get(0), path, hOffset, vOffset, mTextPaint);

                for (int j = 1; j < fragList.size(); j++) {
                    hOffset += mTextPaint.measureText(fragList.get(j - 1)) + mTextSize * mTextLetterSpacing;
                    canvas.drawTextOnPath("" + fragList.get(j), path, hOffset, vOffset, mTextPaint);
                }
            }
        }
    }

    /******************************************************************************************
     ********************************************************************************************
     ******************************************************************************************/

    private float calculateHorizontalHeight(List<String> formatList) {
        // Height of the formatted lines: the ink height of all lines joined into one string, plus
        // one line step per extra line at the paint's current size, which the fit search changes.
        // Ink 46 with 3 lines at size 40 and spacing 1.2 gives 46 + 96 = 142.
        if (formatList.isEmpty()) {
            return 0f;
        }
        String textVert = "";
        for (int i = 0; i < formatList.size(); i++) {
            textVert += formatList.get(i);
        }
        float textHeight = CanvasTextHelper.getTextBoundDimension(textVert, mTextPaint)[1];
        return textHeight + (formatList.size() - 1) * mTextPaint.getTextSize() * mTextLineSpacing;
    }

    private float calculateVerticalWidth(List<String> formatList) {
        // Same as the horizontal height, but for columns: the column width of the joined text plus
        // one column step per extra column, at the paint's current size.
        if (formatList.isEmpty()) {
            return 0f;
        }
        String textVert = "";
        for (int i = 0; i < formatList.size(); i++) {
            textVert += formatList.get(i);
        }
        float textWidth = CanvasTextHelper.getVerticalTextColumnWidth(textVert, mTextPaint);
        return textWidth + (formatList.size() - 1) * mTextPaint.getTextSize() * mTextLineSpacing;
    }

    /**
     * Layer type accepted by setTextEffectLayers and cast back in onDraw; it adds nothing to
     * EffectLayer.
     */
    public static class TextEffectLayer extends EffectLayer {
    }
}
