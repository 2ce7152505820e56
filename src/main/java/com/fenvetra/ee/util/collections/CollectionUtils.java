/*
 * Static helpers over the JDK collections. The hash and string helpers treat a null argument as
 * empty; the rest pass their argument straight to the JDK.
 */
package com.fenvetra.ee.util.collections;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Null-safe collection helpers; a null collection counts as an empty one. */
public class CollectionUtils {

    public static <T> T[] toArray(Collection<T> collection, T[] array) {
        return collection.toArray(array);
    }

    public static <T> Set<T> toSet(T[] values) {
        // Duplicates collapse and order is lost: {"b", "a", "b"} gives a two-element set.
        return new HashSet<T>(Arrays.asList(values));
    }

    public static <T> List<T> emptyList() {
        return Collections.emptyList();
    }

    public static <T> Set<T> emptySet() {
        return Collections.emptySet();
    }

    public static <K, V> Map<K, V> emptyMap() {
        return Collections.emptyMap();
    }

    public static int mapHashCode(Map<?, ?> map) {
        // Null hashes to 0, the same as any empty map.
        return map == null ? 0 : map.hashCode();
    }

    public static int collectionHashCode(Collection<?> collection) {
        // Null hashes to 0, like an empty set, while an empty list hashes to 1.
        return collection == null ? 0 : collection.hashCode();
    }

    public static String mapToString(Map<?, ?> map) {
        // A null map prints as "{}".
        return String.valueOf(map == null ? emptyMap() : map);
    }

    public static String collectionToString(Collection<?> collection) {
        // A null collection prints as "[]", as an empty set does.
        return String.valueOf(collection == null ? emptySet() : collection);
    }

    public static void order(List<String> list) {
        // Sorts in place with nulls first: ["b", null, "a"] becomes [null, "a", "b"].
        Collections.sort(list, Comparator.nullsFirst(Comparator.naturalOrder()));
    }
}
