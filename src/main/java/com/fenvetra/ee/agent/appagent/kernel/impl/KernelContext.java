/*
 * Serves as every context view a service asks for. The service locator, event context, event
 * service, event dispatcher, agent context and monitor context getters all return this same
 * instance. Services added with addService are found by type in the order they were added.
 * Directories come from the kernel and the scheduler from the global agent configuration.
 * Published events go to the controller as one line under "event", while dispatched monitor events
 * only reach the log.
 */
package com.fenvetra.ee.agent.appagent.kernel.impl;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext2;
import com.fenvetra.ee.agent.appagent.kernel.spi.EventContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.EventService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceLocator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EventDispatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitor;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.standin.ControllerStandIn;
import com.fenvetra.ee.util.spi.RuntimeContext;
import org.apache.log4j.Logger;

import java.lang.instrument.Instrumentation;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** What the kernel hands each service: the JVM's instrumentation, the environment, the scheduler and the services. */
class KernelContext implements AgentContext2, ServiceLocator, EventContext, EventService, TransactionMonitor, EventDispatcher {

    private static final Logger LOG = Logger.getLogger(KernelContext.class);

    private final Instrumentation instrumentation;
    private final AgentKernel kernel;
    private final MetricService metricService;
    /**
     * A copy-on-write list, so getService can iterate while services are still being added.
     */
    private final List<Object> services = new CopyOnWriteArrayList<Object>();

    private final ControllerStandIn controller;

    KernelContext(Instrumentation instrumentation, AgentKernel kernel, MetricService metricService, ControllerStandIn controller) {
        this.instrumentation = instrumentation;
        this.kernel = kernel;
        this.metricService = metricService;
        this.controller = controller;
    }

    void addService(Object service) {
        services.add(service);
    }

    /**
     * The first service in insertion order that is an instance of the type wins. A subtype or an
     * implementing class matches too. Example: if services A and then B both implement X,
     * getService(X) returns A. The result is null when none matches.
     */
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
        // Both this and getBaseDirectory return the kernel's install directory.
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

    public EventContext getEventContext() {
        return this;
    }

    public EventService getEventService() {
        return this;
    }

    public void publishEvent(AgentEventData event) {
        // The event text is flattened to one line the same way the boot-side reporters and senders
        // do it.
        controller.receive("event", KernelServiceProvider.oneLine(event));
    }

    public EventDispatcher getEventDispatcher() {
        return this;
    }

    public AgentContext getAgentContext() {
        return this;
    }

    public Object getMonitorContext() {
        return this;
    }

    /** The monitor's internal events go to the agent log. */
    public void dispatch(Object event) {
        // Logged only; nothing is sent to the controller.
        LOG.info(event);
    }
}
