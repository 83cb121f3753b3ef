/*
 * Small helpers that return the current date or format a Date with a pattern in the device's
 * default locale.
 */
package com.elrebex.base.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期时间工具类
 */
public class DateTimeUtil {
    public static Date getCurrDate() {
        return new Date();
    }

    public static String getFormatDate(Date date, String pattern) {
        // SimpleDateFormat is not thread-safe, so each call builds its own formatter; a null date
        // throws.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        return format.format(date);
    }

    /**
     * 格式化为年月日, 如20240131
     */
    public static String getFormatDay(Date date) {
        return getFormatDate(date, "yyyyMMdd");
    }
}
