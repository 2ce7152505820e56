package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.DiagnosticsService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.InternalAgentError;
import com.fenvetra.ee.agent.util.ServiceContext;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.spi.TaskExecutor;

/** The kernel's services as the boot side of the agent reaches them. */
public interface BootServiceProvider {

    /** The boot service registered under the name, or null. */
    BootService getService(String name);

    TransactionMonitor getTransactionMonitor();

    boolean isInPreMain();

    boolean isRunningAtJVMInit();

    IConfigManager getConfigurationManager();

    void addPropertyListener(String serviceName, String propertyName, AgentComponent listener);

    /** Called after every interceptor has run for a method entry or exit. */
    void afterInterception(MethodExecutionEnvironment env);

    void reportError(InternalAgentError error);

    /** The agent's registration with the controller. */
    Registration getRegistration();

    /** Whether the controller has been told of the agent. */
    interface Registration {
        boolean isRegistered();
    }

    /** An event of the agent, sent to the controller by {@link EventSender#send()}. */
    EventSender createEventSender(AgentEventData event, AgentContext2 context, String agentIdentity);

    /** The memory diagnostics service for the context, or null when the kernel has none. */
    DiagnosticsService createDiagnosticsService(ServiceContext context);
    /** An event to report to the controller on the executor. */
    EventReporter createEventReporter(AgentEventData event, AgentContext2 context, TaskExecutor executor);
}
