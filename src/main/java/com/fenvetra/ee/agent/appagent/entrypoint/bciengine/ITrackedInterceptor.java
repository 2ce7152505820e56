package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/** An interceptor that instrumented code calls with the call's values: what it returns at entry it is handed at exit. */
public interface ITrackedInterceptor {

    Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] methodArgs,
            int methodId);

    int getInterceptorId();
}
