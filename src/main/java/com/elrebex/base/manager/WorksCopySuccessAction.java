/*
 * Passes the mapper's result to the WorksCopyIdListener's outer callback; it is null when the id
 * count was wrong or a copy failed.
 */
package com.elrebex.base.manager;

import com.elrebex.base.model.DesignWorksContent;

import rx.functions.Action1;

class WorksCopySuccessAction implements Action1<DesignWorksContent> {

    final WorksCopyIdListener listener;

    WorksCopySuccessAction(WorksCopyIdListener listener) {
        this.listener = listener;
    }

    @Override
    public void call(DesignWorksContent designWorksContent) {
        listener.callback.onComplete(designWorksContent);
    }

}
