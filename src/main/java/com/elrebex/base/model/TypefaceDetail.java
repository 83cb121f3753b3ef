/*
 * A font entry with name, image, file URL, VIP flag and PSD font name, plus a helper that takes
 * the file's base name.
 */
package com.elrebex.base.model;

import android.text.TextUtils;

import java.io.Serializable;

public class TypefaceDetail implements Serializable
{
    public long typefaceId;
    public String name;
    public String imgUrl;
    public String fileUrl;
    public int isVip;
    public String psdTypefaceName;

    public String getTypefaceFileName()
    {
        if(TextUtils.isEmpty(fileUrl))
        {
            return "";
        }

        // Takes the text between the last slash and the last dot, so fonts/abc.ttf gives abc; with
        // no dot, or a dot before the last slash, substring throws and the catch returns an empty
        // string.
        int start = fileUrl.lastIndexOf("/") + 1;
        int end = fileUrl.lastIndexOf(".");

        try
        {
            return fileUrl.substring(start, end);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return "";
    }
}
