/*
 * Keeps an int counter in an AtomicInteger, so any thread can read, set or change it without
 * locks. Every changing method except set and record returns the new value.
 */
package com.fenvetra.ee.util.javaspecific;

import com.fenvetra.ee.util.spi.ActiveCounter;

import java.util.concurrent.atomic.AtomicInteger;

public class ActiveCounterImpl implements ActiveCounter {

    private final AtomicInteger value;

    public ActiveCounterImpl() {
        this(0);
    }

    public ActiveCounterImpl(int initial) {
        value = new AtomicInteger(initial);
    }

    public int get() {
        return value.get();
    }

    public void set(int newValue) {
        value.set(newValue);
    }

    public int increment() {
        return value.incrementAndGet();
    }

    public int decrement() {
        return value.decrementAndGet();
    }

    /**
     * Adds the negated delta: for example, subtract(3) on 10 gives 7, and a negative delta raises
     * the value.
     */
    public int subtract(int delta) {
        return value.addAndGet(-delta);
    }

    /**
     * Does the same atomic increment as increment(), but discards the new value.
     */
    public void record() {
        value.incrementAndGet();
    }

    public String toString() {
        return String.valueOf(value.get());
    }
}
