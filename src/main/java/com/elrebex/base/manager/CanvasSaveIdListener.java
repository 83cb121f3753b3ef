/*
 * Handles the server reply that allocates ids for saving a canvas. The first returned id becomes
 * the works id and the second the design id. A works folder path is built from the edit data root,
 * the user and the works id, and the canvas model goes to EditManager.saveEditJsonDatas with a
 * CanvasSaveCallback that completes the save. An error or an unsuccessful response ends the flow
 * by calling the outer callback with false and null.
 */
package com.elrebex.base.manager;

import com.elrebex.base.Callback;
import com.elrebex.base.Const;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.edit.model.CanvasModel;
import com.elrebex.base.model.DesignIDDetail;
import com.elrebex.base.util.PathUtil;

import java.util.List;

class CanvasSaveIdListener extends ApiListener<BaseResponse<DesignIDDetail>> {

    final EditManager editManager;
    final long userId;
    final CanvasModel modelData;
    /**
     * Gets (true, EditContent) from CanvasSaveCallback on success, or (false, null) from any
     * failure path.
     */
    final Callback.OnComplete2 callback;
    final boolean isVipData;

    CanvasSaveIdListener(EditManager editManager, long userId, CanvasModel modelData, Callback.OnComplete2 callback, boolean isVipData) {
        this.editManager = editManager;
        this.userId = userId;
        this.modelData = modelData;
        this.callback = callback;
        this.isVipData = isVipData;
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
            String imgDomain = response.getResult().imgDomain;
            // The id list must hold at least two entries. For example, [500, 501] gives works id
            // 500 and design id 501.
            long worksId = idList.get(0);
            long designId = idList.get(1);
            String worksRootPath = PathUtil.getDesignWorksPath(Const.DESIGN_DATA_EDIT_PATH, userId, worksId);

            this.editManager.saveEditJsonDatas(
                    worksRootPath,
                    designId,
                    modelData,
                    new CanvasSaveCallback(this, designId, worksId, imgDomain, worksRootPath));
        } else {
            this.callback.onComplete(false, null);
        }
    }

}
