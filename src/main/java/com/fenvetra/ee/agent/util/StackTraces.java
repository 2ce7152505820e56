package com.fenvetra.ee.agent.util;

/** Formats stack traces as text. */
public final class StackTraces
{
    private StackTraces() {
    }

    /** One line per frame, in the layout of {@link Throwable#printStackTrace()}. */
    public static String format(StackTraceElement[] trace) {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement element : trace) {
            sb.append("\tat ").append(element).append('\n');
        }
        return sb.toString();
    }
}
