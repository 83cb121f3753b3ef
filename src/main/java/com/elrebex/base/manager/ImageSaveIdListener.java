/*
 * Handles the server reply that allocates ids for saving an image as a new works. It takes the
 * first id as the works id and the second as the design id, and builds the works folder path under
 * the edit data root. It then asks EditManager.saveEditJsonDatas to write the image data using the
 * stored dependType, pixel size, image path, bitmap and alpha flag. The size unit, millimetre size
 * and bleed are not used here; ImageSaveCallback reads them into the result. Errors and
 * unsuccessful responses report false with null.
 */
package com.elrebex.base.manager;

import android.graphics.Bitmap;

import com.elrebex.base.Callback;
import com.elrebex.base.Const;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.model.DesignIDDetail;
import com.elrebex.base.util.PathUtil;

import java.util.List;

class ImageSaveIdListener extends ApiListener<BaseResponse<DesignIDDetail>> {

    final EditManager editManager;
    final long userId;
    final int dependType;
    final int widthPx;
    final int heightPx;
    final String imagePath;
    final Bitmap imageBitmap;
    final boolean bitmapHasAlpha;
    /**
     * Gets (true, EditContent) from ImageSaveCallback on success, or (false, null) from any
     * failure.
     */
    final Callback.OnComplete2 callback;
    final int sizeUnit;
    final int widthMM;
    final int heightMM;
    final int bleed;

    ImageSaveIdListener(EditManager editManager, long userId, int dependType, int widthPx, int heightPx, String imagePath, Bitmap imageBitmap, boolean bitmapHasAlpha, Callback.OnComplete2 callback, int sizeUnit, int widthMM, int heightMM, int bleed) {
        this.editManager = editManager;
        this.userId = userId;
        this.dependType = dependType;
        this.widthPx = widthPx;
        this.heightPx = heightPx;
        this.imagePath = imagePath;
        this.imageBitmap = imageBitmap;
        this.bitmapHasAlpha = bitmapHasAlpha;
        this.callback = callback;
        this.sizeUnit = sizeUnit;
        this.widthMM = widthMM;
        this.heightMM = heightMM;
        this.bleed = bleed;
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
            long worksId = idList.get(0);
            // Only the first two ids are read. For example, [700, 701] gives works id 700 and
            // design id 701.
            long designId = idList.get(1);
            String worksRootPath = PathUtil.getDesignWorksPath(Const.DESIGN_DATA_EDIT_PATH, userId, worksId);

            this.editManager.saveEditJsonDatas(
                    worksRootPath,
                    designId,
                    this.dependType,
                    this.widthPx,
                    this.heightPx,
                    this.imagePath,
                    this.imageBitmap,
                    this.bitmapHasAlpha,
                    new ImageSaveCallback(this, designId, worksId, imgDomain, worksRootPath));
        } else {
            // An unsuccessful or null response stops here without touching the file system.
            this.callback.onComplete(false, null);
        }
    }

}
