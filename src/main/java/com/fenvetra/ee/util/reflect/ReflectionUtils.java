package com.fenvetra.ee.util.reflect;

public class ReflectionUtils {

    /** The type's name as written in source, e.g. {@code int[]} or {@code java.lang.String}. */
    public static String typeName(Class<?> type) {
        return type.getTypeName();
    }
}
