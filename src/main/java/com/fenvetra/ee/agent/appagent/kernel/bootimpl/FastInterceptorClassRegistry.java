package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

/** The agent's own interceptors that run as shared instances. */
public class FastInterceptorClassRegistry {

    /** Their ids: the ordinal of each. */
    public enum Id {
        BCIEngineInitInterceptor,
        MemoryTrackerInterceptor
    }
}
