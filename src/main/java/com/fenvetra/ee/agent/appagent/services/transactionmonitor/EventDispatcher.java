package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/** Hands the transaction monitor's listeners the agent's internal events. */
public interface EventDispatcher {

    void dispatch(Object event);
}
