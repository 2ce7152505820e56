package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/** Follows the transactions an interceptor takes part in; {@code AbstractTransactionInterceptor} keeps one. */
public interface TransactionTracker {
}
