package com.fenvetra.ee.agent.util.reflect;

/** A reflective lookup or call failed. A quiet one is expected and need not be logged. */
public class ReflectionException extends Exception {

    private final boolean quiet;

    public ReflectionException(String message) {
        this(message, false);
    }

    public ReflectionException(String message, boolean quiet) {
        super(message);
        this.quiet = quiet;
    }

    public ReflectionException(String message, Throwable cause) {
        super(message, cause);
        this.quiet = false;
    }

    public ReflectionException(Throwable cause) {
        super(cause);
        this.quiet = false;
    }

    public boolean isQuiet() {
        return quiet;
    }
}
