package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.RuleProvider;
import com.fenvetra.ee.agent.util.AgentLogger;
import com.fenvetra.ee.agent.util.RollingFileLogger;

/** The kernel's services for the agent's own services: their log files and the providers of rules. */
public class KernelServices {

    private static final KernelServices INSTANCE = new KernelServices();

    public static KernelServices getInstance() {
        return INSTANCE;
    }

    /** A rolling log file {@code name} in the directory; it is opened by its owner. */
    public AgentLogger createLogger(String directory, String name) {
        return new RollingFileLogger(directory, name);
    }

    /** Offers the provider's rules to the kernel's other services; this agent has none that take them. */
    public void registerRuleProvider(RuleProvider provider, boolean primary) {
    }
}
