package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;

/** The metric service: one aggregator per metric name. */
public interface MetricAggregatorFactory {

    MetricAggregator getAggregator(String metricName);
}
