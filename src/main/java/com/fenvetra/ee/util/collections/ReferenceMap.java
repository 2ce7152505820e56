package com.fenvetra.ee.util.collections;

/**
 * The agent's reference-holding concurrent map. By default keys are held weakly and values strongly,
 * so that a cache keyed by classes, class loaders or tracked objects does not keep them alive.
 */
public class ReferenceMap<K, V> extends ConcurrentReferenceHashMap<K, V> {

    private static final int DEFAULT_CAPACITY = 16;

    public ReferenceMap() {
        this(DEFAULT_CAPACITY, ReferenceType.WEAK, ReferenceType.STRONG);
    }

    public ReferenceMap(Option option) {
        super(DEFAULT_CAPACITY, ReferenceType.WEAK, ReferenceType.STRONG, option == Option.IDENTITY_COMPARISONS);
    }

    public ReferenceMap(ReferenceType keyType, ReferenceType valueType) {
        this(DEFAULT_CAPACITY, keyType, valueType);
    }

    public ReferenceMap(int initialCapacity, ReferenceType keyType, ReferenceType valueType) {
        super(initialCapacity, keyType, valueType, false);
    }
}
