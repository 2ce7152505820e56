package com.fenvetra.ee.agent.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the agent's caches. An entry is dropped when its value is gone, when it was not used for
 * {@code timeoutMs} (if above 0) or when the owner no longer finds its value valid; when the cache holds
 * {@code maxSize} entries, the least recently used one makes room for a new one.
 */
public abstract class AbstractCache<K, V> {

    protected final Map<K, AbstractCacheEntry<V>> entries;

    /** Seconds between periodic sweeps: the timeout, at least one second; 0 when entries do not expire. */
    protected final long sweepInterval;

    /** True when nothing expires, so that no periodic sweep is needed. */
    protected final boolean schedulingDisabled;

    private final int maxSize;
    private final String name;
    private final long timeoutNanos;
    private final KeyedCache<K, V> owner;
    private final ResultCounts counts = new ResultCounts();

    protected AbstractCache(int maxSize, int buckets, String name, long timeoutMs, KeyedCache<K, V> owner) {
        this.entries = new ConcurrentHashMap<K, AbstractCacheEntry<V>>(buckets);
        this.maxSize = maxSize;
        this.name = name;
        this.timeoutNanos = timeoutMs * 1000000L;
        this.owner = owner;
        this.sweepInterval = timeoutMs > 0 ? Math.max(1, timeoutMs / 1000) : 0;
        this.schedulingDisabled = sweepInterval == 0;
    }

    protected abstract AbstractCacheEntry<V> createEntry(K key);

    /** The cached value, or null when there is none or it is gone, expired or no longer valid. */
    public V get(K key) {
        drainQueue();
        AbstractCacheEntry<V> entry = entries.get(key);
        if (entry == null) {
            counts.missCount++;
            return null;
        }
        V value = entry.get();
        long now = System.nanoTime();
        if (!isLive(key, entry, value, now)) {
            entries.remove(key, entry);
            counts.missCount++;
            return null;
        }
        entry.lastAccess = now;
        counts.hitCount++;
        return value;
    }

    /** Caches the value unless the key has a live one; returns that one, or null when the value was stored. */
    public V putIfAbsent(K key, V value) {
        V existing = get(key);
        if (existing != null) {
            return existing;
        }
        if (entries.size() >= maxSize) {
            sweep();
        }
        AbstractCacheEntry<V> entry = createEntry(key);
        entry.set(value);
        AbstractCacheEntry<V> prior = entries.putIfAbsent(key, entry);
        return prior == null ? null : prior.get();
    }

    /** For a cache whose keys are their own values: the cached one equal to the key, else the key, now cached. */
    @SuppressWarnings("unchecked")
    public V getOrAdd(K key) {
        V existing = putIfAbsent(key, (V) key);
        return existing != null ? existing : (V) key;
    }

    /** Makes room: drops the dead entries and, if the cache is still full, the least recently used one. */
    protected void sweep() {
        sweepEntries();
        Map.Entry<K, AbstractCacheEntry<V>> oldest = null;
        if (entries.size() >= maxSize) {
            for (Map.Entry<K, AbstractCacheEntry<V>> e : entries.entrySet()) {
                if (oldest == null || e.getValue().lastAccess - oldest.getValue().lastAccess < 0) {
                    oldest = e;
                }
            }
        }
        if (oldest != null) {
            entries.remove(oldest.getKey(), oldest.getValue());
        }
    }

    /** Drops the entries whose value is gone, expired or no longer valid. */
    void sweepEntries() {
        long now = System.nanoTime();
        for (Map.Entry<K, AbstractCacheEntry<V>> e : entries.entrySet()) {
            if (!isLive(e.getKey(), e.getValue(), e.getValue().get(), now)) {
                entries.remove(e.getKey(), e.getValue());
            }
        }
    }

    /** Run before each lookup; subclasses that learn of gone values elsewhere drop their entries here. */
    protected void drainQueue() {
    }

    private boolean isLive(K key, AbstractCacheEntry<V> entry, V value, long now) {
        return value != null
            && (timeoutNanos <= 0 || now - entry.lastAccess <= timeoutNanos)
            && (owner == null || owner.isValid(key, value));
    }

    @Override
    public String toString() {
        return name + ' ' + entries.size() + '/' + maxSize + ' ' + counts;
    }
}
