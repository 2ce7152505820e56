package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.util.javaspecific.AgentTask;

/** The scheduled check that empties a {@link BootstrapClassCache} nobody has used for a while. */
class BootstrapRefreshTask implements AgentTask {

    private final BootstrapClassCache cache;

    BootstrapRefreshTask(BootstrapClassCache cache) {
        this.cache = cache;
    }

    public void run() {
        cache.expireCache();
    }
}
