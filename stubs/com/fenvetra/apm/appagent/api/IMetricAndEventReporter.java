package com.fenvetra.apm.appagent.api;

/**
 * Stand-in for the application-agent API's metric reporter interface (an outside package that is not served):
 * what the agent's services report metrics to. The controller stand-in implements it.
 */
public interface IMetricAndEventReporter {

    void reportAverageMetric(String metricName, long value);
}
