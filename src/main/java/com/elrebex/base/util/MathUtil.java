/*
 * Plane geometry helpers (the angle and distance between two points, where each PointF overload
 * passes its coordinates to the float form), plus text formatting for counts and floats, and a
 * split of an android.graphics.Matrix into translation, per-axis scale and rotation. All methods
 * are static and share no state.
 */
package com.elrebex.base.util;

import android.graphics.Matrix;
import android.graphics.PointF;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * 数学计算相关工具类
 */
public class MathUtil
{
    /**
     * 两点间的角度(相对于X轴正方向),如果两点重合返回0
     *
     * @param startPoint 起始点
     * @param endPoint   结束点
     * @return 角度制角度
     */
    public static double degree(PointF startPoint, PointF endPoint)
    {
        return degree(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
    }

    /**
     * 两点间的角度(相对于X轴正方向),如果两点重合返回0
     *
     * @param startX x1
     * @param startY y1
     * @param endX   x2
     * @param endY   y2
     * @return 角度制角度
     */
    public static double degree(float startX, float startY, float endX, float endY)
    {
        if (startX == endX && startY == endY)
        {
            return 0;
        }
        // atan2 returns radians in (-PI, PI], so the result lies in (-180, 180]; for example, from
        // (0,0) to (0,-1) it gives -90.
        return Math.atan2(endY - startY, endX - startX) * (180 / Math.PI);
    }

    /**
     * 两点间的距离
     *
     * @param startPoint 起始点
     * @param endPoint   结束点
     * @return 距离
     */
    public static double distance(PointF startPoint, PointF endPoint)
    {
        return distance(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
    }

    /**
     * 两点间的距离
     *
     * @param startX x1
     * @param startY y1
     * @param endX   x2
     * @param endY   y2
     * @return 距离
     */
    public static double distance(float startX, float startY, float endX, float endY)
    {
        if (startX == endX && startY == endY)
        {
            return 0;
        }
        // The differences are squared in float and then widened to double for Math.sqrt; for
        // example, (0,0) to (3,4) gives 5.
        float x = endX - startX;
        float y = endY - startY;
        return Math.sqrt(x * x + y * y);
    }

    /**
     * 计数转化成字符串，超过1w的Count显示1w+
     */
    public static String countToString(int count)
    {
        String result = null;
        if (count < 10000)
        {
            result = String.valueOf(count);
        }
        else
        {
            // Integer division drops the remainder, so 25000 gives "2w+" and 10000 gives "1w+";
            // any count below 10000, negatives included, is printed as it is.
            result = String.format("%sw+", String.valueOf(count / 10000));
        }

        return result;
    }

    /**
     * 变换矩阵信息转float数组
     * @param matrix        变换矩阵
     * @return              变换信息数组
     */
    public static float[] getTransformFromMatrix(Matrix matrix)
    {
        float[] value = new float[9];
        float[] result = new float[5];
        // getValues fills the 3x3 matrix row by row, so indices 0..2 are the first row (scale X,
        // skew X, translate X) and 3..5 the second row; the output is [translateX, translateY,
        // scaleX, scaleY, rotation in degrees].
        matrix.getValues(value);

        // 目前不支持斜切

        // 平移
        result[0] = value[2];
        result[1] = value[5];

        // 缩放
        result[2] = (float) Math.sqrt((value[0] * value[0] + value[1] * value[1]));
        result[3] = (float) Math.sqrt((value[3] * value[3] + value[4] * value[4]));

        // 旋转
        float sinValue = -value[1] / result[2];
        float cosValue = value[0] / result[2];
        // asin only yields -90..90, so the branches below use the sign of the cosine to reach the
        // other half; for example, sin 0.5 with a negative cos gives 180-30 = 150, and sin -0.5
        // with a negative cos gives 180+30 = 210.
        float radianValue = (float) (Math.asin(sinValue) * 180.0 / Math.PI);
        if (sinValue >= 0)
        {
            if (cosValue >= 0)
            {
                result[4] = radianValue;
            }
            else
            {
                result[4] = 180 - (radianValue);
            }
        }
        else
        {
            if (cosValue <= 0)
            {
                result[4] = 180 - radianValue;
            }
            else
            {
                result[4] = radianValue;
            }
        }
        // 将结果限制在0~360范围内
        result[4] = (result[4] + 360) % 360;

        return result;
    }

    // 转换成字符串
    public static String getFloatString(float floatValue)
    {
        // Always two decimal places, for example 3.14159 gives "3.14" and 2 gives "2.00"; the
        // decimal separator follows the default locale.
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        return decimalFormat.format(floatValue);
    }

    // 将浮点数转成标准浮点数,即去除末尾无意义的0
    public static String covertFloatToStringStripTrailingZeros(float floatValue)
    {
        // String.valueOf gives the float's shortest decimal text (2.50f gives "2.5", 100f gives
        // "100.0"), and toPlainString keeps "100" rather than "1E+2"; NaN or infinite input makes
        // the BigDecimal constructor throw NumberFormatException.
        return new BigDecimal(String.valueOf(floatValue)).stripTrailingZeros().toPlainString();
    }
}
