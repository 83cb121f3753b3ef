/*
 * Models an image component on the canvas: its source uri, crop transform, colour adjustments and
 * a set of optional effects such as stroke, shadow, texture, reflection, projection, frame,
 * rounded corners and extra effect layers. Each effect is a nullable object, and most expose
 * isEnable, which decides whether adjustScaleAndPosition resizes it and whether getImageList and
 * replaceImagePrefix touch its uri. getEffectStyle packs the base effects and the extra layers
 * into one CanvasEffectStyle that shares the same objects. equals and clone walk the same fields
 * and both need imageTransform to be non-null, which each constructor sets.
 */
package com.elrebex.base.edit.model;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.elrebex.base.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class CanvasPhotoContent extends CanvasContent {
    /**
     * 图片资源的uri
     */
    public String imageURI;

    /**
     * 图片资源裁剪信息
     */
    public CanvasTransform imageTransform = null;

    /***********************************************
     *                  图片相关属性
     ***********************************************/

    /**
     * 图片九宫图
     */
    public CanvasNinePatch imageNinePatch = null;

    /**
     * 滤镜ID
     */
    public int imageFilter = -1;

    /**
     * 图片亮度
     */
    public float imageBrightness = 0f;

    /**
     * 图片对比度
     */
    public float imageContrast = 1f;

    /**
     * 图片饱和度
     */
    public float imageSaturation = 1f;

    /***********************************************
     *                  图片特效属性
     ***********************************************/
    /**
     * 蒙板信息
     */
    public String imageMaskURI;

    /**
     * 图片颜色
    */
    public CanvasColour imageColour = null;

    /**
     * 描边信息
     */
    public CanvasStroke imageStroke = null;

    /**
     * 阴影信息
     */
    public CanvasShadow imageShadow = null;

    /**
     * 纹理信息
     */
    public CanvasTexture imageTexture = null;

    /**
     * 映射特效
     */
    public CanvasReflection imageReflection = null;

    /**
     * 投影特效
     */
    public CanvasProjection imageProjection = null;

    /**
     * 相框信息
     */
    public CanvasFrame imageFrame = null;

    /**
     * 圆角信息
     */
    public CanvasRoundCorner imageRoundCorner = null;

    /**
     * 图片特效层列表
     */
    public List<CanvasEffectLayer> imageEffectLayers = null;

    public CanvasPhotoContent() {
        super();
        // 初始化图片的类型
        this.type = "photo";
        // 初始化各个属性
        this.imageTransform = new CanvasTransform();
    }

    /**
     * 根据调整大小的比例来修改图片内部属性
     */
    @Override
    public void adjustScaleAndPosition(float scale, float offsetW, float offsetH) {
        // The base class adjusts the shared component fields first, and offsetW and offsetH are
        // used only there; the steps below multiply size-like effect values by scale, so at scale
        // 0.5 a stroke width of 4 becomes 2.
        super.adjustScaleAndPosition(scale, offsetW, offsetH);

        // 九宫图缩放
        if (null != this.imageNinePatch && null != this.imageNinePatch.stretchArea) {
            // Nine-patch scales change only when a stretch area exists and both scales are
            // positive; a zero or negative scale is left as it is.
            if (this.imageNinePatch.scaleX > 0 && this.imageNinePatch.scaleY > 0) {
                this.imageNinePatch.scaleX *= scale;
                this.imageNinePatch.scaleY *= scale;
            }
        }

        // 描边特效
        if (this.imageStroke != null && this.imageStroke.isEnable()) {
            // Effects that are not enabled are left unscaled here and below, so they keep their
            // previous sizes.
            this.imageStroke.width *= scale;
        }

        // 阴影特效
        if (this.imageShadow != null && this.imageShadow.isEnable()) {
            this.imageShadow.dx *= scale;
            this.imageShadow.dy *= scale;
            // Only the offsets and the blur change.
            this.imageShadow.blur *= scale;
        }

        // 映射效果
        if (this.imageReflection != null && this.imageReflection.isEnable()) {
            // Only the gap is scaled: at scale 2 a gap of 10 becomes 20, while fade and opacity
            // stay the same.
            this.imageReflection.gap *= scale;
        }

        if (this.imageProjection != null && this.imageProjection.isEnable()) {
            // Only blur changes; angle and lengthScale keep their values.
            this.imageProjection.blur *= scale;
        }

        if (this.imageFrame != null && this.imageFrame.isEnable()) {
            // The frame is scaled through its inherited scaleX and scaleY, not through its stretch
            // or display areas.
            this.imageFrame.scaleX *= scale;
            this.imageFrame.scaleY *= scale;
        }

        if (this.imageRoundCorner != null && this.imageRoundCorner.isEnable()) {
            // Each of the four radii is multiplied on its own, so a radius of 12 becomes 18 at
            // scale 1.5.
            this.imageRoundCorner.ltRadius *= scale;
            this.imageRoundCorner.rtRadius *= scale;
            this.imageRoundCorner.lbRadius *= scale;
            this.imageRoundCorner.rbRadius *= scale;
        }

        // 多图层特效层
        if (this.imageEffectLayers != null && !this.imageEffectLayers.isEmpty()) {
            for (CanvasEffectLayer effectLayer : this.imageEffectLayers) {
                // Every element must be non-null. Layer offsets are scaled whether or not the
                // layer's effects are enabled, its stroke and shadow follow the same enable rule
                // as the base effects, and its texture is not touched.
                effectLayer.dx *= scale;
                effectLayer.dy *= scale;
                if (effectLayer.stroke != null && effectLayer.stroke.isEnable()) {
                    effectLayer.stroke.width *= scale;
                }

                if (effectLayer.shadow != null && effectLayer.shadow.isEnable()) {
                    effectLayer.shadow.dx *= scale;
                    effectLayer.shadow.dy *= scale;
                    effectLayer.shadow.blur *= scale;
                }
            }
        }
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CanvasPhotoContent photoContent = (CanvasPhotoContent) o;
        if (super.equals(o)) {
            // Runs only after super.equals agrees. imageTransform is compared directly and throws
            // if it is null on this side; each other nested effect matches when both are null or
            // when its equals agrees, and the float fields use ==, so any NaN makes the contents
            // unequal.
            return TextUtils.equals(imageURI, photoContent.imageURI) && imageFilter == photoContent.imageFilter && imageBrightness == photoContent.imageBrightness && imageContrast == photoContent.imageContrast && imageSaturation == photoContent.imageSaturation && imageTransform.equals(photoContent.imageTransform) && (imageNinePatch == photoContent.imageNinePatch || (null != imageNinePatch && imageNinePatch.equals(photoContent.imageNinePatch))) && TextUtils.equals(imageMaskURI, photoContent.imageMaskURI) && (imageColour == photoContent.imageColour || (null != imageColour && imageColour.equals(photoContent.imageColour))) && (imageStroke == photoContent.imageStroke || (null != imageStroke && imageStroke.equals(photoContent.imageStroke))) && (imageShadow == photoContent.imageShadow || (null != imageShadow && imageShadow.equals(photoContent.imageShadow))) && (imageTexture == photoContent.imageTexture || (null != imageTexture && imageTexture.equals(photoContent.imageTexture))) && (imageReflection == photoContent.imageReflection || (null != imageReflection && imageReflection.equals(photoContent.imageReflection))) && (imageProjection == photoContent.imageProjection || (null != imageProjection && imageProjection.equals(photoContent.imageProjection))) && (imageFrame == photoContent.imageFrame || (null != imageFrame && imageFrame.equals(photoContent.imageFrame))) && (imageRoundCorner == photoContent.imageRoundCorner || (null != imageRoundCorner && imageRoundCorner.equals(photoContent.imageRoundCorner))) && (imageEffectLayers == photoContent.imageEffectLayers || (null != imageEffectLayers && imageEffectLayers.equals(photoContent.imageEffectLayers)));
        }

        return false;
    }

    /**
     * 获取对外的特效对象
     */
    public CanvasEffectStyle getEffectStyle() {
        // The base layer is new but points at this content's colour, stroke, shadow, texture and
        // mask, and the extra layers are the same objects, so edits made through the returned
        // style reach this content.
        CanvasEffectStyle canvasEffectStyle = new CanvasEffectStyle();
        canvasEffectStyle.effects = new ArrayList<>();

        // 图片的基础特效，添加进入第一层
        CanvasEffectLayer baseEffect = new CanvasEffectLayer();
        baseEffect.colour = this.imageColour;
        baseEffect.stroke = this.imageStroke;
        baseEffect.shadow = this.imageShadow;
        baseEffect.texture = this.imageTexture;
        baseEffect.maskURI = this.imageMaskURI;
        // The base effects always sit at index 0, ahead of imageEffectLayers, even when all of
        // them are null.
        canvasEffectStyle.effects.add(baseEffect);

        // 添加之后的所有的图层
        if (this.imageEffectLayers != null && !this.imageEffectLayers.isEmpty()) {
            canvasEffectStyle.effects.addAll(this.imageEffectLayers);
        }

        // 设置特效视图的式样大小
        canvasEffectStyle.imageAdjustSize = new ArrayList<>();
        // The adjust size is the displayed size, each side times its scale: a 200 by 100 image
        // with scaleX 1.5 and scaleY 2 gives 300 and 200; transform must be non-null here.
        canvasEffectStyle.imageAdjustSize.add(this.transform.width * this.transform.scaleX);
        canvasEffectStyle.imageAdjustSize.add(this.transform.height * this.transform.scaleY);

        // 直接赋值相框属性
        canvasEffectStyle.frame = this.imageFrame;
        return canvasEffectStyle;
    }

    /**
     * Collects, in a fixed order, the uris that StringUtil.startsWith matches against
     * serverDomains: the image, its mask, the texture and frame when enabled, then each layer's
     * mask and texture. Duplicates are kept, and a texture or frame that is not enabled is skipped
     * even when its uri matches.
     */
    public List<String> getImageList(String[] serverDomains) {
        List<String> imageList = new ArrayList<>();
        if (StringUtil.startsWith(this.imageURI, serverDomains)) {
            imageList.add(this.imageURI);
        }

        if (StringUtil.startsWith(this.imageMaskURI, serverDomains)) {
            imageList.add(this.imageMaskURI);
        }

        if (this.imageTexture != null && this.imageTexture.isEnable()) {
            if (StringUtil.startsWith(this.imageTexture.uri, serverDomains)) {
                imageList.add(this.imageTexture.uri);
            }
        }

        // 相框
        if (this.imageFrame != null && this.imageFrame.isEnable()) {
            if (StringUtil.startsWith(this.imageFrame.uri, serverDomains)) {
                imageList.add(this.imageFrame.uri);
            }
        }

        // 图片所有的效果层
        if (this.imageEffectLayers != null && !this.imageEffectLayers.isEmpty()) {
            for (CanvasEffectLayer effectLayer : this.imageEffectLayers) {
                if (StringUtil.startsWith(effectLayer.maskURI, serverDomains)) {
                    imageList.add(effectLayer.maskURI);
                }
                if (effectLayer.texture != null && effectLayer.texture.isEnable()) {
                    if (StringUtil.startsWith(effectLayer.texture.uri, serverDomains)) {
                        imageList.add(effectLayer.texture.uri);
                    }
                }
            }
        }

        return imageList;
    }

    /**
     * Rewrites each uri that getImageList would return, checking the same fields under the same
     * enable conditions, so the two methods must change together. The new value is targetDomain
     * followed directly by what StringUtil.getLastStrBySlashSplit returns for the old uri, with no
     * separator added between them.
     */
    public void replaceImagePrefix(String[] serverDomains, String targetDomain) {
        if (StringUtil.startsWith(this.imageURI, serverDomains)) {
            this.imageURI = targetDomain + StringUtil.getLastStrBySlashSplit(this.imageURI);
        }

        if (StringUtil.startsWith(this.imageMaskURI, serverDomains)) {
            this.imageMaskURI = targetDomain + StringUtil.getLastStrBySlashSplit(this.imageMaskURI);
        }

        if (this.imageTexture != null && this.imageTexture.isEnable()) {
            if (StringUtil.startsWith(this.imageTexture.uri, serverDomains)) {
                this.imageTexture.uri = targetDomain + StringUtil.getLastStrBySlashSplit(this.imageTexture.uri);
            }
        }

        // 相框
        if (this.imageFrame != null && this.imageFrame.isEnable()) {
            if (StringUtil.startsWith(this.imageFrame.uri, serverDomains)) {
                this.imageFrame.uri = targetDomain + StringUtil.getLastStrBySlashSplit(this.imageFrame.uri);
            }
        }

        // 图片所有的效果层
        if (this.imageEffectLayers != null && !this.imageEffectLayers.isEmpty()) {
            for (CanvasEffectLayer effectLayer : this.imageEffectLayers) {
                if (StringUtil.startsWith(effectLayer.maskURI, serverDomains)) {
                    effectLayer.maskURI = targetDomain + StringUtil.getLastStrBySlashSplit(effectLayer.maskURI);
                }
                if (effectLayer.texture != null && effectLayer.texture.isEnable()) {
                    if (StringUtil.startsWith(effectLayer.texture.uri, serverDomains)) {
                        effectLayer.texture.uri = targetDomain + StringUtil.getLastStrBySlashSplit(effectLayer.texture.uri);
                    }
                }
            }
        }
    }

    /**
     * 根据URI和尺寸创建图片
     */
    public CanvasPhotoContent(String imageUri, int width, int height) {
        // Calling this() first sets the type and imageTransform; the uri and a fresh transform
        // with the given size follow.
        this();

        this.imageURI = imageUri;
        this.transform = new CanvasTransform();
        this.transform.width = width;
        this.transform.height = height;
    }

    @Override
    public CanvasPhotoContent clone() {
        // The int casts drop any fraction of the size, but transform is replaced by its clone
        // further down, so the copy keeps the exact values.
        CanvasPhotoContent photoContent = new CanvasPhotoContent(this.imageURI, (int) this.transform.width, (int) this.transform.height);

        // Copying type keeps a subclass's type string, even though the copy is always a
        // CanvasPhotoContent; customData is assigned, so both objects share it.
        photoContent.type = this.type;
        photoContent.name = this.name;
        photoContent.zorder = this.zorder;
        photoContent.opacity = this.opacity;
        photoContent.customData = this.customData;

        photoContent.imageFilter = this.imageFilter;
        photoContent.imageBrightness = this.imageBrightness;
        photoContent.imageContrast = this.imageContrast;
        photoContent.imageSaturation = this.imageSaturation;
        photoContent.imageMaskURI = this.imageMaskURI;

        photoContent.transform = this.transform.clone();
        photoContent.imageTransform = this.imageTransform.clone();

        // Each nested effect is cloned only when present, so a null effect stays null in the copy.
        if (this.imageNinePatch != null) {
            photoContent.imageNinePatch = this.imageNinePatch.clone();
        }

        if (this.imageColour != null) {
            photoContent.imageColour = this.imageColour.clone();
        }

        if (this.imageStroke != null) {
            photoContent.imageStroke = this.imageStroke.clone();
        }

        if (this.imageShadow != null) {
            photoContent.imageShadow = this.imageShadow.clone();
        }

        if (this.imageTexture != null) {
            photoContent.imageTexture = this.imageTexture.clone();
        }

        if (this.imageReflection != null) {
            photoContent.imageReflection = this.imageReflection.clone();
        }

        if (this.imageProjection != null) {
            photoContent.imageProjection = this.imageProjection.clone();
        }

        if (this.imageFrame != null) {
            photoContent.imageFrame = this.imageFrame.clone();
        }

        if (this.imageRoundCorner != null) {
            photoContent.imageRoundCorner = this.imageRoundCorner.clone();
        }

        if (this.imageEffectLayers != null) {
            // A null layer list stays null and an empty one becomes a new empty list; each layer
            // is replaced by its own clone.
            photoContent.imageEffectLayers = new ArrayList<>();
            for (CanvasEffectLayer effectLayer : this.imageEffectLayers) {
                photoContent.imageEffectLayers.add(effectLayer.clone());
            }
        }
        return photoContent;
    }
}
