package com.fenvetra.ee.agent.appagent.kernel.impl;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext2;
import com.fenvetra.ee.agent.appagent.kernel.spi.IKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceLocator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorFactory;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.spi.RuntimeContext;

import java.lang.instrument.Instrumentation;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** What the kernel hands each service: the JVM's instrumentation, the environment, the scheduler and the services. */
class KernelContext implements AgentContext2, ServiceLocator {

    private final Instrumentation instrumentation;
    private final AgentKernel kernel;
    private final MetricService metricService;
    private final List<Object> services = new CopyOnWriteArrayList<Object>();

    KernelContext(Instrumentation instrumentation, AgentKernel kernel, MetricService metricService) {
        this.instrumentation = instrumentation;
        this.kernel = kernel;
        this.metricService = metricService;
    }

    void addService(Object service) {
        services.add(service);
    }

    public <T> T getService(Class<T> type) {
        for (Object service : services) {
            if (type.isInstance(service)) {
                return type.cast(service);
            }
        }
        return null;
    }

    public RuntimeContext getScheduler() {
        return AgentConfiguration.getScheduler();
    }

    public IKernel getKernel() {
        return kernel;
    }

    public String getAgentDir() {
        return kernel.getInstallDir();
    }

    public Instrumentation getInstrumentation() {
        return instrumentation;
    }

    public ServiceLocator getServiceLocator() {
        return this;
    }

    public MetricAggregatorFactory getMetricService() {
        return metricService;
    }

    public String getBaseDirectory() {
        return kernel.getInstallDir();
    }

    public String getDirectoryName() {
        return kernel.getDirectoryName();
    }
}
