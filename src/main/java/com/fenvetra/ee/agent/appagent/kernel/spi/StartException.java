/*
 * Checked exception for a failed start, with message and cause.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

public class StartException extends Exception {
    private static final long serialVersionUID = 1L;

    public StartException(String message, Throwable cause) {
        super(message, cause);
    }
}
