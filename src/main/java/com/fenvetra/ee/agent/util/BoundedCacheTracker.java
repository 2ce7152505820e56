package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.bounded.DropListener;
import org.apache.log4j.Logger;

import java.util.concurrent.atomic.AtomicLong;

/** Counts, for the whole agent, the elements that bounded collections refused, and logs each at debug level. */
class BoundedCacheTracker implements DropListener {

    private static final Logger LOG = Logger.getLogger(BoundedCacheTracker.class);
    private static final BoundedCacheTracker INSTANCE = new BoundedCacheTracker();

    private final AtomicLong dropped = new AtomicLong();

    static BoundedCacheTracker getInstance() {
        return INSTANCE;
    }

    public void elementDropped(Object element) {
        long count = dropped.incrementAndGet();
        if (LOG.isDebugEnabled()) {
            LOG.debug("bounded collection refused element " + count + ": " + element);
        }
    }
}
