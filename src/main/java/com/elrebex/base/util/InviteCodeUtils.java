/*
 * Recognises invite codes in two formats and extracts the part after the separator, returning an
 * empty string when the code is not recognised or has nothing after it.
 */
package com.elrebex.base.util;

import android.text.TextUtils;

public class InviteCodeUtils
{
    /**
     * 返回空表示解析失败
     *
     * @param code
     * @return
     */
    public static String decodeInviteCode(String code)
    {
        if (isInviteCode(code))
        {
            // The # split serves the prefixed format; the underscore format has no #, so it falls
            // to the _ split, e.g. QNSJ_ABCD gives ABCD.
            String[] splits = code.split("#");
            if (splits.length > 1)
            {
                String decodeCode = splits[1];
                return decodeCode;
            } else
            {
                splits = code.split("_");
                if (splits.length > 1)
                {
                    String decodeCode1 = splits[1];
                    return decodeCode1;
                }
            }
        }
        return "";
    }

    public static boolean isInviteCode(String code)
    {
        if (!TextUtils.isEmpty(code) && code.startsWith("\u9752\u67e0\u8bbe\u8ba1#"))
        {
            return true;
        } else if (!TextUtils.isEmpty(code) && code.contains("QNSJ") && code.contains("_") && code.length() == 9)
        {
            return true;
        }
        return false;
    }
}
