/*
 * Adapts a log4j Logger to LoggerFacade by passing each facade call straight to the wrapped
 * logger, with no filtering or formatting of its own.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.logging.LoggerFacade;
import org.apache.log4j.Logger;

/** The agent's logging facade over a log4j logger. */
public class LogAdapter implements LoggerFacade {

    /**
     * Must not be null, since every method calls it.
     */
    private final Logger logger;

    public LogAdapter(Logger logger) {
        this.logger = logger;
    }

    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    public void trace(String message) {
        logger.trace(message);
    }

    /**
     * Lets callers skip building costly debug text when debug output is off.
     */
    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public void debug(String message) {
        logger.debug(message);
    }

    public void debug(String message, Throwable t) {
        logger.debug(message, t);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warn(String message) {
        logger.warn(message);
    }

    public void error(String message, Throwable t) {
        logger.error(message, t);
    }
}
