/*
 * Finishes a canvas save once the edit JSON has been written. On success it wraps the saved file
 * into a one-item EditContent sized from the listener's canvas model and passes it to the
 * listener's outer callback. On failure it deletes the works folder and reports false with null.
 * It reads the user id, edit manager, canvas model, VIP flag and outer callback from the
 * CanvasSaveIdListener that created it.
 */
package com.elrebex.base.manager;

import com.elrebex.base.Callback;
import com.elrebex.base.model.EditContent;
import com.elrebex.base.model.EditContentItem;
import com.elrebex.base.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

class CanvasSaveCallback implements Callback.OnComplete2<Boolean, String> {

    final CanvasSaveIdListener listener;
    final long designId;
    final long worksId;
    final String imgDomain;
    final String worksRootPath;

    CanvasSaveCallback(CanvasSaveIdListener listener, long designId, long worksId, String imgDomain, String worksRootPath) {
        this.listener = listener;
        this.designId = designId;
        this.worksId = worksId;
        this.imgDomain = imgDomain;
        this.worksRootPath = worksRootPath;
    }

    @Override
    public void onComplete(Boolean result, String jsonPath) {
        if (result) {
            // The image resource folder sits beside the JSON file: the JSON path's root plus
            // "images".
            String resRootPath = FileUtil.getFileRootPath(jsonPath) + "images";
            List<EditContentItem> itemList = new ArrayList<>();
            itemList.add(new EditContentItem(designId, 0, jsonPath, "", resRootPath, ""));

            int width = this.listener.modelData.data.width;
            int height = this.listener.modelData.data.height;

            // Element 0 is passed on as the millimetre width and element 1 as the millimetre
            // height.
            int[] mmSize = this.listener.editManager.convertEditSizePxToMM(width, height);

            this.listener.callback.onComplete(true, new EditContent(worksId, 0,
                    this.listener.userId,
                    this.listener.editManager.getEditDefaultName(),
                    1,
                    width,
                    height,
                    mmSize[0],
                    mmSize[1],
                    0,
                    imgDomain,
                    this.listener.isVipData,
                    false,
                    itemList));
        } else {
            // A failed write leaves no usable works, so the folder for the new works id is removed
            // before failure is reported.
            FileUtil.deleteDirOrFile(worksRootPath);
            this.listener.callback.onComplete(false, null);
        }
    }

}
