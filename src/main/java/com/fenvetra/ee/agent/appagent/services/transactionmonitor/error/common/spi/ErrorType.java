/*
 * Kinds of reported error; the single constant marks errors inside the agent.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi;

public enum ErrorType {
    AGENT_INTERNAL_ERROR
}
