/*
 * Small string checks and extractors for email and phone validation, currency prefixes, file
 * extensions, path tails and prefix matching. Each method works independently on its arguments.
 * Empty input yields false or an empty string rather than an exception, except in
 * getCurrencySymbol and getLastStrBySlashSplit, which dereference the argument directly.
 */
package com.elrebex.base.util;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

    /**
     * @param field 需要校验的字符串
     * @return 是否是邮箱
     */
    public static boolean checkIsEmailAddress(String field) {
        if (TextUtils.isEmpty(field))
            return false;
        boolean result = false;
        try {
            // The local part is letter or digit runs, each optionally followed by one separator
            // character, and it must end in a letter or digit. The domain is one or more labels,
            // each allowing one hyphenated segment, followed by a final label of at least two
            // letters. Any exception leaves result false.
            String regEx = "^[a-z0-9A-Z]([-|_|\\.]?[a-z0-9A-Z])*@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(field);
            result = m.matches();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * @param field 需要校验的字符串
     * @return 是否是手机号
     */
    public static boolean checkIsPhoneNumber(String field) {
        if (TextUtils.isEmpty(field)) {
            return false;
        }

        // Only length and digits are checked; for example, "13800000000" passes while
        // "+8613800000000" fails on the plus sign.
        return TextUtils.isDigitsOnly(field) && field.length() == 11;
    }

    public static String getCurrencySymbol(String str) {
        // Returns the first match: an HK dollar form, or a run of currency symbols and letters.
        // For example, "HK$12" gives "HK$", "¥30" gives "¥", and "USD 5" gives "USD". An empty
        // string is returned when nothing matches.
        String tmp = "(HK\\$|HKD|港币|[\\p{Sc}A-Za-z]+)";
        Pattern pattern = Pattern.compile(tmp);
        Matcher matcher = pattern.matcher(str);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }


    /**
     * 获取文件扩展名
     *
     * @param filePath
     * @return
     */
    public static String getExtensionName(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            int dot = filePath.lastIndexOf('.');
            // Requires a dot that is not the last character, so "a/b.tar.gz" gives "gz", while
            // both "name." and "README" give "".
            if ((dot > -1) && (dot < (filePath.length() - 1))) {
                return filePath.substring(dot + 1);
            }
        }
        return "";
    }

    /**
     * 获取"/ |\"分割的最后一个字符串
     *
     * @param filePath
     * @return
     */
    public static String getLastStrBySlashSplit(String filePath) {
        String[] spiltArray = filePath.split("[/\\\\]");
        // Splits on both slash kinds, so "a\\b/c.png" gives "c.png". Trailing empty pieces are
        // dropped by split, so "a/b/" gives "b". Input "/" yields an empty array, and the original
        // string is then returned.
        return spiltArray.length > 0 ? spiltArray[spiltArray.length - 1] : filePath;
    }

    /**
     * 判断是否包含prefixes中的一个前缀
     *
     * @param str
     * @param prefixes
     * @return
     */
    public static boolean startsWith(String str, String[] prefixes) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }

        // A missing or empty prefix list counts as a match for any non-empty string.
        if (prefixes == null || prefixes.length == 0) {
            return true;
        }

        for (int i = 0; i < prefixes.length; i++) {
            if (str.startsWith(prefixes[i])) {
                return true;
            }
        }
        return false;
    }
}
