package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.kernel.spi.BootService;
import com.fenvetra.ee.agent.appagent.kernel.spi.MonitorService;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;

/** The boot service over the JVM's own management beans. */
public class JmxService implements BootService, MonitorService {

    /** Share of the class metadata pool that may be used before retransforms are refused. */
    private static final double MAX_METADATA_USE = 0.9;

    private final JmxCounterService counterService = new JmxCounterService();

    public MonitorService getMonitorService() {
        return this;
    }

    public JmxCounterService getCounterService() {
        return counterService;
    }

    /** Reads the non-heap pools that hold class metadata; a pool without a maximum always has room. */
    public boolean isPermGenAvailableForRetransform() {
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            MemoryUsage usage = pool.getUsage();
            if (pool.getType() == MemoryType.NON_HEAP && usage != null && usage.getMax() > 0
                    && (pool.getName().contains("Metaspace") || pool.getName().contains("Perm"))
                    && usage.getUsed() > usage.getMax() * MAX_METADATA_USE) {
                return false;
            }
        }
        return true;
    }
}
