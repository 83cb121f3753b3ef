/*
 * Handles the server reply that allocates new design ids for switching an EditContent to another
 * template. It collects each template item's JSON URL and splice URL. When there is one JSON URL
 * per returned id, it downloads them all into the works folder, and a TemplateDownloadCallback
 * rewrites the EditContent. That callback reads this listener's fields. Errors, unsuccessful
 * responses and count mismatches report false.
 */
package com.elrebex.base.manager;

import android.text.TextUtils;

import com.elrebex.base.Callback;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.model.DesignIDDetail;
import com.elrebex.base.model.DesignTemplateContent;
import com.elrebex.base.model.DesignTemplateItem;
import com.elrebex.base.model.EditContent;

import java.util.ArrayList;
import java.util.List;

class TemplateUpdateIdListener extends ApiListener<BaseResponse<DesignIDDetail>> {

    final EditManager editManager;
    final DesignTemplateContent templateContent;
    final String worksRootPath;
    final EditContent editContent;
    final boolean isSaveToDB;
    final Callback.OnComplete1 callback;

    TemplateUpdateIdListener(EditManager editManager, DesignTemplateContent templateContent, String worksRootPath, EditContent editContent, boolean isSaveToDB, Callback.OnComplete1 callback) {
        this.editManager = editManager;
        this.templateContent = templateContent;
        this.worksRootPath = worksRootPath;
        this.editContent = editContent;
        this.isSaveToDB = isSaveToDB;
        this.callback = callback;
    }

    @Override
    public void onCompleted() {
        super.onCompleted();
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        this.callback.onComplete(false);
    }

    @Override
    public void onResponse(BaseResponse<DesignIDDetail> response) {
        if (response != null && response.isSucceed()) {
            // Unlike the other id replies, every id here is a design id, because editContent keeps
            // its works id. A template with three JSON items needs three ids.
            List<Long> idList = response.getResult().idList;
            List<String> jsonUrlList = new ArrayList<>();
            List<String> spliceUrlList = new ArrayList<>();
            for (DesignTemplateItem item : templateContent.itemList) {
                if (!TextUtils.isEmpty(item.jsonUrl)) {
                    jsonUrlList.add(item.jsonUrl);
                    spliceUrlList.add(TextUtils.isEmpty(item.spliceJsonUrl) ? "" : item.spliceJsonUrl);
                }
            }
            // Template items with empty JSON URLs were dropped above, so a mismatch means the ids
            // cannot be paired one to one and the update is abandoned.
            if (jsonUrlList.size() == idList.size()) {
                editManager.downloadEditAllJsonDatas(worksRootPath, idList, jsonUrlList, spliceUrlList, new TemplateDownloadCallback(this, idList));
            } else {
                this.callback.onComplete(false);
            }
        } else {
            this.callback.onComplete(false);
        }
    }

}
