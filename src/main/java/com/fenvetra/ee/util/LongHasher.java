/*
 * Hashes a long by XORing its upper and lower 32 bits.
 */
package com.fenvetra.ee.util;

public class LongHasher {

    public static int hash(long value) {
        return Long.hashCode(value);
    }
}
