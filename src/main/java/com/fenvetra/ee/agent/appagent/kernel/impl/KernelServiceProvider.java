/*
 * Gives the boot side of the agent its view of the kernel. That view covers named boot services,
 * the config manager, a transaction monitor set after construction, and paths for sending events
 * and errors to the controller. Every message goes through controller.receive with a channel name:
 * "registration", "event" or "error". Registration is a volatile flag set by registerAgent, and
 * getRegistration returns a view that reads it on each call. Event reporters hand the send to an
 * executor, while event senders send on the calling thread.
 */
package com.fenvetra.ee.agent.appagent.kernel.impl;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext2;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentComponent;
import com.fenvetra.ee.agent.appagent.kernel.spi.BootService;
import com.fenvetra.ee.agent.appagent.kernel.spi.BootServiceProvider;
import com.fenvetra.ee.agent.appagent.kernel.spi.EventSender;
import com.fenvetra.ee.agent.appagent.kernel.spi.EventReporter;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.AgentDiagnosticsService;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.DiagnosticsService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.InternalAgentError;
import com.fenvetra.ee.agent.util.ServiceContext;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.standin.ControllerStandIn;
import com.fenvetra.ee.util.javaspecific.AgentTask;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.TaskExecutor;
import org.apache.log4j.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The kernel's services by name, its configuration, and its reports to the controller. */
class KernelServiceProvider implements BootServiceProvider {

    private static final Logger LOG = Logger.getLogger(KernelServiceProvider.class);

    /**
     * Boot services by name; registering a name again replaces the earlier service.
     */
    private final Map<String, BootService> services = new ConcurrentHashMap<String, BootService>();
    private final KernelConfigManager configManager;
    private final ControllerStandIn controller;
    /**
     * Null until setTransactionMonitor is called, so getTransactionMonitor returns null before
     * that.
     */
    private volatile TransactionMonitor transactionMonitor;
    private volatile boolean registered;

    KernelServiceProvider(KernelConfigManager configManager, ControllerStandIn controller) {
        this.configManager = configManager;
        this.controller = controller;
    }

    void register(String name, BootService service) {
        services.put(name, service);
    }

    public BootService getService(String name) {
        return services.get(name);
    }

    void setTransactionMonitor(TransactionMonitor transactionMonitor) {
        this.transactionMonitor = transactionMonitor;
    }

    public TransactionMonitor getTransactionMonitor() {
        return transactionMonitor;
    }

    public boolean isInPreMain() {
        // This and isRunningAtJVMInit both report the same entry-point flag.
        return AgentEntryPoint.isInPreMain();
    }

    public boolean isRunningAtJVMInit() {
        return AgentEntryPoint.isInPreMain();
    }

    public IConfigManager getConfigurationManager() {
        return configManager;
    }

    public void addPropertyListener(String serviceName, String propertyName, AgentComponent listener) {
        configManager.registerConfigPropertyChangeListener(serviceName, propertyName, listener);
    }

    public void afterInterception(MethodExecutionEnvironment env) {
        // the kernel keeps no per-call state
    }

    /** Tells the controller of the agent; from then on the agent is registered. */
    void registerAgent(String agentName) {
        controller.receive("registration", agentName);
        // Set only after receive returns, so if sending throws, the agent stays unregistered.
        registered = true;
    }

    public Registration getRegistration() {
        // The lambda reads the field on each call, so a Registration obtained before registerAgent
        // reports true afterwards.
        return () -> registered;
    }

    public EventReporter createEventReporter(final AgentEventData event, AgentContext2 context, final TaskExecutor executor) {
        return new EventReporter() {
            public void report() {
                // Scheduled with zero delay, so the event is sent on the executor's thread rather
                // than by report's caller.
                executor.schedule(new AgentTask() {
                    public void run() {
                        controller.receive("event", oneLine(event));
                    }
                }, 0, AgentTimeUnit.MILLISECONDS);
            }
        };
    }

    public void reportError(InternalAgentError error) {
        LOG.error(error.getIdentifier());
        controller.receive("error", error.getIdentifier());
    }

    /** The event goes to the controller as one line, after the identity of the agent. */
    public EventSender createEventSender(final AgentEventData event, AgentContext2 context, final String agentIdentity) {
        // Sent on the caller's thread when send is called. Example: identity "node1" with event
        // text "type=X\nid=3" sends "node1 type=X id=3".
        return () -> controller.receive("event", agentIdentity + " " + oneLine(event));
    }

    /** The event's text, whose fields are one a line, as one line. */
    static String oneLine(AgentEventData event) {
        // Only '\n' is replaced; for example, "type=X\nid=3" becomes "type=X id=3".
        return event.toString().replace('\n', ' ');
    }

    public DiagnosticsService createDiagnosticsService(ServiceContext context) {
        // Builds a new diagnostics service on every call.
        return new AgentDiagnosticsService(context.getContext(), context.getConfig());
    }
}
