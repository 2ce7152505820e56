package com.fenvetra.ee.events;

/**
 * The text of an agent event before formatting: a format pattern and its arguments.
 */
public class EventMessage {
    private final String format;
    private final Object[] arguments;

    public EventMessage(String format, Object... arguments) {
        this.format = format;
        this.arguments = arguments;
    }

    public String getFormat() {
        return format;
    }

    public Object[] getArguments() {
        return arguments;
    }
}
