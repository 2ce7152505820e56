package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/** The transaction monitor as the boot side of the agent hands it out. */
public interface TransactionMonitor {
}
