/*
 * Carries one call of an instrumented method from entry to exit:
 * InterceptorClassRegistryBoot.onMethodBegin builds it, hands it to the interceptor and returns it
 * to the instrumented code, which passes it back to onMethodEnd, where setExit records the exit
 * before the interceptor's end callback reads it.
 */
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/** One call of an instrumented method as its interceptor sees it, from entry to exit. */
public class MethodExecutionEnvironment {

    private final Object invokedObject;
    private final String className;
    private final String methodName;
    private final Object[] params;
    private Object returnValue;
    private Throwable exception;
    /**
     * What a tracked interceptor returned at entry, kept here so the same call's exit can reach
     * it.
     */
    private Object state;

    public MethodExecutionEnvironment(Object invokedObject, String className, String methodName, Object[] params) {
        this.invokedObject = invokedObject;
        this.className = className;
        this.methodName = methodName;
        this.params = params;
    }

    public Object getInvokedObject() {
        return invokedObject;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public Object[] getParams() {
        return params;
    }

    public Object getReturnValue() {
        return returnValue;
    }

    public Throwable getException() {
        return exception;
    }

    /** Records how the method ended: its return value, or what it threw. */
    public void setExit(Object returnValue, Throwable exception) {
        this.returnValue = returnValue;
        this.exception = exception;
    }

    public Object getState() {
        return state;
    }

    public void setState(Object state) {
        this.state = state;
    }

    /**
     * Used as the warning text when an interceptor fails, for example "Demo.work".
     */
    public String toString() {
        return className + '.' + methodName;
    }
}
