package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi;

/** The details of an error inside the agent: the error and its name. */
public class InternalErrorDetails extends ErrorDetails {

    private final InternalAgentError error;
    private final String name;

    public InternalErrorDetails(InternalAgentError error, String name) {
        this.error = error;
        this.name = name;
    }
}
