package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/** Follows the transactions that a transaction interceptor sees. */
public interface TransactionTracker {
}
