package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;

/** The transaction monitor as the boot side of the agent hands it out. */
public interface TransactionMonitor {

    EventDispatcher getEventDispatcher();

    /** The context the monitor was started with. */
    AgentContext getAgentContext();

    /** What the controller's class browser attaches to each class it lists. */
    Object getMonitorContext();
}
