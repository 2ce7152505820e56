/*
 * Holds one POJO rule as received from the controller: a match type, a class name, a method name
 * and parameter type names. All four are set once in the constructor and only read afterwards.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

/**
 * A POJO rule as the controller sends it: how the class is matched, the class and method names and the method's
 * parameter types.
 */
public class POJOMethodDefinition implements SingularitySerializable {
    private static final long serialVersionUID = 1L;

    private final POJOMatchType matchType;
    private final String className;
    private final String methodName;
    /**
     * The constructor keeps the caller's array and the getter hands back that same array, so a
     * change made through either one shows in this definition.
     */
    private final String[] methodParameterTypes;

    public POJOMethodDefinition(POJOMatchType matchType, String className, String methodName,
                                String[] methodParameterTypes) {
        this.matchType = matchType;
        this.className = className;
        this.methodName = methodName;
        this.methodParameterTypes = methodParameterTypes;
    }

    public POJOMatchType getMatchType() {
        return matchType;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String[] getMethodParameterTypes() {
        return methodParameterTypes;
    }
}
