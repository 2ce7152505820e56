package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.boot.hotspot.HotspotDirectory;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IInlineInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

/**
 * Calls an inline interceptor from instrumented code where its template was not inlined: each method with its index
 * in HotspotDirectory, which is also the index of its exit entry.
 */
class InlineInterceptorCall extends AMethodInterceptor {

    private final IInlineInterceptor interceptor;

    InlineInterceptorCall(IInlineInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    public void onMethodBegin(MethodExecutionEnvironment env) {
        int index = HotspotDirectory.getHotspotMethodIndex(env.getClassName(), env.getMethodName());
        env.setState(index);
        interceptor.methodStart(env.getInvokedObject(), getName(), env.getMethodName(), env.getParams(), index, index);
    }

    /** With the index the call's entry looked up. */
    public void onMethodEnd(MethodExecutionEnvironment env) {
        int index = (Integer) env.getState();
        interceptor.methodEnd(env.getInvokedObject(), getName(), env.getMethodName(), env.getParams(), env.getException(),
                env.getReturnValue(), index, null);
    }

    public String getName() {
        return interceptor.getClass().getName();
    }

    public String getDescription() {
        return getName();
    }
}
