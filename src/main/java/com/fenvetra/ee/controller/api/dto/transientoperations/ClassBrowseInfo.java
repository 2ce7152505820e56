package com.fenvetra.ee.controller.api.dto.transientoperations;

import java.io.Serializable;

/**
 * One class found by a class-browse request: its name and whether the agent instruments it.
 */
public class ClassBrowseInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String className;
    private final boolean instrumented;

    /**
     * The monitor context is the transaction monitor's, under which the class was browsed; it stays on the agent
     * and is not part of the answer.
     */
    public ClassBrowseInfo(String className, boolean instrumented, Object monitorContext) {
        this.className = className;
        this.instrumented = instrumented;
    }

    public String getClassName() {
        return className;
    }

    public boolean isInstrumented() {
        return instrumented;
    }
}
