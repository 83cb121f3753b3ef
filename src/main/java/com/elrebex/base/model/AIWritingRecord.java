/*
 * Stores one AI writing result as a LitePal database row keyed by uuid, together with the owner,
 * the config id, the feature name, the keyword, the prompt, the generated text and the creation
 * time.
 */
package com.elrebex.base.model;

import java.io.Serializable;

import org.litepal.LitePal;
import org.litepal.crud.LitePalSupport;

/**
 * AI文字记录
 */
public class AIWritingRecord extends LitePalSupport implements Serializable {
    public String uuid;
    public long userId;
    //配置id
    public int configId;
    //所选择的功能名称
    public String name;
    //用户输入的关键字，适用于文章续写(只写入新的关键字)，如果是文字球，则没有关键字
    public String keyword;
    //提示词，适用于文字球和文章生成，文章续写时保存拼接完整的提示词
    public String prompt;
    //作文内容
    public String resultContent;
    //创建时间
    public long time;

    public AIWritingRecord() {
    }

    public AIWritingRecord(String uuid, long userId, int configId, String name, String keyword, String prompt, String resultContent) {
        this.uuid = uuid;
        this.userId = userId;
        this.configId = configId;
        this.name = name;
        this.keyword = keyword;
        this.prompt = prompt;
        this.resultContent = resultContent;
        // Records the moment of construction in epoch milliseconds, so saving the record later
        // does not change it.
        this.time = System.currentTimeMillis();
    }

    public void deleteFromDB() {
        // Removes every row with this uuid, so all duplicates go at once.
        LitePal.deleteAll(AIWritingRecord.class, "uuid=?", uuid);
    }

    public void saveToDB() {
        // Updates the existing row with this uuid, or inserts one if none matches.
        this.saveOrUpdate("uuid=?", uuid);
    }

}
