package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.RuleProvider;
import com.fenvetra.ee.agent.util.AgentLogger;
import com.fenvetra.ee.agent.util.RollingFileLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The kernel's services for the agent's own services: their log files and the providers of rules. */
public class KernelServices {

    private static final KernelServices INSTANCE = new KernelServices();

    private final List<RuleProvider> ruleProviders = new CopyOnWriteArrayList<RuleProvider>();

    public static KernelServices getInstance() {
        return INSTANCE;
    }

    /** A rolling log file {@code name} in the directory; it is opened by its owner. */
    public AgentLogger createLogger(String directory, String name) {
        return new RollingFileLogger(directory, name);
    }

    /** Makes the provider's rules known to the kernel; a primary provider is put first. */
    public void registerRuleProvider(RuleProvider provider, boolean primary) {
        if (primary) {
            ruleProviders.add(0, provider);
        } else {
            ruleProviders.add(provider);
        }
    }
}
