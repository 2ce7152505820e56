package com.fenvetra.ee.util.javaspecific;

import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.ee.util.collections.ReferenceMap;

import java.util.ArrayList;

/**
 * A list that registers itself, weakly and by identity, among the tracked instances, so that the diagnostics can
 * follow the sizes of all live ones.
 */
public class TrackedCollection<E> extends ArrayList<E> {

    private static final ReferenceMap<TrackedCollection<?>, Boolean> trackedInstances =
            new ReferenceMap<TrackedCollection<?>, Boolean>(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS);

    public TrackedCollection() {
        trackedInstances.put(this, Boolean.TRUE);
    }

    public static ReferenceMap<TrackedCollection<?>, Boolean> getTrackedInstances() {
        return trackedInstances;
    }
}
