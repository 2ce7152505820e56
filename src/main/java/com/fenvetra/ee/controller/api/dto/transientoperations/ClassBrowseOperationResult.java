package com.fenvetra.ee.controller.api.dto.transientoperations;

/**
 * The answer to a class-browse request: the classes found (null when none).
 */
public class ClassBrowseOperationResult implements ITransientOperationResult {
    private static final long serialVersionUID = 1L;

    private ClassBrowseInfo[] classesInfo;
    private transient String transientSessionOpId;
    private transient String transientSessionId;

    public ClassBrowseInfo[] getClassesInfo() {
        return classesInfo;
    }

    public void setClassesInfo(ClassBrowseInfo[] classesInfo) {
        this.classesInfo = classesInfo;
    }

    @Override
    public void setTransientSessionOpId(String sessionOpId) {
        this.transientSessionOpId = sessionOpId;
    }

    @Override
    public void setTransientSessionId(String sessionId) {
        this.transientSessionId = sessionId;
    }
}
