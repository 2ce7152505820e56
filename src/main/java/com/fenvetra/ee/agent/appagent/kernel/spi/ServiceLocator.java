package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorFactory;

/** Shared services of the kernel. */
public interface ServiceLocator {

    MetricAggregatorFactory getMetricService();
}
