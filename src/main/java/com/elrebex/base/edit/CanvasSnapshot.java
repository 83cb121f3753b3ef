/*
 * Renders a CanvasModel design into one ARGB bitmap scaled to fit a requested size.
 * generateSnapshot derives a zoom factor and stores it in mZoomFactor, which every draw and helper
 * method then multiplies into model positions, sizes, blurs and stroke widths. It paints the
 * background first, then photo, text and SVG contents in ascending zorder. Photos are fitted into
 * a transform bitmap and layered as effect layers, projection, main layer and reflection; text is
 * split into lines and painted per layer with shadow, stroke, texture or gradient. Every image,
 * texture and SVG source goes through imageURIToData, which resolves relative paths against local
 * directories or a URL prefix and downloads http sources synchronously.
 */
package com.elrebex.base.edit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;

import com.elrebex.base.edit.helper.CanvasHelper;
import com.elrebex.base.edit.helper.CanvasTextHelper;
import com.elrebex.base.edit.model.CanvasBackground;
import com.elrebex.base.edit.model.CanvasColour;
import com.elrebex.base.edit.model.CanvasContent;
import com.elrebex.base.edit.model.CanvasEffectLayer;
import com.elrebex.base.edit.model.CanvasModel;
import com.elrebex.base.edit.model.CanvasPhotoContent;
import com.elrebex.base.edit.model.CanvasProjection;
import com.elrebex.base.edit.model.CanvasReflection;
import com.elrebex.base.edit.model.CanvasShadow;
import com.elrebex.base.edit.model.CanvasStroke;
import com.elrebex.base.edit.model.CanvasSvgContent;
import com.elrebex.base.edit.model.CanvasTextContent;
import com.elrebex.base.edit.model.CanvasTexture;
import com.elrebex.base.edit.model.CanvasTransform;
import com.elrebex.base.nativecode.NativeImageUtils;
import com.elrebex.base.util.ConvertUtil;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.ImageUtil;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CanvasSnapshot
{
    /**
     * Design being rendered; draw methods read its data for canvas width and height, background
     * colour, version and the content list.
     */
    private CanvasModel mModel;
    /**
     * Ratio from model units to output pixels, set by generateSnapshot before anything is drawn.
     * For example, a 1000x500 model rendered into 400x400 gives 0.4, so a content at left 100 is
     * drawn at x 40.
     */
    private float mZoomFactor = 1.0f;
    /**
     * Base directory used for relative image paths and bundled font files; the constructor
     * guarantees it ends with a separator.
     */
    private String mRootPath;

    /**
     * Per-user design path relative to mRootPath, built in the constructor.
     */
    private String mUserDesignDir = null;
    /**
     * Absolute form of mUserDesignDir, checked second when an image URI is relative.
     */
    private String mUserDesignRoot = null;
    /**
     * Prepended to a relative image URI that exists under neither local directory, turning it into
     * a download address.
     */
    private String mImageUrlPrefix = null;
    /**
     * rootPath must be non-null and non-empty, because its last character is read without a length
     * check.
     */
    public CanvasSnapshot(CanvasModel model, long userId, long designId, long access_id,
                          String rootPath, String imageUrlPrefix) {
        mModel = model;
        mRootPath = rootPath;
        // Appends "/" unless the path already ends with either separator, so later concatenations
        // form valid paths; "/data/app" becomes "/data/app/" while "C:\\dir\\" is kept as is.
        if (mRootPath.charAt(mRootPath.length() - 1) != '/' && mRootPath.charAt(mRootPath.length() - 1) != '\\') {
            mRootPath += "/";
        }

        // With userId 7, designId 12 and access_id 3 this yields "user/7/design_new/12/3/".
        mUserDesignDir = String.format("user/%s/design_new/%s/%s/", userId, designId, access_id);
        mUserDesignRoot = mRootPath + mUserDesignDir;
        mImageUrlPrefix = imageUrlPrefix;

        // Placeholder only; generateSnapshot overwrites it with the real factor on each call.
        mZoomFactor = 1.0f;
    }

    /**
     * Fills the whole canvas either with a texture bitmap or, when no texture loads, with a solid
     * colour. A texture that fails to load also falls back to the solid colour.
     */
    private void drawBackgroundContent(Canvas canvas, CanvasBackground background)
    {
        // 1.获取纹理位图
        Bitmap bitmap = null;
        if (background != null && background.texture != null && !TextUtils.isEmpty(background.texture.uri)) {
            bitmap = imageURIToBitmap(background.texture.uri);
        }
        if (bitmap == null) {   // 没有背景纹理，就画纯色背景
            String colorStr;
            // The default depends on the model version: "1.0.0" designs default to opaque white
            // and all others to fully transparent. The first entry of the background colour list,
            // when present, overrides either default. The colour is read from mModel rather than
            // the parameter; generateSnapshot passes that same object.
            if (TextUtils.equals(mModel.version, "1.0.0")) {
                colorStr = "#FFFFFF";
            } else {
                colorStr = "#00000000";
            }
            if (mModel.data.background.colour != null && mModel.data.background.colour.colors != null &&
                    !mModel.data.background.colour.colors.isEmpty()) {
                colorStr = mModel.data.background.colour.colors.get(0);
            }
            // drawColor ignores the zoom and fills the entire clip, so this branch always covers
            // the whole snapshot.
            canvas.save();
            canvas.drawColor(ConvertUtil.convertColorToInt(colorStr));
            canvas.restore();
        } else {
            // Only "centerCrop" and "repeat" are handled; any other mode draws nothing and leaves
            // the canvas transparent even though a texture was loaded.
            String textureMode = background.texture == null ? "" : background.texture.mode;
            if (TextUtils.equals(textureMode, "centerCrop")) {   // 缩放至铺满背景画布
                // First pre-scales the texture so it covers the model size. A 500x500 texture on a
                // 1000x800 model gives max(2, 1.6) = 2, producing a 1000x1000 bitmap.
                float resizeFactor = Math.max(((float) mModel.data.width)/bitmap.getWidth(), ((float) mModel.data.height)/bitmap.getHeight());
                if (resizeFactor != 1.0f) {
                    bitmap = ImageUtil.scaleBitmap(bitmap,  resizeFactor, resizeFactor);
                }

                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setDither(true);
                paint.setFilterBitmap(true);

                // The zoomRatio computed inside maps the pre-scaled bitmap to output pixels, again
                // taking the larger ratio so the canvas stays fully covered.
                canvas.save();
                // 重新计算缩放尺寸
                float zoomRatio = Math.max((mModel.data.width*mZoomFactor) / bitmap.getWidth(),
                        (mModel.data.height*mZoomFactor) / bitmap.getHeight());
                // 重新计算
                float translateDx = (mModel.data.width * mZoomFactor - bitmap.getWidth() * zoomRatio) / 2;
                // Continuing the example at zoom 0.5: zoomRatio = max(500/1000, 400/1000) = 0.5,
                // so the texture becomes 500x500 on a 500x400 canvas; dx = 0 and dy = (400 - 500)
                // / 2 = -50, trimming 50 px from top and bottom.
                float translateDy = (mModel.data.height * mZoomFactor - bitmap.getHeight() * zoomRatio) / 2;
                Matrix matrix = new Matrix();
                // Scaling is posted before translation so the centring offsets are applied in
                // output pixels and are not scaled themselves.
                matrix.postScale(zoomRatio, zoomRatio);
                matrix.postTranslate(translateDx, translateDy);
                canvas.drawBitmap(bitmap, matrix, paint);
                canvas.restore();
            } else if (TextUtils.equals(textureMode, "repeat")) {   // 平铺至背景画布
                Paint paint = new Paint();
                // The shader tiles the texture at its natural size; the canvas.scale below shrinks
                // the rectangle and the tiles together, so the tiling pattern keeps its
                // proportions at any zoom.
                paint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
                canvas.save();
                canvas.scale(mZoomFactor, mZoomFactor);
                canvas.drawRect(0, 0, mModel.data.width, mModel.data.height, paint);
                canvas.restore();
            }
        }
    }

    /**
     * Draws a photo content by fitting the source image into its transformed box, then painting
     * the layers in this order: extra effect layers, projection, the content's own styled layer,
     * and reflection, so later ones appear on top.
     */
    private void drawPhotoContent(Canvas canvas, CanvasPhotoContent content)
    {
        // 1.获取图像和蒙层位图
        Bitmap srcBitmap = imageURIToBitmap(content.imageURI);
        // The mask may be null; getPhotoTransformBitmap then fits the image without masking.
        Bitmap maskBitmap = imageURIToBitmap(content.imageMaskURI);
        // 2.获取转换后的位图
        float canvasWidth = Math.max(content.transform.width * content.transform.scaleX * mZoomFactor, 1);
        float canvasHeight = Math.max(content.transform.height * content.transform.scaleY * mZoomFactor, 1);
        Bitmap transformBitmap = getPhotoTransformBitmap(srcBitmap, canvasWidth, canvasHeight, maskBitmap);
        // Without a fitted bitmap nothing is drawn, including effect layers, projection and
        // reflection.
        if (transformBitmap == null) {
            return;
        }
        // 3.计算transformBitmap的ROI。申请四个int的空间，分别用来接收x,y偏移量，ROI区域宽度和高度。
        int[] roi = new int[]{0, 0, 0, 0};
        // The ROI array is filled in place; its y and height entries are later used to crop
        // projection and reflection to the visible rows.
        NativeImageUtils.getWholeCoutoursROI(transformBitmap, roi);
        // 4.保存Canvas状态，准备绘制
        canvas.save();
        // 3.1 位移变换
        canvas.translate(content.transform.left * mZoomFactor,              // 缩放
                content.transform.top * mZoomFactor);
        // 3.2 旋转操作
        if (content.transform.rotate != 0) {
            // The pivot is the centre of the scaled box in the translated coordinates, so the
            // photo rotates about its own centre; a 150x100 box pivots at (75, 50).
            canvas.rotate(content.transform.rotate,
                    content.transform.width * content.transform.scaleX * mZoomFactor/2,
                    content.transform.height * content.transform.scaleY * mZoomFactor/2);
        }
        // 3.3 新建画布
        Paint bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setDither(true);
        bitmapPaint.setFilterBitmap(true);
        // Opacity is expected in 0..1 and maps to alpha 0..255; 0.5 gives 127 after truncation.
        // This paint is shared by every layer drawn below, so each layer receives the same
        // opacity.
        bitmapPaint.setAlpha((int)( content.opacity * 0xff));
        // 3.4 绘制效果图
        if (content.imageEffectLayers != null && !content.imageEffectLayers.isEmpty()) {
            // Iterates from the last effect layer to the first, so index 0 is painted last among
            // them; all of them are painted before the projection and the main layer, so they sit
            // underneath.
            for (int i = content.imageEffectLayers.size() - 1; i >= 0; i--) {
                CanvasEffectLayer effectLayer = content.imageEffectLayers.get(i);
                // Each effect layer fits the same source with its own mask, so it can cover a
                // different part of the image; a layer whose fitted bitmap is null is skipped.
                Bitmap effectMaskBitmap = getPhotoTransformBitmap(srcBitmap, canvasWidth, canvasHeight,
                        imageURIToBitmap(effectLayer.maskURI));
                if (effectMaskBitmap == null) {
                    continue;
                }
                drawPhotoEffectLayer(canvas, effectLayer, effectMaskBitmap, bitmapPaint);
            }
        }
        // 3.5 绘制投影
        drawPhotoProjection(canvas, transformBitmap, roi, content.imageProjection, bitmapPaint);
        // 3.6 绘制效果样式图片(bitmap)
        CanvasEffectLayer effectLayer = new CanvasEffectLayer();
        effectLayer.dx = 0;
        effectLayer.dy = 0;
        effectLayer.colour = content.imageColour;
        effectLayer.stroke = content.imageStroke;
        effectLayer.shadow = content.imageShadow;
        effectLayer.texture = content.imageTexture;
        drawPhotoEffectLayer(canvas, effectLayer, transformBitmap, bitmapPaint);
        // 3.7绘制倒影
        drawPhotoReflection(canvas, transformBitmap, roi, content.imageReflection, bitmapPaint);
        // 2.6.取出临时画布
        canvas.restore();
    }

    /**
     * Paints one layer offset by its zoomed dx and dy: shadow first, then the fill, then the
     * stroke on top. The fill prefers an enabled texture over an enabled colour, and falls back to
     * the plain bitmap when the styled bitmap cannot be produced.
     */
    private void drawPhotoEffectLayer(Canvas canvas, CanvasEffectLayer effectLayer, Bitmap transformBitmap, Paint bitmapPaint) {
        if (transformBitmap == null) {
            return;
        }
        canvas.save();
        // 2.平移效果图
        canvas.translate(effectLayer.dx * mZoomFactor, effectLayer.dy * mZoomFactor);
        // 3.1绘制阴影
        drawPhotoShadow(canvas, transformBitmap, effectLayer.shadow, bitmapPaint);
        // 3 优先绘制纹理
        if (effectLayer.texture != null && effectLayer.texture.isEnable()) {
            Bitmap textureBitmap = getPhotoTextureApplyBitmap(transformBitmap, effectLayer.texture);
            if (textureBitmap != null) {
                canvas.drawBitmap(textureBitmap, 0, 0, bitmapPaint);
            } else {
                canvas.drawBitmap(transformBitmap, 0, 0, bitmapPaint);
            }
        } else if (effectLayer.colour != null && effectLayer.colour.isEnable()) {   // 3.2色彩
            Bitmap colorBitmap = getPhotoColorBitmap(transformBitmap, effectLayer.colour);
            if (colorBitmap != null) {
                canvas.drawBitmap(colorBitmap, 0, 0, bitmapPaint);
            } else {
                canvas.drawBitmap(transformBitmap, 0, 0, bitmapPaint);
            }
        } else {
            canvas.drawBitmap(transformBitmap, 0, 0, bitmapPaint);
        }
        // 3.3绘制描边
        drawPhotoStroke(canvas, transformBitmap, effectLayer.stroke, bitmapPaint);
        // 5.取出临时画布
        canvas.restore();
    }

    /**
     * Draws a cast projection of the photo in its colour, positioned by the projection angle and
     * length scale relative to the photo's bottom edge.
     */
    private void drawPhotoProjection(Canvas canvas, Bitmap transformBitmap, int[] roi, CanvasProjection projection, Paint bitmapPaint) {
        if (transformBitmap == null || projection == null || !projection.isEnable()) {
            return;
        }

        // 1.获取投影位图
        Bitmap projectionBitmap = getPhotoProjectionBitmap(transformBitmap, roi, projection);
        if (projectionBitmap == null) {
            return;
        }
        // 2.修正projection.angle到0~360区间
        float angle = projection.angle;
        // Brings the angle into 0..360: -30 becomes 330 and 400 becomes 40 through the modulo
        // below.
        while(angle < 0) {
            angle += 360;
        }
        angle %= 360;
        // Degrees are converted to radians for the trigonometric offsets.
        float cosX = (float) Math.cos((angle/180) * Math.PI);
        float sinX = (float) Math.sin((angle/180) * Math.PI);
        // 4.保存矩阵
        Matrix matrix = new Matrix();

        // The vertical extent used for the offsets is the whole bitmap height, or the ROI height
        // when an ROI exists, matching the slice the projection bitmap is built from.
        float yOffset = transformBitmap.getHeight();

        // An ROI counts as present when its y or height is non-zero. The shift moves the
        // projection up by the transparent rows below the ROI; a 300 px bitmap with ROI y 50 and
        // height 200 shifts by -50, so the projection starts at the visible bottom edge.
        if (roi != null && (roi[1] != 0 || roi[3] != 0)) { // 有ROI
            yOffset = roi[3];
            matrix.postTranslate(0, (transformBitmap.getHeight() - roi[1] - roi[3]) * -1);
        }

        // Between 0 and 90 the projection starts directly at the bottom with no horizontal shift.
        // From 90 to 270 it shifts by yOffset*cos*lengthScale, which is negative there, extending
        // left; from 180 to 360 it is raised by |yOffset*sin*lengthScale|. At 180 with yOffset 200
        // and lengthScale 0.5, dx = -100 and the vertical shift is zero.
        if (angle >= 0 && angle < 90) {
            matrix.postTranslate(0, transformBitmap.getHeight());
        } else if (angle >= 90 && angle < 180) {
            matrix.postTranslate(yOffset * cosX * projection.lengthScale, transformBitmap.getHeight());
        } else if (angle >= 180 && angle < 270) {
            matrix.postTranslate(yOffset * cosX * projection.lengthScale, transformBitmap.getHeight() - (Math.abs(yOffset * sinX * projection.lengthScale)));
        } else if (angle >= 270 && angle < 360) {
            matrix.postTranslate(0, transformBitmap.getHeight() - (Math.abs(yOffset * sinX * projection.lengthScale)));
        }

        // Moves up and left by the zoomed blur clamped at zero, the same blur amount handed to
        // getPhotoProjectionBitmap.
        float dx = -Math.max(projection.blur * mZoomFactor, 0);
        float dy = -Math.max(projection.blur * mZoomFactor, 0);
        matrix.postTranslate(dx, dy);
        // 5.绘制
        canvas.save();
        int oldBitmapPaintColor = bitmapPaint.getColor();

        // SRC_IN recolours every visible pixel of the projection to the projection colour while
        // keeping its alpha shape. The filter and colour are reset afterwards because the paint is
        // shared with later layers.
        bitmapPaint.setColorFilter(new PorterDuffColorFilter(ConvertUtil.convertColorToInt(projection.color), PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(projectionBitmap, matrix, bitmapPaint);
        bitmapPaint.setColorFilter(null);
        bitmapPaint.setColor(oldBitmapPaintColor);
        canvas.restore();
    }

    /**
     * Draws the reflection directly below the photo, separated by the zoomed gap.
     */
    private void drawPhotoReflection(Canvas canvas, Bitmap transformBitmap, int[] roi, CanvasReflection reflection, Paint bitmapPaint) {
        if (transformBitmap == null || reflection == null || !reflection.isEnable()) {
            return;
        }
        Bitmap reflectionBitmap = getPhotoReflectionBitmap(transformBitmap, roi, reflection);
        if (reflectionBitmap == null) {
            return;
        }
        // 2.保存矩阵
        Matrix matrix = new Matrix();
        // Same ROI adjustment as the projection, so the reflection hangs from the visible bottom
        // rather than the bitmap bottom.
        if (roi != null && (roi[1] != 0 || roi[3] != 0)) { // 有ROI
            matrix.postTranslate(0, (transformBitmap.getHeight() - roi[1] - roi[3]) * -1);
        }

        // For a 300 px bitmap, gap 10 and zoom 0.5, the reflection starts at y 305 before any ROI
        // shift.
        matrix.postTranslate(0, transformBitmap.getHeight() + reflection.gap * mZoomFactor);
        canvas.save();
        canvas.drawBitmap(reflectionBitmap, matrix, bitmapPaint);
        canvas.restore();
    }

    /**
     * Draws a blurred copy of the photo, tinted to the shadow colour, under the fill of the
     * current layer.
     */
    private void drawPhotoShadow(Canvas canvas, Bitmap transformBitmap, CanvasShadow shadow, Paint bitmapPaint) {
        if (transformBitmap == null || shadow == null || !shadow.isEnable()) {
            return;
        }
        Bitmap shadowBitmap = getPhotoShadowBitmap(transformBitmap, shadow);
        if (shadowBitmap == null) {
            return;
        }

        // 3.保存矩阵
        canvas.save();
        int oldBitmapPaintColor = bitmapPaint.getColor();
        // 4.绘制阴影
        bitmapPaint.setColorFilter(new PorterDuffColorFilter(ConvertUtil.convertColorToInt(shadow.color), PorterDuff.Mode.SRC_IN));
        Matrix matrix = new Matrix();

        // The offset is zoomed while the subtracted blur is not; with dx 10, zoom 0.5 and blur 4
        // the shadow is drawn at x = 5 - 4 = 1.
        matrix.postTranslate(shadow.dx * mZoomFactor - shadow.blur, shadow.dy * mZoomFactor - shadow.blur);

        canvas.drawBitmap(shadowBitmap, matrix, bitmapPaint);
        bitmapPaint.setColorFilter(null);
        bitmapPaint.setColor(oldBitmapPaintColor);
        canvas.restore();
    }

    /**
     * Draws the stroke bitmap over the fill, shifted so it lines up with the photo according to
     * the stroke type.
     */
    private void drawPhotoStroke(Canvas canvas, Bitmap transformBitmap, CanvasStroke stroke, Paint bitmapPaint) {
        if (transformBitmap == null || stroke == null || !stroke.isEnable()) {
            return;
        }
        Bitmap strokeBitmap = getPhotoStrokeBitmap(transformBitmap, stroke);
        if (strokeBitmap == null) {
            return;
        }
        canvas.save();

        // 1.确定矩阵
        Matrix matrix = new Matrix();
        // A centre stroke shifts by half the zoomed width and an outer stroke by the full width;
        // width 8 at zoom 0.5 gives -2 and -4. Inner and unrecognised types get no shift.
        if (TextUtils.equals("center", stroke.type)) {    // 描边在中线，需要位移
            matrix.postTranslate(-stroke.width * mZoomFactor/2, -stroke.width * mZoomFactor/2);
        } else if (TextUtils.equals("outer", stroke.type)) {  // 描边在外线，需要位移
            matrix.postTranslate(-stroke.width * mZoomFactor, -stroke.width * mZoomFactor);
        }
        canvas.drawBitmap(strokeBitmap, matrix, bitmapPaint);
        canvas.restore();
    }

    /**
     * Renders the SVG into a bitmap of the box size, then draws it with the same translate, centre
     * rotation and opacity handling as a photo.
     */
    private void drawSvgContent(Canvas canvas, CanvasSvgContent content) {
        // 1.获取绘制的位图
        float canvasWidth = Math.max(content.transform.width * content.transform.scaleX * mZoomFactor, 1);
        float canvasHeight = Math.max(content.transform.height * content.transform.scaleY * mZoomFactor, 1);
        Bitmap renderBitmap = getSvgRenderBitmap(content.imageURI, content.colorMap, canvasWidth, canvasHeight);
        if (renderBitmap == null) {
            return;
        }
        // 2.保存Canvas状态，准备绘制
        canvas.save();
        // 2.1 位移变换
        canvas.translate(content.transform.left * mZoomFactor,              // 缩放
                content.transform.top * mZoomFactor);
        // 2.2 旋转操作
        if (content.transform.rotate != 0) {
            canvas.rotate(content.transform.rotate,
                    content.transform.width * content.transform.scaleX * mZoomFactor/2,
                    content.transform.height * content.transform.scaleY * mZoomFactor/2);
        }
        // 2.3 绘制
        // 2.3.1 新建画布
        Paint bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setDither(true);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setAlpha((int) (content.opacity * 0xff));

        canvas.drawBitmap(renderBitmap, 0, 0, bitmapPaint);
        // 2.5 取出临时画布
        canvas.restore();
    }

    /**
     * Draws a text content: sets up the paint and font, splits the text into lines for its
     * orientation, then paints the extra effect layers from last to first and the content's own
     * layer on top.
     */
    private void drawTextContent(Canvas canvas, CanvasTextContent content)
    {
        if (TextUtils.isEmpty(content.text)) {
            return;
        }

        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        // Black is the fill when no solid colour layer sets another; a solid colour set by one
        // layer stays on the shared paint for the layers drawn after it.
        textPaint.setColor(Color.BLACK);

        textPaint.setTextSize(content.textSize * mZoomFactor);
        textPaint.setFakeBoldText(content.textBold);
        // A negative skew slants glyphs to the right as a simulated italic; bold is likewise
        // simulated.
        textPaint.setTextSkewX(content.textItalic ? -0.14F : 0);

        // 设置字体
        if (!TextUtils.isEmpty(content.textMinTypeface)) {
            // The font is looked up first as a .ttf under the root path, then through the edit
            // manager; if neither exists or loading throws, the default typeface remains.
            String typefacePath = mRootPath + content.textMinTypeface + ".ttf";
            if (!FileUtil.isFileExist(typefacePath)) {
                typefacePath = CanvasEditManager.getInstance().getMinTypefacePath(content.textMinTypeface);
            }
            if (FileUtil.isFileExist(typefacePath)) {
                try {
                    Typeface typeface = Typeface.createFromFile(typefacePath);
                    textPaint.setTypeface(typeface);
                } catch (Exception e) {

                }
            }
        }

        List<String> textFormatList = null;
        // Horizontal text wraps to the zoomed box width and vertical text to the zoomed box
        // height; any other orientation leaves the list null, so nothing is drawn.
        if (TextUtils.equals(content.textOrientation, "horizontal")) {
            textFormatList = CanvasTextHelper.getHorizontalTextFormatList(content.text,
                    content.transform.width * content.transform.scaleX * mZoomFactor, content.textLetterSpacing, 0.8f, textPaint);
        } else if (TextUtils.equals(content.textOrientation, "vertical")) {
            textFormatList = CanvasTextHelper.getVerticalTextFormatList(content.text,
                    content.transform.height * content.transform.scaleY * mZoomFactor, content.textLetterSpacing, textPaint);
        }

        if (textFormatList == null  || textFormatList.isEmpty()) {
            return;
        }

        // Clamped to at least 1 pixel, as for photos, before being passed to every text layer.
        float canvasWidth = Math.max(content.transform.width * content.transform.scaleX * mZoomFactor, 1);
        float canvasHeight = Math.max(content.transform.height * content.transform.scaleY * mZoomFactor, 1);
        canvas.save();
        // 1.位移变换
        canvas.translate(content.transform.left * mZoomFactor,
                content.transform.top * mZoomFactor);

        if (content.transform.rotate != 0) {
            canvas.rotate(content.transform.rotate,
                    content.transform.width * content.transform.scaleX * mZoomFactor/2,
                    content.transform.height * content.transform.scaleY * mZoomFactor/2);
        }
        // Opacity is applied after layout; solid colour changes later preserve this alpha
        // explicitly.
        textPaint.setAlpha((int) (content.opacity * 0xff));
        // 2.绘制
        if (content.textEffectLayers != null && !content.textEffectLayers.isEmpty()) {
            // Reverse order again, so layer 0 is the topmost of the extra layers, and all of them
            // lie beneath the main layer drawn afterwards.
            for (int i = content.textEffectLayers.size() - 1; i >= 0; i--) {
                drawTextEffectLayer(canvas, canvasWidth, canvasHeight,
                        content.text, textFormatList, content.textOrientation, content.textAlignment,
                        content.textLetterSpacing, content.textLineSpacing,
                        content.textEffectLayers.get(i), textPaint);
            }
        }

        // Synthetic zero-offset layer carrying the content's own styling, painted last so it is on
        // top.
        CanvasEffectLayer effectLayer = new CanvasEffectLayer();
        effectLayer.dx = 0;
        effectLayer.dy = 0;
        effectLayer.colour = content.textColour;
        effectLayer.stroke = content.textStroke;
        effectLayer.shadow = content.textShadow;
        effectLayer.texture = content.textTexture;
        drawTextEffectLayer(canvas, canvasWidth, canvasHeight, content.text, textFormatList, content.textOrientation, content.textAlignment,
                content.textLetterSpacing, content.textLineSpacing, effectLayer, textPaint);

        // 2.6.取出临时画布
        canvas.restore();
    }

    /**
     * Paints one text layer, in the translated frame, in this order: shadow, outer stroke, fill
     * (texture, gradient or solid), then centre or inner stroke. The paint is shared, so each
     * branch restores what it changes.
     */
    private void drawTextEffectLayer(Canvas canvas, float canvasWidth, float canvasHeight, String text, List<String> textLines, String textOriention,
                                     String textAlignment, float textLetterSpacing, float textLineSpacing, CanvasEffectLayer effectLayer, TextPaint textPaint) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // 1.保存当前画布
        canvas.save();
        canvas.translate(effectLayer.dx * mZoomFactor, effectLayer.dy * mZoomFactor);
        if (effectLayer.shadow != null && effectLayer.shadow.isEnable()) {
            // 1.1 SDK24以下或有纹理、渐变、外描边时，单独绘制阴影位图
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                    !(effectLayer.texture != null && effectLayer.texture.isEnable()) &&
                    !(effectLayer.colour != null && effectLayer.colour.isEnable() && effectLayer.colour.type.equals("gradient")) &&
                    !(effectLayer.stroke != null && effectLayer.stroke.isEnable() && effectLayer.stroke.type.equals("outer"))) {
                // A zero blur becomes 0.01 because a shadow layer with radius 0 is removed by the
                // platform; note the 0.01 is not zoomed while other blurs are.
                float shadowBlur = 0 == effectLayer.shadow.blur ? 0.01f : effectLayer.shadow.blur * mZoomFactor;
                textPaint.setShadowLayer(shadowBlur, effectLayer.shadow.dx * mZoomFactor, effectLayer.shadow.dy * mZoomFactor,
                        ConvertUtil.convertColorToInt(effectLayer.shadow.color));
            } else {
                drawTextShadow(canvas, canvasWidth, canvasHeight, text, textLines,
                        textOriention, textAlignment, textLetterSpacing, textLineSpacing, effectLayer.shadow, textPaint);
            }
        }
        // 1.2.外描边
        if (effectLayer.stroke != null && effectLayer.stroke.isEnable() && TextUtils.equals(effectLayer.stroke.type, "outer")) {
            drawTextStroke(canvas, canvasWidth, canvasHeight, text, textLines,
                    textOriention, textAlignment, textLetterSpacing, textLineSpacing, effectLayer.stroke, textPaint);
        }
        // 2.绘制纹理
        if (effectLayer.texture != null && effectLayer.texture.isEnable()) {
            drawTextTexture(canvas, canvasWidth, canvasHeight, text, textLines,
                    textOriention, textAlignment, textLetterSpacing, textLineSpacing, effectLayer.texture, textPaint);
        } else if (effectLayer.colour != null && effectLayer.colour.isEnable() &&
                effectLayer.colour.type.equals("gradient")) {    // 2.1渐变
            drawTextGradient(canvas, canvasWidth, canvasHeight, text, textLines,
                    textOriention, textAlignment, textLetterSpacing, textLineSpacing, effectLayer.colour, textPaint);
        } else {
            // setColor overwrites alpha as well, so the previous alpha is saved and reapplied to
            // keep the content opacity.
            if (effectLayer.colour != null && effectLayer.colour.isEnable() && effectLayer.colour.type.equals("solid")) { // 2.2.纯色
                int alpha = textPaint.getAlpha();
                textPaint.setColor(ConvertUtil.convertColorToInt(effectLayer.colour.colors.get(0)));
                textPaint.setAlpha(alpha);
            }
            if (TextUtils.equals("horizontal", textOriention)) {
                drawTextHorizontalImpl(canvas, 0, 0, canvasWidth, canvasHeight,
                        text, textLines, textAlignment, textLetterSpacing, textLineSpacing, textPaint);
            } else if (TextUtils.equals("vertical", textOriention)) {
                drawTextVerticalImpl(canvas, 0, 0, canvasWidth, canvasHeight,
                        text, textLines, textAlignment, textLetterSpacing, textLineSpacing, textPaint);
            }
        }
        // 5.清除阴影
        textPaint.clearShadowLayer();
        // 6.绘制内描边
        if (effectLayer.stroke != null && effectLayer.stroke.isEnable() && !TextUtils.equals(effectLayer.stroke.type, "outer")) {
            drawTextStroke(canvas, canvasWidth, canvasHeight, text, textLines,
                    textOriention, textAlignment, textLetterSpacing, textLineSpacing, effectLayer.stroke, textPaint);
        }
        // 7.恢复画布
        canvas.restore();
    }

    /**
     * Fills the text with a linear gradient spanning the whole text box rather than each glyph,
     * then clears the shader.
     */
    private void drawTextGradient(Canvas canvas, float canvasWidth, float canvasHeight, String text, List<String> textFormatList,
                                  String textOriention, String textAlignment, float textLetterSpacing, float textLineSpacing, CanvasColour colour, TextPaint textPaint) {
        if (TextUtils.isEmpty(text) || colour == null || !colour.isEnable()) {
            return;
        }

        if (!TextUtils.equals(colour.type, "gradient")) {
            return;
        }

        // 1.计算渐变系数
        float[] gradientCoordinates = CanvasColour.getGradientCoordinates((int)canvasWidth, (int)canvasHeight,
                colour.direction);
        // 2.参数转换
        int[] colorArray = null;
        if (colour.colors != null && !colour.colors.isEmpty()) {
            colorArray = new int[colour.colors.size()];
            for (int i = 0; i < colour.colors.size(); i++) {
                colorArray[i] = ConvertUtil.convertColorToInt(colour.colors.get(i));
            }
        }
        float[] positionArray = null;
        // Without positions the array stays null, and LinearGradient then spaces the colours
        // evenly.
        if (colour.positions != null && !colour.positions.isEmpty()) {
            positionArray = new float[colour.positions.size()];
            for (int i = 0; i < colour.positions.size(); i++) {
                positionArray[i] = colour.positions.get(i);
            }
        }
        // 3.设置渐变
        Shader shader = new LinearGradient(gradientCoordinates[0], gradientCoordinates[1],
                gradientCoordinates[2], gradientCoordinates[3], colorArray, positionArray, Shader.TileMode.CLAMP);
        textPaint.setShader(shader);
        // 2.绘制字词
        if (TextUtils.equals("horizontal", textOriention)) {
            drawTextHorizontalImpl(canvas, 0, 0, canvasWidth, canvasHeight,
                    text, textFormatList, textAlignment, textLetterSpacing, textLineSpacing, textPaint);
        } else if (TextUtils.equals("vertical", textOriention)) {
            drawTextVerticalImpl(canvas, 0, 0, canvasWidth, canvasHeight,
                    text, textFormatList, textAlignment, textLetterSpacing, textLineSpacing, textPaint);
        }
        textPaint.setShader(null);
    }

    /**
     * Lays out each line left to right, placing every character segment individually so letter
     * spacing can be inserted. margin and canvasOffsetY shift the whole block; they are zero
     * except when drawing into the padded shadow bitmap.
     */
    private void drawTextHorizontalImpl(Canvas canvas, float margin, float canvasOffsetY, float canvasWidth, float canvasHeight,
                                        String text, List<String> textFormatList, String textAlignment, float textLetterSpacing,
                                        float textLineSpacing, TextPaint textPaint) {
        // 1.计算周边间距
        float canvasTop = Math.abs(textPaint.getFontMetrics().ascent) - CanvasTextHelper.getTextAroundGaps(text, textPaint)[1];
        float[] textLRGaps = CanvasTextHelper.getHorizontalFormatTextLRGaps(textFormatList, textPaint);
        // 2.画字
        for (int i = 0; i < textFormatList.size(); i++) {
            // Each line advances by textSize*lineSpacing; size 40 with spacing 1.2 places
            // baselines 48 px apart. Empty lines are skipped but still occupy their slot, since
            // the index keeps counting.
            float baseline = canvasTop + i * (textPaint.getTextSize() * textLineSpacing);
            String line = textFormatList.get(i);
            if (TextUtils.isEmpty(line)) {
                continue;
            }

            // 2.1水平方向起始位置
            List<String> charSegmentLists = CanvasTextHelper.splitTextString(line);
            if (charSegmentLists == null || charSegmentLists.isEmpty()) {
                continue;
            }

            String leftChar = charSegmentLists.get(0);
            String rightChar = charSegmentLists.get(charSegmentLists.size() - 1);

            float[] textDimension = CanvasTextHelper.getTextBoundDimension(line, textPaint);
            // 字词之间间隔
            float trigonometricFuncGaps = (charSegmentLists.size() - 1) * (textPaint.getTextSize() * textLetterSpacing);
            // Visible width adds the inked bounds, the inter-segment spacing and the outer gaps of
            // the first and last segments, less the format-wide left and right gaps returned for
            // all lines.
            float textRealWidth = textDimension[0] + trigonometricFuncGaps
                    + CanvasTextHelper.getTextAroundGaps(leftChar, textPaint)[0] - textLRGaps[0]
                    + CanvasTextHelper.getTextAroundGaps(rightChar, textPaint)[2] - textLRGaps[1];

            float textStartX = textLRGaps[0];
            // Alignment applies only when the line is narrower than the box; a 200 px line centred
            // in 300 px starts 50 px further right. Wider lines, "left" and unknown alignments
            // start at the left gap.
            if (canvasWidth > textRealWidth) {
                if (TextUtils.equals("center", textAlignment)) {
                    textStartX += (canvasWidth - textRealWidth) / 2;
                } else if (TextUtils.equals("right", textAlignment)) {
                    textStartX += canvasWidth - textRealWidth;
                }
            }

            // 3.绘制字词
            String textString = charSegmentLists.get(0);
            canvas.drawText(textString, margin + textStartX, canvasOffsetY + baseline, textPaint);
            // Each next segment starts after the measured advance of the previous one plus the
            // letter spacing, so spacing appears only between segments.
            for (int n = 1; n < charSegmentLists.size(); n++) {
                String lastTextString = charSegmentLists.get(n - 1);
                textStartX += textPaint.measureText(lastTextString) + textPaint.getTextSize() * textLetterSpacing;

                textString = charSegmentLists.get(n) + "";
                canvas.drawText(textString, margin + textStartX, canvasOffsetY + baseline, textPaint);
            }
        }
    }

    /**
     * Draws a blurred, shadow-coloured copy of the text into a padded bitmap and places it at the
     * shadow offset, for cases where the native shadow layer is not used.
     */
    private void drawTextShadow(Canvas canvas, float canvasWidth, float canvasHeight, String text, List<String> textFormatList,
                                String textOriention, String textAlignment, float textLetterSpacing, float textLineSpacing, CanvasShadow shadow, TextPaint textPaint) {
        if (TextUtils.isEmpty(text) || shadow == null || !shadow.isEnable()) {
            return;
        }
        // 1.1生成一个新的阴影画布
        Bitmap shadowCanvasBitmap = Bitmap.createBitmap((int) Math.ceil(canvasWidth + shadow.blur * 2 * mZoomFactor),
                (int) Math.ceil(canvasHeight + shadow.blur * 2 * mZoomFactor), Bitmap.Config.ARGB_8888);
        Canvas shadowCanvas = new Canvas(shadowCanvasBitmap);
        // 1.2设置阴影效果
        textPaint.setMaskFilter(new BlurMaskFilter(0 == shadow.blur ? 0.01f : shadow.blur * mZoomFactor, BlurMaskFilter.Blur.NORMAL));
        // 1.3保存原来的文字颜色，替换为阴影颜色
        int oldTextColor = textPaint.getColor();
        textPaint.setColor(ConvertUtil.convertColorToInt(shadow.color));
        // 2.绘制逻辑
        if (TextUtils.equals("horizontal", textOriention)) {
            drawTextHorizontalImpl(shadowCanvas, shadow.blur * mZoomFactor, shadow.blur * mZoomFactor, canvasWidth, canvasHeight,
                    text, textFormatList, textAlignment, textLetterSpacing, textLineSpacing, textPaint);
        } else if (TextUtils.equals("vertical", textOriention)) {
            drawTextVerticalImpl(shadowCanvas, shadow.blur * mZoomFactor, shadow.blur * mZoomFactor, canvasWidth, canvasHeight,
                    text, textFormatList, textAlignment, textLetterSpacing, textLineSpacing, textPaint);
        }
        // 3.1恢复原来的参数
        textPaint.setMaskFilter(null);
        textPaint.setColor(oldTextColor);

        // 3.2移动阴影
        canvas.save();
        // Drawing at (dx - blur) * zoom cancels the padding, leaving the shadow at exactly dx, dy;
        // dx 3 with blur 5 at zoom 1 draws at -2. The paint's alpha still applies, so the shadow
        // follows the content opacity.
        canvas.drawBitmap(shadowCanvasBitmap, (shadow.dx - shadow.blur) * mZoomFactor,
                (shadow.dy - shadow.blur) * mZoomFactor, textPaint);
        canvas.restore();
    }

    /**
     * Strokes the text outline in the stroke colour and then restores fill style, zero width and
     * the previous colour on the shared paint.
     */
    private void drawTextStroke(Canvas canvas, float canvasWidth, float canvasHeight, String text, List<String> textFormatList,
                                String textOriention, String textAlignment, float textLetterSpacing, float textLineSpacing, CanvasStroke stroke, TextPaint textPaint) {
        if (TextUtils.isEmpty(text) || stroke == null || !stroke.isEnable()) {
            return;
        }

        // 2.设置描边画笔宽度并绘制描边
        // 2.1 外描边内镂空，线宽*2
        // 2.2 内描边外镂空，内表面绘制要在内层
        float strokeWidth = (stroke.width * mZoomFactor);
        // A stroke is centred on the glyph outline, so doubling the outer width leaves the full
        // width outside once the fill covers the inner half; width 4 at zoom 0.5 becomes 2, then
        // 4, showing 2 px outside.
        if (TextUtils.equals(stroke.type, "outer")) {
            strokeWidth *= 2;
        }
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeWidth(strokeWidth);
        // 1.2记录最初的颜色
        int oldTextPaintColor = textPaint.getColor();
        // 1.3设置成描边颜色
        textPaint.setColor(ConvertUtil.convertColorToInt(stroke.color));
        // 1.4绘制逻辑
        if (TextUtils.equals("horizontal", textOriention)) {
            drawTextHorizontalImpl(canvas, 0, 0, canvasWidth, canvasHeight,
                    text, textFormatList, textAlignment, textLetterSpacing, textLineSpacing, textPaint);
        } else if (TextUtils.equals("vertical", textOriention)) {
            drawTextVerticalImpl(canvas, 0, 0, canvasWidth, canvasHeight,
                    text, textFormatList, textAlignment, textLetterSpacing, textLineSpacing, textPaint);
        }
        // 1.5恢复成填充颜色
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(0);
        textPaint.setColor(oldTextPaintColor);
    }

    /**
     * Draws the text as a mask in an offscreen layer and fills it with the texture, so the texture
     * shows only inside the glyphs.
     */
    private void drawTextTexture(Canvas canvas, float canvasWidth, float canvasHeight, String text, List<String> textFormatList,
                                 String textOriention, String textAlignment, float textLetterSpacing, float textLineSpacing, CanvasTexture texture, TextPaint textPaint) {
        if (TextUtils.isEmpty(text) || texture == null || !texture.isEnable()) {
            return;
        }
        Bitmap textureBitmap = imageURIToBitmap(texture.uri);
        if (textureBitmap == null) {
            return;
        }

        // The layer is limited to the text box and is composited with textPaint on restore, so
        // content opacity applies to the textured result.
        int layerId = canvas.saveLayer(0, 0, canvasWidth, canvasHeight, textPaint, Canvas.ALL_SAVE_FLAG);
        // 1.绘制刻字
        if (TextUtils.equals("horizontal", textOriention)) {
            drawTextHorizontalImpl(canvas, 0, 0, canvasWidth, canvasHeight,
                    text, textFormatList, textAlignment, textLetterSpacing, textLineSpacing, textPaint);
        } else if (TextUtils.equals("vertical", textOriention)) {
            drawTextVerticalImpl(canvas, 0, 0, canvasWidth, canvasHeight,
                    text, textFormatList, textAlignment, textLetterSpacing, textLineSpacing, textPaint);
        }

        // 2.设置叠加模式为SRC_IN，只取上下层的交集部分，此时使用的是上层的像素
        textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // 3.绘制纹理
        if (TextUtils.equals("centerCrop", texture.mode)) {
            // Picks the larger of the two ratios so the texture covers the box; a 150x150 texture
            // on a 300x100 box uses 2, giving 300x300 with dy = -100.
            float scale = canvasWidth / textureBitmap.getWidth();
            if(scale < (canvasHeight / textureBitmap.getHeight())) {
                scale = canvasHeight / textureBitmap.getHeight();
            }

            float dx = (canvasWidth - textureBitmap.getWidth() * scale) / 2;
            float dy = (canvasHeight - textureBitmap.getHeight() * scale) / 2;
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            matrix.postTranslate(dx, dy);
            canvas.drawBitmap(textureBitmap, matrix, textPaint);
        } else if (TextUtils.equals("repeat", texture.mode)) {
            // Tiles the texture into a box-sized bitmap and draws it once under SRC_IN; the size
            // is truncated, so a 120.7 px box gives a 120 px tile area.
            Bitmap repeatBitmap = Bitmap.createBitmap((int)canvasWidth, (int)canvasHeight, Bitmap.Config.ARGB_8888);
            Canvas repeatCanvas = new Canvas(repeatBitmap);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            BitmapShader bitmapShader = new BitmapShader(textureBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            paint.setShader(bitmapShader);
            RectF rectF = new RectF(0, 0, (int) canvasWidth, (int) canvasHeight);
            repeatCanvas.drawRect(rectF, paint);
            paint.setShader(null);
            canvas.drawBitmap(repeatBitmap, 0, 0, textPaint);
        }

        // 4.释放字词状态
        textPaint.setXfermode(null);
        // 5.恢复Canvas状态
        canvas.restoreToCount(layerId);
    }

    /**
     * Lays out vertical text as columns from right to left, placing each segment separately down
     * the column. Alignment works along the vertical axis: "center" centres the column and "right"
     * pushes it to the bottom.
     */
    private void drawTextVerticalImpl(Canvas canvas, float margin, float canvasOffsetY, float canvasWidth, float canvasHeight,
                                      String text, List<String> textFormatList, String
                                              textAlignment, float textLetterSpacing, float textLineSpacing,
                                      TextPaint textPaint) {
        // 1.计算周边间距
        float textVerticalRightOfEveryLine = CanvasTextHelper.getVerticalTextColumnWidth(text, textPaint);
        float verticalWordHeight = CanvasTextHelper.getTextBoundDimension(text, textPaint)[1];
        float[] textTBGaps = CanvasTextHelper.getVerticalFormatTextTBGaps(textFormatList, textPaint);
        // 2.画字
        for (int i = 0; i < textFormatList.size(); i++) {
            String line = textFormatList.get(i);
            if (TextUtils.isEmpty(line)) {
                continue;
            }
            List<String> charSegmentLists = CanvasTextHelper.splitTextString(line);
            if (charSegmentLists == null || charSegmentLists.isEmpty()) {
                continue;
            }
            // 计算(0,0)处的起始点坐标
            float startDrawX = canvasWidth - textVerticalRightOfEveryLine - i * (textPaint.getTextSize() * textLineSpacing) -
                    CanvasTextHelper.getVerticalTextLRGaps(line, textPaint)[0];
            // 计算当前行占用的高度
            float textRealHeight = verticalWordHeight + (charSegmentLists.size() - 1) * (textPaint.getTextSize() + textPaint.getTextSize() * textLetterSpacing);
            float startDrawY = Math.abs(textPaint.getFontMetrics().ascent) - textTBGaps[0];

            if (canvasHeight > textRealHeight) {
                if (TextUtils.equals("center", textAlignment)) {
                    startDrawY += (canvasHeight - textRealHeight) / 2;
                } else if (TextUtils.equals("right", textAlignment)) {
                    startDrawY += canvasHeight - textRealHeight;
                }
            }

            for (int n = 0; n < charSegmentLists.size(); n++) {
                // 计算将要绘制的字词的点（字词与base点有一个偏移量）
                float drawY = startDrawY + n * (textPaint.getTextSize() + textPaint.getTextSize() * textLetterSpacing);
                String drawChar = charSegmentLists.get(n);
                canvas.drawText(drawChar, margin + startDrawX, canvasOffsetY + drawY, textPaint);
            }
        }
    }

    /**
     * Produces a colour-filled copy of the photo, or null for an unsupported type, an empty colour
     * list, or gradient lists of different lengths, in which case the caller draws the plain
     * bitmap.
     */
    private Bitmap getPhotoColorBitmap(Bitmap transformBitmap, CanvasColour colour) {
        if (transformBitmap == null || colour == null) {
            return null;
        }
        if (TextUtils.equals("solid", colour.type)) {
            if (colour.colors != null && !colour.colors.isEmpty()) {
                return ImageUtil.setSolidColor(transformBitmap, ConvertUtil.convertColorToInt(colour.colors.get(0)));
            }
        } else if (TextUtils.equals("gradient", colour.type)) {
            if (colour.colors != null && colour.positions != null && colour.colors.size() == colour.positions.size()) {
                // Gradient endpoints are computed over the fitted bitmap's pixel size, so the
                // gradient spans the whole box.
                float[] gradientCoordinates = CanvasColour.getGradientCoordinates(transformBitmap.getWidth(), transformBitmap.getHeight(),
                        colour.direction);
                // 计算渐变系数
                int[] colorArray = null;
                if (colour.colors != null && !colour.colors.isEmpty()) {
                    colorArray = new int[colour.colors.size()];
                    for (int i = 0; i < colour.colors.size(); i++) {
                        colorArray[i] = ConvertUtil.convertColorToInt(colour.colors.get(i));
                    }
                }
                float[] positionArray = null;
                if (colour.positions != null && !colour.positions.isEmpty()) {
                    positionArray = new float[colour.positions.size()];
                    for (int i = 0; i < colour.positions.size(); i++) {
                        positionArray[i] = colour.positions.get(i);
                    }
                }
                return ImageUtil.setGradientColor(transformBitmap, gradientCoordinates[0], gradientCoordinates[1], gradientCoordinates[2],
                        gradientCoordinates[3], colorArray, positionArray);
            }
        }

        return null;
    }

    /**
     * Builds the projection bitmap from the visible rows, downsampling large images first. The
     * crop keeps the full width and uses only the ROI's y and height.
     */
    private Bitmap getPhotoProjectionBitmap(Bitmap transformBitmap, int[] roi, CanvasProjection projection) {
        if (transformBitmap == null || projection == null || !projection.isEnable()) {
            return null;
        }

        // 1.处理ROI
        if (roi != null && roi[1] != 0 || roi[3] != 0) { // 有ROI
            // 分别表示roi的x、y、width、height
            transformBitmap = Bitmap.createBitmap(transformBitmap, 0, roi[1], transformBitmap.getWidth(), roi[3]);
        }

        // 2.计算算法中需要的变量
        // 2.1.投影会用到blur
        float blur = projection.blur * mZoomFactor;
        // Negative blur is clamped to zero after zooming.
        blur = blur < 0 ? 0 : blur;

        Bitmap projectionBitmap = null;
        // 3.计算缩放因数，只对长和宽的最大值做限制。
        float scale = Math.min(500 /(float)transformBitmap.getWidth(), 500 / (float) transformBitmap.getHeight());
        // 4.如果有缩放因子获取图像，则需要缩放;否则直接获取
        if (scale < 1f) {
            transformBitmap = Bitmap.createScaledBitmap(transformBitmap, (int) (transformBitmap.getWidth() * scale),
                    (int) (transformBitmap.getHeight() * scale), true);
            Bitmap result = CanvasHelper.getProjectionBitmap(transformBitmap, blur * scale, projection.angle, projection.lengthScale);
            projectionBitmap = Bitmap.createScaledBitmap(result, (int) (result.getWidth() / scale),
                    (int) (result.getHeight() / scale), true);
        } else {
            projectionBitmap = CanvasHelper.getProjectionBitmap(transformBitmap, blur, projection.angle, projection.lengthScale);
        }

        return projectionBitmap;
    }

    /**
     * Builds the reflection from the same ROI rows as the projection, with no downsampling.
     */
    private Bitmap getPhotoReflectionBitmap(Bitmap transformBitmap, int[] roi, CanvasReflection reflection) {
        if (transformBitmap == null || reflection == null || !reflection.isEnable()) {
            return null;
        }

        // 1.处理ROI
        if (roi != null && roi[1] != 0 || roi[3] != 0) { // 有ROI
            // 分别表示roi的x、y、width、height
            transformBitmap = Bitmap.createBitmap(transformBitmap, 0, roi[1], transformBitmap.getWidth(), roi[3]);
        }

        // 1.1反射不需要考虑缩放因数的影响，直接获取即可。
        return CanvasHelper.getReflectionBitmap(transformBitmap, reflection.opacity, reflection.fade);
    }

    /**
     * The blur is rounded to whole pixels for expandBlur, so 2.5 becomes 3; the draw step
     * subtracts the unrounded value.
     */
    private Bitmap getPhotoShadowBitmap(Bitmap transformBitmap, CanvasShadow shadow) {
        if (transformBitmap == null || shadow == null || !shadow.isEnable()) {
            return null;
        }

        return ImageUtil.expandBlur(transformBitmap, Math.round(shadow.blur));
    }

    /**
     * Maps the stroke type to the integer code expected by CanvasHelper; types other than "outer"
     * and "inner" are treated as centre strokes.
     */
    private Bitmap getPhotoStrokeBitmap(Bitmap transformBitmap, CanvasStroke stroke) {
        if (transformBitmap == null || stroke == null || !stroke.isEnable()) {
            return null;
        }

        // 2.获取描边图（0中线，1外描边，2内描边）
        int strokePositionType;
        if (TextUtils.equals("center", stroke.type)) {
            strokePositionType = 0;
        } else if (TextUtils.equals("outer", stroke.type)) {
            strokePositionType = 1;
        } else if (TextUtils.equals("inner", stroke.type)) {
            strokePositionType = 2;
        } else {  // 其他类型按中线描边
            strokePositionType = 0;
        }

        return CanvasHelper.getStrokeBitmap(transformBitmap, strokePositionType,
                stroke.width * mZoomFactor, ConvertUtil.convertColorToInt(stroke.color));
    }

    /**
     * Applies a texture over the photo's visible pixels; an unknown mode or a texture that fails
     * to load returns null so the caller draws the plain bitmap.
     */
    private Bitmap getPhotoTextureApplyBitmap(Bitmap transformBitmap, CanvasTexture texture) {
        if (transformBitmap == null || texture == null || !texture.isEnable()) {
            return null;
        }
        Bitmap textrueBitmap = imageURIToBitmap(texture.uri);
        if (textrueBitmap == null) {
            return null;
        }

        Bitmap result = null;
        if (TextUtils.equals("centerCrop", texture.mode)) {
            result = ImageUtil.setCenterCropTexture(transformBitmap, textrueBitmap);
        } else if (TextUtils.equals("repeat", texture.mode)) {
            result = ImageUtil.setRepeatTexture(transformBitmap, textrueBitmap);
        }

        return result;
    }

    /**
     * Fits the source into the box by centre cropping: the larger ratio covers the box and the
     * overflow is split evenly. A 400x300 source into 200x200 scales by 0.667 to about 267x200
     * with dx = -33.3 and dy = 0.
     */
    private Bitmap getPhotoTransformBitmap(Bitmap srcBitmap, float canvasWidth, float canvasHeight, Bitmap maskBitmap) {
        if (srcBitmap == null || canvasWidth <= 0 || canvasHeight <= 0) {
            return null;
        }
        // 1.计算转换矩阵
        float scale = Math.max(canvasWidth/srcBitmap.getWidth(), canvasHeight/srcBitmap.getHeight());
        float dx = (canvasWidth - srcBitmap.getWidth() * scale) / 2;
        float dy = (canvasHeight - srcBitmap.getHeight() * scale) / 2;
        Matrix canvasTransformMatrix = new Matrix();
        canvasTransformMatrix.postScale(scale, scale);
        canvasTransformMatrix.postTranslate(dx, dy);

        Matrix maskMatrix = null;
        // The mask is stretched independently on each axis to exactly the box, not cropped: a
        // 100x50 mask into 200x200 scales by 2 and 4.
        if (maskBitmap != null) {
            maskMatrix = new Matrix();
            maskMatrix.postScale(canvasWidth / (float)maskBitmap.getWidth(), canvasHeight / (float)maskBitmap.getHeight());
        }
        // 2.获取转换后的位图
        return ImageUtil.setTransformWithMask(srcBitmap, (int)canvasWidth, (int)canvasHeight,
                canvasTransformMatrix, maskBitmap, maskMatrix, true);
    }

    /**
     * Loads SVG text, applies colour replacements, and renders it stretched into a bitmap of the
     * given size; returns null when the URI is empty, reading fails or parsing fails.
     */
    private Bitmap getSvgRenderBitmap(String svgUri, List<CanvasSvgContent.CanvasColorReplace> replaceColorList,
                                 float canvasWidth, float canvasHeight) {
        if (TextUtils.isEmpty(svgUri)) {
            return null;
        }

        String svgData = null;
        InputStream is = imageURIToData(svgUri);
        try {
            if (is != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int length;
                while ((length = is.read(buffer)) != -1) {
                    bos.write(buffer, 0, length);
                }

                // Bytes are decoded with the platform default charset.
                svgData = new String(bos.toByteArray());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(is);
        }
        // 更改颜色
        if (replaceColorList != null && !replaceColorList.isEmpty()) {
            // Builds parallel arrays where each origin colour maps to the replacement at the same
            // index.
            String[] keys = new String[replaceColorList.size()];
            String[] values = new String[replaceColorList.size()];
            for (int i = 0; i < replaceColorList.size(); i++) {
                keys[i] = replaceColorList.get(i).origin;
                values[i] = replaceColorList.get(i).replace;
            }
            svgData = CanvasHelper.modifySvgColor(svgData, keys, values);
        }

        if (TextUtils.isEmpty(svgData)) {
            return null;
        }

        Picture picture = null;
        try {
            SVG svgObject = SVG.getFromString(svgData);
            // 通过字符串拿到svg，调整宽高以适应ContentSize
            int[] size = CanvasHelper.getSvgSize(svgData);
            if (size != null) {
                svgObject.setDocumentWidth(size[0]);
                svgObject.setDocumentHeight(size[1]);
            }
            picture = svgObject.renderToPicture();
        } catch (SVGParseException e) {
            e.printStackTrace();
        }
        if (picture == null) {
            return null;
        }

        // The picture is stretched into the full box regardless of its aspect ratio; the box is at
        // least 1x1 because callers clamp both sizes.
        Bitmap renderBitmap = Bitmap.createBitmap((int) (canvasWidth), (int) (canvasHeight), Bitmap.Config.ARGB_8888);
        Canvas renderCanvas = new Canvas(renderBitmap);
        RectF dstRectF = new RectF(0, 0, canvasWidth, canvasHeight);
        renderCanvas.drawPicture(picture, dstRectF);
        return renderBitmap;
    }

    /**
     * Resolves and decodes an image; an empty URI, an unreachable source or undecodable data gives
     * null. Each call loads the resource again, so a texture shared by several layers is read once
     * per use.
     */
    private Bitmap imageURIToBitmap(String imageURI) {
        if (TextUtils.isEmpty(imageURI)) {
            return null;
        }
        Bitmap bitmap = null;
        InputStream is = imageURIToData(imageURI);
        if (is != null) {
            bitmap = BitmapFactory.decodeStream(is);
            closeQuietly(is);
        }

        return bitmap;
    }

    /**
     * Closes a stream, tolerating null and printing any close failure instead of throwing.
     */
    private void closeQuietly(InputStream is) {
        if (is == null) {
            return;
        }
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens an image source. A URI starting with "http", which includes https, is downloaded; an
     * existing file is opened directly; otherwise it is treated as relative and tried under
     * mRootPath, then mUserDesignRoot, and finally prefixed with mImageUrlPrefix for download. The
     * caller must close the returned stream.
     */
    private InputStream imageURIToData(String imageURI) {
        if (TextUtils.isEmpty(imageURI)) {
            return null;
        }

        // 目前只支持http和fileIo类型的图片
        if (!imageURI.startsWith("http") && !FileUtil.isFileExist(imageURI)) { // 相对路径
            String userTextureImagePath = mRootPath + imageURI;
            if (!FileUtil.isFileExist(userTextureImagePath)) {
                userTextureImagePath = mUserDesignRoot + imageURI;
                if (!FileUtil.isFileExist(userTextureImagePath)) {
                    // This address is used even if nothing at it has been checked, so the resource
                    // is only confirmed when the download succeeds.
                    imageURI = mImageUrlPrefix + imageURI;
                } else {   //用户下载的设计目录
                    imageURI = userTextureImagePath;
                }
            } else {
                imageURI = userTextureImagePath;
            }
        }

        if (TextUtils.isEmpty(imageURI)) {
            return null;
        }
        InputStream is = null;
        if (imageURI.startsWith("http")) {
            OkHttpClient mOkHttpClient = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(imageURI)
                    .build();
            Response response = null;
            try {
                // The request runs synchronously on the calling thread, so snapshot generation
                // must not be started from the Android main thread.
                response = mOkHttpClient.newCall(request).execute();
                // On success the open response body stream is returned and is closed by the
                // caller; otherwise the body is closed here and null is returned.
                if (response.isSuccessful()) {
                    is = response.body().byteStream();
                } else {
                    response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (FileUtil.isFileExist(imageURI)) {
            File imageFile = new File(imageURI);
            try {
                is = new FileInputStream(imageFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return is;
    }


    /**
     * Renders the whole design into a new bitmap that fits within the target size, keeping the
     * model's aspect ratio; returns null without a model. The zoom factor set here is read by
     * every draw method during this call.
     */
    public Bitmap generateSnapshot(int targetWidth, int targetHeight) {
        if (mModel == null) {
            return null;
        }

        // Uses the smaller ratio so both sides fit: a 1000x500 model into 400x400 gives min(0.4,
        // 0.8) = 0.4 and a 400x200 snapshot, smaller than the target on one axis.
        float zoomFactor = Math.min(targetWidth / (float)mModel.data.width, targetHeight / (float)mModel.data.height);
        mZoomFactor = zoomFactor;
        // 创建画布
        Bitmap snapshotBitmap = Bitmap.createBitmap((int)(mModel.data.width * zoomFactor), (int)(mModel.data.height * zoomFactor), Bitmap
                .Config.ARGB_8888);
        Canvas canvas = new Canvas(snapshotBitmap);

        // 绘制背景
        if (mModel.data.background != null) {
            // The background is painted first so all contents lie over it.
            drawBackgroundContent(canvas, mModel.data.background);
        }
        // 绘制模版
        if (mModel.data.contents != null && !mModel.data.contents.isEmpty()) {
            // 按照Zorder从小到大排序
            List<CanvasContent> contents = new ArrayList<>(mModel.data.contents);
            // Sorts a copy, leaving the model's list order unchanged; Collections.sort is stable,
            // so contents with equal zorder keep their list order.
            Collections.sort(contents, new Comparator<CanvasContent>()
            {
                @Override
                public int compare(CanvasContent content1, CanvasContent content2) {
                    return content1.zorder - content2.zorder;
                }
            });
            // 遍历绘制
            for (CanvasContent content : contents) {
                // Each type string must match the content's class for the casts; contents of any
                // other type are skipped.
                if (TextUtils.equals(content.type, "photo")) {
                    drawPhotoContent(canvas, (CanvasPhotoContent) content);
                } else if (TextUtils.equals(content.type, "text")) {
                    drawTextContent(canvas, (CanvasTextContent) content);
                } else if (TextUtils.equals(content.type, "svg")) {
                    drawSvgContent(canvas, (CanvasSvgContent) content);
                }
            }
        }

        return snapshotBitmap;
    }
}
