/*
 * Hands out one aggregator per metric name, made on first request. When run as a task, it drains
 * each aggregator and sends every non-null result to the controller under "metric". The shown code
 * only adds aggregators, so a name keeps its aggregator from then on.
 */
package com.fenvetra.ee.agent.appagent.kernel.impl;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorFactory;
import com.fenvetra.ee.standin.ControllerStandIn;
import com.fenvetra.ee.util.javaspecific.AgentTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The metric service: aggregates each metric and sends what was recorded to the controller at each run. */
class MetricService implements MetricAggregatorFactory, AgentTask {

    private final Map<String, MetricAggregator> aggregators = new ConcurrentHashMap<String, MetricAggregator>();
    private final ControllerStandIn controller;

    MetricService(ControllerStandIn controller) {
        this.controller = controller;
    }

    public MetricAggregator getAggregator(String metricName) {
        // Concurrent first requests for a name get the same aggregator. A new one is built on each
        // call, but it is kept only when the name is absent.
        aggregators.putIfAbsent(metricName, new MetricAggregator(metricName));
        return aggregators.get(metricName);
    }

    public void run() {
        for (MetricAggregator aggregator : aggregators.values()) {
            String values = aggregator.drain();
            // A null drain means nothing to send for that metric this time.
            if (values != null) {
                controller.receive("metric", values);
            }
        }
    }
}
