package com.fenvetra.ee.agent.util;

/** The cache its callers know by this name: a {@link WeakValueCache}, whose entries also expire when given a timeout. */
public class ExpiringCache<K, V> extends WeakValueCache<K, V> {

    public ExpiringCache(int maxSize, int buckets, String name) {
        super(maxSize, buckets, name);
    }

    public ExpiringCache(int maxSize, int buckets, String name, long timeoutMs, KeyedCache<K, V> owner) {
        super(maxSize, buckets, name, timeoutMs, owner);
    }
}
