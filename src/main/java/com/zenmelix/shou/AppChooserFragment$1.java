package com.zenmelix.shou;

import java.util.List;

import rx.Observable;
import rx.Subscriber;

/**
 * Emits the launchable apps once; subscribed on an io thread, since the package manager query is
 * slow.
 */
class AppChooserFragment$1 implements Observable.OnSubscribe<List<AppChooserFragment$AppInfo>> {
    final AppChooserFragment this$0;

    AppChooserFragment$1(AppChooserFragment fragment) {
        this.this$0 = fragment;
    }

    @Override
    public void call(Subscriber<? super List<AppChooserFragment$AppInfo>> subscriber) {
        try {
            subscriber.onNext(this$0.loadApps());
            subscriber.onCompleted();
        } catch (RuntimeException e) {
            subscriber.onError(e);
        }
    }
}
