/*
 * Reports a failed works copy by passing null to the WorksCopyIdListener's outer callback, as the
 * listener itself does on errors.
 */
package com.elrebex.base.manager;

import rx.functions.Action1;

class WorksCopyErrorAction implements Action1<Throwable> {

    final WorksCopyIdListener listener;

    WorksCopyErrorAction(WorksCopyIdListener listener) {
        this.listener = listener;
    }

    @Override
    public void call(Throwable throwable) {
        listener.callback.onComplete(null);
    }

}
