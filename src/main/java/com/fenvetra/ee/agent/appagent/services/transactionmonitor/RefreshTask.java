package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.util.javaspecific.AgentTask;

/** The monitor's periodic refresh: a rescan of the loaded classes once the monitor has started. */
class RefreshTask implements AgentTask {

    private final TransactionMonitorService2 owner;

    RefreshTask(TransactionMonitorService2 owner) {
        this.owner = owner;
    }

    public void run() {
        owner.refreshIfStarted();
    }
}
