package com.fenvetra.ee.agent.appagent.kernel.spi;

/** A service the kernel starts with its context and tells of each class that loads. */
public interface ClassLoadListener {

    void start(AgentContext2 context);

    void onClassLoaded(String className);
}
