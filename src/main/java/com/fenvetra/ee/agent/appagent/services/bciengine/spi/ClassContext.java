package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.util.AgentLogger;

/**
 * The class a rule is asked about: its loader and its name, always held in the JVM's internal form
 * ({@code a/b/C}) whichever form the caller has, so that every rule compares the same form.
 */
public class ClassContext {

    private ClassLoader classLoader;
    private String className;

    public ClassContext(ClassLoader classLoader, String className) {
        this.classLoader = classLoader;
        this.className = className == null ? null : className.replace('.', '/');
    }

    public String getClassName() {
        return className;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    /** Makes this context speak of another class. */
    public void setClass(Class<?> clazz) {
        this.classLoader = clazz.getClassLoader();
        this.className = clazz.getName().replace('.', '/');
    }

    /** The log that rule decisions on this class are written to: none, no class is traced. */
    public AgentLogger getReporter() {
        return null;
    }
}
