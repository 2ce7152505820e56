package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.util.javaspecific.JavaRuntimeListener;

/** The scheduled check that empties a {@link BootstrapClassCache} nobody has used for a while. */
class BootstrapRefreshTask implements JavaRuntimeListener {

    private final BootstrapClassCache cache;

    BootstrapRefreshTask(BootstrapClassCache cache) {
        this.cache = cache;
    }

    public void run() {
        cache.expireCache();
    }
}
