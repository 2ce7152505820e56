package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/** A rule could not be evaluated for a class. */
public class BciRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public BciRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
