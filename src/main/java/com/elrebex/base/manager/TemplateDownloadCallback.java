/*
 * Switches an existing EditContent to another template once the new template's JSON files are
 * downloaded. It deletes each old item's design folder and database record, then copies the
 * template's metadata and sizes onto the EditContent. Next it rebuilds the item list from the
 * template items, matched by index to the new design ids and downloaded paths. Finally it stamps
 * the time, saves to the database if asked, and reports true. A failed download reports false and
 * leaves the EditContent as it was.
 */
package com.elrebex.base.manager;

import com.elrebex.base.Callback;
import com.elrebex.base.model.DesignTemplateItem;
import com.elrebex.base.model.EditContentItem;
import com.elrebex.base.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class TemplateDownloadCallback implements Callback.OnComplete3<Boolean, List<String>, List<String>> {

    final TemplateUpdateIdListener listener;
    final List designIDList;
    TemplateDownloadCallback(TemplateUpdateIdListener listener, List designIDList) {
        this.listener = listener;
        this.designIDList = designIDList;
    }

    @Override
    public void onComplete(Boolean result, List<String> jsonPathList, List<String> spliceJsonPathList) {
        if (result) {
            // Old items are removed before itemList is replaced, while the EditContent keeps its
            // works id and folder.
            for (EditContentItem item : listener.editContent.itemList) {
                String designPath = listener.worksRootPath + item.designId + File.separator;
                FileUtil.deleteDirOrFile(designPath);
                item.deleteFromDB();
            }
            listener.editContent.templateId = listener.templateContent.templateId;
            listener.editContent.name = listener.templateContent.name;
            listener.editContent.resDomain = listener.templateContent.imgDomain;
            // The template stores these flags as integers; any non-zero value means true.
            listener.editContent.isVipTemplate = listener.templateContent.isVipTemplate != 0;
            listener.editContent.isBuyTemplate = listener.templateContent.isBuyTemplate != 0;
            listener.editContent.sizeUnit = listener.templateContent.sizeType;
            listener.editContent.width = listener.templateContent.width;
            listener.editContent.height = listener.templateContent.height;
            listener.editContent.mmWidth = listener.templateContent.mmWidth;
            listener.editContent.mmHeight = listener.templateContent.mmHeight;
            listener.editContent.mmBleed = listener.templateContent.mmBleed;
            listener.editContent.itemList = new ArrayList<>();
            for (int i = 0; i < listener.templateContent.itemList.size(); ++i) {
                DesignTemplateItem templateItem = listener.templateContent.itemList.get(i);
                // Image folders are the works root followed directly by the design id, then a
                // separator and "images".
                String imageResPath = listener.worksRootPath + designIDList.get(i) + File.separator + "images";
                listener.editContent.itemList.add(new EditContentItem((long) designIDList.get(i), templateItem.typeTemplateId, jsonPathList.get(i), spliceJsonPathList.get(i), imageResPath, templateItem.imgUrl));
            }
            // The time is set just before the optional save, so the stored record carries the
            // update time.
            listener.editContent.time = System.currentTimeMillis();
            if (listener.isSaveToDB) {
                listener.editContent.saveToDB();
            }
            listener.callback.onComplete(true);
        } else {
            listener.callback.onComplete(false);
        }
    }

}
