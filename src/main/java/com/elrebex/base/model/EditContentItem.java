/*
 * A LitePal-stored, serializable record for one page of a work: its design and template ids,
 * thumbnail, and local paths to its edit JSON, splice JSON and image folder. EditContent creates
 * these and saves or deletes them through the two methods here.
 */
package com.elrebex.base.model;

import java.io.Serializable;

import org.litepal.LitePal;
import org.litepal.crud.LitePalSupport;

/**
 * 与DesignWorksItem类似
 */

@SuppressWarnings("serial")
public class EditContentItem extends LitePalSupport implements Serializable
{
    public long designId;       // 设计稿ID
    public long typeTemplateId; // 设计稿模板ID
    public String thumbURI;    // 预览图
    public String jsonPath;     // 编辑对应的json文件路径，带文件名
    public String spliceJsonPath;   // 保存拼图的json内容信息路径，带文件名
    public String imageResRoot;     // 图片资源文件夹根目录

    public EditContentItem()
    {

    }

    public EditContentItem(long designId, long typeTemplateId, String jsonPath, String spliceJsonPath, String imageResRoot, String thumbURI)
    {
        this.designId = designId;
        this.typeTemplateId = typeTemplateId;
        this.jsonPath = jsonPath;
        this.spliceJsonPath = spliceJsonPath;
        this.imageResRoot = imageResRoot;
        this.thumbURI = thumbURI;
    }

    public void saveToDB()
    {
        // Upserts by designId, so items sharing a designId overwrite one row.
        saveOrUpdate("designId=?", String.valueOf(designId));
    }

    public void deleteFromDB()
    {
        // Removes all rows with this designId, whatever their other fields.
        LitePal.deleteAll(EditContentItem.class, "designId=?", String.valueOf(designId));
    }
}
