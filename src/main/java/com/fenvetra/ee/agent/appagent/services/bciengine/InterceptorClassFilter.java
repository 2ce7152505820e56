package com.fenvetra.ee.agent.appagent.services.bciengine;

/** Keeps an interceptor from being instrumented by its own point. */
public class InterceptorClassFilter {

    public static boolean isInterceptorClass(String internalName, String interceptorClassName) {
        return internalName.equals(interceptorClassName.replace('.', '/'));
    }
}
