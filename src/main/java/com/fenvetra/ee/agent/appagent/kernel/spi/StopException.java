/*
 * Checked exception for a failed stop, with message and cause.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

public class StopException extends Exception {
    private static final long serialVersionUID = 1L;

    public StopException(String message, Throwable cause) {
        super(message, cause);
    }
}
