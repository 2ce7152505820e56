/*
 * Compares doubles as Double.compare does: NaN equals NaN, but 0.0 differs from -0.0.
 */
package com.fenvetra.ee.util.collections;

public class DoubleComparisons {

    public static boolean areEqual(double a, double b) {
        return Double.compare(a, b) == 0;
    }
}
