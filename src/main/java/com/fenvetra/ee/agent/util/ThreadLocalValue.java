package com.fenvetra.ee.agent.util;

/** A value of the current thread. */
public class ThreadLocalValue<T> extends ThreadLocal<T> {
}
