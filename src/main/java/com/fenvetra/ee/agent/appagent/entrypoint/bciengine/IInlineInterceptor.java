package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/** An interceptor called directly with the method's values rather than with an environment. */
public interface IInlineInterceptor {

    void methodStart(Object invokedObject, String templateId, String methodName, Object[] args, int methodIndex,
            Object context);

    void methodEnd(Object invokedObject, String templateId, String methodName, Object[] args, Throwable thrown,
            Object returnValue, int exitIndex, Object context);
}
