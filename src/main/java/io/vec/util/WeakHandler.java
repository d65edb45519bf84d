package io.vec.util;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * A Handler that holds its owner weakly, so queued messages do not keep it alive. Subclasses
 * override handleMessage and drop the message when getReference() returns null.
 */
public class WeakHandler<T> extends Handler {
    private final WeakReference<T> reference;

    public WeakHandler(T reference) {
        super();
        this.reference = new WeakReference<T>(reference);
    }

    public WeakHandler(T reference, Looper looper) {
        super(looper);
        this.reference = new WeakReference<T>(reference);
    }

    public T getReference() {
        return reference.get();
    }
}
