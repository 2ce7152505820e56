package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.ee.util.collections.ReferenceMap;

/**
 * Builds a {@link ReferenceMap}: keys held as the reference type says (weakly unless told otherwise), values
 * strongly. Category and name label the map for its users; the map itself keeps no label.
 */
public class MapBuilder<K, V> {

    private ConcurrentReferenceHashMap.ReferenceType keyType = ConcurrentReferenceHashMap.ReferenceType.WEAK;

    public MapBuilder<K, V> referenceType(ConcurrentReferenceHashMap.ReferenceType keyType) {
        this.keyType = keyType;
        return this;
    }

    public MapBuilder<K, V> category(String category) {
        return this;
    }

    public MapBuilder<K, V> name(String name) {
        return this;
    }

    public ReferenceMap<K, V> build() {
        return new ReferenceMap<K, V>(keyType, ConcurrentReferenceHashMap.ReferenceType.STRONG);
    }
}
