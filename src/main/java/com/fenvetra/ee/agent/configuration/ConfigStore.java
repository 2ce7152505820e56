package com.fenvetra.ee.agent.configuration;

import java.lang.management.ManagementFactory;

/** The agent's configuration as its services hold it: who the agent is, and the task pool it lends. */
public class ConfigStore
{
    ConfigStore()
    {
    }

    /** Releases the task pool of {@link AgentConfiguration#initTaskPool}. */
    public void release()
    {
        AgentConfiguration.releaseTaskPool();
    }

    /** The name of this JVM (pid@host), which identifies the agent in its events. */
    public String getAgentIdentity()
    {
        return ManagementFactory.getRuntimeMXBean().getName();
    }
}
