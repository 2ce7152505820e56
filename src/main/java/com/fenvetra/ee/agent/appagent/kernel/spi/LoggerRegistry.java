package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.util.logging.ILogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The kernel's named loggers; a logger registered again under its name replaces the earlier one. */
public class LoggerRegistry {

    private static final Map<String, ILogger> loggers = new ConcurrentHashMap<String, ILogger>();

    public static void register(ILogger logger) {
        loggers.put(logger.getName(), logger);
    }
}
