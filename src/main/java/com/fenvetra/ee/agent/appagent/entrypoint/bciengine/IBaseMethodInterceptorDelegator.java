package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/** The switch that turns every interceptor on or off, and the safe logging of interceptor failures. */
public interface IBaseMethodInterceptorDelegator {

    boolean isDisabled();

    void disable();

    void enable();

    void setAgentDisabled(boolean disabled);

    void setUsePrivilegedAction(boolean usePrivilegedAction);

    boolean isUsePrivilegedAction();

    void safeWarn(String error, Throwable t);

    void safeError(Throwable t);

    void setLogger(IAgentBootLogger logger);
}
