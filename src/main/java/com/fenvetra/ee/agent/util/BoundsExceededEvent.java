package com.fenvetra.ee.agent.util;

/** Dispatched to the transaction monitor when a collection bounded by a {@link BoundedTransactionCache} is full. */
public class BoundsExceededEvent {

    private final BoundedTransactionCache cache;

    public BoundsExceededEvent(BoundedTransactionCache cache) {
        this.cache = cache;
    }

    @Override
    public String toString() {
        return "bounds exceeded: " + cache;
    }
}
