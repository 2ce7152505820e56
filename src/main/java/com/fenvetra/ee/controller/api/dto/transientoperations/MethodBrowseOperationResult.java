package com.fenvetra.ee.controller.api.dto.transientoperations;

import java.io.Serializable;

/**
 * The answer to a method-browse request: the methods of the class (null when none).
 */
public class MethodBrowseOperationResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private MethodBrowseInfo[] methodsInfo;

    public MethodBrowseInfo[] getMethodsInfo() {
        return methodsInfo;
    }

    public void setMethodsInfo(MethodBrowseInfo[] methodsInfo) {
        this.methodsInfo = methodsInfo;
    }
}
