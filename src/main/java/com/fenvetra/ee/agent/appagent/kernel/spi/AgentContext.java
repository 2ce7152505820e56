package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.util.spi.RuntimeContext;

/** What a service is given when it starts. */
public interface AgentContext {

    /** The running service of the given type, or null. */
    <T> T getService(Class<T> type);

    RuntimeContext getScheduler();

    IKernel getKernel();

    String getAgentDir();
}
