package com.fenvetra.ee.controller.api.dto.transientoperations;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

import java.io.Serializable;

/**
 * A class-browse request from the controller: how classes relate to the target class, the target class name,
 * an optional package filter and whether only instrumented classes are wanted.
 */
public class ClassMethodBrowserConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private final POJOMatchType matchType;
    private final String targetClassName;
    private final StringMatch packageFilter;
    private final boolean allInstrumentedClasses;

    public ClassMethodBrowserConfig(POJOMatchType matchType, String targetClassName, StringMatch packageFilter,
                                    boolean allInstrumentedClasses) {
        this.matchType = matchType;
        this.targetClassName = targetClassName;
        this.packageFilter = packageFilter;
        this.allInstrumentedClasses = allInstrumentedClasses;
    }

    public POJOMatchType getMatchType() {
        return matchType;
    }

    public String getTargetClassName() {
        return targetClassName;
    }

    public StringMatch getPackageFilter() {
        return packageFilter;
    }

    public boolean isAllInstrumentedClasses() {
        return allInstrumentedClasses;
    }
}
