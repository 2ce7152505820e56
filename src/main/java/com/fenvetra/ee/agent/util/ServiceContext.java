package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;

import java.util.Map;

/** What a diagnostics service is created with: the agent's context and the service's configuration properties. */
public class ServiceContext {

    private final AgentContext context;
    private final Map<String, String> config;

    public ServiceContext(AgentContext context, Map<String, String> config) {
        this.context = context;
        this.config = config;
    }

    public AgentContext getContext() {
        return context;
    }

    public Map<String, String> getConfig() {
        return config;
    }
}
