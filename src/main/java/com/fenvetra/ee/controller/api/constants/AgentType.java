package com.fenvetra.ee.controller.api.constants;

/**
 * The kind of agent a configuration object is attached to. The controller sends the constants; the agent only
 * carries the value.
 */
public enum AgentType {
}
