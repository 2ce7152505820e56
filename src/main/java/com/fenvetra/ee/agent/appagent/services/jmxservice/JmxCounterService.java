package com.fenvetra.ee.agent.appagent.services.jmxservice;

import java.lang.management.ManagementFactory;

/** Counts the management beans registered in the JVM: a change means new components have loaded. */
public class JmxCounterService {

    public int getCount() {
        return ManagementFactory.getPlatformMBeanServer().getMBeanCount();
    }
}
