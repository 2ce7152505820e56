package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The calls {@link MemoryTrackerInterceptor} counted for one class on one thread, and how often each sampled stack
 * led to them. Sorted, the most called class comes first.
 */
class InvocationStats implements Comparable<InvocationStats> {

    final AtomicInteger count = new AtomicInteger();
    private final String className;
    private volatile Map<String, AtomicInteger> stackTraceCounts;

    InvocationStats(MemoryTrackerInterceptor owner, String className) {
        this.className = className;
    }

    void addStackTrace(String stackTrace) {
        if (stackTraceCounts == null) {
            stackTraceCounts = new ConcurrentHashMap<String, AtomicInteger>();
        }
        stackTraceCounts.computeIfAbsent(stackTrace, key -> new AtomicInteger()).incrementAndGet();
    }

    static String nameOf(InvocationStats stats) {
        return stats.className;
    }

    /** The count of each sampled stack, or null when none was sampled. */
    static Map<String, AtomicInteger> stackTraceCountsOf(InvocationStats stats) {
        return stats.stackTraceCounts;
    }

    public int compareTo(InvocationStats other) {
        return Integer.compare(other.count.get(), count.get());
    }
}
