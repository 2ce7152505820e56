/*
 * Sends each message to a log4j logger and, once setAgentLogger has been called, to the agent log
 * as well. Until then only log4j gets the message, and isDebugEnabled consults only log4j.
 */
package com.fenvetra.ee.agent.util;

import org.apache.log4j.Logger;

/** Logs to log4j and, once the engine has one, to the engine's BCI log as well. */
public class ScopedLogger {

    private final Logger logger;
    /**
     * Volatile, so a logger set on one thread is seen by threads already logging; it stays null
     * until setAgentLogger is called.
     */
    private volatile AgentLogger agentLogger;

    public ScopedLogger(Logger logger) {
        this.logger = logger;
    }

    public void setAgentLogger(AgentLogger agentLogger) {
        this.agentLogger = agentLogger;
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public void debug(String message) {
        logger.debug(message);
        // Reading the field once means the null check and the call use the same instance even if
        // it is replaced meanwhile.
        AgentLogger log = agentLogger;
        if (log != null) {
            log.writeDebugLine(message);
        }
    }

    public void info(String message) {
        logger.info(message);
        AgentLogger log = agentLogger;
        if (log != null) {
            log.logWithTime(message);
        }
    }

    public void warn(String message) {
        logger.warn(message);
        AgentLogger log = agentLogger;
        if (log != null) {
            log.warn(message);
        }
    }

    public void error(String message, Throwable t) {
        logger.error(message, t);
        AgentLogger log = agentLogger;
        if (log != null) {
            // The agent log receives errors at warn level, followed by the stack trace.
            log.warn(message);
            log.printStackTrace(t);
        }
    }
}
