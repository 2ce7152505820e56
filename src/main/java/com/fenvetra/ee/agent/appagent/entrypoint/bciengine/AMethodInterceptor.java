package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/** Base of every interceptor: runs at the entry and at every exit of the methods it is bound to. */
public abstract class AMethodInterceptor {

    public abstract void onMethodBegin(MethodExecutionEnvironment env);

    public abstract void onMethodEnd(MethodExecutionEnvironment env);

    public abstract String getName();

    public abstract String getDescription();

    public int getPriority() {
        return 0;
    }
}
