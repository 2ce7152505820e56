package com.fenvetra.ee.agent.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Queue;

/** A bounded cache that listens to a property, held weakly, with the listener queue it sits in. */
class WeakListenerRef extends WeakReference<BoundedTransactionCache> {

    private final Queue<WeakListenerRef> ownerQueue;

    WeakListenerRef(BoundedTransactionCache listener, Queue<WeakListenerRef> ownerQueue, ReferenceQueue<BoundedTransactionCache> collected) {
        super(listener, collected);
        this.ownerQueue = ownerQueue;
    }

    Queue<WeakListenerRef> getOwnerQueue() {
        return ownerQueue;
    }

    @Override
    public String toString() {
        return "listener " + get();
    }
}
