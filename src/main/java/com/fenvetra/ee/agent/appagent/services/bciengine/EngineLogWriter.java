package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.util.AgentLogger;

/** Writes the rule store's events to the engine's BCI log. */
public class EngineLogWriter {

    private final AgentLogger log;

    public EngineLogWriter(AgentLogger log) {
        this.log = log;
    }

    public void write(String message) {
        if (log != null) {
            log.logWithTime(message);
        }
    }
}
