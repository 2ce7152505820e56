package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.javaspecific.AgentTask;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.RuntimeContext;

import java.lang.ref.ReferenceQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class WeakValueCache<K, V> extends AbstractCache<K, V> implements AgentTask {

    ReferenceQueue<? super K> queue = new ReferenceQueue<Object>();
    private final AtomicInteger removedCount = new AtomicInteger();
    private static final String suffix = "".intern();

    /**
     * Creates a new weak reference cache.
     */
    public WeakValueCache(int maxSize, int buckets) {
        this(maxSize, buckets, null, 0);
    }

    /**
     * Creates a new weak reference cache.
     */
    public WeakValueCache(int maxSize, int buckets, String name) {
        this(maxSize, buckets, name, 0);
    }

    /**
     * Creates a new weak reference cache.
     */
    public WeakValueCache(int maxSize, int buckets, String name, long timeoutMs) {
        this(maxSize, buckets, name, timeoutMs, null);
    }

    /**
     * Creates a new weak reference cache.
     */
    public WeakValueCache(int maxSize, int buckets, String name, long timeoutMs, KeyedCache<K, V> owner) {
        super(maxSize, buckets, name, timeoutMs, owner);
        // register for periodic sweeps unless scheduling is disabled
        if (!schedulingDisabled) {
            // ask the configuration context for a RuntimeContext
            RuntimeContext context = AgentConfiguration.getRuntimeContext();
            if (context != null) {
                // run every sweep interval, in seconds
                context.scheduleAtFixedRate(this, sweepInterval, sweepInterval, AgentTimeUnit.SECONDS);
            }
        }
    }

    /**
     * Create a new entry.
     *
     * @param key
     * @return the new cache entry instance
     */
    @Override
    protected AbstractCacheEntry createEntry(K key) {
        return new CacheEntry(this, key);
    }

    @Override
    protected void sweep() {
        purgeCleared();
        super.sweep();
    }

    @Override
    void sweepEntries() {
        purgeCleared();
        super.sweepEntries();
    }

    @Override
    protected void drainQueue() {
        purgeCleared();
    }

    /**
     * Removes the entries whose references were cleared by the collector.
     */
    private void purgeCleared() {
        int guard = AgentFlags.guardLevel;
        ClearedReference ref;
        while ((ref = (ClearedReference) queue.poll()) != null) {
            entries.remove(ref.key);
            removedCount.incrementAndGet();
            if (guard != 0) {
                break;
            }
        }
    }

    /**
     * Run.
     */
    public void run() {
        purgeCleared();
    }

    /**
     * Overrides {@link java.lang.Object#toString}
     *
     * @return a string representation of this object
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(super.toString());
        b.append(suffix);
        b.append(Integer.toString(removedCount.get()));
        return b.toString();
    }
}
