/*
 * A long value that can be read and replaced.
 */
package com.fenvetra.ee.util.spi;

public interface LongValue {

    long get();

    void set(long value);
}
