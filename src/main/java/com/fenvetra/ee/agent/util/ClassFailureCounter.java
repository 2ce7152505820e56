package com.fenvetra.ee.agent.util;

import java.util.concurrent.atomic.AtomicInteger;

/** Counts the failed transformations of one class. */
public class ClassFailureCounter extends AtomicInteger
{
    public ClassFailureCounter(int initialCount) {
        super(initialCount);
    }
}
