/*
 * Completes editing of a design once its JSON files are downloaded. For each content item it
 * combines the design id, the downloaded JSON path and the splice JSON path at the same index into
 * an EditContentItem. It then reports an EditContent built from the listener's DesignContent.
 * Index i must mean the same design in all four lists, which DesignEditIdListener keeps by passing
 * the design ids in item order after the works id. On failure the works folder is removed and the
 * outer callback gets false with null.
 */
package com.elrebex.base.manager;

import com.elrebex.base.Callback;
import com.elrebex.base.model.DesignContentItem;
import com.elrebex.base.model.EditContent;
import com.elrebex.base.model.EditContentItem;
import com.elrebex.base.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class DesignEditCallback implements Callback.OnComplete3<Boolean, List<String>, List<String>> {

    final DesignEditIdListener listener;
    /**
     * Raw list of design ids, one per content item in order; each entry is cast to long when read.
     */
    final List designIDList;
    final String worksRootPath;
    final long worksId;
    DesignEditCallback(DesignEditIdListener listener, List designIDList, String worksRootPath, long worksId) {
        this.listener = listener;
        this.designIDList = designIDList;
        this.worksRootPath = worksRootPath;
        this.worksId = worksId;
    }

    @Override
    public void onComplete(Boolean result, List<String> jsonPathList, List<String> spliceJsonPathList) {
        if (result) {
            List<EditContentItem> itemList = new ArrayList<>();
            for (int i = 0; i < listener.designContent.getItemList().size(); ++i) {
                long designId = (long) designIDList.get(i);
                String designJsonPath = jsonPathList.get(i);
                String spliceJsonPath = spliceJsonPathList.get(i);
                DesignContentItem contentItem = (DesignContentItem) listener.designContent.getItemList().get(i);
                // worksRootPath is joined to the design id with no separator added, so design 42
                // gives worksRootPath + "42" + separator + "images".
                String resRootPath = worksRootPath + designId + File.separator + "images";

                EditContentItem item = new EditContentItem(designId, contentItem.getTypeTemplateID(), designJsonPath, spliceJsonPath, resRootPath, contentItem.getImageURL());
                itemList.add(item);
            }
            this.listener.callback.onComplete(true, new EditContent(worksId,
                    listener.designContent.getTemplateID(),
                    listener.userId,
                    listener.designContent.getName(),
                    listener.designContent.getSizeType(),
                    listener.designContent.getWidth(),
                    listener.designContent.getHeight(),
                    listener.designContent.getWidthMM(),
                    listener.designContent.getHeightMM(),
                    listener.designContent.getBleedMM(),
                    listener.designContent.getResDomain(),
                    listener.designContent.isVip(),
                    listener.designContent.isBuy(),
                    itemList));
        } else {
            FileUtil.deleteDirOrFile(worksRootPath);
            listener.callback.onComplete(false, null);
        }
    }

}
