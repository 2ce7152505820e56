/*
 * Content hash of an array, element by element; a null array gives 0.
 */
package com.fenvetra.ee.util.collections;

import java.util.Arrays;

public class ArrayHasher {

    public static int hash(Object[] values) {
        return Arrays.hashCode(values);
    }
}
