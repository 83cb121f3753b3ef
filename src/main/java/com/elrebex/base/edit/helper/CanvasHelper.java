/*
 * Static bitmap and SVG utilities with no shared state: each method takes its inputs and returns a
 * new bitmap, array or string, or draws on the given canvas. The SVG color methods share one regex
 * and a normalizer, so #RGB and #RRGGBB forms of a color match each other. The shadow, reflection
 * and stroke builders work on the alpha or pixels of a source bitmap. The stroke builder uses a
 * two-pass distance field. getDownSampleSize yields a power-of-two factor that downSampleBitmap
 * accepts as its sample size.
 */
package com.elrebex.base.edit.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.text.TextUtils;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 画布绘制辅助方法
 */
public class CanvasHelper {
    // 解码图片时的最大边长
    private static final int MAX_DECODE_SIZE = 4096;

    // SVG中的十六进制颜色值（#RRGGBB 或 #RGB）
    private static final Pattern SVG_COLOR_PATTERN = Pattern.compile("(?<![&\\w])#([0-9a-fA-F]{6}|[0-9a-fA-F]{3})(?![0-9a-fA-F])");

    /**
     * 获取SVG的文档尺寸 {宽, 高}，未指定宽高时取viewBox的尺寸，无法解析时返回null
     */
    public static int[] getSvgSize(String svgData) {
        // Returns null for empty input, a parse failure, or when neither the document size nor the
        // viewBox gives a positive width and height.
        if (TextUtils.isEmpty(svgData)) {
            return null;
        }
        try {
            SVG svg = SVG.getFromString(svgData);
            float width = svg.getDocumentWidth();
            float height = svg.getDocumentHeight();
            RectF viewBox = svg.getDocumentViewBox();
            // If either document dimension is missing, both are taken from the viewBox; for
            // example, width 0 with viewBox 0 0 24 24 gives {24, 24}.
            if ((width <= 0 || height <= 0) && viewBox != null) {
                width = viewBox.width();
                height = viewBox.height();
            }
            if (width <= 0 || height <= 0) {
                return null;
            }
            // Rounds to whole pixels, so 23.5 becomes 24.
            return new int[]{Math.round(width), Math.round(height)};
        } catch (SVGParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取SVG中使用的颜色列表（#RRGGBB），sort为true时按使用次数从多到少排序，否则按出现顺序
     */
    public static String[] getSvgColorList(String svgData, boolean sort) {
        // Null or empty input gives null, while input that has no colors gives an empty array.
        if (TextUtils.isEmpty(svgData)) {
            return null;
        }
        // A LinkedHashMap keeps keys in first-seen order; for example, "#fff, #FFFFFF, #000" gives
        // #FFFFFF with count 2, then #000000 with count 1.
        final Map<String, Integer> colorCount = new LinkedHashMap<>();
        // Matches only exactly three or six hex digits after '#' that do not follow '&' or a word
        // character, so "&#123;" entities and eight-digit values are skipped.
        Matcher matcher = SVG_COLOR_PATTERN.matcher(svgData);
        while (matcher.find()) {
            String color = normalizeSvgColor(matcher.group(1));
            Integer count = colorCount.get(color);
            colorCount.put(color, count == null ? 1 : count + 1);
        }
        List<String> colorList = new ArrayList<>(colorCount.keySet());
        // The counts are small positive ints, so subtracting them in the comparator cannot
        // overflow.
        if (sort) {
            // 稳定排序，次数相同时保持出现顺序
            Collections.sort(colorList, (o1, o2) -> colorCount.get(o2) - colorCount.get(o1));
        }
        // Returns the normalized uppercase forms, not the text as written in the SVG.
        return colorList.toArray(new String[0]);
    }

    /**
     * 替换SVG中的颜色（不区分大小写，#RGB 与 #RRGGBB 视为同一颜色），所有颜色一次性替换
     */
    public static String modifySvgColor(String svgData, String[] colors, String[] newColors) {
        // Returns the input unchanged when it is empty, when either array is null, or when no
        // usable pair remains. Pairs past the end of the shorter array are ignored.
        if (TextUtils.isEmpty(svgData) || colors == null || newColors == null) {
            return svgData;
        }
        Map<String, String> replaceMap = new HashMap<>();
        for (int i = 0; i < colors.length && i < newColors.length; i++) {
            // Skips entries shorter than four characters. substring(1) drops the first character,
            // so if the same color appears twice the later pair overwrites the earlier one in the
            // map.
            if (TextUtils.isEmpty(colors[i]) || TextUtils.isEmpty(newColors[i]) || colors[i].length() < 4) {
                continue;
            }
            replaceMap.put(normalizeSvgColor(colors[i].substring(1)), newColors[i]);
        }
        if (replaceMap.isEmpty()) {
            return svgData;
        }
        Matcher matcher = SVG_COLOR_PATTERN.matcher(svgData);
        StringBuffer result = new StringBuffer();
        // Each match is replaced in a single pass, so colors {#F00, #00F} with new colors {#00F,
        // #F00} swap without the second rule hitting the first rule's output. quoteReplacement
        // keeps '$' and '\' in the new colors literal, and colors with no rule are written back as
        // found.
        while (matcher.find()) {
            String newColor = replaceMap.get(normalizeSvgColor(matcher.group(1)));
            matcher.appendReplacement(result, Matcher.quoteReplacement(newColor != null ? newColor : matcher.group()));
        }
        // Copies the text after the last match.
        matcher.appendTail(result);
        return result.toString();
    }

    // 颜色统一为 #RRGGBB 大写
    private static String normalizeSvgColor(String hex) {
        // Doubles each digit of a three-digit form, so "a1c" becomes "#AA11CC"; other lengths are
        // only uppercased. Locale.ROOT keeps the uppercasing independent of the device locale.
        if (hex.length() == 3) {
            hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
        }
        return "#" + hex.toUpperCase(Locale.ROOT);
    }

    /**
     * 生成圆角矩形位图（左上、右上、左下、右下圆角半径）
     */
    public static Bitmap getRoundRectBitmap(int width, int height, float ltRadius, float rtRadius, float lbRadius, float rbRadius, int color) {
        // Returns null for a non-positive size. The radii array follows Path's clockwise order
        // from top-left, as x/y pairs, which is why bottom-right comes before bottom-left. Pixels
        // outside the path stay transparent.
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Path path = new Path();
        path.addRoundRect(new RectF(0, 0, width, height),
                new float[]{ltRadius, ltRadius, rtRadius, rtRadius, rbRadius, rbRadius, lbRadius, lbRadius}, Path.Direction.CW);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawPath(path, paint);
        return bitmap;
    }

    /**
     * 生成投影位图：以图片底边为地面，沿angle方向投下长度为 图高*lengthScale 的影子（只有透明度有效，绘制时再着色），
     * 四周各留出blur的边距；影子底边位于位图顶部（向上投影时位于底部）
     */
    public static Bitmap getProjectionBitmap(Bitmap bitmap, float blur, float angle, float lengthScale) {
        // Returns null for a null bitmap or a non-positive lengthScale. The angle is folded into
        // [0, 360), so -90 becomes 270. dx and dy are how far the top row moves: height *
        // lengthScale along the angle.
        if (bitmap == null || lengthScale <= 0) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        while (angle < 0) {
            angle += 360;
        }
        angle = angle % 360;
        double radian = Math.toRadians(angle);
        float dx = (float) Math.cos(radian) * height * lengthScale;
        float dy = (float) Math.sin(radian) * height * lengthScale;
        blur = Math.max(blur, 0);
        int outWidth = (int) Math.ceil(width + Math.abs(dx) + blur * 2);
        // The whole image collapses into a band |dy| high. Math.max keeps the height at least 1
        // when the angle is 0 or 180 with no blur.
        int outHeight = Math.max(1, (int) Math.ceil(Math.abs(dy) + blur * 2));

        // 点(x, y) 投到 (x + dx * (h - y) / h, dy * (h - y) / h)
        Matrix matrix = new Matrix();
        // The -min terms shift right or down when dx or dy is negative, so the shadow stays in
        // bounds. Example: a 100x200 image at angle 90, scale 0.5, blur 10 gives dy 100, y' =
        // -0.5y + 110, so the base row lands at 10, the top row at 110, and the output is 120
        // high.
        matrix.setValues(new float[]{
                1, -dx / height, dx - Math.min(0, dx) + blur,
                0, -dy / height, dy - Math.min(0, dy) + blur,
                0, 0, 1});
        Bitmap shadowBitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shadowBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(bitmap, matrix, paint);
        if (blur <= 0) {
            return shadowBitmap;
        }

        // 模糊
        Paint blurPaint = new Paint();
        blurPaint.setMaskFilter(new BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL));
        int[] offset = new int[2];
        // With a blur mask, extractAlpha returns a larger alpha-only bitmap and writes its
        // top-left position relative to shadowBitmap into offset. Drawing at that offset realigns
        // it, and the blur margin keeps most of the spread inside the output. The black paint
        // supplies the color for the alpha mask.
        Bitmap alphaBitmap = shadowBitmap.extractAlpha(blurPaint, offset);
        Bitmap result = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        Canvas resultCanvas = new Canvas(result);
        Paint colorPaint = new Paint();
        colorPaint.setColor(Color.BLACK);
        resultCanvas.drawBitmap(alphaBitmap, offset[0], offset[1], colorPaint);
        return result;
    }

    /**
     * 生成倒影位图：垂直翻转，透明度为opacity，在 高度*fade 的范围内渐隐
     */
    public static Bitmap getReflectionBitmap(Bitmap bitmap, float opacity, float fade) {
        // Returns null for a null bitmap or a non-positive fade. Scaling by -1 and then shifting
        // by height sends row y to height - y, so the flip stays the same size.
        if (bitmap == null || fade <= 0) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap reflectionBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(reflectionBitmap);
        Matrix matrix = new Matrix();
        matrix.postScale(1, -1);
        matrix.postTranslate(0, height);
        canvas.drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));

        // 渐隐遮罩
        int alpha = Math.round(Math.max(0, Math.min(1, opacity)) * 255);
        Paint maskPaint = new Paint();
        maskPaint.setShader(new LinearGradient(0, 0, 0, Math.max(1, height * Math.min(fade, 1f)),
                Color.argb(alpha, 0, 0, 0), Color.TRANSPARENT, Shader.TileMode.CLAMP));
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawRect(0, 0, width, height, maskPaint);
        return reflectionBitmap;
    }

    /**
     * 生成描边位图（type：0中线，1外描边，2内描边）。中线描边的位图四周比原图各大width/2，外描边各大width
     */
    public static Bitmap getStrokeBitmap(Bitmap bitmap, int type, float width, int color) {
        // Returns null for a null bitmap or non-positive width. Any type other than 1 or 2 is
        // drawn as a centerline stroke; for example, width 5 gives padding round(2.5) = 3, with
        // 2.5 pixels on each side.
        if (bitmap == null || width <= 0) {
            return null;
        }
        int padding = 0;
        float outerWidth = 0;
        float innerWidth = 0;
        if (1 == type) {
            padding = Math.round(width);
            outerWidth = width;
        } else if (2 == type) {
            innerWidth = width;
        } else {
            padding = Math.round(width / 2);
            outerWidth = innerWidth = width / 2;
        }

        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        int[] pixels = new int[srcWidth * srcHeight];
        bitmap.getPixels(pixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);

        // 计算网格四周多留1像素（视为图外）
        int outWidth = srcWidth + padding * 2;
        int outHeight = srcHeight + padding * 2;
        // With an inner stroke the padding is 0, so this border guarantees outside seeds even for
        // a fully opaque image; otherwise the inner distance would stay huge and no stroke would
        // be drawn.
        int gridWidth = outWidth + 2;
        int gridHeight = outHeight + 2;
        boolean[] inside = new boolean[gridWidth * gridHeight];
        boolean[] outside = new boolean[gridWidth * gridHeight];
        for (int y = 0; y < gridHeight; y++) {
            for (int x = 0; x < gridWidth; x++) {
                int sx = x - 1 - padding;
                int sy = y - 1 - padding;
                // Grid cell (x, y) maps to source pixel (x-1-padding, y-1-padding). A pixel counts
                // as inside when its alpha, read unsigned from the top byte, is at least 128.
                boolean in = sx >= 0 && sy >= 0 && sx < srcWidth && sy < srcHeight && (pixels[sy * srcWidth + sx] >>> 24) >= 128;
                inside[y * gridWidth + x] = in;
                outside[y * gridWidth + x] = !in;
            }
        }
        // Outer distance is measured to the nearest inside cell and inner distance to the nearest
        // outside cell. Each is computed only when that side has width.
        float[] outerDistance = outerWidth > 0 ? getDistanceField(inside, gridWidth, gridHeight) : null;
        float[] innerDistance = innerWidth > 0 ? getDistanceField(outside, gridWidth, gridHeight) : null;

        int rgb = color & 0x00FFFFFF;
        int colorAlpha = Color.alpha(color);
        int[] strokePixels = new int[outWidth * outHeight];
        for (int y = 0; y < outHeight; y++) {
            for (int x = 0; x < outWidth; x++) {
                // Output pixel (x, y) is grid cell (x+1, y+1), skipping the border.
                int index = (y + 1) * gridWidth + x + 1;
                float coverage;
                // Coverage is width + 0.5 - distance, clamped to [0, 1], which gives a one-pixel
                // anti-aliased edge. With outerWidth 3, cells at distance 2.5 or less are full, 3
                // is half, and 3.5 or more is empty. Inside cells get 0 when there is no inner
                // stroke.
                if (inside[index]) {
                    coverage = innerDistance == null ? 0 : innerWidth + 0.5f - innerDistance[index];
                } else {
                    coverage = outerDistance == null ? 0 : outerWidth + 0.5f - outerDistance[index];
                }
                coverage = Math.max(0, Math.min(1, coverage));
                // Alpha scales with coverage and RGB comes from color unchanged; for example,
                // coverage 0.5 with an opaque color gives alpha round(127.5) = 128.
                strokePixels[y * outWidth + x] = (Math.round(coverage * colorAlpha) << 24) | rgb;
            }
        }
        Bitmap strokeBitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        strokeBitmap.setPixels(strokePixels, 0, outWidth, 0, 0, outWidth, outHeight);
        return strokeBitmap;
    }

    // 到最近种子像素的距离（两遍倒角距离变换）
    private static float[] getDistanceField(boolean[] seeds, int width, int height) {
        // Chamfer transform with step 1 for edges and 1.4142 for diagonals. The forward pass
        // spreads from the left and upper neighbours, and the backward pass from the right and
        // lower ones. Non-seeds start large but finite, so sums stay finite; with no seeds every
        // cell keeps that value. A cell two right and one down from a seed gets 2.414, not the
        // exact 2.236.
        final float diagonal = 1.4142135f;
        float[] distance = new float[width * height];
        for (int i = 0; i < distance.length; i++) {
            distance[i] = seeds[i] ? 0 : Float.MAX_VALUE / 2;
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                float d = distance[i];
                if (x > 0) d = Math.min(d, distance[i - 1] + 1);
                if (y > 0) {
                    d = Math.min(d, distance[i - width] + 1);
                    if (x > 0) d = Math.min(d, distance[i - width - 1] + diagonal);
                    if (x < width - 1) d = Math.min(d, distance[i - width + 1] + diagonal);
                }
                distance[i] = d;
            }
        }
        for (int y = height - 1; y >= 0; y--) {
            for (int x = width - 1; x >= 0; x--) {
                int i = y * width + x;
                float d = distance[i];
                if (x < width - 1) d = Math.min(d, distance[i + 1] + 1);
                if (y < height - 1) {
                    d = Math.min(d, distance[i + width] + 1);
                    if (x < width - 1) d = Math.min(d, distance[i + width + 1] + diagonal);
                    if (x > 0) d = Math.min(d, distance[i + width - 1] + diagonal);
                }
                distance[i] = d;
            }
        }
        return distance;
    }

    /**
     * 裁剪图片（区域超出图片的部分忽略）
     */
    public static Bitmap cropImage(Bitmap bitmap, Rect cropRect) {
        // Returns null for null inputs or when the area misses the image. The copy is clipped, so
        // the caller's Rect is untouched; for example, (-10, -10, 50, 50) on a 100x100 image crops
        // 50x50 from (0, 0).
        if (bitmap == null || cropRect == null) {
            return null;
        }
        Rect rect = new Rect(cropRect);
        if (!rect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
    }

    /**
     * 以九宫格方式把位图画满画布的裁剪区域（mode：0拉伸，1平铺），四角按scale缩放
     */
    public static void drawBitmapNinePatch(Canvas canvas, int mode, Bitmap bitmap, Rect stretchRect, float scale, float opacity) {
        if (canvas == null || bitmap == null || stretchRect == null || scale <= 0) {
            return;
        }
        Rect bounds = canvas.getClipBounds();
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        int[] srcX = {0, stretchRect.left, stretchRect.right, bitmapWidth};
        int[] srcY = {0, stretchRect.top, stretchRect.bottom, bitmapHeight};
        // Corner sizes are scaled and the middle takes the rest of the clip bounds. For example, a
        // 30-pixel-wide bitmap with stretch 10 to 20, scale 2 and clip 0 to 100 gives x cuts 0,
        // 20, 80, 100.
        float[] dstX = {bounds.left, bounds.left + stretchRect.left * scale, bounds.right - (bitmapWidth - stretchRect.right) * scale, bounds.right};
        float[] dstY = {bounds.top, bounds.top + stretchRect.top * scale, bounds.bottom - (bitmapHeight - stretchRect.bottom) * scale, bounds.bottom};

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // Clamps opacity to [0, 1] before converting it to 0 to 255.
        paint.setAlpha(Math.round(Math.max(0, Math.min(1, opacity)) * 255));
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                Rect src = new Rect(srcX[i], srcY[j], srcX[i + 1], srcY[j + 1]);
                RectF dst = new RectF(dstX[i], dstY[j], dstX[i + 1], dstY[j + 1]);
                // Empty cells are skipped. If the clip is narrower than the scaled corners, the
                // middle gets a negative width and is not drawn.
                if (src.width() <= 0 || src.height() <= 0 || dst.width() <= 0 || dst.height() <= 0) {
                    continue;
                }
                // Tiling happens only in mode 1, along x for the middle column and along y for the
                // middle row; the center tiles both ways. Every other cell, and every cell in mode
                // 0, is stretched.
                boolean repeatX = 1 == mode && 1 == i;
                boolean repeatY = 1 == mode && 1 == j;
                if (!repeatX && !repeatY) {
                    canvas.drawBitmap(bitmap, src, dst, paint);
                    continue;
                }
                // 平铺拉伸区域
                Bitmap piece = Bitmap.createBitmap(bitmap, src.left, src.top, src.width(), src.height());
                BitmapShader shader = new BitmapShader(piece, repeatX ? Shader.TileMode.REPEAT : Shader.TileMode.CLAMP,
                        repeatY ? Shader.TileMode.REPEAT : Shader.TileMode.CLAMP);
                Matrix matrix = new Matrix();
                matrix.postScale(repeatX ? scale : dst.width() / src.width(), repeatY ? scale : dst.height() / src.height());
                matrix.postTranslate(dst.left, dst.top);
                shader.setLocalMatrix(matrix);
                paint.setShader(shader);
                canvas.drawRect(dst, paint);
                paint.setShader(null);
            }
        }
    }

    /**
     * 获取图片解码时的采样率（2的幂），使解码后的最大边不超过MAX_DECODE_SIZE
     */
    public static int getDownSampleSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the header size. An unreadable file leaves the size non-positive, which
        // returns 1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return sampleSize;
        }
        // Doubles the factor until the longer side divided by it is at most 4096 under integer
        // division: 9000 gives 4, and 8193 gives 2 because 8193 / 2 is 4096.
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_DECODE_SIZE) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * 按采样率解码图片
     */
    public static Bitmap downSampleBitmap(String path, int sampleSize) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Raises a sample size below 1 to 1, meaning full resolution. decodeFile returns null if
        // the file cannot be decoded.
        options.inSampleSize = Math.max(1, sampleSize);
        return BitmapFactory.decodeFile(path, options);
    }
}
