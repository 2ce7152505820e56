package com.fenvetra.ee.controller.api.constants;

/**
 * The type of an event the agent reports to the controller.
 */
public enum EventType {
    AGENT_EVENT
}
