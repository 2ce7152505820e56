/*
 * Holds a long in an AtomicLong, so reads and writes from different threads see each other without
 * locks.
 */
package com.fenvetra.ee.util.javaspecific;

import com.fenvetra.ee.util.spi.LongValue;

import java.util.concurrent.atomic.AtomicLong;

public class AtomicLongValue implements LongValue {

    private final AtomicLong value;

    public AtomicLongValue(long initial) {
        value = new AtomicLong(initial);
    }

    public long get() {
        return value.get();
    }

    public void set(long newValue) {
        value.set(newValue);
    }
}
