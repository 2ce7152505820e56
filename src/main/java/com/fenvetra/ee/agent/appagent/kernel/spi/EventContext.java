package com.fenvetra.ee.agent.appagent.kernel.spi;

/** Where services find the agent's event service. */
public interface EventContext {

    EventService getEventService();
}
