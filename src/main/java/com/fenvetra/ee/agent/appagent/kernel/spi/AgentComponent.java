package com.fenvetra.ee.agent.appagent.kernel.spi;

/** A part of the agent that follows changes of its configuration properties. */
public interface AgentComponent {

    void servicePropertyChanged(String serviceName, String propertyName, String newValue);
}
