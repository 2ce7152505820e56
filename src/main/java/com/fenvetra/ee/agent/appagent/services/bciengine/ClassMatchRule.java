package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

import java.util.Arrays;
import java.util.List;

/** A POJO rule as the controller defines it, with the name of the interceptor class that runs where it matches. */
public class ClassMatchRule extends POJOMethodDefinition {
    private static final long serialVersionUID = 1L;

    private final String interceptorClassName;
    private final String bindingName;

    public ClassMatchRule(POJOMatchType matchType, String className, String methodName, String[] paramTypes,
            String interceptorClassName) {
        this(matchType, className, methodName, paramTypes, interceptorClassName, null);
    }

    /** A rule whose matched classes are bound under the name instead of instrumented (see InstrumentationPoint). */
    public ClassMatchRule(POJOMatchType matchType, String className, String methodName, String[] paramTypes,
            String interceptorClassName, String bindingName) {
        super(matchType, className, methodName, paramTypes);
        this.interceptorClassName = interceptorClassName;
        this.bindingName = bindingName;
    }

    public List<String> getParamTypes() {
        return Arrays.asList(getMethodParameterTypes());
    }

    /** True when the rule names no parameter types: it selects methods that take none. */
    public boolean getMatchFlag() {
        return getMethodParameterTypes().length == 0;
    }

    /** The suffix of adaptor classes; controller rules give none. */
    public String getMatchQualifier() {
        return null;
    }

    /** The interceptor class when it is already loaded; controller rules give only its name. */
    public Class<?> getInterceptorClass() {
        return null;
    }

    public String getInterceptorClassName() {
        return interceptorClassName;
    }

    public String getBindingName() {
        return bindingName;
    }

    /** Interceptor settings from an interceptor file; controller rules carry none. */
    public InterceptorConfigData getInterceptorConfig() {
        return null;
    }

    /** The settings of the point a rule is derived from; nothing reads them back from the rule, so none are kept. */
    public void setSettings(Object settings) {
    }

    public String toString() {
        return getMatchType() + " " + getClassName() + '.' + getMethodName() + getParamTypes() + " -> " + interceptorClassName;
    }
}
