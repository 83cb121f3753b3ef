/*
 * Duplicates an existing works on disk and in the database. It loads the source works as an
 * EditContent and copies each design folder into a new folder named by the newly allocated ids. It
 * points each item's JSON, splice JSON, images and thumbnail paths at the copy and saves the
 * result as a new works record. It returns the new DesignWorksContent, or null if the id count is
 * wrong or a copy fails; after a failed copy the new works folder is also deleted.
 */
package com.elrebex.base.manager;

import com.elrebex.base.Const;
import com.elrebex.base.model.DesignWorksContent;
import com.elrebex.base.model.EditContent;
import com.elrebex.base.model.EditContentItem;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.PathUtil;

import java.io.IOException;
import java.util.List;

import rx.functions.Func1;

class WorksCopyMapper implements Func1<Object, DesignWorksContent> {

    final WorksCopyIdListener listener;
    final List idList;

    WorksCopyMapper(WorksCopyIdListener listener, List idList) {
        this.listener = listener;
        this.idList = idList;
    }

    @Override
    public DesignWorksContent call(Object obj) {
        EditContent editContent = EditContent.fromWorksContent(listener.userId, listener.worksContent, Const.DESIGN_DATA_WORKS_PATH);
        // first id is the new works id, the rest are one design id per item
        if (editContent.itemList.size() + 1 != idList.size()) {
            return null;
        }
        boolean copySuccess = true;
        long worksId = (long) idList.get(0);
        int idIndex = 1;
        // Each item takes the next id through idIndex. For example, ids [90, 91, 92] with two
        // items copy item 0 to design 91 and item 1 to design 92 under works 90.
        for (int i = 0; i < editContent.itemList.size(); i++) {
            EditContentItem item = editContent.itemList.get(i);
            long designId = (long) idList.get(idIndex++);
            String srcDesignPath = PathUtil.getDesignConcretePath(Const.DESIGN_DATA_WORKS_PATH, listener.userId, editContent.worksId, item.designId);
            String destDesignPath = PathUtil.getDesignConcretePath(Const.DESIGN_DATA_WORKS_PATH, listener.userId, worksId, designId);
            try {
                boolean result = FileUtil.copyDirectory(srcDesignPath, destDesignPath);
                if (!result) {
                    copySuccess = false;
                    break;
                }
            } catch (IOException e) {
                e.printStackTrace();
                copySuccess = false;
                break;
            }

            // An item's fields change only after its folder copied. After a failure the loop stops
            // and the partly changed EditContent is never saved.
            item.designId = designId;
            item.jsonPath = destDesignPath + "data.json";
            item.spliceJsonPath = destDesignPath + "splice.json";
            item.imageResRoot = destDesignPath + "images";
            // The thumbnail keeps its file name but now points into the copied design folder.
            item.thumbURI = destDesignPath + FileUtil.getFileNameWithSuffix(item.thumbURI);
        }
        DesignWorksContent worksContent = null;
        if (copySuccess) {
            editContent.worksId = worksId;
            editContent.time = System.currentTimeMillis();
            editContent.saveToDB();
            worksContent = editContent.toWorksContent();
        } else {
            String worksRootPath = PathUtil.getDesignWorksPath(Const.DESIGN_DATA_WORKS_PATH, listener.userId, worksId);
            FileUtil.deleteDirOrFile(worksRootPath);
        }

        return worksContent;
    }

}
