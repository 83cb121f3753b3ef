/*
 * Conversions between strings, numbers, colours, time values and physical units. The string
 * parsers return the caller's default instead of throwing. The colour helpers convert between
 * "#..." strings and packed ARGB ints. The length helpers convert between millimetres and pixels
 * at a given dpi, and convertProgressToThickness maps a 1–100 slider value onto a width derived
 * from the screen.
 */
package com.elrebex.base.util;

import android.graphics.Color;
import android.text.TextUtils;

import com.elrebex.base.BaseApplication;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConvertUtil {
    public static final float MM_PER_INCH = 25.4f;

    /**
     * 把字符串转换为Int类型
     */
    public static int convertToInt(String value, int defaultValue) {
        // Null or empty input returns the default before any parsing is tried.
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }

        int ret = defaultValue;
        try {
            // Any parse failure keeps the default, e.g. "12a" or "3.5" both give defaultValue
            // here.
            ret = Integer.parseInt(value);
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * 把字符串转换为Long类型
     */
    public static long convertToLong(String value, long defaultValue) {
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }

        long ret = defaultValue;
        try {
            ret = Long.parseLong(value);
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * 把字符转换为浮点类型
     */
    public static float convertToFloat(String value, float defaultValue) {
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }

        float ret = defaultValue;
        try {
            ret = Float.parseFloat(value);
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * 把字符转换为Double类型
     */
    public static double convertToDouble(String value, double defaultValue) {
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }

        double ret = defaultValue;
        try {
            ret = Double.parseDouble(value);
        } catch (Exception e) {
        }

        return ret;
    }

    public static String convertTimestampToDate(long timeStamp) {
        // Uses the device's default time zone and locale; timeStamp is in milliseconds since the
        // epoch.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date(timeStamp);

        return format.format(date);
    }

    public static String convertTimeDiff(long timeDiff) {
        // Picks the largest unit the difference strictly exceeds and truncates, e.g. 90000 ms
        // gives "1分钟"; exactly 86400000 ms is not over a day, so it gives "24小时"; zero or negative
        // values fall through to seconds.
        return timeDiff > 24 * 60 * 60 * 1000 ? String.valueOf(timeDiff / (24 * 60 * 60 * 1000)) + "天" :
                timeDiff > 60 * 60 * 1000 ? String.valueOf(timeDiff / (60 * 60 * 1000)) + "小时" :
                        timeDiff > 60 * 1000 ? String.valueOf(timeDiff / (60 * 1000)) + "分钟" :
                                String.valueOf(timeDiff / (1000)) + "秒";
    }

    /**
     * 将 #RRGGBB 和 #RGB 和 #AARRGGBB 和 #ARGB 转化为整数颜色值[0xAARRGGBB]
     */
    public static int convertColorToInt(String colorValue) {
        if (TextUtils.isEmpty(colorValue)) {
            return 0;
        }

        int color = 0;
        // Anything without a leading "#" or with a length other than 4, 5, 7 or 9 returns 0, which
        // is fully transparent black.
        if (!colorValue.startsWith("#") || (colorValue.length() != 4 && colorValue.length() != 5 && colorValue.length() != 7 && colorValue.length() != 9)) {//长度一定是4，5，7或 9
            return 0;
        }

        // Short forms (#RGB, #ARGB) are expanded by doubling each digit, e.g. "#F0A" becomes
        // "#FF00AA" and "#8F0A" becomes "#88FF00AA", before parsing.
        if (7 != colorValue.length() && 9 != colorValue.length()) {
            String value = "#";
            for (int i = 1; i < colorValue.length(); i++) {
                value += colorValue.charAt(i);
                value += colorValue.charAt(i);
            }
            // Color.parseColor throws IllegalArgumentException for non-hex digits of a valid
            // length; it is not caught here.
            color = Color.parseColor(value);
        } else {
            color = Color.parseColor(colorValue);
        }

        return color;
    }

    /**
     * Builds "#AARRGGBB" or "#RRGGBB" with each channel padded to two lowercase hex digits, e.g.
     * 0x800AFF00 with alpha gives "#800aff00".
     */
    public static String convertColorToString(int colorValue, boolean hasAlpha) {
        String colorStr = "#";

        if (hasAlpha) {
            String alphaHex = Integer.toHexString(Color.alpha(colorValue));
            if (alphaHex.length() < 2) {
                alphaHex = "0" + alphaHex;
            }
            colorStr += alphaHex;
        }

        String redStr = Integer.toHexString(Color.red(colorValue));
        if (redStr.length() < 2) {
            redStr = "0" + redStr;
        }
        colorStr += redStr;

        String greenStr = Integer.toHexString(Color.green(colorValue));
        if (greenStr.length() < 2) {
            greenStr = "0" + greenStr;
        }
        colorStr += greenStr;

        String blueStr = Integer.toHexString(Color.blue(colorValue));
        if (blueStr.length() < 2) {
            blueStr = "0" + blueStr;
        }
        colorStr += blueStr;

        return colorStr;
    }

    public static float convertMMToPx(float mmValue, int dpi) {
        // Rounds to a whole pixel count but returns it as float, e.g. 25.4 mm at 300 dpi gives
        // 300.0.
        return Math.round(mmValue * dpi / MM_PER_INCH);
    }

    public static float convertPxToMM(float pxValue, int dpi) {
        // A zero dpi returns 0 instead of dividing by zero.
        if (dpi == 0) {
            return 0;
        }
        return Math.round(MM_PER_INCH * pxValue / dpi);
    }

    public static int convertMMToPx(int mmValue, int dpi) {
        // The int product mmValue * dpi is computed before the float division, e.g. 10 mm at 254
        // dpi gives 2540 / 25.4 = 100.
        return Math.round(mmValue * dpi / MM_PER_INCH);
    }

    public static int convertPxToMM(int pxValue, int dpi) {
        if (dpi == 0) {
            return 0;
        }
        return Math.round(MM_PER_INCH * pxValue / dpi);
    }

    public static int convertProgressToThickness(float min, float max, int progress) {
        // Progress is clamped to 1–100 so the ends map exactly to the min and max widths.
        if (progress < 1) {
            progress = 1;
        } else if (progress > 100) {
            progress = 100;
        }

        // min and max are fractions of the screen width in pixels, e.g. 0.01 and 0.05 on a 1080 px
        // screen give 10.8 and 54.
        float screenWidth = ScreenUtil.getScreenWidthPx(BaseApplication.getDefaultApplication());
        float minWidth = min * screenWidth;
        float maxWidth = max * screenWidth;
        if (1 == progress) {
            return (int) minWidth;
        }
        if (100 == progress) {
            return (int) maxWidth;
        }

        // Linear interpolation, truncated; in the example above, progress 50 gives 43.2 * 50 / 100
        // + 10.8 = 32.4, i.e. 32.
        int thickness = (int) ((maxWidth - minWidth) * progress / 100 + minWidth);
        return thickness;
    }
}
