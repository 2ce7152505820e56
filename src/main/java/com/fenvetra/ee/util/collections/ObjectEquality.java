/*
 * Null-safe equality, identity and element-wise array comparison; two nulls are equal in areEqual
 * and arraysEqual.
 */
package com.fenvetra.ee.util.collections;

import java.util.Arrays;
import java.util.Objects;

public class ObjectEquality {

    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean isSame(Object a, Object b) {
        return a == b;
    }

    public static boolean arraysEqual(Object[] a, Object[] b) {
        return Arrays.equals(a, b);
    }
}
