package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IInlineInterceptor;

/**
 * Finds an interceptor class (a method interceptor, or an inline interceptor such as the hotspot template) by its
 * class name among the classes the agent can load.
 */
public class InterceptorClassRegistry {

    public static Class<?> getInterceptorClass(String name) {
        try {
            Class<?> c = Class.forName(name, false, InterceptorClassRegistry.class.getClassLoader());
            return AMethodInterceptor.class.isAssignableFrom(c) || IInlineInterceptor.class.isAssignableFrom(c) ? c : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
