package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IAgentBootLogger;
import org.apache.log4j.Logger;

/** Boot logger of an agent object: writes to the log4j logger of its class. */
class DefaultBootLogger implements IAgentBootLogger {

    private final Logger logger;

    DefaultBootLogger(Object owner) {
        logger = Logger.getLogger(owner.getClass());
    }

    public void warn(String message) {
        logger.warn(message);
    }

    public void warn(String message, Throwable t) {
        logger.warn(message, t);
    }
}
