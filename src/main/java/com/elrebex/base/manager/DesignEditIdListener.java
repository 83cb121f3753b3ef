/*
 * Handles the server reply that allocates ids for editing a design. The first id is the new works
 * id and the rest are design ids, one per content item in order. When the content is an existing
 * works, its resources are copied from the works data root to the edit data root, and an
 * EditContent pointing at data.json and images under each design id is reported at once. Otherwise
 * each item's JSON and splice JSON URLs are downloaded through
 * EditManager.downloadEditAllJsonDatas, and DesignEditCallback builds the result. Every failure
 * path reports false with null.
 */
package com.elrebex.base.manager;

import android.text.TextUtils;

import com.elrebex.base.Callback;
import com.elrebex.base.Const;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.model.DesignContent;
import com.elrebex.base.model.DesignContentItem;
import com.elrebex.base.model.DesignIDDetail;
import com.elrebex.base.model.DesignWorksContent;
import com.elrebex.base.model.EditContent;
import com.elrebex.base.model.EditContentItem;
import com.elrebex.base.util.PathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class DesignEditIdListener extends ApiListener<BaseResponse<DesignIDDetail>> {

    final EditManager editManager;
    final long userId;
    final DesignContent designContent;
    final Callback.OnComplete2 callback;

    DesignEditIdListener(EditManager editManager, long userId, DesignContent designContent, Callback.OnComplete2 callback) {
        this.editManager = editManager;
        this.userId = userId;
        this.designContent = designContent;
        this.callback = callback;
    }

    @Override
    public void onCompleted() {
        super.onCompleted();
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        this.callback.onComplete(false, null);
    }

    @Override
    public void onResponse(BaseResponse<DesignIDDetail> response) {
        if (response != null && response.isSucceed()) {
            List<Long> idList = response.getResult().idList;
            long worksId = idList.get(0);
            List<Long> designIDList = new ArrayList<>();
            // Copies every id after the first into a separate list, so it no longer depends on the
            // response list. For example, ids [10, 11, 12] give works id 10 and design ids [11,
            // 12].
            designIDList.addAll(idList.subList(1, idList.size()));
            String worksRootPath = PathUtil.getDesignWorksPath(Const.DESIGN_DATA_EDIT_PATH, userId, worksId);

            if (designContent instanceof DesignWorksContent) {
                // 直接从现有作品编辑并拷贝原图
                boolean result = editManager.copyEditResourceImpl(userId, worksId, Const.DESIGN_DATA_WORKS_PATH, Const.DESIGN_DATA_EDIT_PATH);
                // If the copy fails, nothing is built and the outer callback gets false with null.
                if (!result) {
                    this.callback.onComplete(false, null);
                    return;
                }
                List<EditContentItem> itemList = new ArrayList<>();
                for (int i = 0; i < designContent.getItemList().size(); ++i) {
                    DesignContentItem contentItem = (DesignContentItem) designContent.getItemList().get(i);
                    // Paths are the works root followed by the design id, a separator, then
                    // data.json or images.
                    String designJsonPath = worksRootPath + designIDList.get(i) + File.separator + "data.json";
                    String imageResPath = worksRootPath + designIDList.get(i) + File.separator + "images";

                    // Items edited from an existing works get an empty splice JSON path.
                    EditContentItem item = new EditContentItem(designIDList.get(i), contentItem.getTypeTemplateID(), designJsonPath, "", imageResPath, contentItem.getImageURL());
                    itemList.add(item);
                }

                this.callback.onComplete(true, new EditContent(worksId,
                        designContent.getTemplateID(),
                        userId,
                        designContent.getName(),
                        designContent.getSizeType(),
                        designContent.getWidth(),
                        designContent.getHeight(),
                        designContent.getWidthMM(),
                        designContent.getHeightMM(),
                        designContent.getBleedMM(),
                        designContent.getResDomain(),
                        designContent.isVip(),
                        designContent.isBuy(),
                        itemList));
            } else {
                List<String> jsonUrlList = new ArrayList<>();
                List<String> spliceUrlList = new ArrayList<>();
                // Items with an empty JSON URL are skipped, and a missing splice URL becomes "",
                // so both URL lists keep the same length and item order.
                for (DesignContentItem item : designContent.getItemList()) {
                    if (!TextUtils.isEmpty(item.getJsonURL())) {
                        jsonUrlList.add(item.getJsonURL());
                        spliceUrlList.add(TextUtils.isEmpty(item.getSpliceJsonURL()) ? "" : item.getSpliceJsonURL());
                    }
                }
                // Each design id needs exactly one JSON URL. If items were skipped the counts
                // differ, and the edit fails with false and null instead of starting a download.
                if (jsonUrlList.size() == designIDList.size()) {
                    editManager.downloadEditAllJsonDatas(worksRootPath, designIDList, jsonUrlList, spliceUrlList, new DesignEditCallback(this, designIDList, worksRootPath, worksId));
                } else {
                    this.callback.onComplete(false, null);
                }
            }
        } else {
            this.callback.onComplete(false, null);
        }
    }

}
