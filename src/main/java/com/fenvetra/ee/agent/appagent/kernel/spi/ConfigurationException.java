/*
 * Checked exception for a configuration failure, carrying a message and its cause.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

public class ConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
