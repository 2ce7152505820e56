package com.fenvetra.ee.agent.util;

/** Entry of a {@link WeakValueCache}: holds its value weakly, and the collector queues it on the cache's queue. */
class CacheEntry<K, V> extends AbstractCacheEntry<V> {

    private final WeakValueCache<K, V> cache;
    private final K key;
    private volatile ClearedReference ref;

    CacheEntry(WeakValueCache<K, V> cache, K key) {
        this.cache = cache;
        this.key = key;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected V get() {
        ClearedReference r = ref;
        return r == null ? null : (V) r.get();
    }

    @Override
    protected void set(V value) {
        ref = new ClearedReference(value, cache.queue, key);
    }
}
