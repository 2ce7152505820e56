package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

/** The part of the agent that owns the interceptor switch's privileged actions. */
public interface PrivilegedActionOwner {
}
