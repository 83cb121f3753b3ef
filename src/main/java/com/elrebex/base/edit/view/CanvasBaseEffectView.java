/*
 * Base view that holds the content size and its effect settings (colour, stroke, shadow, texture,
 * reflection) plus a list of extra effect layers. For the base settings and each extra layer it
 * works out how far the effects spill past the content on each side, keeps the largest value per
 * side in mContentExpandSize, and sizes the view as content plus those margins. Only
 * setContentDimension remeasures by itself; after the other setters or layer changes,
 * requestMeasureAndInvalidate must be called for the size to follow.
 */
package com.elrebex.base.edit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class CanvasBaseEffectView extends View {
    // 颜色渐变类型
    public static final int COLOR_SOLID = 0; // 单一颜色
    public static final int COLOR_GRADIENT = 1; // 颜色渐变

    // 描边类型
    public static final int STROKE_CENTER = 0; // 描边位于内外中心位置
    public static final int STROKE_OUTER = 1; // 描边位于外侧
    public static final int STROKE_INNER = 2; // 描边位于内侧

    // 纹理填充模式
    public static final int TEXTURE_REPEAT = 0; // 重复
    public static final int TEXTURE_CENTERCROP = 1; // 中心裁剪

    // 计算好的视图尺寸
    protected int mMeasureWidth = 0;
    // 计算好的视图尺寸
    protected int mMeasureHeight = 0;

    /**
     * Size of the content itself, before any effect margins are added around it.
     */
    protected float mContentWidth = 0;
    protected float mContentHeight = 0;
    protected int mColorType = 0;
    protected int[] mColorValues = null;
    protected float[] mColorPositions = null;
    protected float mColorDirection = 0;
    protected int mStrokeType = 0;
    protected float mStrokeWidth = 0;
    protected int mStrokeColor = 0;
    protected float mShadowDx = 0;
    protected float mShadowDy = 0;
    /**
     * A negative blur means no shadow; the margin code only counts a shadow when blur is zero or
     * more.
     */
    protected float mShadowBlur = -1;
    protected int mShadowColor = 0;
    protected int mTextureMode = 0;
    protected Bitmap mTextureBitmap = null;
    //倒影的间隙
    protected float mReflectionGap = 0;
    //倒影的透明度
    protected float mReflectionOpacity = 1.0f;
    //倒影的渐变长度
    protected float mReflectionFade = 0;

    /**
     * 叠加层，可以用来绘制颜色绚烂的元素
     */
    protected List<EffectLayer> mEffectLayerList = null;

    /**
     * 四个边的扩展长度，左【0】、上【1】、右【2】、下【3】
     */
    protected float[] mContentExpandSize = new float[]{0f, 0f, 0f, 0f};

    public CanvasBaseEffectView(Context context) {
        this(context, null);
    }

    public CanvasBaseEffectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CanvasBaseEffectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 添加特效层
     *
     * @param effectLayer 特效层，为null时忽略
     */
    public void addContentEffectLayer(EffectLayer effectLayer) {
        // Null is ignored and the list is created on first use; the size is not updated until
        // requestMeasureAndInvalidate runs.
        if (effectLayer == null) {
            return;
        }

        if (mEffectLayerList == null) {
            mEffectLayerList = new ArrayList<>();
        }
        mEffectLayerList.add(effectLayer);
    }

    /**
     * 清除特效层
     */
    public void clearContentEffectLayers() {
        if (mEffectLayerList != null) {
            // Cleared layers stop counting only after the next requestMeasureAndInvalidate.
            mEffectLayerList.clear();
        }
    }

    public float[] getContentExpandSize() {
        // Returns the live array, so callers that write to it change the measured size until the
        // next update overwrites it.
        return mContentExpandSize;
    }

    public float getContentHeight() {
        return mContentHeight;
    }

    public float getContentWidth() {
        return mContentWidth;
    }

    /**
     * 计算需要的尺寸偏移
     *
     * @param layer 特效层
     * @return 需要的尺寸偏移，0-left 1-top 2-right 3-down
     */
    protected float[] getEffectLayerExpandSize(EffectLayer layer) {
        // Margins in order left, top, right, bottom; each effect can only raise a side, never
        // lower it, until the layer offset is applied at the end.
        float[] expandSize = new float[]{0f, 0f, 0f, 0f};

        // 描边需要的尺寸
        if (layer.strokeWidth > 0) {
            for (int i = 0; i < expandSize.length; i++) {
                // A centred stroke spills half its width on every side, an outer stroke all of it,
                // an inner stroke nothing.
                if (layer.strokeType == STROKE_CENTER) {
                    expandSize[i] = Math.max(expandSize[i], layer.strokeWidth / 2f);
                } else if (STROKE_OUTER == layer.strokeType) {
                    expandSize[i] = Math.max(expandSize[i], layer.strokeWidth);
                }
            }
        }

        // 阴影需要的尺寸
        if (layer.shadowBlur >= 0) {
            float[] shadowSize = new float[]{0f, 0f, 0f, 0f};
            // Each side needs the blur minus the shadow's shift away from it, or nothing if the
            // shift outruns the blur. Example: blur 10, dx 4 gives left 6, right 14; dx 12 gives
            // left 0, right 22; dx -4 gives left 14, right 6.
            if (layer.shadowDx <= 0 || (layer.shadowDx > 0 && layer.shadowBlur > layer.shadowDx)) {
                shadowSize[0] = layer.shadowBlur - layer.shadowDx;
            }
            if (layer.shadowDy <= 0 || (layer.shadowDy > 0 && layer.shadowBlur > layer.shadowDy)) {
                shadowSize[1] = layer.shadowBlur - layer.shadowDy;
            }
            if (layer.shadowDx >= 0 || (layer.shadowDx < 0 && layer.shadowBlur > Math.abs(layer.shadowDx))) {
                shadowSize[2] = layer.shadowBlur + layer.shadowDx;
            }
            if (layer.shadowDy >= 0 || (layer.shadowDy < 0 && layer.shadowBlur > Math.abs(layer.shadowDy))) {
                shadowSize[3] = layer.shadowBlur + layer.shadowDy;
            }

            for (int i = 0; i < expandSize.length; i++) {
                expandSize[i] = Math.max(expandSize[i], shadowSize[i]);
            }
        }

        // 倒影需要的尺寸
        if (layer.reflectionFade > 0) {
            // A reflection is a full copy of the content below it, so the bottom needs the content
            // height plus the gap.
            expandSize[3] = Math.max(expandSize[3], mContentHeight + layer.reflectionGap);
        }

        // Layer项目的偏移
        if (layer.layerDx <= 0 || (layer.layerDx > 0 && expandSize[0] > layer.layerDx)) {
            expandSize[0] = expandSize[0] - layer.layerDx;
        } else {
            expandSize[0] = 0;
        }
        if (layer.layerDy <= 0 || (layer.layerDy > 0 && expandSize[1] > layer.layerDy)) {
            expandSize[1] = expandSize[1] - layer.layerDy;
        } else {
            expandSize[1] = 0;
        }
        if (layer.layerDx >= 0 || (layer.layerDx < 0 && expandSize[2] > Math.abs(layer.layerDx))) {
            expandSize[2] = expandSize[2] + layer.layerDx;
        } else {
            expandSize[2] = 0;
        }
        if (layer.layerDy >= 0 || (layer.layerDy < 0 && expandSize[3] > Math.abs(layer.layerDy))) {
            expandSize[3] = expandSize[3] + layer.layerDy;
        } else {
            expandSize[3] = 0;
        }

        return expandSize;
    }

    protected float[] getMeasureDimension() {
        // Example: content 100x50 with margins 2, 3, 18, 7 measures 120x60.
        return new float[]{
                mContentWidth + mContentExpandSize[0] + mContentExpandSize[2],
                mContentHeight + mContentExpandSize[1] + mContentExpandSize[3]
        };
    }

    public void requestMeasureAndInvalidate() {
        // Margins must be refreshed first, since the size is read from them.
        updateContentExpandSize();

        float[] measureDimension = getMeasureDimension();
        // Casting drops the fraction, so 120.7 measures as 120.
        mMeasureWidth = (int) measureDimension[0];
        mMeasureHeight = (int) measureDimension[1];

        setMeasuredDimension(mMeasureWidth, mMeasureHeight);
        invalidate();
    }

    public void setContentColour(int colorType, int[] values, float[] positions, float direction) {
        mColorType = colorType;
        mColorValues = values;
        mColorPositions = positions;
        mColorDirection = direction;
    }

    public void setContentDimension(float width, float height) {
        mContentWidth = width;
        mContentHeight = height;
        requestMeasureAndInvalidate();
    }

    public void setContentReflection(float gap, float opacity, float fade) {
        mReflectionGap = gap;
        mReflectionOpacity = opacity;
        mReflectionFade = fade;

        // Only the upper end is clamped; a fade of zero or less adds no reflection margin.
        if (mReflectionFade > 1f) {
            mReflectionFade = 1f;
        }
    }

    public void setContentShadow(float dx, float dy, float blur, int color) {
        mShadowDx = dx;
        mShadowDy = dy;
        mShadowBlur = blur;
        mShadowColor = color;
    }

    public void setContentStroke(int strokeType, float strokeWidth, int strokeColor) {
        mStrokeType = strokeType;
        mStrokeWidth = strokeWidth;
        mStrokeColor = strokeColor;
    }

    public void setContentTexture(int textureMode, Bitmap textureBitmap) {
        mTextureMode = textureMode;
        mTextureBitmap = textureBitmap;
    }

    /**
     * 更新效果层内容扩展的尺寸
     */
    public void updateContentExpandSize() {
        // 先设置初始值0
        for (int i = 0; i < mContentExpandSize.length; i++) {
            // Reset first so effects that were removed stop widening the view.
            mContentExpandSize[i] = 0;
        }

        // 基础Layer的扩展
        EffectLayer baseLayer = new EffectLayer();
        // The base settings are copied into a layer with no offset so they go through the same
        // margin rules as the extra layers.
        baseLayer.layerDx = 0;
        baseLayer.layerDy = 0;
        baseLayer.colorType = mColorType;
        baseLayer.colorValues = mColorValues;
        baseLayer.colorPositions = mColorPositions;
        baseLayer.colorDirection = mColorDirection;
        baseLayer.strokeType = mStrokeType;
        baseLayer.strokeWidth = mStrokeWidth;
        baseLayer.strokeColor = mStrokeColor;
        baseLayer.shadowDx = mShadowDx;
        baseLayer.shadowDy = mShadowDy;
        baseLayer.shadowBlur = mShadowBlur;
        baseLayer.shadowColor = mShadowColor;
        baseLayer.textureMode = mTextureMode;
        baseLayer.textureBitmap = mTextureBitmap;
        baseLayer.reflectionGap = mReflectionGap;
        baseLayer.reflectionOpacity = mReflectionOpacity;
        baseLayer.reflectionFade = mReflectionFade;
        float[] baseExpandSize = getEffectLayerExpandSize(baseLayer);
        for (int i = 0; i < baseExpandSize.length; i++) {
            // Margins from different layers are not added; each side takes the largest one.
            // Example: base left 5 and a layer left 8 give 8.
            mContentExpandSize[i] = Math.max(mContentExpandSize[i], baseExpandSize[i]);
        }

        // 叠加层的扩展
        if (mEffectLayerList != null) {
            // Extra layers can only widen the view beyond the base margins, never narrow it.
            for (EffectLayer effectLayer : mEffectLayerList) {
                float[] expandSize = getEffectLayerExpandSize(effectLayer);
                for (int i = 0; i < expandSize.length; i++) {
                    mContentExpandSize[i] = Math.max(mContentExpandSize[i], expandSize[i]);
                }
            }
        }
    }

    /**
     * 效果层属性
     */
    public static class EffectLayer {
        /**
         * Shift of this layer relative to the content; it moves every margin as described in
         * getEffectLayerExpandSize.
         */
        public float layerDx = 0;
        public float layerDy = 0;
        public int colorType = COLOR_SOLID;
        public int[] colorValues = null;
        public float[] colorPositions = null;
        public float colorDirection = 0;
        public int strokeType = STROKE_CENTER;
        public float strokeWidth = 0;
        public int strokeColor = 0;
        public float shadowDx = 0;
        public float shadowDy = 0;
        /**
         * Defaults describe a layer with no stroke, no shadow (blur -1) and no reflection, so it
         * adds no margin unless offset.
         */
        public float shadowBlur = -1;
        public int shadowColor = 0;
        public int textureMode = TEXTURE_REPEAT;
        public Bitmap textureBitmap = null;
        public float reflectionGap = 0;
        public float reflectionOpacity = 1.0f;
        public float reflectionFade = 0;
    }
}
