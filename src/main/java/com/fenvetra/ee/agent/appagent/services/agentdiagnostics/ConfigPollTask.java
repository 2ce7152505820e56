package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.util.javaspecific.AgentTask;

/**
 * Runs at the rate the diagnostics configuration sets: writes the memory tracker's counts to their files, then has
 * the loader reload the configuration file.
 */
class ConfigPollTask implements AgentTask {

    private final DiagnosticsConfigLoader owner;

    ConfigPollTask(DiagnosticsConfigLoader owner) {
        this.owner = owner;
    }

    public void run() {
        MemoryTrackerInterceptor tracker = (MemoryTrackerInterceptor) FastInterceptorClassRegistryBoot.getFastInstance(MemoryTrackerInterceptor.class);
        if (tracker != null) {
            tracker.dumpStats();
        }
        owner.scheduleReload();
    }
}
