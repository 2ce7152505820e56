package com.fenvetra.ee.util;

public class Clock {

    /** Wall-clock time in milliseconds. */
    public static long now() {
        return System.currentTimeMillis();
    }
}
