/*
 * Stores one AI painting result as a LitePal database row keyed by uuid, together with its owner,
 * style, prompt, reference and output paths, pixel size and creation time.
 */
package com.elrebex.base.model;

import java.io.Serializable;

import org.litepal.LitePal;
import org.litepal.crud.LitePalSupport;

/**
 * AI绘画记录
 */
public class AIPaintingRecord extends LitePalSupport implements Serializable {
    public String uuid;
    public long userId;
    //风格，根据样式设置决定
    public int style;
    //提示词
    public String prompt;
    //参考图地址，没有则为null，可能为网络地址或者本地路径
    public String referencePath;
    //生成的图片本地地址
    public String imagePath;
    //宽
    public int width;
    //高
    public int height;
    public long time;

    public AIPaintingRecord() {
    }

    public AIPaintingRecord(String uuid, long userId, int style, String prompt, String referencePath, String imagePath, int width, int height) {
        this.uuid = uuid;
        this.userId = userId;
        this.style = style;
        this.prompt = prompt;
        this.referencePath = referencePath;
        this.imagePath = imagePath;
        this.width = width;
        this.height = height;
        // Holds the moment of construction in epoch milliseconds, not the moment the record is
        // saved.
        this.time = System.currentTimeMillis();
    }

    public void deleteFromDB() {
        // Deletes every row whose uuid matches, so if the uuid is duplicated, all matching rows
        // are removed.
        LitePal.deleteAll(AIPaintingRecord.class, "uuid=?", uuid);
    }

    public void saveToDB() {
        // Updates the rows that match this uuid if any exist, and otherwise inserts a new row, so
        // saving twice does not create a second record.
        this.saveOrUpdate("uuid=?", uuid);
    }

}
