package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.apm.appagent.api.IMetricAndEventReporter;

/** Gives the services the reporter that carries metrics to the controller. */
public interface ILifeCycleManager {

    IMetricAndEventReporter getMetricReporter();
}
