package com.fenvetra.ee.util.logging;

/** Logger used before log4j is configured: writes to standard error. */
public class SimpleAgentLogger extends PrintStreamLogger {

    public SimpleAgentLogger(String name) {
        super(name, System.err);
    }
}
