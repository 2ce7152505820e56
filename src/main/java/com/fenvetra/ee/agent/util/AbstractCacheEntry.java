package com.fenvetra.ee.agent.util;

/** One entry of an {@link AbstractCache}: its value and when it was last used. */
public abstract class AbstractCacheEntry<V> {

    /** {@link System#nanoTime()} of the last store or hit. */
    volatile long lastAccess = System.nanoTime();

    /** The value, or null once it is gone. */
    protected abstract V get();

    protected abstract void set(V value);
}
