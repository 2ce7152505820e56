package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IInlineInterceptor;

/** Stands for an inline interceptor that could not be created, so it is not tried again. */
class FailedInterceptor implements IInlineInterceptor {

    public void methodStart(Object invokedObject, String templateId, String methodName, Object[] args, int methodIndex,
            Object context) {
    }

    public void methodEnd(Object invokedObject, String templateId, String methodName, Object[] args, Throwable thrown,
            Object returnValue, int exitIndex, Object context) {
    }
}
