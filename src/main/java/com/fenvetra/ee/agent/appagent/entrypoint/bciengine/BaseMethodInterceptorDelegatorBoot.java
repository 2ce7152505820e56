package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/** Static access to the interceptor switch that the agent installs at start. */
public class BaseMethodInterceptorDelegatorBoot {

    private static volatile IBaseMethodInterceptorDelegator delegator;

    public static void setDelegator(IBaseMethodInterceptorDelegator installed) {
        delegator = installed;
    }

    /** True until the agent has installed its switch, and while interceptors are switched off. */
    public static boolean isDisabled() {
        IBaseMethodInterceptorDelegator d = delegator;
        return d == null || d.isDisabled();
    }

    public static void disable() {
        delegator.disable();
    }

    public static void enable() {
        delegator.enable();
    }

    public static void setUsePrivilegedAction(boolean usePrivilegedAction) {
        delegator.setUsePrivilegedAction(usePrivilegedAction);
    }

    /** Whether interceptors are called as privileged actions. */
    public static boolean isUsePrivilegedAction() {
        IBaseMethodInterceptorDelegator d = delegator;
        return d != null && d.isUsePrivilegedAction();
    }

    public static void safeWarn(String error, Throwable t) {
        IBaseMethodInterceptorDelegator d = delegator;
        if (d != null) {
            d.safeWarn(error, t);
        }
    }
}
