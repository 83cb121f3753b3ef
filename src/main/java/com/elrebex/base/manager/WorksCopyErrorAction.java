package com.elrebex.base.manager;

import rx.functions.Action1;

class WorksCopyErrorAction implements Action1<Throwable> {

    final EditManagerClosure17 listener;

    WorksCopyErrorAction(EditManagerClosure17 listener) {
        this.listener = listener;
    }

    @Override
    public void call(Throwable throwable) {
        listener.callback.onComplete(null);
    }

}
