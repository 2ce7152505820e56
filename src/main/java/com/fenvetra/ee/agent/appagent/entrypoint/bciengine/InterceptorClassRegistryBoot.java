package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The interceptors as instrumented code reaches them. The engine registers the interceptor of each
 * instrumentation point here and injects, into every method it instruments, calls to {@link #onMethodBegin}
 * at entry and {@link #onMethodEnd} at every exit with the point's id. An interceptor's failure is logged
 * through the interceptor switch and never reaches the application. While the switch says so, interceptors run as
 * privileged actions.
 */
public class InterceptorClassRegistryBoot {

    private static final Map<String, Class<?>> classesByName = new ConcurrentHashMap<String, Class<?>>();
    private static final Map<Object, Integer> idsByPoint = new ConcurrentHashMap<Object, Integer>();
    private static final List<AMethodInterceptor> interceptors = new CopyOnWriteArrayList<AMethodInterceptor>();

    /** Makes an interceptor class known under a name. */
    public static void bindClass(String name, Class<?> interceptorClass) {
        classesByName.put(name, interceptorClass);
    }

    /** The class name of the interceptor known under the name, or null. */
    public static String getInterceptorClassName(String name) {
        Class<?> bound = name == null ? null : classesByName.get(name);
        return bound == null ? null : bound.getName();
    }

    /** The name an interceptor class is known under, or its class name. */
    public static String getInterceptorName(Class<?> interceptorClass) {
        for (Map.Entry<String, Class<?>> entry : classesByName.entrySet()) {
            if (entry.getValue() == interceptorClass) {
                return entry.getKey();
            }
        }
        return interceptorClass.getName();
    }

    /** Registers the interceptor that runs for a point; the id is what instrumented code passes back. */
    public static synchronized int register(Object point, AMethodInterceptor interceptor) {
        Integer id = idsByPoint.get(point);
        if (id == null) {
            interceptors.add(interceptor);
            id = interceptors.size() - 1;
            idsByPoint.put(point, id);
        }
        return id;
    }

    /** The id of the point's interceptor, or -1 when it is not registered. */
    public static int getInterceptorId(Object point) {
        Integer id = idsByPoint.get(point);
        return id == null ? -1 : id;
    }

    public static String getInterceptorDescription(int id) {
        return id < 0 || id >= interceptors.size() ? null : interceptors.get(id).getDescription();
    }

    /** Called at the entry of an instrumented method; returns the call's environment, or null when nothing runs. */
    public static Object onMethodBegin(int id, Object invokedObject, String className, String methodName, Object[] params) {
        if (BaseMethodInterceptorDelegatorBoot.isDisabled()) {
            return null;
        }
        MethodExecutionEnvironment env = new MethodExecutionEnvironment(invokedObject, className, methodName, params);
        AMethodInterceptor interceptor = interceptors.get(id);
        try {
            if (BaseMethodInterceptorDelegatorBoot.isUsePrivilegedAction()) {
                AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
                    interceptor.onMethodBegin(env);
                    return null;
                });
            } else if (interceptor instanceof ITrackedInterceptor) {
                // called from here, so that this is the only frame between the instrumented method and the interceptor
                ITrackedInterceptor tracked = (ITrackedInterceptor) interceptor;
                env.setState(tracked.onMethodBeginTracked(invokedObject, className, methodName, params, tracked.getInterceptorId()));
            } else {
                interceptor.onMethodBegin(env);
            }
        } catch (Throwable t) {
            BaseMethodInterceptorDelegatorBoot.safeWarn(env.toString(), t);
        }
        return env;
    }

    /** Called at every exit of an instrumented method, with what it returned or threw. */
    public static void onMethodEnd(int id, Object env, Object returnValue, Throwable thrown) {
        if (env == null) {
            return;
        }
        MethodExecutionEnvironment environment = (MethodExecutionEnvironment) env;
        environment.setExit(returnValue, thrown);
        AMethodInterceptor interceptor = interceptors.get(id);
        try {
            if (BaseMethodInterceptorDelegatorBoot.isUsePrivilegedAction()) {
                AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
                    interceptor.onMethodEnd(environment);
                    return null;
                });
            } else {
                interceptor.onMethodEnd(environment);
            }
        } catch (Throwable t) {
            BaseMethodInterceptorDelegatorBoot.safeWarn(environment.toString(), t);
        }
    }
}
