package com.fenvetra.ee.controller.api.constants;

/**
 * How an agent event is correlated with the event named by a correlation id. The controller sends the constants;
 * the agent only carries the value.
 */
public enum EventCorrelationType {
}
