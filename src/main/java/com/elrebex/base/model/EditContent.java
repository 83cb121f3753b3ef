/*
 * Holds one local design work as a LitePal-stored record with its list of per-page items, and
 * converts it to and from the cloud DesignWorksContent shape. fromWorksContent builds local file
 * paths for each cloud item under a work directory. toWorksContent reads each item's JSON file
 * back to fill page sizes and pick a cover. State changes, saves and deletes go through
 * updateState, saveToDB and deleteFromDB, which write the work row keyed by worksId and then each
 * item row keyed by designId.
 */
package com.elrebex.base.model;

import android.text.TextUtils;

import com.elrebex.base.edit.model.CanvasModel;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.PathUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;
import org.litepal.crud.LitePalSupport;

@SuppressWarnings("serial")
public class EditContent extends LitePalSupport implements Serializable
{
    /**
     * Stored in state and sent to the cloud as editState; updateState compares against them by
     * plain equality.
     */
    public final static int STATE_NULL = 0;       // 未编辑
    public final static int STATE_EDITING = 1;    // 编辑中
    public final static int STATE_COMPLETED = 2;  // 已完成

    /**
     * Stored in sizeUnit and exchanged with the cloud as sizeType.
     */
    public final static int SIZE_UNIT_PX = 1;    // px 单位
    public final static int SIZE_UNIT_MM = 2;    // mm 单位

    /**
     * File names meant to sit in an item's concrete directory; only data.json is used by the
     * conversions here.
     */
    public final static String EDIT_JSON_FILE_NAME = "data.json";
    public final static String SPLICE_JSON_FILE_NAME = "splice.json";
    public final static String THUMB_PNG_FILE_NAME = "thumb.png";
    public final static String THUMB_JPG_FILE_NAME = "thumb.jpg";

    public long worksId;        // 作品ID
    public long templateId;     // 模板ID
    public long userId;         // 用户ID（创建作品的用户）
    public String name;         // 作品名称
    public int width;           // 作品宽度（单位px）
    public int height;          // 作品高度（单位px）
    public int mmWidth;         // 作品宽度（单位毫米）
    public int mmHeight;        // 作品高度（单位毫米）
    public int mmBleed;         // 作品出血（单位毫米）
    public int sizeUnit;        // 作品尺寸单位（px/mm）
    /**
     * saveToDB and deleteFromDB walk this list to write or remove each item's own row; a null list
     * is skipped there and in toWorksContent.
     */
    public List<EditContentItem> itemList;   // 项目列表
    /**
     * Set to the current clock by the full constructor, then overwritten with the cloud
     * updatedTimeMillis in fromWorksContent.
     */
    public long time;           // 修改时间
    public int state;           // 编辑状态

    // 下面是模板内容信息
    public String resDomain;       // 资源域名

    public boolean isVipTemplate;   // 是否是VIP模板，默认非VIP模板
    public boolean isBuyTemplate; // 是否购买了付费模板


    public EditContent()
    {

    }

    /**
     * Stamps time with the current clock; state keeps its default of 0, STATE_NULL, until set
     * elsewhere, and imgDomain is kept as resDomain.
     */
    public EditContent(long worksId, long templateId, long userId, String name, int sizeUnit, int width, int height, int mmWidth, int mmHeight, int mmBleed,
                       String imgDomain, boolean isVipTemplate, boolean isBuyTemplate, List<EditContentItem> itemList)
    {
        this.worksId = worksId;
        this.templateId = templateId;
        this.userId = userId;
        this.name = name;
        this.sizeUnit = sizeUnit;
        this.width = width;
        this.height = height;
        this.mmWidth = mmWidth;
        this.mmHeight = mmHeight;
        this.mmBleed = mmBleed;
        this.resDomain = imgDomain;
        this.isVipTemplate = isVipTemplate;
        this.isBuyTemplate = isBuyTemplate;
        this.itemList = itemList;
        this.time = System.currentTimeMillis();
    }

    /**
     * 云端的作品转化EditContent
     */
    public static EditContent fromWorksContent(long userId, DesignWorksContent worksContent, String workDir)
    {
        // A work with no items yields null rather than an empty EditContent, so callers must check
        // the result.
        if(worksContent == null || worksContent.itemList == null || worksContent.itemList.isEmpty())
        {
            return null;
        }

        List<EditContentItem> itemList = new ArrayList<>();
        for(DesignWorksItem item : worksContent.itemList)
        {
            // Each item gets its own directory from work dir, user, work id and design id; the
            // JSON path and images folder are plain string concatenations onto it, with no
            // separator added.
            String concreteDir = PathUtil.getDesignConcretePath(workDir, userId, worksContent.userWorksId, item.designId);
            String jsonPath = concreteDir + EDIT_JSON_FILE_NAME;
            // Left empty because the cloud item carries no splice data.
            String spliceJsonPath = "";
            String resRootPath = concreteDir + "images";
            itemList.add(new EditContentItem(item.designId, item.typeTemplateId, jsonPath, spliceJsonPath, resRootPath, item.imgUrl));
        }

        // The cloud int flags become booleans by a non-zero test, so 1 or any other non-zero value
        // means true.
        EditContent editContent = new EditContent(worksContent.userWorksId, worksContent.templateId, userId,
                worksContent.name, worksContent.sizeType, worksContent.width, worksContent.height, worksContent.mmWidth, worksContent.mmHeight, worksContent.mmBleed,
                worksContent.imgDomain, worksContent.isVipTemplate != 0, worksContent.isBuyTemplate != 0, itemList);
        editContent.time = worksContent.updatedTimeMillis;
        editContent.state = worksContent.editState;
        return editContent;
    }

    /**
     * 转化为云端需要的作品内容
     */
    public DesignWorksContent toWorksContent()
    {
        DesignWorksContent worksContent = new DesignWorksContent();
        worksContent.userWorksId = worksId;
        worksContent.templateId = templateId;
        worksContent.userId = userId;
        worksContent.type = 1;
        worksContent.name = name;
        worksContent.sizeType = sizeUnit;
        worksContent.width = width;
        worksContent.height = height;
        worksContent.mmWidth = mmWidth;
        worksContent.mmHeight = mmHeight;
        worksContent.mmBleed = mmBleed;
        worksContent.imgDomain = resDomain;
        worksContent.isVipTemplate = isVipTemplate ? 1 : 0;
        worksContent.isBuyTemplate = isBuyTemplate ? 1 : 0;
        worksContent.updatedTimeMillis = time;
        worksContent.editState = state;
        // When itemList is null, neither the cloud itemList nor cover is assigned here.
        if(itemList != null)
        {
            worksContent.itemList = new ArrayList<>();
            for(EditContentItem editContentItem : itemList)
            {
                // 判断文件是否存在，不存在了就不添加了
                if(!FileUtil.isFileExist(editContentItem.jsonPath))
                {
                    continue;
                }

                // Items whose JSON is gone or fails to parse are dropped, so the cloud list can be
                // shorter than itemList; three items with one bad file yield two.
                CanvasModel canvasModel = CanvasModel.parseFromJsonFile(editContentItem.jsonPath);
                if(canvasModel == null)
                {
                    continue;
                }

                DesignWorksItem worksItem = new DesignWorksItem();
                worksItem.imgUrl = editContentItem.thumbURI;
                worksItem.designId = editContentItem.designId;
                worksItem.typeTemplateId = editContentItem.typeTemplateId;
                // jsonUrl receives the local file path, not a remote address.
                worksItem.jsonUrl = editContentItem.jsonPath;
                // Page size comes from the parsed canvas, not from the work's own width and
                // height.
                worksItem.width = canvasModel.data.width;
                worksItem.height = canvasModel.data.height;
                worksContent.itemList.add(worksItem);

                // The cover is the first kept item with a non-empty thumbnail; later items never
                // replace it.
                if(TextUtils.isEmpty(worksContent.cover) && !TextUtils.isEmpty(worksItem.imgUrl))
                {
                    worksContent.cover = worksItem.imgUrl;
                }
            }
        }

        return worksContent;
    }

    public void updateState(int newState, boolean updateToDB)
    {
        // An unchanged state returns before any database write, even when updateToDB is true.
        if (state == newState)
        {
            return;
        }
        this.state = newState;
        if (updateToDB)
        {
            saveToDB();
        }
    }

    public void saveToDB()
    {
        // LitePal updates the row whose worksId matches or inserts a new one, so two objects with
        // the same worksId share one row.
        saveOrUpdate("worksId=?", String.valueOf(worksId));
        if(itemList != null)
        {
            for(EditContentItem editContentItem : itemList)
            {
                // Items are saved as separate rows keyed by their own designId.
                editContentItem.saveToDB();
            }
        }
    }

    public void deleteFromDB()
    {
        // Deletes every work row with this worksId, then each listed item row; item rows not in
        // itemList stay in the table.
        LitePal.deleteAll(EditContent.class, "worksId=?", String.valueOf(worksId));
        if(itemList != null)
        {
            for(EditContentItem editContentItem : itemList)
            {
                editContentItem.deleteFromDB();
            }
        }
    }
}
