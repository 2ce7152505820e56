package com.fenvetra.ee.controller.api.dto.transientoperations;

/**
 * The answer to a method-browse request: the methods of the class (null when none).
 */
public class MethodBrowseOperationResult implements ITransientOperationResult {
    private static final long serialVersionUID = 1L;

    private MethodBrowseInfo[] methodsInfo;
    private transient String transientSessionOpId;
    private transient String transientSessionId;

    public MethodBrowseInfo[] getMethodsInfo() {
        return methodsInfo;
    }

    public void setMethodsInfo(MethodBrowseInfo[] methodsInfo) {
        this.methodsInfo = methodsInfo;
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
