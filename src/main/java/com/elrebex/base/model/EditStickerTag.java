/*
 * A serializable sticker tag with id, icon URL and name, plus a fixed negative tag id.
 */
package com.elrebex.base.model;

import java.io.Serializable;

public class EditStickerTag implements Serializable
{
    public static long ID_RECENT = -1;

    public long stickyTagId;
    public String imgUrl;
    public String name;
}
