package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationPoint;
import com.fenvetra.ee.util.javaspecific.AgentTask;

import java.util.Map;
import java.util.Set;

/**
 * One scan of the loaded classes against the engine's points. Each run goes on from {@link #index} until the
 * monitor's time budget is used up; the monitor cancels the task when the last class is done.
 */
class ClassScanTask implements AgentTask {

    private final TransactionMonitorService2 owner;
    final Class<?>[] classes;
    /** The names of the classes loaded since the last scan; only these are scanned unless it is a full scan. */
    final Map<String, String> pendingClasses;
    /** The classes already instrumented by the points of an earlier scan. */
    final Set<String> knownClasses;
    final Set<InstrumentationPoint> points;
    final boolean fullScan;
    /** Whether the per-class points changed, so that they must be committed and applied. */
    boolean changed;
    /** The per-class points to apply. */
    final Set<InstrumentationPoint> retransformPoints;
    int index;

    ClassScanTask(TransactionMonitorService2 owner, Class<?>[] classes, Map<String, String> pendingClasses,
            Set<String> knownClasses, Set<InstrumentationPoint> points, boolean fullScan, boolean changed,
            Set<InstrumentationPoint> retransformPoints) {
        this.owner = owner;
        this.classes = classes;
        this.pendingClasses = pendingClasses;
        this.knownClasses = knownClasses;
        this.points = points;
        this.fullScan = fullScan;
        this.changed = changed;
        this.retransformPoints = retransformPoints;
    }

    public void run() {
        TransactionMonitorService2.runScan(owner, this);
    }
}
