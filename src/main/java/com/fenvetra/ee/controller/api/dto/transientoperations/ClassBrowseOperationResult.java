package com.fenvetra.ee.controller.api.dto.transientoperations;

import java.io.Serializable;

/**
 * The answer to a class-browse request: the classes found (null when none).
 */
public class ClassBrowseOperationResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private ClassBrowseInfo[] classesInfo;

    public ClassBrowseInfo[] getClassesInfo() {
        return classesInfo;
    }

    public void setClassesInfo(ClassBrowseInfo[] classesInfo) {
        this.classesInfo = classesInfo;
    }
}
