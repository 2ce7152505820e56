package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

/** Aggregates the values recorded for one metric between two reports: count, sum, minimum and maximum. */
public class MetricAggregator {

    private final String name;
    private long count;
    private long sum;
    private long min = Long.MAX_VALUE;
    private long max = Long.MIN_VALUE;

    public MetricAggregator(String name) {
        this.name = name;
    }

    public synchronized void add(long value) {
        count++;
        sum += value;
        min = Math.min(min, value);
        max = Math.max(max, value);
    }

    /** The values recorded since the last call, as text, or null when none were; starts the next interval. */
    public synchronized String drain() {
        if (count == 0) {
            return null;
        }
        String text = name + " count=" + count + " sum=" + sum + " min=" + min + " max=" + max;
        count = 0;
        sum = 0;
        min = Long.MAX_VALUE;
        max = Long.MIN_VALUE;
        return text;
    }
}
