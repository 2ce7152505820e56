package com.fenvetra.ee.agent.appagent.kernel.spi;

/** The agent's environment: its logs directory, configuration and life cycle. */
public interface IKernel {

    String getLogsDir();

    /** The file of interceptor definitions that the agent argument names, or "" when it names none. */
    String getInterceptorFile();

    IConfigManager getConfigManager();

    ILifeCycleManager getLifeCycleManager();
}
