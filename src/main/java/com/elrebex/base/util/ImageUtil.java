/*
 * Static bitmap helpers for scaling and cropping, matrix-based drawing with optional alpha masks,
 * recolouring opaque pixels with a colour, gradient or texture, checkerboard and blur effects,
 * nine-patch and repeat tiling, a VIP badge, EXIF rotation lookup, and saving to files or the
 * system gallery. setTransform is the drawing core: it paints a bitmap through a matrix onto a
 * fresh transparent canvas, and centerCrop, the rotated crop, outsideBitmap and the masked
 * variants build on it. Most transforms return a new bitmap and leave the input unchanged, but
 * drawRectToBitmap draws straight into a mutable input. Null input generally yields null or the
 * input itself, and saving reports success as a boolean.
 */
package com.elrebex.base.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.Callback;
import com.elrebex.base.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

/**
 * 位图处理工具类
 */
public class ImageUtil {

    /**
     * Clamps each side to at least 1 so zero or negative sizes never make createBitmap throw;
     * ARGB_8888 lets the result keep transparency.
     */
    private static Bitmap createEmptyBitmap(int width, int height) {
        return Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
    }

    /**
     * Antialiasing plus bitmap filtering, so scaled or rotated draws are smoothed instead of using
     * the nearest pixel.
     */
    private static Paint createBitmapPaint() {
        return new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    /**
     * 按比例缩放
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float scaleX, float scaleY) {
        if (bitmap == null) {
            return null;
        }
        // Each side is rounded and clamped to 1 px; for example, 3 px wide at scale 0.1 rounds to
        // 0 and is raised to 1.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scaleX));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scaleY));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * 等比缩放到指定宽高以内
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null || maxWidth <= 0 || maxHeight <= 0) {
            return null;
        }
        // The smaller ratio keeps the whole image inside the box and also enlarges images smaller
        // than the box; for example, 1000×500 into 400×400 gives scale 0.4 and 400×200.
        float scale = Math.min(maxWidth / (float) bitmap.getWidth(), maxHeight / (float) bitmap.getHeight());
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        // 比例相同时的取整误差
        if (Math.abs(width - maxWidth) <= 1) {
            // Only a side within 1 px of its limit snaps to it, so 399 becomes 400 and that axis
            // may stretch by one pixel.
            width = maxWidth;
        }
        if (Math.abs(height - maxHeight) <= 1) {
            height = maxHeight;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * 等比缩放填满指定宽高并居中裁剪
     */
    public static Bitmap centerCrop(Bitmap bitmap, int width, int height) {
        // Bad sizes return the input itself, not null, unlike resizeBitmap.
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        // The larger ratio covers the whole target, and the translation centres the overflow; for
        // example, 1000×500 to 300×300 scales by 0.6 to 600×300 and shifts left by 150.
        float scale = Math.max(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate((width - bitmap.getWidth() * scale) / 2f, (height - bitmap.getHeight() * scale) / 2f);
        return setTransform(bitmap, width, height, matrix);
    }

    /**
     * 居中裁剪出最大的正方形
     */
    public static Bitmap cropMaxSquare(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // Offsets split the excess evenly, and an odd excess leaves the extra pixel on the right
        // or bottom; for example, 101×100 starts at x 0.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
    }

    /**
     * 裁剪矩形区域(超出部分忽略)
     */
    public static Bitmap getCropBitmap(Bitmap bitmap, Rect rect) {
        if (bitmap == null || rect == null) {
            return null;
        }
        // Copied because intersect trims in place, and the caller's rect must stay unchanged.
        Rect cropRect = new Rect(rect);
        // intersect returns false when the rect misses the bitmap entirely, which gives null;
        // partial overlap is trimmed, so (-10,0,50,50) on a 40×40 bitmap crops (0,0,40,40).
        if (!cropRect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
    }

    /**
     * 裁剪以矩形中心旋转rotate度后的区域, 结果为摆正后的矩形
     */
    public static Bitmap getCropBitmap(Bitmap bitmap, float left, float top, float right, float bottom, float rotate) {
        if (bitmap == null) {
            return null;
        }
        // The output has the unrotated rect size, rounded; a rect that rounds to zero in either
        // direction returns null.
        int width = Math.round(right - left);
        int height = Math.round(bottom - top);
        if (width <= 0 || height <= 0) {
            return null;
        }
        Matrix matrix = new Matrix();
        // The steps run in order: move the rect centre to the origin, undo the rotation there,
        // then move the origin to the output centre, so the rotated region lands upright and
        // centred.
        matrix.postTranslate(-(left + right) / 2f, -(top + bottom) / 2f);
        matrix.postRotate(-rotate);
        matrix.postTranslate(width / 2f, height / 2f);
        return setTransform(bitmap, width, height, matrix);
    }

    /**
     * 按矩阵绘制到指定宽高的透明位图上
     */
    public static Bitmap setTransform(Bitmap bitmap, int width, int height, Matrix matrix) {
        if (bitmap == null) {
            return null;
        }
        // Pixels the drawn bitmap does not cover stay transparent.
        Bitmap result = createEmptyBitmap(width, height);
        Canvas canvas = new Canvas(result);
        // A null matrix means identity, drawing the bitmap at the top-left at its own size.
        canvas.drawBitmap(bitmap, matrix == null ? new Matrix() : matrix, createBitmapPaint());
        return result;
    }

    public static Bitmap setTransformWithMask(Bitmap bitmap, int width, int height, Matrix matrix, Bitmap maskBitmap, Matrix maskMatrix) {
        // Passes keepMatrix true, so a fractional translation is kept as it is.
        return setTransformWithMask(bitmap, width, height, matrix, maskBitmap, maskMatrix, true);
    }

    /**
     * 按矩阵绘制并用遮罩(alpha)裁剪
     *
     * @param keepMatrix false时位图已预先缩放到目标大小, 位移取整避免再次插值
     */
    public static Bitmap setTransformWithMask(Bitmap bitmap, int width, int height, Matrix matrix, Bitmap maskBitmap,
                                              Matrix maskMatrix, boolean keepMatrix) {
        if (bitmap == null) {
            return null;
        }
        // Works on a copy so rounding never changes the caller's matrix.
        Matrix drawMatrix = new Matrix(matrix == null ? new Matrix() : matrix);
        if (!keepMatrix) {
            float[] values = new float[9];
            drawMatrix.getValues(values);
            // Only the translation is rounded and scale and skew stay; for example, a shift of
            // 10.6 becomes 11, which keeps a pre-scaled bitmap on whole pixels.
            values[Matrix.MTRANS_X] = Math.round(values[Matrix.MTRANS_X]);
            values[Matrix.MTRANS_Y] = Math.round(values[Matrix.MTRANS_Y]);
            drawMatrix.setValues(values);
        }
        Bitmap result = setTransform(bitmap, width, height, drawMatrix);
        if (maskBitmap != null) {
            Canvas canvas = new Canvas(result);
            Paint paint = createBitmapPaint();
            // DST_IN multiplies the drawn pixels by the mask's alpha: an opaque mask keeps them
            // and a transparent mask clears them, while areas outside the mask bitmap's drawn
            // bounds are left as they are.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawBitmap(maskBitmap, maskMatrix == null ? new Matrix() : maskMatrix, paint);
        }
        return result;
    }

    /**
     * 居中放到指定宽高的透明位图中
     */
    public static Bitmap outsideBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        // Centres by half the size difference; a larger bitmap gets negative offsets and is
        // cropped evenly, so 200 px wide into 100 starts at x -50.
        matrix.postTranslate((width - bitmap.getWidth()) / 2f, (height - bitmap.getHeight()) / 2f);
        return setTransform(bitmap, width, height, matrix);
    }

    /**
     * 用遮罩(alpha)在位图上挖洞
     */
    public static Bitmap digHole(Bitmap bitmap, Bitmap maskBitmap, Matrix matrix) {
        if (bitmap == null) {
            return null;
        }
        // Draws on a mutable ARGB_8888 copy, so the input stays as it was.
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (maskBitmap != null) {
            Canvas canvas = new Canvas(result);
            Paint paint = createBitmapPaint();
            // DST_OUT removes the result's alpha wherever the mask is opaque, the reverse of the
            // DST_IN masking above.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            canvas.drawBitmap(maskBitmap, matrix == null ? new Matrix() : matrix, paint);
        }
        return result;
    }

    /**
     * 在位图上画以中心旋转rotate度的矩形
     */
    public static Bitmap drawRectToBitmap(Bitmap bitmap, RectF rect, float rotate, int color) {
        if (bitmap == null || rect == null) {
            return bitmap;
        }
        // An immutable input is copied before drawing, but a mutable one is drawn on directly and
        // returned, so the caller's bitmap changes.
        Bitmap result = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.save();
        // Rotates about the rect centre; restore then drops the rotation again.
        canvas.rotate(rotate, rect.centerX(), rect.centerY());
        canvas.drawRect(rect, paint);
        canvas.restore();
        return result;
    }

    /**
     * 在位图不透明区域填充纯色(保留alpha)
     */
    public static Bitmap setSolidColor(Bitmap bitmap, int color) {
        if (bitmap == null) {
            return null;
        }
        Bitmap result = createEmptyBitmap(bitmap.getWidth(), bitmap.getHeight());
        Canvas canvas = new Canvas(result);
        // Draws the source, then SRC_IN keeps only its alpha and replaces the colour, so a
        // half-transparent pixel becomes color at half alpha.
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.drawColor(color, PorterDuff.Mode.SRC_IN);
        return result;
    }

    /**
     * Shared by the gradient and texture fills: copies the shape, then paints the shader over the
     * whole area with SRC_IN so the shader shows only where the shape has alpha.
     */
    private static Bitmap fillWithShader(Bitmap bitmap, Shader shader) {
        if (bitmap == null) {
            return null;
        }
        Bitmap result = createEmptyBitmap(bitmap.getWidth(), bitmap.getHeight());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, 0, 0, null);
        Paint paint = createBitmapPaint();
        paint.setShader(shader);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawRect(0, 0, result.getWidth(), result.getHeight(), paint);
        return result;
    }

    /**
     * 在位图不透明区域填充线性渐变
     */
    public static Bitmap setGradientColor(Bitmap bitmap, float x0, float y0, float x1, float y1, int[] colors, float[] positions) {
        if (bitmap == null || colors == null || colors.length == 0) {
            return bitmap;
        }
        // LinearGradient needs at least two colours, so a single colour falls back to a solid
        // fill, and an empty array returns the input.
        if (colors.length == 1) {
            return setSolidColor(bitmap, colors[0]);
        }
        // Positions that do not match the colour count are dropped, so the colours are spaced
        // evenly instead of LinearGradient throwing.
        if (positions != null && positions.length != colors.length) {
            positions = null;
        }
        return fillWithShader(bitmap, new LinearGradient(x0, y0, x1, y1, colors, positions, Shader.TileMode.CLAMP));
    }

    /**
     * 纹理平铺到位图不透明区域
     */
    public static Bitmap setRepeatTexture(Bitmap bitmap, Bitmap texture) {
        if (bitmap == null || texture == null) {
            return bitmap;
        }
        // REPEAT in both directions tiles the texture from the bitmap's top-left corner.
        return fillWithShader(bitmap, new BitmapShader(texture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
    }

    /**
     * 纹理居中裁剪铺满位图不透明区域
     */
    public static Bitmap setCenterCropTexture(Bitmap bitmap, Bitmap texture) {
        if (bitmap == null || texture == null) {
            return bitmap;
        }
        // The texture is first scaled and centre-cropped to exactly the bitmap size, so CLAMP
        // never has to stretch edge pixels.
        Bitmap cropTexture = centerCrop(texture, bitmap.getWidth(), bitmap.getHeight());
        return fillWithShader(bitmap, new BitmapShader(cropTexture, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    /**
     * 透明区域显示棋盘格背景
     */
    public static Bitmap setTransparentLayer(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Square size is about 1/40 of the longer side and never below 4 px; for example, 1000×600
        // gives 25.
        int cell = Math.max(4, Math.max(width, height) / 40);
        Bitmap result = createEmptyBitmap(width, height);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(0xFFE5E5E5);
        // Each row starts at column y % 2 and steps by 2, which alternates the squares; cells in
        // the last row or column may run past the edge and are cut off by the bitmap bounds.
        for (int y = 0; y * cell < height; y++) {
            for (int x = (y % 2); x * cell < width; x += 2) {
                canvas.drawRect(x * cell, y * cell, (x + 1) * cell, (y + 1) * cell, paint);
            }
        }
        // Drawn last so transparent and partly transparent pixels show the grid underneath.
        canvas.drawBitmap(bitmap, 0, 0, createBitmapPaint());
        return result;
    }

    /**
     * 四周扩展blur像素并模糊(用于阴影, 绘制时偏移-blur)
     */
    public static Bitmap expandBlur(Bitmap bitmap, int blur) {
        if (bitmap == null) {
            return null;
        }
        // Negative blur counts as 0, which only copies the bitmap into a new ARGB_8888 bitmap with
        // no margin and no blur.
        blur = Math.max(0, blur);
        int width = bitmap.getWidth() + blur * 2;
        int height = bitmap.getHeight() + blur * 2;
        Bitmap result = createEmptyBitmap(width, height);
        Canvas canvas = new Canvas(result);
        // The source sits blur px in from each edge, leaving a transparent margin for the blur to
        // spread into; for example, 100×50 with blur 9 becomes 118×68.
        canvas.drawBitmap(bitmap, blur, blur, null);
        if (blur > 0) {
            int[] pixels = new int[width * height];
            result.getPixels(pixels, 0, width, 0, 0, width, height);
            // 三次盒式模糊近似高斯模糊
            int radius = Math.max(1, blur / 3);
            // The radius per pass is a third of blur, at least 1, so blur 9 gives radius 3 and the
            // three passes together spread about 9 px.
            int[] temp = new int[pixels.length];
            // Each pass blurs rows from pixels into temp, then columns from temp back into pixels,
            // so pixels holds the result after every loop.
            for (int i = 0; i < 3; i++) {
                boxBlur(pixels, temp, width, height, radius, true);
                boxBlur(temp, pixels, width, height, radius, false);
            }
            result.setPixels(pixels, 0, width, 0, 0, width, height);
        }
        return result;
    }

    /**
     * Sliding-window mean over one row or column at a time. The window starts holding indices
     * 0..radius, and after each output it drops the pixel radius behind and adds the one radius+1
     * ahead. Positions outside the line count as zero, yet the divisor stays 2*radius+1, so values
     * fade toward transparent at the edges. The four channels of the ARGB ints are summed and
     * averaged separately.
     */
    private static void boxBlur(int[] src, int[] dst, int width, int height, int radius, boolean horizontal) {
        int lineCount = horizontal ? height : width;
        int lineLength = horizontal ? width : height;
        // Step 1 walks along a row, and step width walks down a column of the row-major array.
        int step = horizontal ? 1 : width;
        int div = radius * 2 + 1;
        for (int line = 0; line < lineCount; line++) {
            // A row starts at line*width, a column at index line.
            int start = horizontal ? line * width : line;
            long a = 0, r = 0, g = 0, b = 0;
            // Fills the window for output 0; the k < lineLength bound keeps lines shorter than
            // radius from reading past their end.
            for (int k = 0; k <= radius && k < lineLength; k++) {
                int c = src[start + k * step];
                a += c >>> 24;
                r += (c >> 16) & 0xFF;
                g += (c >> 8) & 0xFF;
                b += c & 0xFF;
            }
            for (int i = 0; i < lineLength; i++) {
                // Writes the current mean, then slides the window. For example, radius 1 (div 3)
                // over alphas 255, 255, 0 gives 170 at i=0 (510/3), 170 at i=1, and 85 at i=2.
                dst[start + i * step] = ((int) (a / div) << 24) | ((int) (r / div) << 16) | ((int) (g / div) << 8) | (int) (b / div);
                int outIndex = i - radius;
                int inIndex = i + radius + 1;
                // Indices outside the line contribute 0, the zero border the divisor assumes.
                int outColor = outIndex >= 0 ? src[start + outIndex * step] : 0;
                int inColor = inIndex < lineLength ? src[start + inIndex * step] : 0;
                // Unsigned shift for alpha, so alpha above 127 is not sign-extended into a
                // negative value.
                a += (inColor >>> 24) - (outColor >>> 24);
                r += ((inColor >> 16) & 0xFF) - ((outColor >> 16) & 0xFF);
                g += ((inColor >> 8) & 0xFF) - ((outColor >> 8) & 0xFF);
                b += (inColor & 0xFF) - (outColor & 0xFF);
            }
        }
    }

    /**
     * 九宫格拉伸/平铺
     *
     * @param mode 0 拉伸, 1 平铺
     * @param rect 可拉伸区域
     */
    public static Bitmap setNinePatch(int mode, Bitmap bitmap, int width, int height, Rect rect) {
        // Returns the input unchanged for a null bitmap, a null rect or a non-positive target
        // size.
        if (bitmap == null || rect == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        // Source split lines, three columns and three rows: fixed edges around the stretchable
        // middle given by rect.
        int[] srcX = {0, rect.left, rect.right, bw};
        int[] srcY = {0, rect.top, rect.bottom, bh};
        // 固定的边缘超过目标尺寸时按比例缩小
        float fixX = Math.min(1f, width / (float) Math.max(1, rect.left + bw - rect.right));
        // For example, fixed columns totalling 40 px into width 20 give fixX 0.5, which halves
        // both edges; with room to spare the factor stays 1.
        float fixY = Math.min(1f, height / (float) Math.max(1, rect.top + bh - rect.bottom));
        // Destination lines: the left edge keeps its scaled width, the right edge sits flush with
        // width, and the middle takes what is left.
        float[] dstX = {0, rect.left * fixX, width - (bw - rect.right) * fixX, width};
        float[] dstY = {0, rect.top * fixY, height - (bh - rect.bottom) * fixY, height};

        Bitmap result = createEmptyBitmap(width, height);
        Canvas canvas = new Canvas(result);
        Paint paint = createBitmapPaint();
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // Cell (i, j) maps source row i and column j to the matching destination cell.
                Rect src = new Rect(srcX[j], srcY[i], srcX[j + 1], srcY[i + 1]);
                RectF dst = new RectF(dstX[j], dstY[i], dstX[j + 1], dstY[i + 1]);
                // Skips cells with no area, for example when rect touches a bitmap edge or the
                // middle shrinks to nothing.
                if (src.width() <= 0 || src.height() <= 0 || dst.width() <= 0 || dst.height() <= 0) {
                    continue;
                }
                // In tile mode only the middle column repeats across and the middle row repeats
                // down; the centre cell does both, and the corners are always stretched.
                boolean repeatX = 1 == mode && 1 == j;
                boolean repeatY = 1 == mode && 1 == i;
                if (!repeatX && !repeatY) {
                    canvas.drawBitmap(bitmap, src, dst, paint);
                    continue;
                }
                // 平铺: 非平铺方向拉伸到目标尺寸, 平铺方向保持原尺寸
                float tileW = repeatX ? src.width() : dst.width();
                // For example, the top middle cell with a 10×12 source and an 80×6 destination
                // gets tiles 10 wide and 6 tall, eight across.
                float tileH = repeatY ? src.height() : dst.height();
                canvas.save();
                // The clip keeps a partial last tile from spilling into neighbouring cells.
                canvas.clipRect(dst);
                // Tiles start at the cell's top-left and the clip cuts the last one; for example,
                // a 30 px wide cell with 20 px tiles shows one full tile and half of another.
                for (float y = dst.top; y < dst.bottom; y += tileH) {
                    for (float x = dst.left; x < dst.right; x += tileW) {
                        canvas.drawBitmap(bitmap, src, new RectF(x, y, x + tileW, y + tileH), paint);
                    }
                }
                canvas.restore();
            }
        }
        return result;
    }

    /**
     * 重复平铺
     *
     * @param spacing    图块间距(图块尺寸的比例)
     * @param crisscross 隔行错开(图块宽度的比例)
     * @param rotate     整体旋转角度
     */
    public static Bitmap setCustomRepeat(Bitmap bitmap, int width, int height, float spacing, float crisscross, float rotate) {
        if (bitmap == null || width <= 0 || height <= 0) {
            return null;
        }
        // The step is the tile size plus spacing as a fraction of that size, so 100 px wide with
        // spacing 0.5 repeats every 150 px; negative spacing and crisscross are clamped to 0.
        float stepX = bitmap.getWidth() * (1 + Math.max(0, spacing));
        float stepY = bitmap.getHeight() * (1 + Math.max(0, spacing));
        float offset = bitmap.getWidth() * Math.max(0, crisscross);
        Bitmap result = createEmptyBitmap(width, height);
        Canvas canvas = new Canvas(result);
        // Rotates the whole canvas about the centre, so the grid turns while the loops below work
        // in unrotated coordinates.
        canvas.rotate(rotate, width / 2f, height / 2f);
        // 旋转后需要覆盖的范围
        float radius = (float) Math.hypot(width, height) / 2f;
        // Half the diagonal reaches every corner at any angle (300×400 gives 250); the start moves
        // back one more step, plus the offset, so shifted rows still cover the left edge.
        float left = width / 2f - radius - stepX - offset;
        float top = height / 2f - radius - stepY;
        Paint paint = createBitmapPaint();
        int row = 0;
        for (float y = top; y < height / 2f + radius; y += stepY, row++) {
            // Odd rows shift right by the crisscross offset, so 0.5 on a 100 px tile gives 50.
            float rowOffset = (row % 2 == 1) ? offset : 0;
            for (float x = left + rowOffset; x < width / 2f + radius; x += stepX) {
                canvas.drawBitmap(bitmap, x, y, paint);
            }
        }
        return result;
    }

    /**
     * 添加vip角标
     */
    public static Bitmap getBrandInfoBitmap(Context context, Bitmap bitmap, boolean isVip) {
        // A non-VIP or null input is returned as it is, not copied.
        if (bitmap == null || !isVip) {
            return bitmap;
        }
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_vip);
        // A missing drawable also returns the input unchanged and uncopied.
        if (drawable == null) {
            return bitmap;
        }
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        // The badge side is a fifth of the shorter side and the margin a fifth of that; for
        // example, 500×400 gives an 80 px badge 16 px from the top and right edges.
        int size = Math.max(1, Math.min(result.getWidth(), result.getHeight()) / 5);
        int margin = size / 5;
        drawable.setBounds(result.getWidth() - size - margin, margin, result.getWidth() - margin, margin + size);
        drawable.draw(new Canvas(result));
        return result;
    }

    /**
     * 读取照片exif旋转角度
     */
    public static int getImageExifOrientation(String path) {
        int degree = 0;
        // Any read error, a missing file included, is printed and leaves the result at 0.
        try (InputStream inputStream = new FileInputStream(path)) {
            ExifInterface exifInterface = ExifHelper.createExifInterface(inputStream);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three plain rotations are mapped; mirrored and transposed orientations give
            // 0.
            if (ExifInterface.ORIENTATION_ROTATE_90 == orientation) {
                degree = 90;
            } else if (ExifInterface.ORIENTATION_ROTATE_180 == orientation) {
                degree = 180;
            } else if (ExifInterface.ORIENTATION_ROTATE_270 == orientation) {
                degree = 270;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return degree;
    }

    public static boolean saveBitmapToPath(Bitmap bitmap, String path, boolean isPng) {
        // Passes quality 100, which only affects JPEG output.
        return saveBitmapToPath(bitmap, path, isPng, 100);
    }

    /**
     * 保存到文件, png或jpg
     */
    public static boolean saveBitmapToPath(Bitmap bitmap, String path, boolean isPng, int quality) {
        if (bitmap == null || path == null) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        // Creates missing parent directories; if that fails, opening the stream below throws and
        // the method returns false.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // Try-with-resources closes the stream even when compress fails, and any exception turns
        // into false.
        try (OutputStream outputStream = new FileOutputStream(file)) {
            return compressBitmap(bitmap, isPng, quality, outputStream);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean compressBitmap(Bitmap bitmap, boolean isPng, int quality, OutputStream outputStream) {
        if (isPng) {
            // PNG is lossless, so quality is fixed at 100 and the caller's value has no effect.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        }
        Bitmap saveBitmap = bitmap;
        if (bitmap.hasAlpha()) {
            // jpg不支持透明, 透明部分填白色
            saveBitmap = createEmptyBitmap(bitmap.getWidth(), bitmap.getHeight());
            Canvas canvas = new Canvas(saveBitmap);
            // Flattens onto white, so a 50% black pixel is saved as mid grey.
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
        return saveBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
    }

    /**
     * 压缩图片文件: 短边不超过maxSize, 按目标文件后缀保存
     */
    public static boolean compressImageFileToPath(String srcPath, String dstPath, int maxSize, int quality) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the dimensions, without pixels; an unreadable file leaves
        // them at or below 0 and the method returns false.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return false;
        }
        int minSide = Math.min(options.outWidth, options.outHeight);
        int sampleSize = 1;
        // Expects a positive maxSize. The loop doubles the sample size while the short side after
        // the next halving would still be at least maxSize: with a 3000 px short side and maxSize
        // 700 it goes 2 (1500), then 4 (750), and stops before 8 (375).
        while (minSide / (sampleSize * 2) >= maxSize) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
        if (bitmap == null) {
            return false;
        }
        Matrix matrix = new Matrix();
        // Exact final scale on the decoded size, never enlarging; for example, 750 down to 700
        // gives about 0.933.
        float scale = Math.min(1f, maxSize / (float) Math.min(bitmap.getWidth(), bitmap.getHeight()));
        matrix.postScale(scale, scale);
        int degree = getImageExifOrientation(srcPath);
        if (degree != 0) {
            // Rotates by the EXIF angle so the saved pixels are upright, because compress writes
            // no EXIF orientation.
            matrix.postRotate(degree);
        }
        // Skips the extra bitmap when neither scaling nor rotation is needed.
        if (scale != 1f || degree != 0) {
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        // The format follows the destination suffix: .png in any case means PNG, anything else
        // JPEG.
        boolean isPng = dstPath.toLowerCase().endsWith(".png");
        return saveBitmapToPath(bitmap, dstPath, isPng, quality);
    }

    /**
     * 保存到系统相册(Pictures/应用名)
     */
    public static boolean saveBitmapToAlbum(Context context, Bitmap bitmap, boolean isPng, int quality) {
        if (context == null || bitmap == null) {
            return false;
        }
        // A millisecond timestamp plus a random 0-999 suffix makes name clashes unlikely when
        // several images are saved at once.
        String fileName = "IMG_" + System.currentTimeMillis() + new Random().nextInt(1000) + (isPng ? ".png" : ".jpg");
        String mimeType = isPng ? "image/png" : "image/jpeg";
        ContentResolver resolver = context.getContentResolver();
        // From API level Q on, images go through MediaStore with a relative path; before that, a
        // file is written directly and then registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator
                    + context.getString(R.string.app_name));
            // IS_PENDING 1 keeps the entry hidden from other apps until writing is done; it is
            // cleared to 0 only after a successful write.
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return false;
            }
            boolean ret = false;
            try (OutputStream outputStream = resolver.openOutputStream(uri)) {
                ret = outputStream != null && compressBitmap(bitmap, isPng, quality, outputStream);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!ret) {
                // A failed write deletes the pending row so no empty entry is left in the gallery.
                resolver.delete(uri, null, null);
                return false;
            }
            // Clears the earlier values so the update only changes IS_PENDING.
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
            return true;
        }

        // Writes the file under the directory from PathUtil.getPicturePath, then inserts a
        // MediaStore row and sends a scan broadcast for it.
        String path = PathUtil.getPicturePath() + File.separator + fileName;
        if (!saveBitmapToPath(bitmap, path, isPng, quality)) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        // The method returns true once the file is written, whatever this insert and the broadcast
        // return.
        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
        return true;
    }

    /**
     * 后台保存到系统相册, 主线程回调
     */
    public static void saveBitmapToAlbumAsync(Context context, Bitmap bitmap, boolean isPng, int quality,
                                              Callback.OnComplete1<Boolean> callback) {
        // Only the application context is passed to the thread, not the caller's context.
        Context appContext = context == null ? null : context.getApplicationContext();
        // Starts a new plain thread on each call; the result is posted through the main handler
        // from BaseApplication, so the callback runs on that handler's thread.
        new Thread(() -> {
            boolean ret = saveBitmapToAlbum(appContext, bitmap, isPng, quality);
            BaseApplication.getDefaultApplication().getMainHandler().post(() -> {
                // A null callback is allowed, and the save still runs.
                if (callback != null) {
                    callback.onComplete(ret);
                }
            });
        }).start();
    }
}
