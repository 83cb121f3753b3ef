/*
 * Host stand-in for the natives of com.elrebex.base.nativecode.NativeImageUtils (its NDK library is not in the
 * tree and cannot load in the host JVM). A Robolectric shadow: robolectric.properties names it in `shadows=` and
 * puts com.elrebex.base.nativecode in `instrumentedPackages=`; the declarations stay native. Only the natives the
 * code calls are here; each does its pixel work with Bitmap getPixels/setPixels.
 *
 * Mask values: ALPHA_8 -> alpha; a bitmap without alpha (RGB_565, opaque decode) -> grey (max of r, g, b);
 * otherwise grey scaled by alpha. Shapes ("binary" bitmaps: ROI, contours) are the alpha channel of bitmaps with
 * alpha and the grey of the others.
 */
package com.elrebex.base.shadow;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.elrebex.base.nativecode.NativeImageUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(NativeImageUtils.class)
public class ShadowNativeImageUtils
{
    private static final int[] DX = {1, 1, 0, -1, -1, -1, 0, 1};    // E SE S SW W NW N NE (clockwise, y down)
    private static final int[] DY = {0, 1, 1, 1, 0, -1, -1, -1};

    private static int[] pixels(Bitmap bitmap)
    {
        int[] px = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(px, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return px;
    }

    private static void setPixels(Bitmap bitmap, int[] px)
    {
        bitmap.setPixels(px, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    private static int grey(int c)
    {
        return Math.max(Color.red(c), Math.max(Color.green(c), Color.blue(c)));
    }

    private static int maskValue(Bitmap mask, int c)
    {
        if(mask.getConfig() == Bitmap.Config.ALPHA_8)
        {
            return Color.alpha(c);
        }
        return mask.hasAlpha() ? grey(c) * Color.alpha(c) / 255 : grey(c);
    }

    private static boolean[] shape(Bitmap bitmap)
    {
        int[] px = pixels(bitmap);
        boolean alpha = bitmap.hasAlpha() || bitmap.getConfig() == Bitmap.Config.ALPHA_8;
        boolean[] fg = new boolean[px.length];
        for(int i = 0; i < px.length; i++)
        {
            fg[i] = (alpha ? Color.alpha(px[i]) : grey(px[i])) > 0;
        }
        return fg;
    }

    private static boolean sameSize(Bitmap a, Bitmap b)
    {
        return a.getWidth() == b.getWidth() && a.getHeight() == b.getHeight();
    }

    // 保存位图, 后缀决定格式 (.jpg/.jpeg 为 JPEG, 其余 PNG)
    @Implementation
    protected static boolean writeBitmap(Bitmap srcBitmap, String path)
    {
        if(srcBitmap == null || path == null)
        {
            return false;
        }
        String lower = path.toLowerCase();
        boolean jpeg = lower.endsWith(".jpg") || lower.endsWith(".jpeg");
        try(FileOutputStream out = new FileOutputStream(path))
        {
            return srcBitmap.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 95, out);
        }
        catch(IOException e)
        {
            return false;
        }
    }

    // 是否有不完全不透明的像素
    @Implementation
    protected static boolean hasTransparentPixels(Bitmap srcBitmap)
    {
        if(!srcBitmap.hasAlpha() && srcBitmap.getConfig() != Bitmap.Config.ALPHA_8)
        {
            return false;
        }
        for(int c : pixels(srcBitmap))
        {
            if(Color.alpha(c) < 255)
            {
                return true;
            }
        }
        return false;
    }

    // 用蒙版设置透明度: out = 原图颜色, 原图透明度 * 蒙版值 (蒙版尺寸不同时缩放到原图尺寸)
    // 声明的参数名是 (originBitmap, translucentOriginBitmap, maskBitmap), 调用方都按 (原图, 蒙版, 输出) 传入
    @Implementation
    protected static boolean applyMaskBitmap(Bitmap src, Bitmap mask, Bitmap out)
    {
        if(src == null || mask == null || out == null || !sameSize(src, out))
        {
            return false;
        }
        if(!sameSize(src, mask))
        {
            mask = Bitmap.createScaledBitmap(mask, src.getWidth(), src.getHeight(), true);
        }
        int[] px = pixels(src);
        int[] mp = pixels(mask);
        for(int i = 0; i < px.length; i++)
        {
            int a = Color.alpha(px[i]) * maskValue(mask, mp[i]) / 255;
            px[i] = (a << 24) | (px[i] & 0xFFFFFF);
        }
        setPixels(out, px);
        return true;
    }

    // 蒙版着色: 有值处填纯色, 透明度 = 蒙版值 * alphaThreshold
    @Implementation
    protected static boolean setSolidColor(Bitmap maskBitmap, Bitmap outBitmap, int maskColorRed, int maskColorGreen, int maskColorBlue, float alphaThreshold)
    {
        if(maskBitmap == null || outBitmap == null || !sameSize(maskBitmap, outBitmap))
        {
            return false;
        }
        int[] px = pixels(maskBitmap);
        boolean alpha = maskBitmap.hasAlpha() || maskBitmap.getConfig() == Bitmap.Config.ALPHA_8;
        for(int i = 0; i < px.length; i++)
        {
            int v = alpha ? Color.alpha(px[i]) : grey(px[i]);
            int a = Math.max(0, Math.min(255, Math.round(v * alphaThreshold)));
            px[i] = a == 0 ? 0 : Color.argb(a, maskColorRed, maskColorGreen, maskColorBlue);
        }
        setPixels(outBitmap, px);
        return true;
    }

    // 颜色选区: 与所给颜色各通道相差不超过阈值的(不透明)像素, 在结果中为 removeColor, 透明度 alphaThreashold; 其余透明
    @Implementation
    protected static boolean generateMaskByColor(Bitmap srcBitmap, Bitmap resultBitmap, int removeColorHue,
                                                 int removeColorSaturation, int removeColorLightness,
                                                 float removeColorThreashold, int removeColorRed,
                                                 int removeColorGreen, int removeColorBlue, float alphaThreashold)
    {
        if(srcBitmap == null || resultBitmap == null || !sameSize(srcBitmap, resultBitmap))
        {
            return false;
        }
        int[] px = pixels(srcBitmap);
        int on = Color.argb(Math.round(255 * Math.max(0f, Math.min(1f, alphaThreashold))), removeColorRed, removeColorGreen, removeColorBlue);
        for(int i = 0; i < px.length; i++)
        {
            int c = px[i];
            boolean match = Color.alpha(c) > 0
                    && Math.abs(Color.red(c) - removeColorHue) <= removeColorThreashold
                    && Math.abs(Color.green(c) - removeColorSaturation) <= removeColorThreashold
                    && Math.abs(Color.blue(c) - removeColorLightness) <= removeColorThreashold;
            px[i] = match ? on : 0;
        }
        setPixels(resultBitmap, px);
        return true;
    }

    // 膨胀: 每个通道取 (2r+1)x(2r+1) 邻域最大值, 可原地
    @Implementation
    protected static boolean dilateBitmap(Bitmap maskBitmap, Bitmap outputBitmap, int kernalRadius)
    {
        if(maskBitmap == null || outputBitmap == null || !sameSize(maskBitmap, outputBitmap))
        {
            return false;
        }
        int w = maskBitmap.getWidth(), h = maskBitmap.getHeight(), r = Math.max(0, kernalRadius);
        int[] px = pixels(maskBitmap);
        int[] tmp = new int[px.length];
        int[] res = new int[px.length];
        for(int shift = 0; shift < 32; shift += 8)
        {
            for(int y = 0; y < h; y++)
            {
                slidingMax(px, tmp, y * w, 1, w, r, shift);
            }
            for(int x = 0; x < w; x++)
            {
                slidingMax(tmp, res, x, w, h, r, shift);
            }
        }
        setPixels(outputBitmap, res);
        return true;
    }

    /** max of one 8-bit channel over [i-r, i+r] along a line (monotonic queue), or-ed into dst */
    private static void slidingMax(int[] src, int[] dst, int start, int step, int n, int r, int shift)
    {
        int[] queue = new int[n];
        int head = 0, tail = 0, next = 0;
        for(int i = 0; i < n; i++)
        {
            while(next < n && next <= i + r)
            {
                int v = (src[start + next * step] >>> shift) & 0xFF;
                while(tail > head && ((src[start + queue[tail - 1] * step] >>> shift) & 0xFF) <= v)
                {
                    tail--;
                }
                queue[tail++] = next++;
            }
            while(queue[head] < i - r)
            {
                head++;
            }
            int max = (src[start + queue[head] * step] >>> shift) & 0xFF;
            int idx = start + i * step;
            dst[idx] = (dst[idx] & ~(0xFF << shift)) | (max << shift);
        }
    }

    // 蒙版中非零像素个数
    @Implementation
    protected static int countMaskNonZero(Bitmap maskBitmap)
    {
        int count = 0;
        for(int c : pixels(maskBitmap))
        {
            if(maskValue(maskBitmap, c) != 0)
            {
                count++;
            }
        }
        return count;
    }

    // 拆分: color = 不透明的颜色, alpha = 透明度灰度图
    // 声明的参数名是 (srcBitmap, maskBitmap, colorBitmap), 调用方都按 (原图, 颜色图, 透明度图) 传入
    @Implementation
    protected static boolean splitBitmapChannels(Bitmap srcBitmap, Bitmap color, Bitmap alpha)
    {
        if(srcBitmap == null || color == null || alpha == null || !sameSize(srcBitmap, color) || !sameSize(srcBitmap, alpha))
        {
            return false;
        }
        int[] px = pixels(srcBitmap);
        int[] cp = new int[px.length];
        int[] ap = new int[px.length];
        for(int i = 0; i < px.length; i++)
        {
            int a = Color.alpha(px[i]);
            cp[i] = 0xFF000000 | (px[i] & 0xFFFFFF);
            ap[i] = Color.rgb(a, a, a);
        }
        setPixels(color, cp);
        setPixels(alpha, ap);
        return true;
    }

    // 缩放到 outBitmap (width x height); interPolation: 0 最近邻, 3 区域平均, 其他 双线性
    @Implementation
    protected static boolean resizeBitmap(Bitmap srcBitmap, Bitmap outBitmap, int width, int height, int interPolation)
    {
        if(srcBitmap == null || outBitmap == null || width <= 0 || height <= 0
                || outBitmap.getWidth() < width || outBitmap.getHeight() < height)
        {
            return false;
        }
        int sw = srcBitmap.getWidth(), sh = srcBitmap.getHeight();
        if(interPolation != 3 || sw < width || sh < height)
        {
            Paint paint = new Paint();
            paint.setFilterBitmap(interPolation != 0);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            new Canvas(outBitmap).drawBitmap(srcBitmap, new Rect(0, 0, sw, sh), new Rect(0, 0, width, height), paint);
            return true;
        }
        int[] px = pixels(srcBitmap);
        int[] out = new int[width * height];
        for(int y = 0; y < height; y++)
        {
            int y0 = (int) ((long) y * sh / height), y1 = Math.max(y0 + 1, (int) ((long) (y + 1) * sh / height));
            for(int x = 0; x < width; x++)
            {
                int x0 = (int) ((long) x * sw / width), x1 = Math.max(x0 + 1, (int) ((long) (x + 1) * sw / width));
                long sa = 0, sr = 0, sg = 0, sb = 0;
                for(int yy = y0; yy < y1; yy++)
                {
                    for(int xx = x0; xx < x1; xx++)
                    {
                        int c = px[yy * sw + xx];
                        int a = Color.alpha(c);
                        sa += a;
                        sr += (long) Color.red(c) * a;
                        sg += (long) Color.green(c) * a;
                        sb += (long) Color.blue(c) * a;
                    }
                }
                int n = (y1 - y0) * (x1 - x0);
                out[y * width + x] = sa == 0 ? 0 : Color.argb((int) (sa / n), (int) (sr / sa), (int) (sg / sa), (int) (sb / sa));
            }
        }
        outBitmap.setPixels(out, 0, width, 0, 0, width, height);
        return true;
    }

    // 外轮廓: 每个 8 连通区域一条, 点为 {x, y}
    @Implementation
    protected static boolean getWholeContours(Bitmap binaryBitmap, List<List<int[]>> outCoutours)
    {
        if(binaryBitmap == null || outCoutours == null)
        {
            return false;
        }
        int w = binaryBitmap.getWidth(), h = binaryBitmap.getHeight();
        boolean[] fg = shape(binaryBitmap);
        int[] label = new int[fg.length];
        int[] stack = new int[fg.length];
        int labels = 0;
        for(int start = 0; start < fg.length; start++)
        {
            if(!fg[start] || label[start] != 0)
            {
                continue;
            }
            // 标记连通区域, start 是它按行扫描的第一个像素
            int id = ++labels, top = 0;
            label[start] = id;
            stack[top++] = start;
            while(top > 0)
            {
                int p = stack[--top], px = p % w, py = p / w;
                for(int d = 0; d < 8; d++)
                {
                    int qx = px + DX[d], qy = py + DY[d];
                    if(qx >= 0 && qy >= 0 && qx < w && qy < h && fg[qy * w + qx] && label[qy * w + qx] == 0)
                    {
                        label[qy * w + qx] = id;
                        stack[top++] = qy * w + qx;
                    }
                }
            }
            outCoutours.add(traceContour(label, w, h, start % w, start / w, id));
        }
        return true;
    }

    /** Moore-neighbour tracing from the region's first pixel (its west neighbour is outside) */
    private static List<int[]> traceContour(int[] label, int w, int h, int sx, int sy, int id)
    {
        List<int[]> contour = new ArrayList<>();
        contour.add(new int[]{sx, sy});
        int px = sx, py = sy, back = 4;     // 回溯方向: 西
        int[] second = null;
        for(int guard = 0; guard < 4 * label.length + 8; guard++)
        {
            int nx = -1, ny = -1, nd = -1;
            for(int k = 1; k <= 8; k++)
            {
                int d = (back + k) % 8;
                int qx = px + DX[d], qy = py + DY[d];
                if(qx >= 0 && qy >= 0 && qx < w && qy < h && label[qy * w + qx] == id)
                {
                    nx = qx;
                    ny = qy;
                    nd = d;
                    break;
                }
            }
            if(nd < 0)
            {
                break;      // 单个像素
            }
            if(px == sx && py == sy)
            {
                if(second == null)
                {
                    second = new int[]{nx, ny};
                }
                else if(second[0] == nx && second[1] == ny)
                {
                    break;
                }
            }
            // 新的回溯点: 找到 (nx, ny) 之前检查的那个邻居, 以 (nx, ny) 为中心的方向
            int bx = px + DX[(nd + 7) % 8] - nx, by = py + DY[(nd + 7) % 8] - ny;
            back = direction(bx, by);
            px = nx;
            py = ny;
            if(px == sx && py == sy)
            {
                continue;
            }
            contour.add(new int[]{px, py});
        }
        return contour;
    }

    private static int direction(int dx, int dy)
    {
        for(int d = 0; d < 8; d++)
        {
            if(DX[d] == dx && DY[d] == dy)
            {
                return d;
            }
        }
        return 4;
    }

    // 全部前景的外接矩形: outROI = {x, y, 宽, 高}; 没有前景时返回 false
    @Implementation
    protected static boolean getWholeCoutoursROI(Bitmap binaryBitmap, int[] outROI)
    {
        if(binaryBitmap == null || outROI == null || outROI.length < 4)
        {
            return false;
        }
        int w = binaryBitmap.getWidth();
        boolean[] fg = shape(binaryBitmap);
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = -1, maxY = -1;
        for(int i = 0; i < fg.length; i++)
        {
            if(fg[i])
            {
                int x = i % w, y = i / w;
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y);
            }
        }
        if(maxX < 0)
        {
            return false;
        }
        outROI[0] = minX;
        outROI[1] = minY;
        outROI[2] = maxX - minX + 1;
        outROI[3] = maxY - minY + 1;
        return true;
    }

    // 两个旋转矩形 (中心, 宽高, 角度/度) 相交部分的面积
    @Implementation
    protected static float getRotatedRectIntersectArea(float centerX1, float centerY1, float width1, float height1, float angle1,
                                                       float centerX2, float centerY2, float width2, float height2, float angle2)
    {
        List<double[]> poly = corners(centerX1, centerY1, width1, height1, angle1);
        List<double[]> clip = corners(centerX2, centerY2, width2, height2, angle2);
        // Sutherland-Hodgman: 依次用 clip 的每条边裁剪 poly (两者都是凸多边形, 顶点同向)
        for(int i = 0; i < clip.size() && !poly.isEmpty(); i++)
        {
            double[] a = clip.get(i), b = clip.get((i + 1) % clip.size());
            List<double[]> in = poly;
            poly = new ArrayList<>();
            for(int j = 0; j < in.size(); j++)
            {
                double[] p = in.get(j), q = in.get((j + 1) % in.size());
                double sp = side(a, b, p), sq = side(a, b, q);
                if(sp >= 0)
                {
                    poly.add(p);
                }
                if((sp >= 0) != (sq >= 0))
                {
                    double t = sp / (sp - sq);
                    poly.add(new double[]{p[0] + t * (q[0] - p[0]), p[1] + t * (q[1] - p[1])});
                }
            }
        }
        double area = 0;
        for(int i = 0; i < poly.size(); i++)
        {
            double[] p = poly.get(i), q = poly.get((i + 1) % poly.size());
            area += p[0] * q[1] - q[0] * p[1];
        }
        return (float) Math.abs(area / 2);
    }

    private static List<double[]> corners(float cx, float cy, float w, float h, float angle)
    {
        double rad = Math.toRadians(angle), cos = Math.cos(rad), sin = Math.sin(rad);
        double[][] local = {{-w / 2, -h / 2}, {w / 2, -h / 2}, {w / 2, h / 2}, {-w / 2, h / 2}};
        List<double[]> list = new ArrayList<>();
        for(double[] p : local)
        {
            list.add(new double[]{cx + p[0] * cos - p[1] * sin, cy + p[0] * sin + p[1] * cos});
        }
        return list;
    }

    private static double side(double[] a, double[] b, double[] p)
    {
        return (b[0] - a[0]) * (p[1] - a[1]) - (b[1] - a[1]) * (p[0] - a[0]);
    }
}
