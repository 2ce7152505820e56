package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.events.AgentEventData;

/** Sends agent events to the controller. */
public interface EventService {

    void publishEvent(AgentEventData event);
}
