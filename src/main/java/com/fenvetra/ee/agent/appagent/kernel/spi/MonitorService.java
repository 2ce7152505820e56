package com.fenvetra.ee.agent.appagent.kernel.spi;

/** What the JVM's own monitoring says about the agent's room to work. */
public interface MonitorService {

    /** False when the memory pool that holds class metadata is too full to retransform classes. */
    boolean isPermGenAvailableForRetransform();
}
