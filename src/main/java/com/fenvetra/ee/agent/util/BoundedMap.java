package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.bounded.BoundedMapFactory;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A concurrent map of at most {@code maxSize} keys: a new key beyond that goes in only if the factory's bounds
 * policy allows it.
 */
public class BoundedMap<K, V> extends ConcurrentHashMap<K, V>
{
    private final int maxSize;
    private final BoundedMapFactory factory;

    public BoundedMap(int maxSize, BoundedMapFactory factory) {
        this.maxSize = maxSize;
        this.factory = factory;
    }

    @Override
    public V put(K key, V value) {
        return admits(key, value) ? super.put(key, value) : null;
    }

    @Override
    public V putIfAbsent(K key, V value) {
        return admits(key, value) ? super.putIfAbsent(key, value) : null;
    }

    private boolean admits(K key, V value) {
        return size() < maxSize || containsKey(key) || factory.admitBeyondBound(value);
    }
}
