/*
 * Logs to a print stream, System.out unless another is given. Info, warnings and errors become
 * plain lines, while trace and debug report disabled and write nothing.
 */
package com.fenvetra.ee.util.logging;

import java.io.PrintStream;

/** Writes info, warnings and errors to a print stream. */
public class PrintStreamLogger implements ILogger {

    private final String name;
    private final PrintStream out;

    public PrintStreamLogger(String name) {
        this(name, System.out);
    }

    public PrintStreamLogger(String name, PrintStream out) {
        this.name = name;
        this.out = out;
    }

    public String getName() {
        return name;
    }

    public boolean isTraceEnabled() {
        return false;
    }

    public void trace(String message) {
    }

    public boolean isDebugEnabled() {
        return false;
    }

    public void debug(String message) {
    }

    public void debug(String message, Throwable t) {
    }

    public void info(String message) {
        out.println(message);
    }

    public void warn(String message) {
        out.println(message);
    }

    public void error(String message, Throwable t) {
        out.println(message);
        // A null throwable prints the message alone; otherwise its stack trace follows on the same
        // stream.
        if (t != null) {
            t.printStackTrace(out);
        }
    }
}
