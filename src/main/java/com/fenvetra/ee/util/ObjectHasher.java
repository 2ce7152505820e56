package com.fenvetra.ee.util;

import java.util.Objects;

/** Hashing and enum helpers. */
public class ObjectHasher {

    public static int hash(Object value) {
        return Objects.hashCode(value);
    }

    public static <E extends Enum<E>> E enumValueOf(Class<E> type, String name) {
        return Enum.valueOf(type, name);
    }

    public static <E extends Enum<E>> int size(Class<E> type) {
        return type.getEnumConstants().length;
    }

    public static <E extends Enum<E>> E[] values(Class<E> type) {
        return type.getEnumConstants();
    }

    public static int index(Enum<?> value) {
        return value.ordinal();
    }

    /** The name of the value, or of the fallback when the value is null. */
    public static String nameOf(Enum<?> value, Enum<?> fallback) {
        return value != null ? value.name() : fallback == null ? null : fallback.name();
    }
}
