package com.fenvetra.ee.agent.util;

/** The owner of a cache, which says whether a cached value still holds for its key. */
public interface KeyedCache<K, V> {

    boolean isValid(K key, V value);
}
