package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/** Something the agent reports as an error. */
public interface ErrorSource {
}
