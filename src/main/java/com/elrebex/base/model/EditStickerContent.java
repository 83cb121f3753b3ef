/*
 * A LitePal-stored sticker record that can be saved and deleted by its sticker id.
 */
package com.elrebex.base.model;

import java.io.Serializable;

import org.litepal.LitePal;
import org.litepal.crud.LitePalSupport;

/**
 * 元件
 */
@SuppressWarnings("serial")
public class EditStickerContent extends LitePalSupport implements Serializable
{
    public long time;           // 保存时间
    public long stickyId;       // 元件ID
    public String imgUrl;   // 预览图
    public long stickyTagId;     // 标签ID
    public int isVip;         // 是否是vip专用
    public int width;
    public int height;
    public int isBuy;           // 是否已购买

    public void saveToDB()
    {
        // time is restamped on every save, so it records the latest save rather than the first.
        this.time = System.currentTimeMillis();
        saveOrUpdate("stickyId=?", String.valueOf(stickyId));
    }

    public void deleteFromDB()
    {
        // Deletes all rows with this stickyId; time and other fields play no part.
        LitePal.deleteAll(EditStickerContent.class, "stickyId=?", String.valueOf(stickyId));
    }
}
