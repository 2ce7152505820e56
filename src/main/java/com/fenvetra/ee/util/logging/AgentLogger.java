/*
 * Logging interface of the utilities: callers can check isTraceEnabled or isDebugEnabled before
 * building costly messages.
 */
package com.fenvetra.ee.util.logging;

/** Logging facade of the agent's utilities. */
public interface AgentLogger {

    boolean isTraceEnabled();

    void trace(String message);

    boolean isDebugEnabled();

    void debug(String message);

    void debug(String message, Throwable t);

    void info(String message);

    void warn(String message);

    void error(String message, Throwable t);
}
