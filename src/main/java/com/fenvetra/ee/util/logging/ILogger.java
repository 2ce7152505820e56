package com.fenvetra.ee.util.logging;

/** A logger known by name. */
public interface ILogger extends AgentLogger {

    String getName();
}
