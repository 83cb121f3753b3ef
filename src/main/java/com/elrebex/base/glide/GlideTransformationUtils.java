package com.elrebex.base.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.util.Preconditions;

import java.util.concurrent.locks.Lock;

/**
 * 用于glide图片变换的处理方法
 */
public class GlideTransformationUtils {
    /**
     * Detaches the bitmap from the given {@link Canvas}.
     *
     * @param canvas The canvas to detach.
     */
    private static void clear(Canvas canvas) {
        canvas.setBitmap(null);
    }

    private static Bitmap getAlphaSafeBitmap(
            @NonNull BitmapPool pool, @NonNull Bitmap maybeAlphaSafe) {
        Bitmap.Config safeConfig = getAlphaSafeConfig(maybeAlphaSafe);
        if (safeConfig.equals(maybeAlphaSafe.getConfig())) {
            return maybeAlphaSafe;
        }

        Bitmap argbBitmap =
                pool.get(maybeAlphaSafe.getWidth(), maybeAlphaSafe.getHeight(), safeConfig);
        new Canvas(argbBitmap).drawBitmap(maybeAlphaSafe, 0 /*left*/, 0 /*top*/, null /*paint*/);

        // We now own this Bitmap. It's our responsibility to replace it in the pool outside this method
        // when we're finished with it.
        return argbBitmap;
    }

    @NonNull
    private static Bitmap.Config getAlphaSafeConfig(@NonNull Bitmap inBitmap) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && Bitmap.Config.RGBA_F16.equals(inBitmap.getConfig())) {
            return Bitmap.Config.RGBA_F16;
        }

        // Any other config, including hardware bitmaps, is converted to ARGB_8888 so it can be edited.
        return Bitmap.Config.ARGB_8888;
    }

    public static Bitmap roundedCorners(
            @NonNull BitmapPool pool, @NonNull Bitmap inBitmap, int topLeftRadius, int topRightRadius, int bottomRightRadius, int bottomLeftRadius) {
        Preconditions.checkArgument(
                topLeftRadius > 0 || topRightRadius > 0 || bottomRightRadius > 0 || bottomLeftRadius > 0, "one of roundingRadius must be greater than 0.");
        float[] outerRadius = new float[]{topLeftRadius, topLeftRadius,
                topRightRadius, topRightRadius,
                bottomRightRadius, bottomRightRadius,
                bottomLeftRadius, bottomLeftRadius};

        Bitmap.Config config = getAlphaSafeConfig(inBitmap);
        Bitmap safeSourceBitmap = getAlphaSafeBitmap(pool, inBitmap);
        Bitmap roundedBitmap =
                pool.get(safeSourceBitmap.getWidth(), safeSourceBitmap.getHeight(), config);
        roundedBitmap.setHasAlpha(true);

        BitmapShader shader =
                new BitmapShader(safeSourceBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);

        RectF rect = new RectF(0, 0, roundedBitmap.getWidth(), roundedBitmap.getHeight());
        Lock lock = TransformationUtils.getBitmapDrawableLock();
        lock.lock();
        try {
            Canvas canvas = new Canvas(roundedBitmap);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            Path path = new Path();
            path.addRoundRect(rect, outerRadius, Path.Direction.CW);
            canvas.drawPath(path, paint);

            clear(canvas);
        } finally {
            lock.unlock();
        }

        // We created this bitmap, so we're responsible for putting it back in the pool when we know it's
        // safe. If safeSourceBitmap is the same reference as inBitmap, someone else will handle
        // returning it to the BitmapPool.
        if (!safeSourceBitmap.equals(inBitmap)) {
            pool.put(safeSourceBitmap);
        }
        return roundedBitmap;
    }
}
