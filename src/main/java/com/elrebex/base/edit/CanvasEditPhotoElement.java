/*
 * Keeps one photo element's stored content data in step with two views: a CanvasEditView for
 * selection, drag, resize, rotation and the image-within-frame transform, and a CanvasImageView
 * that draws the filtered bitmap with its mask and effects. Content data is kept in stage units
 * and multiplied by the stage zoom factor when handed to a view; view callbacks divide it back
 * out. Setters write the data, load any referenced bitmap by URI through the stage, update the
 * image view and expand size, and can append an undo record. Gestures run from
 * onViewTransformStart to onViewTransformEnd; a crop runs from readyToCropPhoto to
 * confirmCropPhoto or cancelCropPhoto.
 */
package com.elrebex.base.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;

import com.elrebex.base.R;
import com.elrebex.base.edit.helper.CanvasHelper;
import com.elrebex.base.edit.model.CanvasColour;
import com.elrebex.base.edit.model.CanvasEffectLayer;
import com.elrebex.base.edit.model.CanvasFrame;
import com.elrebex.base.edit.model.CanvasGroupContent;
import com.elrebex.base.edit.model.CanvasNinePatch;
import com.elrebex.base.edit.model.CanvasPhotoContent;
import com.elrebex.base.edit.model.CanvasProjection;
import com.elrebex.base.edit.model.CanvasReflection;
import com.elrebex.base.edit.model.CanvasRoundCorner;
import com.elrebex.base.edit.model.CanvasShadow;
import com.elrebex.base.edit.model.CanvasStroke;
import com.elrebex.base.edit.model.CanvasTexture;
import com.elrebex.base.edit.model.CanvasTransform;
import com.elrebex.base.edit.record.CanvasEditModifyRecord;
import com.elrebex.base.edit.record.CanvasEditTransformRecord;
import com.elrebex.base.edit.view.CanvasEditView;
import com.elrebex.base.edit.view.CanvasImageView;
import com.elrebex.base.filter.FilterHelper;
import com.elrebex.base.nativecode.NativeImageUtils;
import com.elrebex.base.util.ConvertUtil;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.ImageUtil;
import com.elrebex.base.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The constructor registers this element as transform, function and image-change listener of its
 * own edit view. Gestures on that view therefore come back through the on... callbacks below,
 * which write the new values into mContentData. The public setters route through the same
 * callbacks so that the data and the view stay in step.
 */
public class CanvasEditPhotoElement extends CanvasEditElement implements CanvasEditView.OnViewTransformListener,
        CanvasEditView.OnViewFunctionListener, CanvasEditView.OnImageChangeListener {
    private final String TAG = getClass().getName();

    /**
     * Draws the photo with all its effects. It is created once in the constructor and never
     * replaced. renderEditView installs it as the content view of mEditView, and the crop steps
     * enlarge it temporarily.
     */
    private CanvasImageView mImageView = null;
    /**
     * The unfiltered bitmap last loaded from imageURI. Each filter, brightness, contrast or
     * saturation change rebuilds the displayed bitmap from this one, so the adjustments never
     * stack on earlier results. It stays null until the first load succeeds, and those four
     * setters do nothing while it is null.
     */
    private Bitmap mPhotoBitmap = null;
    /**
     * The mask currently handed to the image view, whether it came from a URI load or from
     * setPhotoMaskBitmapAsync. setPhotoRoundCorner gives the view its own mask and does not update
     * this field.
     */
    private Bitmap mPhotoMaskBitmap = null;

    /**
     * A copy of the element transform taken when a gesture or a crop starts. It is the "before"
     * value of the transform undo record, and cancelCropPhoto restores it.
     */
    private CanvasTransform mPreTransform = null;
    /**
     * The colour that was active before a long press turned the photo white. onViewTransformEnd
     * puts it back on the image view.
     */
    private CanvasColour mPreColour = null;
    /**
     * A copy of the image transform taken in readyToCropPhoto. cancelCropPhoto restores it, and
     * confirmCropPhoto records it as the old value.
     */
    private CanvasTransform mPreImageTransform = null;

    /**
     * The product of every effect scale factor applied since the last gesture or crop start; both
     * of those reset it to 1. Example: two resize steps by 2 and then by 1.5 leave 3 here, and
     * cancelling a crop then applies 1/3 to reverse them.
     */
    private float mTransformEffectScaleX = 1.0f;
    private float mTransformEffectScaleY = 1.0f;

    /**
     * True between readyToCropPhoto and confirmCropPhoto or cancelCropPhoto. The crop mode and
     * crop ratio setters only act while it is true, and a second readyToCropPhoto is ignored.
     */
    private boolean mIsCropping = false;

    /**
     * Long-press drag state. While this field and mLongClickTransformData are both non-null,
     * onViewPositionChanged moves the ghost data instead of the element, and onViewTransformEnd
     * finishes the swap instead of recording a transform.
     */
    private CanvasEditView mLongClickTransformEditView = null;
    private CanvasTransform mLongClickTransformData = null;
    /**
     * The photo element whose area overlaps the ghost most in the latest move, or null.
     * onViewTransformEnd swaps URIs with it and then clears it.
     */
    private CanvasEditPhotoElement mSwapURIElement = null;

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds this element. The background mask writer posts its content update through it.
     */
    private Handler mMainHandler = null;

    public CanvasEditPhotoElement(Context context, CanvasEditStage editStage) {
        super(context, editStage, TYPE_ELEMENT_PHOTO);

        // Only the image view is created here. The stage attaches it to the edit view later, when
        // renderEditView sets it as content.
        mImageView = new CanvasImageView(context);

        // 添加四角缩放点
        mEditView.addAuxiliaryInfo(68, 68, R.drawable.edit_circle, Gravity.TOP | Gravity.LEFT, null, CanvasEditView.HT_SCALE_LEFT_TOP);
        mEditView.addAuxiliaryInfo(68, 68, R.drawable.edit_circle, Gravity.BOTTOM | Gravity.LEFT, null, CanvasEditView.HT_SCALE_LEFT_BOTTOM);
        mEditView.addAuxiliaryInfo(68, 68, R.drawable.edit_circle, Gravity.TOP | Gravity.RIGHT, null, CanvasEditView.HT_SCALE_RIGHT_TOP);
        mEditView.addAuxiliaryInfo(68, 68, R.drawable.edit_circle, Gravity.BOTTOM | Gravity.RIGHT, null, CanvasEditView.HT_SCALE_RIGHT_BOTTOM);
        // 添加四边缩放点
        mEditView.addAuxiliaryInfo(75, 68, R.drawable.edit_horizontal_line,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL, null, CanvasEditView.HT_SCALE_TOP);
        mEditView.addAuxiliaryInfo(68, 75, R.drawable.edit_vertical_line,
                Gravity.LEFT | Gravity.CENTER_VERTICAL, null, CanvasEditView.HT_SCALE_LEFT);
        mEditView.addAuxiliaryInfo(75, 68, R.drawable.edit_horizontal_line,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, null, CanvasEditView.HT_SCALE_BOTTOM);
        mEditView.addAuxiliaryInfo(68, 75, R.drawable.edit_vertical_line,
                Gravity.RIGHT | Gravity.CENTER_VERTICAL, null, CanvasEditView.HT_SCALE_RIGHT);

        // 添加旋转点
        mEditView.addAuxiliaryInfo(90, 90, R.drawable.edit_rotate,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, new int[]{0, -90}, CanvasEditView.HT_ROTATE);
        // 隐藏四边的缩放点
        mEditView.setAuxiliaryEnable(CanvasEditView.HT_SCALE_LEFT, false);
        // The four edge handles stay registered but disabled. Only the corner handles and the
        // rotate handle react by default, and setAuxiliaryEnable can turn the edge handles on
        // later.
        mEditView.setAuxiliaryEnable(CanvasEditView.HT_SCALE_RIGHT, false);
        mEditView.setAuxiliaryEnable(CanvasEditView.HT_SCALE_TOP, false);
        mEditView.setAuxiliaryEnable(CanvasEditView.HT_SCALE_BOTTOM, false);

        // The ghost view made on a long press also uses this element as its transform listener.
        // That is why the transform callbacks check the long-press fields before touching
        // mContentData.
        mEditView.setTransformListener(this);
        mEditView.setFunctionListener(this);
        mEditView.setImageChangeListener(this);

        mMainHandler = new Handler();
    }

    /**
     * Rescales each size-like effect parameter by a resize factor and reapplies it without
     * recording. An effect is rescaled only when the resize is uniform (scaleX equals scaleY) or
     * the element belongs to a group; otherwise it is left alone. Colours, opacity, angles and
     * fade pass through unchanged, and length values are multiplied by scaleX.
     */
    private void adjustPhotoEffects(float scaleX, float scaleY) {
        CanvasPhotoContent photoContentData = (CanvasPhotoContent) mContentData;

        // 调整九宫格拉伸区域
        if (photoContentData.imageNinePatch != null &&
                photoContentData.imageNinePatch.stretchArea != null &&
                photoContentData.imageNinePatch.scaleX > 0 &&
                photoContentData.imageNinePatch.scaleY > 0 &&
                (scaleX == scaleY || (mParentGroup != null))) {
            // The nine-patch is reapplied only when it has a stretch area and both scales are
            // positive. Example: a nine-patch scale of 0.5 with a uniform resize of 2 becomes 1.
            setPhotoNinePatch(photoContentData.imageNinePatch.mode,
                    photoContentData.imageNinePatch.stretchArea,
                    photoContentData.imageNinePatch.scaleX * scaleX,
                    photoContentData.imageNinePatch.scaleY * scaleX);
        }

        // 调整描边
        if (photoContentData.imageStroke != null &&
                (scaleX == scaleY || (mParentGroup != null))) {
            // Stroke width follows the resize factor. Example: width 4 with factor 1.5 becomes 6,
            // and setPhotoStroke applies the zoom factor again for display.
            setPhotoStroke(photoContentData.imageStroke.type, photoContentData.imageStroke.width * scaleX,
                    photoContentData.imageStroke.color, false);
        }
        // 调整阴影
        if (photoContentData.imageShadow != null &&
                (scaleX == scaleY || (mParentGroup != null))) {
            setPhotoShadow(photoContentData.imageShadow.dx * scaleX, photoContentData.imageShadow.dy * scaleX,
                    photoContentData.imageShadow.blur * scaleX, photoContentData.imageShadow.color, false);
        }
        // 调整倒影
        if (photoContentData.imageReflection != null &&
                (scaleX == scaleY || (mParentGroup != null))) {
            setPhotoReflection(photoContentData.imageReflection.gap * scaleX,
                    photoContentData.imageReflection.opacity,
                    photoContentData.imageReflection.fade, false);
        }
        // 调整投影
        if (photoContentData.imageProjection != null && photoContentData.imageProjection.isEnable() &&
                (scaleX == scaleY || (mParentGroup != null))) {
            setPhotoProjection(photoContentData.imageProjection.blur * scaleX,
                    photoContentData.imageProjection.color,
                    photoContentData.imageProjection.angle,
                    photoContentData.imageProjection.lengthScale, false);
        }
        // 调整相框
        if (photoContentData.imageFrame != null && photoContentData.imageFrame.isEnable() &&
                (scaleX == scaleY || (mParentGroup != null))) {
            setPhotoFrame(photoContentData.imageFrame.mode, photoContentData.imageFrame.uri,
                    photoContentData.imageFrame.stretchArea,
                    photoContentData.imageFrame.displayArea,
                    photoContentData.imageFrame.scaleX * scaleX,
                    photoContentData.imageFrame.scaleY * scaleX,
                    photoContentData.imageFrame.opacity, false);
        }
        // 调整圆角
        if (photoContentData.imageRoundCorner != null && photoContentData.imageRoundCorner.isEnable()) {
            // Round corners are always reapplied. With a non-uniform, ungrouped resize the factor
            // is 1, which keeps the radii but clamps them again against the current size and
            // rebuilds the mask. Example: radius 80 on a box whose short side is 120 is cut to 60.
            float fixScaleX = (scaleX == scaleY || (mParentGroup != null)) ? scaleX : 1;
            setPhotoRoundCorner(photoContentData.imageRoundCorner.ltRadius * fixScaleX,
                    photoContentData.imageRoundCorner.rtRadius * fixScaleX,
                    photoContentData.imageRoundCorner.lbRadius * fixScaleX,
                    photoContentData.imageRoundCorner.rbRadius * fixScaleX, false);
        }
        // 调整高级效果
        if (photoContentData.imageEffectLayers != null && (scaleX == scaleY || (mParentGroup != null))) {
            // New layer objects are built and the stored colour, stroke, shadow and texture are
            // cloned, because setPhotoEffectLayers replaces the content list with this new list.
            // The mask URI string is shared.
            List<CanvasEffectLayer> imageEffectLayers = new ArrayList<>();
            for (CanvasEffectLayer effectLayer : photoContentData.imageEffectLayers) {
                CanvasEffectLayer effectLayer1 = new CanvasEffectLayer();
                effectLayer1.dx = effectLayer.dx * scaleX;
                effectLayer1.dy = effectLayer.dy * scaleX;

                if (effectLayer.colour != null) {
                    effectLayer1.colour = effectLayer.colour.clone();
                }
                if (effectLayer.stroke != null) {
                    effectLayer1.stroke = effectLayer.stroke.clone();
                    effectLayer1.stroke.width = effectLayer.stroke.width * scaleX;
                }
                if (effectLayer.shadow != null) {
                    effectLayer1.shadow = effectLayer.shadow.clone();
                    effectLayer1.shadow.dx = effectLayer.shadow.dx * scaleX;
                    effectLayer1.shadow.dy = effectLayer.shadow.dy * scaleX;
                    effectLayer1.shadow.blur = effectLayer.shadow.blur * scaleX;
                }
                if (effectLayer.texture != null) {
                    effectLayer1.texture = effectLayer.texture.clone();
                }
                effectLayer1.maskURI = effectLayer.maskURI;
                imageEffectLayers.add(effectLayer1);
            }
            // Every layer runs through convertEffectLayerData again, so any texture and mask
            // bitmaps are requested anew on each resize.
            setPhotoEffectLayers(imageEffectLayers);
        }
    }

    /**
     * Applies the filter, then brightness, then contrast, then saturation, and each step works on
     * the previous result. A step at its neutral value (filter -1, brightness 0, contrast 1,
     * saturation 1) is skipped. When all four are neutral, the input bitmap itself is returned.
     */
    private Bitmap convertBitmapByFilterInfo(Bitmap bitmap, int filter, float brightness, float contrast, float saturation) {
        if (filter != -1) {
            bitmap = FilterHelper.doFilter(mContext, filter, bitmap);
        }

        if (brightness != 0) {
            bitmap = FilterHelper.setBitmapBrightness(mContext, bitmap, brightness);
        }

        if (contrast != 1) {
            bitmap = FilterHelper.setBitmapContrast(mContext, bitmap, contrast);
        }

        if (saturation != 1) {
            bitmap = FilterHelper.setBitmapSaturation(mContext, bitmap, saturation);
        }
        return bitmap;
    }

    /**
     * Fills a view-side layer from model data. Layer offsets, stroke width and shadow offsets are
     * multiplied by the zoom factor, while shadow blur is copied unscaled. Each group of fields is
     * reset to a default first, so parts missing from the model come out as defaults. completeCb
     * runs once, after the texture and mask loads that are needed have finished.
     */
    private void convertEffectLayerData(CanvasEffectLayer effectLayer, CanvasImageView.ImageEffectLayer imageEffectLayer, Runnable completeCb) {
        float zoomFactor = mEditStage.getZoomFactor();

        imageEffectLayer.layerDx = effectLayer.dx * zoomFactor;
        imageEffectLayer.layerDy = effectLayer.dy * zoomFactor;

        imageEffectLayer.colorType = 0;
        imageEffectLayer.colorValues = null;
        imageEffectLayer.colorPositions = null;
        imageEffectLayer.colorDirection = 0;
        if (effectLayer.colour != null) {
            // Solid maps to 0 and gradient to 1; any other type keeps the default 0. Colour
            // strings become ints through ConvertUtil, and positions are copied one by one.
            if (effectLayer.colour.type.equals("solid")) {
                imageEffectLayer.colorType = 0;
            } else if (effectLayer.colour.type.equals("gradient")) {
                imageEffectLayer.colorType = 1;
            }

            if (effectLayer.colour.colors != null) {
                imageEffectLayer.colorValues = new int[effectLayer.colour.colors.size()];
                for (int i = 0; i < effectLayer.colour.colors.size(); i++) {
                    imageEffectLayer.colorValues[i] = ConvertUtil.convertColorToInt(effectLayer.colour.colors.get(i));
                }
            }

            if (effectLayer.colour.positions != null) {
                imageEffectLayer.colorPositions = new float[effectLayer.colour.positions.size()];
                for (int i = 0; i < effectLayer.colour.positions.size(); i++) {
                    imageEffectLayer.colorPositions[i] = effectLayer.colour.positions.get(i);
                }
            }

            imageEffectLayer.colorDirection = effectLayer.colour.direction;
        }

        imageEffectLayer.strokeWidth = 0;
        imageEffectLayer.strokeColor = 0;
        if (effectLayer.stroke != null) {
            // Center maps to 0 and outer to 1. There is no mapping here for inner, although
            // setPhotoStroke accepts it.
            if (effectLayer.stroke.type.equals("center")) {
                imageEffectLayer.strokeType = 0;
            } else if (effectLayer.stroke.type.equals("outer")) {
                imageEffectLayer.strokeType = 1;
            }
            imageEffectLayer.strokeWidth = effectLayer.stroke.width * zoomFactor;
            imageEffectLayer.strokeColor = ConvertUtil.convertColorToInt(effectLayer.stroke.color);
        }

        imageEffectLayer.shadowDx = 0;
        imageEffectLayer.shadowDy = 0;
        // With no shadow, blur starts at -1 rather than 0. When a shadow exists, its blur is
        // copied without the zoom factor, unlike dx and dy.
        imageEffectLayer.shadowBlur = -1;
        imageEffectLayer.shadowColor = 0;
        if (effectLayer.shadow != null) {
            imageEffectLayer.shadowDx = effectLayer.shadow.dx * zoomFactor;
            imageEffectLayer.shadowDy = effectLayer.shadow.dy * zoomFactor;
            imageEffectLayer.shadowBlur = effectLayer.shadow.blur;
            imageEffectLayer.shadowColor = ConvertUtil.convertColorToInt(effectLayer.shadow.color);
        }

        // 统计需要异步加载的位图数量，全部加载完成后回调
        int[] asyncIdx = new int[]{0};
        int[] asyncCount = new int[]{0};
        if (effectLayer.texture != null && !TextUtils.isEmpty(effectLayer.texture.uri)) {
            asyncCount[0]++;
        }

        if (!TextUtils.isEmpty(effectLayer.maskURI)) {
            asyncCount[0]++;
        }

        imageEffectLayer.textureMode = -1;
        imageEffectLayer.textureBitmap = null;
        if (effectLayer.texture != null && !TextUtils.isEmpty(effectLayer.texture.uri)) {
            // centerCrop maps to 1 and repeat to 0; any other mode keeps -1 but still loads the
            // texture bitmap.
            if (effectLayer.texture.mode.equals("centerCrop")) {
                imageEffectLayer.textureMode = 1;
            } else if (effectLayer.texture.mode.equals("repeat")) {
                imageEffectLayer.textureMode = 0;
            }
            mEditStage.getPhotoBitmapByURI(effectLayer.texture.uri, new CanvasEditManager.OnCallback<Bitmap>() {
                @Override
                public void call(Bitmap bitmap) {
                    imageEffectLayer.textureBitmap = bitmap;
                    if (++asyncIdx[0] == asyncCount[0]) {
                        completeCb.run();
                    }
                }
            });
        }

        imageEffectLayer.maskBitmap = null;
        if (!TextUtils.isEmpty(effectLayer.maskURI)) {
            mEditStage.getPhotoBitmapByURI(effectLayer.maskURI, new CanvasEditManager.OnCallback<Bitmap>() {
                @Override
                public void call(Bitmap bitmap) {
                    imageEffectLayer.maskBitmap = bitmap;
                    if (++asyncIdx[0] == asyncCount[0]) {
                        completeCb.run();
                    }
                }
            });
        }

        // With nothing to load, completeCb runs here at once; otherwise the last load callback
        // runs it.
        if (asyncCount[0] == 0) {
            completeCb.run();
        }
    }

    /**
     * Sends a colour to the image view without writing content data. Both setPhotoColour and the
     * long-press whitening and restore use it. Types other than solid and gradient are ignored.
     * Null or empty colour and position lists become null arrays.
     */
    private void setPhotoColourImpl(String type, List<String> colors, List<Float> positions, float direction) {
        if (!TextUtils.equals(type, "solid") &&
                !TextUtils.equals(type, "gradient")) {
            return;
        }

        int colorType = 0;
        if (type.equals("solid")) {
            colorType = 0;
        } else if (type.equals("gradient")) {
            colorType = 1;
        }

        int[] colorValues = null;
        if (colors != null && !colors.isEmpty()) {
            colorValues = new int[colors.size()];
            for (int i = 0; i < colors.size(); i++) {
                colorValues[i] = ConvertUtil.convertColorToInt(colors.get(i));
            }
        }

        float[] colorPositions = null;
        if (positions != null && !positions.isEmpty()) {
            colorPositions = new float[positions.size()];
            for (int i = 0; i < positions.size(); i++) {
                colorPositions[i] = positions.get(i);
            }
        }

        mImageView.setImageColour(colorType, colorValues, colorPositions, direction);
    }

    /**
     * Turns the list areas into Rects of left, top, right and bottom, each cut to int. An area
     * that is missing, has fewer than four values, or does not lie fully inside the frame bitmap
     * falls back to the whole bitmap. Example: a 100x100 frame with stretch area 10,10,90,120 is
     * not contained, so 0,0,100,100 is used.
     */
    private void setPhotoFrameImpl(String frameMode, Bitmap frame,
                                   List<Float> stretchArea, List<Float> displayArea,
                                   float scaleX, float scaleY, float opacity) {
        int repeatMode = 0;
        Rect frameRect = new Rect(0, 0, frame.getWidth(), frame.getHeight());
        Rect newStretchArea = null;
        if (stretchArea != null && stretchArea.size() >= 4) {
            newStretchArea = new Rect(stretchArea.get(0).intValue(), stretchArea.get(1).intValue(),
                    stretchArea.get(2).intValue(), stretchArea.get(3).intValue());
        }

        if (newStretchArea == null || !frameRect.contains(newStretchArea)) {
            newStretchArea = frameRect;
        }

        Rect newDisplayArea = null;
        if (displayArea != null && displayArea.size() >= 4) {
            newDisplayArea = new Rect(displayArea.get(0).intValue(), displayArea.get(1).intValue(),
                    displayArea.get(2).intValue(), displayArea.get(3).intValue());
        }

        if (newDisplayArea == null || !frameRect.contains(newDisplayArea)) {
            newDisplayArea = frameRect;
        }

        // Any mode other than repeat, including null, gives mode 0.
        if (TextUtils.equals(frameMode, "repeat")) {
            repeatMode = 1;
        }

        float zoomFactor = mEditStage.getZoomFactor();
        // Only scaleX, multiplied by the zoom factor, reaches the view as the frame scale.
        mImageView.setImageFrame(repeatMode, frame, newStretchArea, newDisplayArea,
                scaleX * zoomFactor, opacity);
    }

    /**
     * The image view gets the filtered bitmap, while the edit view gets the raw mPhotoBitmap for
     * its image-transform handling. The stored image transform is then applied again, with scaleX
     * used as one uniform scale.
     */
    private void setPhotoImpl(Bitmap photoBitmap) {
        // 调整位图滤镜
        mPhotoBitmap = photoBitmap;
        CanvasPhotoContent photoContentData = (CanvasPhotoContent) mContentData;
        Bitmap totalFilteredBitmap = convertBitmapByFilterInfo(mPhotoBitmap, photoContentData.imageFilter, photoContentData.imageBrightness,
                photoContentData.imageContrast, photoContentData.imageSaturation);
        mImageView.setContentBitmap(totalFilteredBitmap);

        mEditView.setImageBitmap(mPhotoBitmap);
        mEditView.setImagePosition(photoContentData.imageTransform.left, photoContentData.imageTransform.top);
        mEditView.setImageRotate(photoContentData.imageTransform.rotate);
        mEditView.setImageScale(photoContentData.imageTransform.scaleX);

        CanvasEditElementGroup parentGroup = getParentGroup();
        // 重复组需根据图片更新组位图并重新渲染
        if (parentGroup != null && TextUtils.equals("repeat", ((CanvasGroupContent) parentGroup.getContentData()).mode)) {
            // The group bitmap is updated before the group is rendered again, so the render shows
            // the new member image.
            parentGroup.updateGroupBitmap();
            parentGroup.renderEditView();
        }
    }

    /**
     * 调整内容的位置、尺寸、效果参数
     *
     * @param scale   缩放比例
     * @param offsetX 缩放后X方向偏移
     * @param offsetY 缩放后Y方向偏移
     */
    public void adjustPhotoContent(float scale, float offsetX, float offsetY) {
        // Scales the stored position by the factor and adds the offset, then scales the stored
        // size and every effect by the same factor. Example: left 100 with scale 0.5 and offsetX
        // 20 gives 70, and scaleX 2 gives 1. setPosition writes the new values back, so a second
        // call compounds on the first.
        if (mContentData == null) {
            return;
        }

        CanvasPhotoContent photoContentData = (CanvasPhotoContent) mContentData;
        // 调整位置、尺寸
        setPosition(photoContentData.transform.left * scale + offsetX, photoContentData.transform.top * scale + offsetY);
        setScale(photoContentData.transform.scaleX * scale, photoContentData.transform.scaleY * scale);

        adjustPhotoEffects(scale, scale);
    }

    /**
     * 取消裁切图片
     */
    public void cancelCropPhoto() {
        if (mEditStage == null || mImageView == null) {
            return;
        }

        if (!mIsCropping) {
            return;
        }

        // Puts back the size and position from readyToCropPhoto, then the effects, then the image
        // transform, and adds no undo record.
        setScale(mPreTransform.scaleX, mPreTransform.scaleY);
        setPosition(mPreTransform.left, mPreTransform.top);
        // Dividing by the accumulated factor reverses every effect resize made during the crop.
        // Example: an accumulated 2 passes 0.5. onImageEffectChanged multiplies the accumulator by
        // that value too, which brings it back to 1.
        onImageEffectChanged(1 / mTransformEffectScaleX, 1 / mTransformEffectScaleY);

        setPhotoImageTransform(mPreImageTransform.left, mPreImageTransform.top, mPreImageTransform.rotate, mPreImageTransform.scaleX);

        // A zero size removes the stage-sized margin added in readyToCropPhoto.
        // updateContentExpandSize must follow so the edit view and any parent group see the
        // smaller bounds.
        mImageView.setExtraExpandSize(0, 0, 0, 0);
        updateContentExpandSize();
        mEditStage.hideCropMaskView();
        mIsCropping = false;
        mEditView.setIsImageCropping(false);
    }

    /**
     * 确定裁切图片
     */
    public void confirmCropPhoto() {
        if (mEditStage == null || mImageView == null) {
            return;
        }

        if (!mIsCropping) {
            return;
        }

        // The current transforms are kept here; only the crop expansion, the mask view and the
        // crop flag are cleared.
        mImageView.setExtraExpandSize(0, 0, 0, 0);
        updateContentExpandSize();
        mEditStage.hideCropMaskView();
        mIsCropping = false;
        mEditView.setIsImageCropping(false);

        // 新增编辑操作记录
        CanvasEditTransformRecord editTransRecord = new CanvasEditTransformRecord(mContext, this,
                mPreTransform, mContentData.transform.clone());
        // The record holds the element transform pair, the image transform pair and the effect
        // scale gathered during the crop, all from the snapshots taken in readyToCropPhoto.
        editTransRecord.setTransformImageTransform(mPreImageTransform, ((CanvasPhotoContent) mContentData).imageTransform.clone());
        editTransRecord.setTransformEffectScale(mTransformEffectScaleX, mTransformEffectScaleY);
        if (mEditStage != null) {
            mEditStage.appendEditRecord(editTransRecord);
        }
    }

    public Bitmap getPhotoBitmap() {
        return mPhotoBitmap;
    }

    public Bitmap getPhotoMaskBitmap() {
        return mPhotoMaskBitmap;
    }

    /**
     * 获取图片进行过变换的Bitmap
     */
    public Bitmap getPhotoTransformBitmap() {
        return mImageView.getContentTransformBitmap();
    }

    public boolean getReplaceFlag() {
        // Gives false when there is no image view instead of passing the call on.
        return mImageView != null ? mImageView.getReplaceFlag() : false;
    }

    /**
     * Stores the displayed size as a per-axis scale relative to the bitmap's pixel size. Example:
     * a 500x250 display of a 1000x1000 bitmap gives scaleX 0.5 and scaleY 0.25. Nothing changes
     * before a bitmap has loaded.
     */
    @Override
    public void onImageDimensionChanged(float width, float height) {
        // 根据图片显示宽高更新图片缩放比例
        if (mPhotoBitmap != null) {
            ((CanvasPhotoContent) mContentData).imageTransform.scaleX = width / mPhotoBitmap.getWidth();
            ((CanvasPhotoContent) mContentData).imageTransform.scaleY = height / mPhotoBitmap.getHeight();
        }
    }

    /**
     * First multiplies the running factor, so cancelCropPhoto can later reverse the total, then
     * rescales the effects by this step alone.
     */
    @Override
    public void onImageEffectChanged(float scaleX, float scaleY) {
        // 调整图片绘制效果
        mTransformEffectScaleX *= scaleX;
        mTransformEffectScaleY *= scaleY;

        adjustPhotoEffects(scaleX, scaleY);
    }

    /**
     * The position is stored as the view gives it, with no zoom division, unlike
     * onViewPositionChanged.
     */
    @Override
    public void onImagePositionChanged(float x, float y) {
        // 调整图片的位置
        ((CanvasPhotoContent) mContentData).imageTransform.left = x;
        ((CanvasPhotoContent) mContentData).imageTransform.top = y;
    }

    /**
     * The angle is stored without the NaN check that onViewRotateChanged applies to the element
     * rotation.
     */
    @Override
    public void onImageRotateChanged(float rotate) {
        // 调整图片旋转角度
        ((CanvasPhotoContent) mContentData).imageTransform.rotate = rotate;
    }

    @Override
    public void onViewClicked(float x, float y) {
        // A click is passed on only while the image view's replace flag is set.
        if (mImageView != null && mImageView.getReplaceFlag()) {
            if (mEditListener != null) {
                mEditListener.onEditPhotoReplaced(this);
            }
        }
    }

    @Override
    public void onViewDimensionChanged(float width, float height) {
        // Turns view pixels back into a scale: width / stored width / zoom. Example: width 600,
        // stored width 200 and zoom 1.5 give scaleX 2. Sizes that are zero, negative or NaN are
        // dropped before they can reach the stored scale.
        if (width <= 0 || height <= 0 || Float.isNaN(width) || Float.isNaN(height)) {
            return;
        }

        float zoomFactor = mEditStage.getZoomFactor();
        mContentData.transform.scaleX = width / mContentData.transform.width / zoomFactor;
        mContentData.transform.scaleY = height / mContentData.transform.height / zoomFactor;

        // The expand size is refreshed here only when an enabled reflection exists.
        if (((CanvasPhotoContent) mContentData).imageReflection != null && ((CanvasPhotoContent) mContentData).imageReflection.isEnable()) {
            updateContentExpandSize();
        }
    }

    @Override
    public void onViewDoubleClicked(float x, float y) {
        if (mEditListener != null) {
            mEditListener.onEditElementDoubleClicked(TYPE_ELEMENT_PHOTO, this);
        }
    }

    @Override
    public void onViewLongClicked(float x, float y) {
        // A long press makes a ghost copy that can be dragged onto another photo element to swap
        // image URIs.
        if (!getLongClickEnable()) {
            return;
        }

        // 长按互换两个图片元素的URI
        float zoomFactor = 1;
        if (mEditStage != null) {
            zoomFactor = mEditStage.getZoomFactor();
        }
        // The ghost is 80% of the element's on-screen size. Example: width 200, scaleX 1 and zoom
        // 2 give 320 view pixels, stored in mLongClickTransformData as 160 stage units.
        float contentWidth = mContentData.transform.width * mContentData.transform.scaleX * zoomFactor * 0.8f;
        float contentHeight = mContentData.transform.height * mContentData.transform.scaleY * zoomFactor * 0.8f;
        // The edit view works out the ghost position for HT_SCALE_CENTER at the new size. Index 0
        // is left and index 1 is top, both in view pixels.
        float[] zoomDowPosition = mEditView.calculateScalePosition(CanvasEditView.HT_SCALE_CENTER, contentWidth, contentHeight);
        mLongClickTransformData = new CanvasTransform();
        mLongClickTransformData.width = contentWidth / zoomFactor;
        mLongClickTransformData.height = contentHeight / zoomFactor;
        mLongClickTransformData.left = zoomDowPosition[0] / zoomFactor;
        mLongClickTransformData.top = zoomDowPosition[1] / zoomFactor;
        mLongClickTransformData.rotate = mContentData.transform.rotate;

        // The ghost shows the unfiltered mPhotoBitmap at half the element opacity and reports its
        // moves back to this element.
        mLongClickTransformEditView = new CanvasEditView(mContext);

        CanvasImageView imageView = new CanvasImageView(mContext);
        if (mPhotoBitmap != null) {
            imageView.setContentBitmap(mPhotoBitmap);
        }

        mLongClickTransformEditView.setContentView(imageView);
        mLongClickTransformEditView.setContentPosition(zoomDowPosition[0], zoomDowPosition[1]);
        mLongClickTransformEditView.setContentDimension(contentWidth, contentHeight);
        mLongClickTransformEditView.setRotation(mContentData.transform.rotate);
        mLongClickTransformEditView.setContentOpacity(mContentData.opacity * 0.5f);
        mLongClickTransformEditView.setTransformListener(this);
        mLongClickTransformEditView.updateContentZoomFactor(mEditStage.getEditLayout().getContentScale());

        mEditStage.getEditLayout().getViewContainer().addView(mLongClickTransformEditView);
        mEditStage.getEditLayout().getViewContainer().setLongClickTransformEditView(mLongClickTransformEditView);

        // 将图片的颜色设置为白色
        mPreColour = new CanvasColour();
        // When no enabled colour is set, a new CanvasColour is kept as the value to restore.
        CanvasPhotoContent photoContentData = (CanvasPhotoContent) mContentData;
        if (photoContentData.imageColour != null && photoContentData.imageColour.isEnable()) {
            mPreColour = photoContentData.imageColour.clone();
        }

        // Only the view turns white. Content data keeps the real colour, because
        // setPhotoColourImpl does not write it.
        setPhotoColourImpl("solid", Arrays.asList("#FFFFFF"), null, 0);
    }

    @Override
    public void onViewPositionChanged(float x, float y) {
        // Positions arrive in view pixels and are divided by the zoom factor before they are
        // stored.
        if (Float.isNaN(x) || Float.isNaN(y)) {
            return;
        }

        if (mEditStage == null) {
            return;
        }

        float zoomFactor = mEditStage.getZoomFactor();
        if (mLongClickTransformEditView != null && mLongClickTransformData != null) {
            mLongClickTransformData.left = x / zoomFactor;
            mLongClickTransformData.top = y / zoomFactor;

            // 长按时找出相交面积最大的图片元素
            float targetArea = mLongClickTransformData.width * mLongClickTransformData.height / 3;
            // The overlap threshold is one third of the ghost area in stage units. Example: a
            // 160x80 ghost gives 4266.67. The stage returns the photo element with the largest
            // overlap above it.
            mSwapURIElement = mEditStage.getMaxIntersectPhotoElement(mLongClickTransformData.getBoundRect(), mLongClickTransformData.rotate, targetArea);
            // 排除自身
            if (mSwapURIElement == this) {
                mSwapURIElement = null;
            }

            RectF extraDrawnRect = null;
            float extraRotate = 0;
            if (mSwapURIElement != null) {
                extraDrawnRect = mSwapURIElement.getContentData().transform.getBoundRect();
                // The target's bounds are turned into view pixels so the layout can draw a
                // highlight over it; null clears the highlight.
                extraDrawnRect.left *= zoomFactor;
                extraDrawnRect.top *= zoomFactor;
                extraDrawnRect.right *= zoomFactor;
                extraDrawnRect.bottom *= zoomFactor;
                extraRotate = mSwapURIElement.getContentData().transform.rotate;
            }

            if (mEditStage != null && mEditStage.getEditLayout() != null) {
                mEditStage.getEditLayout().updateExtraDrawRect(extraDrawnRect, extraRotate);
            }
        } else {
            // Outside a long press, the element position is stored in stage units.
            mContentData.transform.left = x / zoomFactor;
            mContentData.transform.top = y / zoomFactor;
        }
    }

    @Override
    public void onViewRotateChanged(float rotate) {
        if (Float.isNaN(rotate)) {
            return;
        }

        // Rotation is stored without zoom conversion, because angles do not depend on zoom.
        mContentData.transform.rotate = rotate;
    }

    @Override
    public void onViewSelected(boolean isSelected) {
        if (isSelected && mEditListener != null) {
            mEditListener.onEditElementSelected(TYPE_ELEMENT_PHOTO, this);
        }
    }

    @Override
    public void onViewTransformEnd() {
        // 长按时不记录缩放、位移、旋转操作的编辑记录
        if (mLongClickTransformEditView != null && mLongClickTransformData != null) {
            // 将图片的颜色设置为原来的
            if (mPreColour != null) {
                setPhotoColourImpl(mPreColour.type, mPreColour.colors, mPreColour.positions, mPreColour.direction);
            }

            // Clearing both ghost fields puts onViewPositionChanged and this method back into
            // normal mode before the swap.
            mEditStage.getEditLayout().getViewContainer().removeView(mLongClickTransformEditView);
            mLongClickTransformEditView = null;
            mLongClickTransformData = null;

            if (mEditStage != null) {
                if (mEditStage.getEditLayout() != null) {
                    mEditStage.getEditLayout().updateExtraDrawRect(null, 0);
                }

                // 交换两个图片元素的URI
                if (mSwapURIElement != null) {
                    // The swap happens only if a target remained at the end of the drag. Dropping
                    // with no overlap above the threshold changes nothing.
                    mEditStage.swapPhotoElementURI(this, mSwapURIElement);
                }
            }
            mSwapURIElement = null;
        } else {
            // 记录操作
            if (mPreTransform != null && !mContentData.transform.equals(mPreTransform)) {
                // A record is added only when a snapshot exists and the transform changed. A tap
                // without movement therefore leaves the history untouched.
                CanvasEditTransformRecord editTransRecord = new CanvasEditTransformRecord(mContext, this,
                        mPreTransform, mContentData.transform.clone());
                editTransRecord.setTransformEffectScale(mTransformEffectScaleX, mTransformEffectScaleY);
                if (mEditStage != null) {
                    mEditStage.appendEditRecord(editTransRecord);
                }
            }
        }
    }

    @Override
    public void onViewTransformStart(int transformType) {
        // Taking the snapshot and resetting the factor here makes each gesture's record carry only
        // its own change.
        mPreTransform = mContentData.transform.clone();

        mTransformEffectScaleX = 1;
        mTransformEffectScaleY = 1;
    }

    /**
     * 准备进行裁切图片操作
     */
    public void readyToCropPhoto(boolean isAnim) {
        // Takes both transform snapshots and resets the effect factor. It then enlarges the image
        // view by the stage width and height times zoom on every side, so the image can be drawn
        // past the element bounds while cropping.
        if (mEditStage == null || mContentData == null || mEditView == null || mImageView == null) {
            return;
        }

        if (mIsCropping) {
            return;
        }

        float zoomFactor = mEditStage.getZoomFactor();
        mPreTransform = mContentData.transform.clone();
        mPreImageTransform = ((CanvasPhotoContent) mContentData).imageTransform.clone();

        mTransformEffectScaleX = 1;
        mTransformEffectScaleY = 1;

        mImageView.setExtraExpandSize(mEditStage.getStageWidth() * zoomFactor, mEditStage.getStageHeight() * zoomFactor,
                mEditStage.getStageWidth() * zoomFactor, mEditStage.getStageHeight() * zoomFactor);
        updateContentExpandSize();

        Bitmap maskBitmap;
        if (mImageView.getMaskBitmap() != null) {
            maskBitmap = mImageView.getMaskBitmap();
        } else {
            // With no existing mask, a blank RGB_565 bitmap of the element's view size is used.
            // Sizes below one pixel become 1, because Bitmap.createBitmap throws for zero or
            // negative sizes. Example: 0.4 units at zoom 2 gives (int)0.8, which is 0, raised to
            // 1.
            int width = (int) (mContentData.transform.width * mContentData.transform.scaleX * zoomFactor);
            if (width <= 0) {
                width = 1;
            }
            int height = (int) (mContentData.transform.height * mContentData.transform.scaleY * zoomFactor);
            if (height <= 0) {
                height = 1;
            }
            maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        }
        // The crop mask view gets the element's rectangle and rotation in view pixels, along with
        // mEditView.
        mEditStage.showCropMaskView(mContentData.transform.left * zoomFactor, mContentData.transform.top * zoomFactor,
                mContentData.transform.width * mContentData.transform.scaleX * zoomFactor,
                mContentData.transform.height * mContentData.transform.scaleY * zoomFactor,
                mContentData.transform.rotate, maskBitmap, isAnim, mEditView);
        mIsCropping = true;
        mEditView.setIsImageCropping(true);
    }

    @Override
    public void renderEditView() {
        // Rebuilds the view from content data alone. Every effect setter is called with isRecorded
        // false, so rendering adds no undo history. Values are passed in stage units and each
        // setter applies the zoom itself.
        if (mEditStage == null || mContentData == null || mImageView == null) {
            return;
        }

        float zoomFactor = mEditStage.getZoomFactor();
        CanvasPhotoContent photoContentData = (CanvasPhotoContent) mContentData;

        // 清理视图
        mEditView.removeAllViews();

        mEditView.setContentView(mImageView);
        mEditView.setContentPosition(photoContentData.transform.left * zoomFactor, photoContentData.transform.top * zoomFactor);
        mEditView.setContentDimension(photoContentData.transform.width * photoContentData.transform.scaleX * zoomFactor,
                photoContentData.transform.height * photoContentData.transform.scaleY * zoomFactor);
        mEditView.setRotation(photoContentData.transform.rotate);
        mEditView.setContentOpacity(photoContentData.opacity);

        if (mCustomTopView != null) {
            mEditView.setForegroundView(mCustomTopView);
        }

        // The photo bitmap may arrive later through the stage callback. The effects below are
        // applied to the image view in the meantime.
        setPhotoURI(photoContentData.imageURI, false);

        if (!TextUtils.isEmpty(photoContentData.imageMaskURI)) {
            // The mask goes before the round corner. setPhotoMaskURI clears imageRoundCorner, so a
            // stored mask turns off the round-corner branch below.
            setPhotoMaskURI(photoContentData.imageMaskURI, false);
        }

        if (photoContentData.imageNinePatch != null) {
            setPhotoNinePatch(photoContentData.imageNinePatch.mode, photoContentData.imageNinePatch.stretchArea,
                    photoContentData.imageNinePatch.scaleX, photoContentData.imageNinePatch.scaleY);
        }

        if (photoContentData.imageColour != null) {
            setPhotoColour(photoContentData.imageColour.type, photoContentData.imageColour.colors,
                    photoContentData.imageColour.positions, photoContentData.imageColour.direction, false);
        }

        if (photoContentData.imageStroke != null) {
            setPhotoStroke(photoContentData.imageStroke.type, photoContentData.imageStroke.width,
                    photoContentData.imageStroke.color, false);
        }

        if (photoContentData.imageShadow != null) {
            setPhotoShadow(photoContentData.imageShadow.dx, photoContentData.imageShadow.dy,
                    photoContentData.imageShadow.blur, photoContentData.imageShadow.color, false);
        }

        if (photoContentData.imageTexture != null) {
            setPhotoTexture(photoContentData.imageTexture.mode, photoContentData.imageTexture.uri, false);
        }

        if (photoContentData.imageReflection != null) {
            setPhotoReflection(photoContentData.imageReflection.gap, photoContentData.imageReflection.opacity,
                    photoContentData.imageReflection.fade, false);
        }

        if (photoContentData.imageProjection != null) {
            setPhotoProjection(photoContentData.imageProjection.blur, photoContentData.imageProjection.color,
                    photoContentData.imageProjection.angle, photoContentData.imageProjection.lengthScale, false);
        }

        if (photoContentData.imageFrame != null) {
            setPhotoFrame(photoContentData.imageFrame.mode, photoContentData.imageFrame.uri, photoContentData.imageFrame.stretchArea,
                    photoContentData.imageFrame.displayArea, photoContentData.imageFrame.scaleX,
                    photoContentData.imageFrame.scaleY, photoContentData.imageFrame.opacity, false);
        }

        // The round corner is applied only when enabled, because setPhotoRoundCorner clears
        // imageMaskURI. Calling it without that check would wipe a mask just restored above.
        if (photoContentData.imageRoundCorner != null && photoContentData.imageRoundCorner.isEnable()) {
            setPhotoRoundCorner(photoContentData.imageRoundCorner.ltRadius, photoContentData.imageRoundCorner.rtRadius,
                    photoContentData.imageRoundCorner.lbRadius, photoContentData.imageRoundCorner.rbRadius, false);
        }

        if (photoContentData.imageEffectLayers != null) {
            setPhotoEffectLayers(photoContentData.imageEffectLayers);
        }
    }

    /**
     * 设置是否使用区域插值
     */
    public void setIsAreaInterpolation(boolean isInterpolation) {
        if (mImageView == null) {
            return;
        }
        mImageView.setIsAreaInterpolation(isInterpolation);
    }

    public void setPhotoBitmap(Bitmap bitmap, boolean isPNG, boolean isRecorded) {
        if (mContentData == null || mImageView == null) {
            return;
        }

        if (bitmap == null) {
            return;
        }

        // 将位图写入文件
        String filePath = "images/" + UUID.randomUUID().toString() + (isPNG ? ".png" : ".jpg");
        // The bitmap is saved under a random UUID name in images/ below the user design root, and
        // only that relative path becomes the URI. If saving fails, nothing changes.
        if (!ImageUtil.saveBitmapToPath(bitmap, mEditStage.getUserDesignRoot() + filePath, isPNG)) {
            return;
        }

        // 设置图片路径
        setPhotoURI(filePath, isRecorded);
    }

    /**
     * These short overloads, down to setPhotoTexture, pass isRecorded true, so changes made
     * through them always enter the undo history.
     */
    public void setPhotoBrightness(float imageBrightness) {
        setPhotoBrightness(imageBrightness, true);
    }

    public void setPhotoColour(String type, List<String> colors, List<Float> positions, float direction) {
        setPhotoColour(type, colors, positions, direction, true);
    }

    public void setPhotoContrast(float imageContrast) {
        setPhotoContrast(imageContrast, true);
    }

    /**
     * 设置裁切模式
     */
    public void setPhotoCropMode(int mode) {
        // Crop mode can only be set while cropping and only for an element that is not in a group.
        if (mEditStage == null) {
            return;
        }

        if (!mIsCropping) {
            return;
        }

        CanvasEditElementGroup parentGroup = getParentGroup();
        // 组内成员不能进行裁切模式设置
        if (parentGroup != null) {
            return;
        }

        mEditStage.setModeInCropMaskView(mode);
    }

    /**
     * 设置裁切框比例
     */
    public void setPhotoCropRatio(float ratio) {
        if (mEditStage == null) {
            return;
        }

        // A zero or negative ratio is ignored before the crop state is checked.
        if (ratio <= 0) {
            return;
        }

        if (!mIsCropping) {
            return;
        }

        CanvasEditElementGroup parentGroup = getParentGroup();
        // 组内成员不能进行裁切框比例设置
        if (parentGroup != null) {
            return;
        }

        mEditStage.setRatioInCropMaskView(ratio);
    }

    public void setPhotoEffectLayers(final List<CanvasEffectLayer> imageEffectLayers) {
        if (mContentData == null || mImageView == null) {
            return;
        }

        ((CanvasPhotoContent) mContentData).imageEffectLayers = imageEffectLayers;

        // The model list is stored by reference before conversion. A null or empty list clears the
        // layers at once. Otherwise one view layer is built per entry, and the view is updated
        // only after all of them have reported completion. Entries are added in the order their
        // loads finish.
        if (imageEffectLayers == null || imageEffectLayers.isEmpty()) {
            mImageView.clearImageEffectLayers();
            updateContentExpandSize();
        } else {
            int photoEffectCount = imageEffectLayers.size();
            List<CanvasImageView.ImageEffectLayer> photoEffectList = new ArrayList<>();
            for (final CanvasEffectLayer effectLayer : imageEffectLayers) {
                CanvasImageView.ImageEffectLayer imageEffectLayer = new CanvasImageView.ImageEffectLayer();
                convertEffectLayerData(effectLayer, imageEffectLayer, new Runnable() {
                    @Override
                    public void run() {
                        photoEffectList.add(imageEffectLayer);
                        if (photoEffectList.size() == photoEffectCount) {
                            mImageView.setImageEffectLayers(photoEffectList);
                            updateContentExpandSize();
                        }
                    }
                });
            }
        }
    }

    public void setPhotoFilter(int imageFilter) {
        setPhotoFilter(imageFilter, true);
    }

    public void setPhotoFrame(String frameMode, String frameURI, List<Float> frameStretchArea, List<Float> frameDisplayArea,
                              float frameScaleX, float frameScaleY, float frameOpacity) {
        setPhotoFrame(frameMode, frameURI, frameStretchArea, frameDisplayArea, frameScaleX, frameScaleY, frameOpacity, true);
    }

    public void setPhotoFrameByBitmap(String frameMode, Bitmap frameBitmap, List<Float> frameStretchArea, List<Float> frameDisplayArea,
                                      float frameScaleX, float frameScaleY, float frameOpacity, boolean isRecorded) {
        if (mContentData == null || mImageView == null) {
            return;
        }

        if (frameBitmap == null) {
            return;
        }

        // 将位图写入文件
        String filePath = "images/" + UUID.randomUUID().toString() + ".png";
        // The frame is always written as PNG through NativeImageUtils, then set by its relative
        // path.
        if (!NativeImageUtils.writeBitmap(frameBitmap, mEditStage.getUserDesignRoot() + filePath)) {
            return;
        }

        // 使用路径设置相框
        setPhotoFrame(frameMode, filePath, frameStretchArea, frameDisplayArea, frameScaleX, frameScaleY, frameOpacity, isRecorded);
    }

    /**
     * 设置图片在图片元素中的位置、尺寸、旋转角度
     *
     * @param dx    图片位移X
     * @param dy    图片位移Y
     * @param angle 图片旋转角度
     * @param scale 图片缩放比例
     */
    public void setPhotoImageTransform(float dx, float dy, float angle, float scale) {
        // One scale value sets both imageTransform scaleX and scaleY, and the values are stored
        // without zoom conversion before the edit view is updated.
        if (mEditView == null || mContentData == null) {
            return;
        }

        ((CanvasPhotoContent) mContentData).imageTransform.left = dx;
        ((CanvasPhotoContent) mContentData).imageTransform.top = dy;
        ((CanvasPhotoContent) mContentData).imageTransform.scaleX = scale;
        ((CanvasPhotoContent) mContentData).imageTransform.scaleY = scale;
        ((CanvasPhotoContent) mContentData).imageTransform.rotate = angle;

        mEditView.setImagePosition(((CanvasPhotoContent) mContentData).imageTransform.left,
                ((CanvasPhotoContent) mContentData).imageTransform.top);
        mEditView.setImageScale(((CanvasPhotoContent) mContentData).imageTransform.scaleX);
        mEditView.setImageRotate(((CanvasPhotoContent) mContentData).imageTransform.rotate);
    }

    public void setPhotoMaskBitmap(Bitmap maskBitmap, boolean isRecorded) {
        if (mContentData == null || mImageView == null) {
            return;
        }

        if (maskBitmap == null) {
            return;
        }

        // 将位图写入文件
        String filePath = "images/" + UUID.randomUUID().toString() + ".png";
        // Writes the mask as a PNG with a new UUID name; if the write fails, neither the mask nor
        // its URI changes.
        if (!NativeImageUtils.writeBitmap(maskBitmap, mEditStage.getUserDesignRoot() + filePath)) {
            return;
        }

        // 设置遮罩路径
        setPhotoMaskURI(filePath, isRecorded);
    }

    /**
     * 异步设置图片遮罩，位图在后台线程写入文件
     *
     * @param maskBitmap 遮罩位图
     * @param isRecorded 是否记录操作
     */
    public void setPhotoMaskBitmapAsync(Bitmap maskBitmap, boolean isRecorded) {
        if (mContentData == null || mImageView == null || mEditStage == null) {
            return;
        }

        // 先直接显示遮罩，文件路径在写入完成后更新
        mPhotoMaskBitmap = maskBitmap;
        // The mask is shown before its file exists, so the screen updates without waiting for the
        // write.
        mImageView.setMaskBitmap(maskBitmap);

        String preMaskURI = "";
        if (!TextUtils.isEmpty(((CanvasPhotoContent) mContentData).imageMaskURI)) {
            preMaskURI = ((CanvasPhotoContent) mContentData).imageMaskURI;
        }

        // A null mask clears the URI at once on the calling thread, with no file written.
        if (maskBitmap == null) {
            ((CanvasPhotoContent) mContentData).imageMaskURI = "";
            if (isRecorded) {
                mEditStage.appendElementModifyRecord(this, CanvasEditModifyRecord.TYPE_PHOTO_MASKURI, preMaskURI, "");
            }
        } else {
            String finalPreMaskURI = preMaskURI;
            // 异步将位图写入文件
            new Thread() {
                @Override
                public void run() {
                    // The file write runs on a new thread. If it fails, the run ends and the
                    // content URI is left as it was.
                    String filePath = "images/" + UUID.randomUUID().toString() + ".png";
                    if (!NativeImageUtils.writeBitmap(maskBitmap, mEditStage.getUserDesignRoot() + filePath)) {
                        return;
                    }

                    // 设置遮罩路径
                    mMainHandler.post(() -> {
                        ((CanvasPhotoContent) mContentData).imageMaskURI = filePath;
                        // The URI write and the record are posted to mMainHandler, so content data
                        // changes on the handler's thread and not on the worker thread.
                        if (isRecorded) {
                            mEditStage.appendElementModifyRecord(CanvasEditPhotoElement.this, CanvasEditModifyRecord.TYPE_PHOTO_MASKURI, finalPreMaskURI, filePath);
                        }
                    });

                }
            }.start();
        }
    }

    /**
     * 设置图片遮罩
     *
     * @param maskPath 遮罩路径
     */
    public void setPhotoMaskPath(String maskPath) {
        if (mContentData == null || mImageView == null) {
            return;
        }

        // A missing path or a file that does not exist is ignored. Otherwise the file is copied
        // under a new name and set with recording on.
        if (TextUtils.isEmpty(maskPath) || !FileUtil.isFileExist(maskPath)) {
            return;
        }

        // 复制文件到用户目录
        String filePath = "images/" + UUID.randomUUID().toString() + ".png";
        if (!FileUtil.copyFile(maskPath, mEditStage.getUserDesignRoot() + filePath)) {
            return;
        }

        // 设置遮罩路径
        setPhotoMaskURI(filePath, true);
    }

    public void setPhotoMaskURI(String maskURI, boolean isRecorded) {
        if (mContentData == null || mImageView == null) {
            return;
        }

        // An empty old URI is recorded as "" and never as null.
        String preMaskURI = "";
        if (!TextUtils.isEmpty(((CanvasPhotoContent) mContentData).imageMaskURI)) {
            preMaskURI = ((CanvasPhotoContent) mContentData).imageMaskURI;
        }

        // 设置图片遮罩会把圆角清空
        ((CanvasPhotoContent) mContentData).imageRoundCorner = null;

        ((CanvasPhotoContent) mContentData).imageMaskURI = maskURI;
        // An empty URI removes the mask at once. A non-empty URI is stored first and set back to
        // the old value if the stage returns no bitmap.
        if (TextUtils.isEmpty(maskURI)) {
            mPhotoMaskBitmap = null;
            mImageView.setMaskBitmap(null);
            if (isRecorded && mEditStage != null) {
                mEditStage.appendElementModifyRecord(this, CanvasEditModifyRecord.TYPE_PHOTO_MASKURI, preMaskURI, maskURI);
            }
        } else {
            String finalPreMaskURI = preMaskURI;
            mEditStage.getPhotoBitmapByURI(maskURI, new CanvasEditManager.OnCallback<Bitmap>() {
                @Override
                public void call(Bitmap bitmap) {
                    if (bitmap != null) {
                        mPhotoMaskBitmap = bitmap;
                        mImageView.setMaskBitmap(bitmap);

                        if (isRecorded && mEditStage != null) {
                            mEditStage.appendElementModifyRecord(CanvasEditPhotoElement.this, CanvasEditModifyRecord.TYPE_PHOTO_MASKURI, finalPreMaskURI, maskURI);
                        }
                    } else {
                        // 重置为原来的值
                        ((CanvasPhotoContent) mContentData).imageMaskURI = finalPreMaskURI;
                    }
                }
            });
        }
    }

    /**
     * 设置九宫格参数
     */
    public void setPhotoNinePatch(String mode, List<Float> stretchArea, float scaleX, float scaleY) {
        if (mEditView == null || mContentData == null) {
            return;
        }

        // Mode repeat maps to 1 and any other mode to 0. With fewer than four stretch values, a
        // null Rect is passed. The view gets scaleX times the zoom factor.
        float zoomFactor = mEditStage.getZoomFactor();
        CanvasPhotoContent photoContentData = (CanvasPhotoContent) mContentData;

        if (photoContentData.imageNinePatch == null) {
            photoContentData.imageNinePatch = new CanvasNinePatch();
        }

        photoContentData.imageNinePatch.mode = mode;
        photoContentData.imageNinePatch.stretchArea = stretchArea;
        photoContentData.imageNinePatch.scaleX = scaleX;
        photoContentData.imageNinePatch.scaleY = scaleY;

        int newMode = 0;
        if (mode.equals("repeat")) {
            newMode = 1;
        }

        Rect newStretchArea = null;
        if (stretchArea != null && stretchArea.size() >= 4) {
            newStretchArea = new Rect(stretchArea.get(0).intValue(), stretchArea.get(1).intValue(), stretchArea.get(2).intValue(), stretchArea.get(3).intValue());
        }

        mImageView.setContentNinePatch(newMode, newStretchArea, scaleX * zoomFactor);
    }

    public void setPhotoPath(String filePath) {
        if (mContentData == null || mImageView == null) {
            return;
        }

        if (TextUtils.isEmpty(filePath) || !FileUtil.isFileExist(filePath)) {
            return;
        }

        String extensionName = StringUtil.getExtensionName(filePath);
        // The extension is compared exactly with "png"; every other extension, including
        // upper-case PNG, gives a .jpg target name.
        boolean isPNG = TextUtils.equals(extensionName, "png");

        // 复制文件到用户目录
        String targetPath = "images/" + UUID.randomUUID().toString() + (isPNG ? ".png" : ".jpg");
        if (!FileUtil.copyFile(filePath, mEditStage.getUserDesignRoot() + targetPath)) {
            Log.e(TAG, "copy photo failed, path: " + filePath);
            return;
        }

        // 设置图片路径
        setPhotoURI(targetPath, true);
    }

    public void setPhotoProjection(float blur, String color, float angle, float lengthScale) {
        setPhotoProjection(blur, color, angle, lengthScale, true);
    }

    public void setPhotoReflection(float gap, float opacity, float fade) {
        setPhotoReflection(gap, opacity, fade, true);
    }

    public void setPhotoRoundCorner(float left_top, float right_top, float left_bottom, float right_bottom) {
        setPhotoRoundCorner(left_top, right_top, left_bottom, right_bottom, true);
    }

    public void setPhotoSaturation(float imageSaturation) {
        setPhotoSaturation(imageSaturation, true);
    }

    public void setPhotoShadow(float dx, float dy, float blur, String color) {
        setPhotoShadow(dx, dy, blur, color, true);
    }

    public void setPhotoStroke(String type, float width, String color) {
        setPhotoStroke(type, width, color, true);
    }

    public void setPhotoTexture(String mode, String uri) {
        setPhotoTexture(mode, uri, true);
    }

    public void setPhotoURI(String photoURI, boolean isRecorded) {
        if (mContentData == null || mImageView == null) {
            return;
        }

        if (TextUtils.isEmpty(photoURI)) {
            return;
        }

        // The new URI is stored before loading. If the stage returns no bitmap, the old URI is put
        // back and no record is added.
        String preURI = ((CanvasPhotoContent) mContentData).imageURI;
        ((CanvasPhotoContent) mContentData).imageURI = photoURI;

        mEditStage.getPhotoBitmapByURI(photoURI, new CanvasEditManager.OnCallback<Bitmap>() {
            @Override
            public void call(Bitmap bitmap) {
                if (bitmap != null) {
                    setPhotoImpl(bitmap);
                    updateContentExpandSize();

                    if (isRecorded && mEditStage != null) {
                        mEditStage.appendElementModifyRecord(CanvasEditPhotoElement.this, CanvasEditModifyRecord.TYPE_PHOTO_IMAGEURI, preURI, photoURI);
                    }
                } else {
                    // 重置为原来的值
                    ((CanvasPhotoContent) mContentData).imageURI = preURI;
                }
            }
        });
    }

    @Override
    public void setPosition(float x, float y) {
        if (mContentData == null || mContentData.transform == null || mEditView == null) {
            return;
        }

        // Converts stage units to view pixels, then goes through onViewPositionChanged, which
        // divides back by zoom to store the position. During a long-press drag this moves the
        // ghost data instead of the element.
        float zoomFactor = mEditStage.getZoomFactor();
        x = x * zoomFactor;
        y = y * zoomFactor;
        onViewPositionChanged(x, y);
        mEditView.setContentPosition(x, y);
    }

    public void setReplaceFlag(boolean isReplace) {
        if (mImageView == null) {
            return;
        }
        mImageView.setReplaceFlag(isReplace);
    }

    @Override
    public void setRotation(float angle) {
        if (mContentData == null || mContentData.transform == null || mEditView == null) {
            return;
        }

        // Goes through onViewRotateChanged, so a NaN angle is not stored but is still passed to
        // the view.
        onViewRotateChanged(angle);
        mEditView.setRotation(angle);
    }

    @Override
    public void setScale(float scaleX, float scaleY) {
        if (mContentData == null || mContentData.transform == null || mEditView == null) {
            return;
        }

        float zoomFactor = mEditStage.getZoomFactor();
        // Example: stored width 200, scaleX 1.5 and zoom 2 give 600 view pixels, and
        // onViewDimensionChanged stores scaleX 1.5 again.
        float newWidth = mContentData.transform.width * scaleX * zoomFactor;
        float newHeight = mContentData.transform.height * scaleY * zoomFactor;
        onViewDimensionChanged(newWidth, newHeight);
        mEditView.setContentDimension(newWidth, newHeight);
    }

    /**
     * 设置图片变换时位图的最大尺寸
     */
    public void setTransformBitmapMaxSize(int maxSize) {
        if (mImageView == null) {
            return;
        }
        mImageView.setTransformBitmapMaxSize(maxSize);
    }

    public void updateContentExpandSize() {
        // Asks the image view to recompute its margin for effects, then copies the four returned
        // values to the edit view in the same order.
        mImageView.updateContentExpandSize();

        float[] arr = mImageView.getContentExpandSize();
        mEditView.updateContentExpandSize(arr[0], arr[1], arr[2], arr[3]);

        // Inside a group, the group recomputes its frame and member positions after every change
        // in size.
        if (mParentGroup != null) {
            // 更新组合的边框以及成员位置
            mParentGroup.updateExpandSizeAndMemberPosition();
        }
    }

    public void setPhotoBrightness(float imageBrightness, boolean isRecorded) {
        if (mImageView == null || mPhotoBitmap == null || mContentData == null) {
            return;
        }

        // Brightness must lie in -1..1; values outside are ignored with no change.
        if (imageBrightness < -1 || imageBrightness > 1) {
            return;
        }

        float oldBrightness = ((CanvasPhotoContent) mContentData).imageBrightness;
        ((CanvasPhotoContent) mContentData).imageBrightness = imageBrightness;

        // Always starts from the unfiltered mPhotoBitmap with the stored filter, contrast and
        // saturation, so only the new brightness differs.
        Bitmap totalFilteredBitmap = convertBitmapByFilterInfo(mPhotoBitmap, ((CanvasPhotoContent) mContentData).imageFilter,
                imageBrightness, ((CanvasPhotoContent) mContentData).imageContrast, ((CanvasPhotoContent) mContentData).imageSaturation);
        mImageView.setContentBitmap(totalFilteredBitmap);

        if (isRecorded && mEditStage != null) {
            mEditStage.appendElementModifyRecord(this, CanvasEditModifyRecord.TYPE_PHOTO_BRIGHTNESS, oldBrightness, imageBrightness);
        }
    }

    public void setPhotoColour(String type, List<String> colors, List<Float> positions, float direction, boolean isRecorded) {
        if (mContentData == null || mImageView == null) {
            return;
        }

        if (!TextUtils.equals(type, "solid") &&
                !TextUtils.equals(type, "gradient")) {
            return;
        }

        CanvasPhotoContent photoContentData = (CanvasPhotoContent) mContentData;

        if (photoContentData.imageColour == null) {
            photoContentData.imageColour = new CanvasColour();
        }

        // 保存修改前的颜色，用于操作记录
        CanvasColour oldColour = null;
        if (isRecorded) {
            // The old colour is cloned only when recording. The new colour and position lists are
            // stored by reference.
            oldColour = photoContentData.imageColour.clone();
        }

        photoContentData.imageColour.type = type;
        photoContentData.imageColour.colors = colors;
        photoContentData.imageColour.positions = positions;
        photoContentData.imageColour.direction = direction;

        setPhotoColourImpl(type, colors, positions, direction);

        if (isRecorded && mEditStage != null) {
            mEditStage.appendElementModifyRecord(this, CanvasEditModifyRecord.TYPE_PHOTO_COLOUR, oldColour, photoContentData.imageColour.clone());
        }
    }

    public void setPhotoContrast(float imageContrast, boolean isRecorded) {
        if (mImageView == null || mPhotoBitmap == null || mContentData == null) {
            return;
        }

        // Contrast must lie in 0..4; values outside are ignored.
        if (imageContrast < 0 || imageContrast > 4) {
            return;
        }

        float oldContrast = ((CanvasPhotoContent) mContentData).imageContrast;
        ((CanvasPhotoContent) mContentData).imageContrast = imageContrast;

        Bitmap totalFilteredBitmap = convertBitmapByFilterInfo(mPhotoBitmap, ((CanvasPhotoContent) mContentData).imageFilter,
                ((CanvasPhotoContent) mContentData).imageBrightness, imageContrast, ((CanvasPhotoContent) mContentData).imageSaturation);
        mImageView.setContentBitmap(totalFilteredBitmap);

        if (isRecorded && mEditStage != null) {
            mEditStage.appendElementModifyRecord(this, CanvasEditModifyRecord.TYPE_PHOTO_CONTRAST, oldContrast, imageContrast);
        }
    }

    public void setPhotoFilter(int imageFilter, boolean isRecorded) {
        if (mImageView == null || mPhotoBitmap == null || mContentData == null) {
            return;
        }

        // There is no range check for the filter; -1 makes convertBitmapByFilterInfo skip the
        // filter step.
        int oldFilter = ((CanvasPhotoContent) mContentData).imageFilter;
        ((CanvasPhotoContent) mContentData).imageFilter = imageFilter;

        Bitmap totalFilteredBitmap = convertBitmapByFilterInfo(mPhotoBitmap, imageFilter, ((CanvasPhotoContent) mContentData).imageBrightness,
                ((CanvasPhotoContent) mContentData).imageContrast, ((CanvasPhotoContent) mContentData).imageSaturation);

        mImageView.setContentBitmap(totalFilteredBitmap);

        if (isRecorded && mEditStage != null) {
            mEditStage.appendElementModifyRecord(this, CanvasEditModifyRecord.TYPE_PHOTO_FILTER, oldFilter, imageFilter);
        }
    }

    public void setPhotoFrame(String frameMode, String frameURI, List<Float> frameStretchArea, List<Float> frameDisplayArea,
                              float frameScaleX, float frameScaleY, float frameOpacity, boolean isRecorded) {
        if (mContentData == null || mImageView == null) {
            return;
        }

        CanvasPhotoContent photoContentData = (CanvasPhotoContent) mContentData;
        if (photoContentData.imageFrame == null) {
            photoContentData.imageFrame = new CanvasFrame();
        }

        // The old frame is cloned every time, because it is needed both for the record and to undo
        // the change when loading fails.
        CanvasFrame preFrame = photoContentData.imageFrame.clone();

        photoContentData.imageFrame.mode = frameMode;
        photoContentData.imageFrame.uri = frameURI;
        photoContentData.imageFrame.stretchArea = frameStretchArea;
        photoContentData.imageFrame.displayArea = frameDisplayArea;
        photoContentData.imageFrame.scaleX = frameScaleX;
        photoContentData.imageFrame.scaleY = frameScaleY;
        photoContentData.imageFrame.opacity = frameOpacity;

        // An empty URI or a non-positive scale turns the frame off, with mode -1 and null bitmaps,
        // while the new values stay stored.
        if (TextUtils.isEmpty(frameURI) || frameScaleX <= 0 || frameScaleY <= 0) {
            mImageView.setImageFrame(-1, null, null, null, 1, 1);
            updateContentExpandSize();

            if (isRecorded && mEditStage != null) {
                mEditStage.appendElementModifyRecord(this, CanvasEditModifyRecord.TYPE_PHOTO_FRAME, preFrame, photoContentData.imageFrame.clone());
            }
        } else {
            mEditStage.getPhotoBitmapByURI(frameURI, new CanvasEditManager.OnCallback<Bitmap>() {
                @Override
                public void call(Bitmap bitmap) {
                    if (bitmap == null) {
                        // 重置为原来的值
                        photoContentData.imageFrame = preFrame;
                        return;
                    }
                    setPhotoFrameImpl(frameMode, bitmap, frameStretchArea, frameDisplayArea, frameScaleX, frameScaleY, frameOpacity);
                    updateContentExpandSize();

                    if (isRecorded && mEditStage != null) {
                        mEditStage.appendElementModifyRecord(CanvasEditPhotoElement.this, CanvasEditModifyRecord.TYPE_PHOTO_FRAME, preFrame, photoContentData.imageFrame.clone());
                    }
                }
            });
        }
    }

    public void setPhotoProjection(float blur, String color, float angle, float lengthScale, boolean isRecorded) {
        if (mContentData == null || mImageView == null) {
            return;
        }

        CanvasPhotoContent photoContentData = (CanvasPhotoContent) mContentData;
        if (photoContentData.imageProjection == null) {
            photoContentData.imageProjection = new CanvasProjection();
        }

        CanvasProjection preProjection = null;
        if (isRecorded) {
            preProjection = photoContentData.imageProjection.clone();
        }

        // Only blur is multiplied by zoom for display; colour, angle and length scale pass through
        // as given.
        float zoomFactor = mEditStage.getZoomFactor();
        photoContentData.imageProjection.blur = blur;
        photoContentData.imageProjection.color = color;
        photoContentData.imageProjection.angle = angle;
        photoContentData.imageProjection.lengthScale = lengthScale;

        mImageView.setImageProjection(blur * zoomFactor, ConvertUtil.convertColorToInt(color), angle, lengthScale);
        updateContentExpandSize();

        if (isRecorded && mEditStage != null) {
            mEditStage.appendElementModifyRecord(this, CanvasEditModifyRecord.TYPE_PHOTO_PROJECTION, preProjection, photoContentData.imageProjection.clone());
        }
    }

    public void setPhotoReflection(float gap, float opacity, float fade, boolean isRecorded) {
        if (mContentData == null || mImageView == null) {
            return;
        }

        CanvasPhotoContent photoContentData = (CanvasPhotoContent) mContentData;
        if (photoContentData.imageReflection == null) {
            photoContentData.imageReflection = new CanvasReflection();
        }

        CanvasReflection preReflection = null;
        if (isRecorded) {
            preReflection = photoContentData.imageReflection.clone();
        }

        // Only the gap is multiplied by zoom; opacity and fade are passed through.
        float zoomFactor = mEditStage.getZoomFactor();
        photoContentData.imageReflection.gap = gap;
        photoContentData.imageReflection.opacity = opacity;
        photoContentData.imageReflection.fade = fade;

        mImageView.setImageReflection(gap * zoomFactor, opacity, fade);
        updateContentExpandSize();

        if (isRecorded && mEditStage != null) {
            mEditStage.appendElementModifyRecord(this, CanvasEditModifyRecord.TYPE_PHOTO_REFLECTION, preReflection, photoContentData.imageReflection.clone());
        }
    }

    public void setPhotoRoundCorner(float ltRadius, float rtRadius, float lbRadius, float rbRadius, boolean isRecorded) {
        if (mContentData == null || mImageView == null) {
            return;
        }

        CanvasPhotoContent photoContentData = (CanvasPhotoContent) mContentData;
        if (photoContentData.imageRoundCorner == null) {
            photoContentData.imageRoundCorner = new CanvasRoundCorner();
        }

        CanvasRoundCorner preRoundCorner = null;
        if (isRecorded) {
            preRoundCorner = photoContentData.imageRoundCorner.clone();
        }

        // 更改图片圆角，清理图片遮罩
        photoContentData.imageMaskURI = "";

        float contentWidth = mContentData.transform.width * mContentData.transform.scaleX;
        float contentHeight = mContentData.transform.height * mContentData.transform.scaleY;

        // Each radius is capped at half the shorter side in stage units. Example: a 300x200
        // element caps 150 to 100, and 40 stays 40.
        float maxRadius = 0;
        if (contentWidth < contentHeight) {
            maxRadius = contentWidth / 2;
        } else {
            maxRadius = contentHeight / 2;
        }

        photoContentData.imageRoundCorner.ltRadius = ltRadius <= maxRadius ? ltRadius : maxRadius;
        photoContentData.imageRoundCorner.rtRadius = rtRadius <= maxRadius ? rtRadius : maxRadius;
        photoContentData.imageRoundCorner.lbRadius = lbRadius <= maxRadius ? lbRadius : maxRadius;
        photoContentData.imageRoundCorner.rbRadius = rbRadius <= maxRadius ? rbRadius : maxRadius;

        Bitmap maskBitmap = null;
        // 设置遮罩
        if (photoContentData.imageRoundCorner.isEnable()) {
            // 将图片的尺寸和圆角半径缩小
            float scale = 1;
            // The mask is drawn at most 2000 pixels per side, with radii scaled to match. Example:
            // 4000x3000 gives scale min(0.5, 0.667) = 0.5, so 2000x1500.
            if (contentWidth > 2000 || contentHeight > 2000) {
                scale = Math.min(2000.0f / contentWidth, 2000.0f / contentHeight);
            }

            contentWidth *= scale;
            contentHeight *= scale;
            maskBitmap = CanvasHelper.getRoundRectBitmap((int) contentWidth,
                    (int) contentHeight, photoContentData.imageRoundCorner.ltRadius * scale,
                    photoContentData.imageRoundCorner.rtRadius * scale, photoContentData.imageRoundCorner.lbRadius * scale,
                    photoContentData.imageRoundCorner.rbRadius * scale, Color.parseColor("#000000"));
        }
        // With all radii disabled the mask is null, which clears any mask on the image view.
        mImageView.setMaskBitmap(maskBitmap);

        if (isRecorded && mEditStage != null) {
            mEditStage.appendElementModifyRecord(this, CanvasEditModifyRecord.TYPE_PHOTO_ROUNDCORNER, preRoundCorner, photoContentData.imageRoundCorner.clone());
        }
    }

    public void setPhotoSaturation(float imageSaturation, boolean isRecorded) {
        if (mImageView == null || mPhotoBitmap == null || mContentData == null) {
            return;
        }

        // Saturation must lie in 0..2; values outside are ignored.
        if (imageSaturation < 0 || imageSaturation > 2) {
            return;
        }

        float oldSaturation = ((CanvasPhotoContent) mContentData).imageSaturation;
        ((CanvasPhotoContent) mContentData).imageSaturation = imageSaturation;

        Bitmap totalFilteredBitmap = convertBitmapByFilterInfo(mPhotoBitmap, ((CanvasPhotoContent) mContentData).imageFilter,
                ((CanvasPhotoContent) mContentData).imageBrightness, ((CanvasPhotoContent) mContentData).imageContrast, imageSaturation);
        mImageView.setContentBitmap(totalFilteredBitmap);

        if (isRecorded && mEditStage != null) {
            mEditStage.appendElementModifyRecord(this, CanvasEditModifyRecord.TYPE_PHOTO_SATURATION, oldSaturation, imageSaturation);
        }
    }

    public void setPhotoShadow(float dx, float dy, float blur, String color, boolean isRecorded) {
        if (mContentData == null || mImageView == null) {
            return;
        }

        CanvasPhotoContent photoContentData = (CanvasPhotoContent) mContentData;
        if (photoContentData.imageShadow == null) {
            photoContentData.imageShadow = new CanvasShadow();
        }

        CanvasShadow preShadow = null;
        if (isRecorded) {
            preShadow = photoContentData.imageShadow.clone();
        }

        float zoomFactor = mEditStage.getZoomFactor();
        photoContentData.imageShadow.dx = dx;
        photoContentData.imageShadow.dy = dy;
        photoContentData.imageShadow.blur = blur;
        photoContentData.imageShadow.color = color;

        // The offsets are multiplied by zoom and the blur is passed unscaled, which matches
        // convertEffectLayerData.
        mImageView.setImageShadow(dx * zoomFactor, dy * zoomFactor, blur, ConvertUtil.convertColorToInt(color));
        updateContentExpandSize();

        if (isRecorded && mEditStage != null) {
            mEditStage.appendElementModifyRecord(this, CanvasEditModifyRecord.TYPE_PHOTO_SHADOW, preShadow, photoContentData.imageShadow.clone());
        }
    }

    public void setPhotoStroke(String type, float width, String color, boolean isRecorded) {
        if (mContentData == null || mImageView == null) {
            return;
        }

        // 只支持中央、外部、内部描边
        if (!TextUtils.equals(type, "center") && !TextUtils.equals(type, "outer") &&
                !TextUtils.equals(type, "inner")) {
            return;
        }

        CanvasPhotoContent photoContentData = (CanvasPhotoContent) mContentData;
        if (photoContentData.imageStroke == null) {
            photoContentData.imageStroke = new CanvasStroke();
        }

        CanvasStroke preStroke = null;
        if (isRecorded) {
            preStroke = photoContentData.imageStroke.clone();
        }

        float zoomFactor = mEditStage.getZoomFactor();
        photoContentData.imageStroke.type = type;
        photoContentData.imageStroke.width = width;
        photoContentData.imageStroke.color = color;

        // Center maps to 0, outer to 1 and inner to 2; the check above has already rejected every
        // other type.
        int strokeType = 0;
        if (type.equals("center")) {
            strokeType = 0;
        } else if (type.equals("outer")) {
            strokeType = 1;
        } else if (type.equals("inner")) {
            strokeType = 2;
        }
        mImageView.setImageStroke(strokeType, width * zoomFactor, ConvertUtil.convertColorToInt(color));
        updateContentExpandSize();

        if (isRecorded && mEditStage != null) {
            mEditStage.appendElementModifyRecord(this, CanvasEditModifyRecord.TYPE_PHOTO_STROKE, preStroke, photoContentData.imageStroke.clone());
        }
    }

    public void setPhotoTexture(String mode, String uri, boolean isRecorded) {
        if (mContentData == null || mImageView == null) {
            return;
        }

        CanvasPhotoContent photoContentData = (CanvasPhotoContent) mContentData;
        if (photoContentData.imageTexture == null) {
            photoContentData.imageTexture = new CanvasTexture();
        }

        CanvasTexture preTexture = photoContentData.imageTexture.clone();

        // An empty mode or URI turns off the texture at once. Otherwise mode and URI are written
        // only when the load callback runs, even if the bitmap is null.
        if (TextUtils.isEmpty(mode) || TextUtils.isEmpty(uri)) {
            photoContentData.imageTexture.mode = mode;
            photoContentData.imageTexture.uri = uri;
            mImageView.setImageTexture(-1, null);

            if (isRecorded && mEditStage != null) {
                mEditStage.appendElementModifyRecord(this, CanvasEditModifyRecord.TYPE_PHOTO_TEXTURE, preTexture, photoContentData.imageTexture.clone());
            }
        } else {
            mEditStage.getPhotoBitmapByURI(uri, new CanvasEditManager.OnCallback<Bitmap>() {
                @Override
                public void call(Bitmap bitmap) {
                    photoContentData.imageTexture.mode = mode;
                    photoContentData.imageTexture.uri = uri;

                    int textureMode = -1;
                    // centerCrop maps to 1 and repeat to 0; any other mode gives -1.
                    if (mode.equals("centerCrop")) {
                        textureMode = 1;
                    } else if (mode.equals("repeat")) {
                        textureMode = 0;
                    }
                    mImageView.setImageTexture(textureMode, bitmap);

                    if (isRecorded && mEditStage != null) {
                        mEditStage.appendElementModifyRecord(CanvasEditPhotoElement.this, CanvasEditModifyRecord.TYPE_PHOTO_TEXTURE, preTexture,
                                photoContentData.imageTexture.clone());
                    }
                }
            });
        }
    }
}
