package com.fenvetra.ee.agent.appagent.services.bciengine;

/** What went wrong in the engine, as one line. */
public class ErrorInfo {

    private final String description;

    public ErrorInfo(String description) {
        this.description = description;
    }

    public String toString() {
        return description;
    }
}
