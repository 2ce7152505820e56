package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;

/** Finds an interceptor class by its class name among the classes the agent can load. */
public class InterceptorClassRegistry {

    public static Class<? extends AMethodInterceptor> getInterceptorClass(String name) {
        try {
            Class<?> c = Class.forName(name, false, InterceptorClassRegistry.class.getClassLoader());
            return AMethodInterceptor.class.isAssignableFrom(c) ? c.asSubclass(AMethodInterceptor.class) : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
