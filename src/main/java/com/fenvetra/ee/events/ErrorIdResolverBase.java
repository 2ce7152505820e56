package com.fenvetra.ee.events;

/**
 * Turns an event message into the summary text of an agent event.
 */
public class ErrorIdResolverBase {
    private static final ErrorIdResolverBase INSTANCE = new ErrorIdResolverBase();

    public static ErrorIdResolverBase getInstance() {
        return INSTANCE;
    }

    public String formatMessage(EventMessage message) {
        return String.format(message.getFormat(), message.getArguments());
    }
}
