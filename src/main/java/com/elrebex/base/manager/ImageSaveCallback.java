/*
 * Finishes saving an image as a new works once its edit JSON has been written. On success it wraps
 * the JSON path into a one-item EditContent whose unit, pixel size, millimetre size and bleed come
 * from the ImageSaveIdListener that created it, with the VIP and bought flags both false. On
 * failure it deletes the works folder and reports false with null.
 */
package com.elrebex.base.manager;

import com.elrebex.base.Callback;
import com.elrebex.base.model.EditContent;
import com.elrebex.base.model.EditContentItem;
import com.elrebex.base.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

class ImageSaveCallback implements Callback.OnComplete2<Boolean, String> {

    final ImageSaveIdListener listener;
    final long designId;
    final long worksId;
    final String imgDomain;
    final String worksRootPath;

    ImageSaveCallback(ImageSaveIdListener listener, long designId, long worksId, String imgDomain, String worksRootPath) {
        this.listener = listener;
        this.designId = designId;
        this.worksId = worksId;
        this.imgDomain = imgDomain;
        this.worksRootPath = worksRootPath;
    }

    @Override
    public void onComplete(Boolean result, String jsonPath) {
        if (result) {
            // The image resource root is the JSON file's root path plus "images".
            String resRootPath = FileUtil.getFileRootPath(jsonPath) + "images";
            List<EditContentItem> itemList = new ArrayList<>();
            // The single item has type template id 0, no splice path and an empty image URL.
            itemList.add(new EditContentItem(designId, 0, jsonPath, "", resRootPath, ""));
            this.listener.callback.onComplete(true, new EditContent(worksId, 0,
                    this.listener.userId,
                    this.listener.editManager.getEditDefaultName(),
                    this.listener.sizeUnit,
                    this.listener.widthPx,
                    this.listener.heightPx,
                    this.listener.widthMM,
                    this.listener.heightMM,
                    this.listener.bleed,
                    imgDomain,
                    false,
                    false,
                    itemList));
        } else {
            // Removes the folder for the new works id so a failed write leaves no partial works
            // behind.
            FileUtil.deleteDirOrFile(worksRootPath);
            this.listener.callback.onComplete(false, null);
        }
    }

}
