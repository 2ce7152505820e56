package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfig;

/** The configuration of each service, and the listeners told when a property changes. */
public interface IConfigManager {

    ServiceConfig getServiceConfig(String serviceName);

    void registerConfigPropertyChangeListener(String serviceName, String propertyName, AgentComponent listener);

    void registerConfigPropertyChangeListener(String serviceName, String[] propertyNames, AgentComponent listener);
}
