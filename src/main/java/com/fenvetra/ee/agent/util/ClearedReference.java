package com.fenvetra.ee.agent.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/** Weak reference to a cached value that keeps its key, so that the cache can drop the entry once the value is collected. */
class ClearedReference extends WeakReference<Object> {

    final Object key;

    @SuppressWarnings("unchecked")
    ClearedReference(Object value, ReferenceQueue queue, Object key) {
        super(value, queue);
        this.key = key;
    }
}
