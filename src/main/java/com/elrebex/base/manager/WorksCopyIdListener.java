/*
 * Handles the server reply that allocates ids for duplicating a works. On success it runs
 * WorksCopyMapper on an io thread to copy the folders and save the new record. It then delivers
 * the result on the Android main thread through WorksCopySuccessAction, or through
 * WorksCopyErrorAction if the chain throws. The outer callback gets the new DesignWorksContent, or
 * null on any failure.
 */
package com.elrebex.base.manager;

import com.elrebex.base.Callback;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.model.DesignIDDetail;
import com.elrebex.base.model.DesignWorksContent;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

class WorksCopyIdListener extends ApiListener<BaseResponse<DesignIDDetail>> {

    final EditManager editManager;
    final long userId;
    final DesignWorksContent worksContent;
    final Callback.OnComplete1 callback;

    WorksCopyIdListener(EditManager editManager, long userId, DesignWorksContent worksContent, Callback.OnComplete1 callback) {
        this.editManager = editManager;
        this.userId = userId;
        this.worksContent = worksContent;
        this.callback = callback;
    }

    @Override
    public void onCompleted() {
        super.onCompleted();
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        this.callback.onComplete(null);
    }

    @Override
    public void onResponse(BaseResponse<DesignIDDetail> response) {
        if (response != null && response.isSucceed()) {
            List<Long> idList = response.getResult().idList;
            // The emitted value is ignored by the mapper, so it only triggers one run. subscribeOn
            // keeps the file copying off the main thread, and observeOn brings the callback back
            // to it.
            Observable.just(null)
                    .subscribeOn(Schedulers.io())
                    .map(new WorksCopyMapper(this, idList))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new WorksCopySuccessAction(this), new WorksCopyErrorAction(this));
        } else {
            this.callback.onComplete(null);
        }
    }
}
