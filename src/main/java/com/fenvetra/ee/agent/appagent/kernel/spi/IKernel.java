package com.fenvetra.ee.agent.appagent.kernel.spi;

/** The agent's environment: its logs directory, configuration and life cycle. */
public interface IKernel {

    String getLogsDir();

    IConfigManager getConfigManager();

    ILifeCycleManager getLifeCycleManager();
}
