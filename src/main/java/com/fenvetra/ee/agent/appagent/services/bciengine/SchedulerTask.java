package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.util.javaspecific.AgentTask;

/** Ends the transformer's use of the worker pool once its period has passed. */
class SchedulerTask implements AgentTask {

    private final BciTransformer owner;

    SchedulerTask(BciTransformer owner) {
        this.owner = owner;
    }

    public void run() {
        owner.setEnabled(false);
    }
}
