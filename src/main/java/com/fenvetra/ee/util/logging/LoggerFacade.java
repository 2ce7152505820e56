package com.fenvetra.ee.util.logging;

/** A logger handed to the agent's configuration helpers. */
public interface LoggerFacade extends AgentLogger {
}
