package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.ITrackedInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

/**
 * An interceptor that takes the call's values directly: what it returns at entry is handed back to it at exit.
 * One shared instance of each runs, known by its id.
 */
public abstract class AbstractInterceptor extends AMethodInterceptor implements ITrackedInterceptor {

    public abstract Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
            Object[] methodArgs, int methodId);

    public abstract void onMethodEndTracked(Object invokedObject, Object returnValue, String className,
            String methodName, Object[] methodArgs, Throwable error, Object state, int methodId);

    public abstract int getInterceptorId();

    public final void onMethodBegin(MethodExecutionEnvironment env) {
        env.setState(onMethodBeginTracked(env.getInvokedObject(), env.getClassName(), env.getMethodName(),
                env.getParams(), getInterceptorId()));
    }

    public final void onMethodEnd(MethodExecutionEnvironment env) {
        onMethodEndTracked(env.getInvokedObject(), env.getReturnValue(), env.getClassName(), env.getMethodName(),
                env.getParams(), env.getException(), env.getState(), getInterceptorId());
    }
}
