package com.fenvetra.ee.util.spi;

/** A counter shared between threads. */
public interface ActiveCounter {

    int get();

    void set(int value);

    int increment();

    int decrement();

    int subtract(int delta);

    /** Counts one completed unit of work. */
    void record();
}
