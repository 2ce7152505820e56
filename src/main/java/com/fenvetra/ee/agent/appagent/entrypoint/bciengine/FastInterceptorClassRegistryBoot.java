package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The agent's own interceptors that run as one shared instance each, bound by the agent at start. */
public class FastInterceptorClassRegistryBoot {

    private static final Map<Class<?>, AMethodInterceptor> instances = new ConcurrentHashMap<Class<?>, AMethodInterceptor>();

    public static void bindFastInterceptorInstance(AMethodInterceptor interceptor) {
        instances.put(interceptor.getClass(), interceptor);
    }

    /** The class of the bound interceptor with this class name or simple name, or null. */
    public static Class<? extends AMethodInterceptor> getFastClass(String name) {
        for (AMethodInterceptor interceptor : instances.values()) {
            Class<? extends AMethodInterceptor> c = interceptor.getClass();
            if (c.getName().equals(name) || c.getSimpleName().equals(name)) {
                return c;
            }
        }
        return null;
    }

    /** The bound instance of the class, or null. */
    public static AMethodInterceptor getFastInstance(Class<?> interceptorClass) {
        return instances.get(interceptorClass);
    }
}
