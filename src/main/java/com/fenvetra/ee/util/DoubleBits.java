/*
 * Raw IEEE 754 bits of a double, with all NaNs collapsed to one pattern.
 */
package com.fenvetra.ee.util;

public class DoubleBits {

    public static long toLongBits(double value) {
        return Double.doubleToLongBits(value);
    }
}
