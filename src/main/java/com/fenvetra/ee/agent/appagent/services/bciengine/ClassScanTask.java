/*
 * Processes, at each scheduled run, the next batchSize entries of an array of classes. Every one
 * is reported to the transaction monitor, and those for which the engine has a matching rule are
 * gathered and instrumented together in one call. The index persists across runs, and once it
 * reaches the array's end the task cancels its own schedule. schedule must be called for the task
 * to repeat and to be able to cancel itself.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService2;
import com.fenvetra.ee.util.javaspecific.AgentTask;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.CancellableTask;
import com.fenvetra.ee.util.spi.RuntimeContext;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Goes through the classes that were loaded before the engine was ready, a batch at each run: each one is told to the
 * transaction monitor, and those an instrumentation point matches are retransformed.
 */
class ClassScanTask implements AgentTask {

    private static final Logger LOG = Logger.getLogger(ClassScanTask.class);

    private final Class<?>[] classes;
    private final RuntimeContext scheduler;
    private final TransactionMonitorService2 monitor;
    private final BciEngineService engine;
    private final int batchSize;
    /**
     * Position of the next class to scan; only changed inside the synchronized run, so overlapping
     * runs never scan the same class twice.
     */
    private int index;
    private volatile CancellableTask task;

    ClassScanTask(Class<?>[] classes, RuntimeContext scheduler, TransactionMonitorService2 monitor, BciEngineService engine,
            int batchSize) {
        this.classes = classes;
        this.scheduler = scheduler;
        this.monitor = monitor;
        this.engine = engine;
        this.batchSize = batchSize;
    }

    void schedule(long firstDelayMillis, long periodMillis) {
        task = scheduler.scheduleWithFixedDelay(this, firstDelayMillis, periodMillis, AgentTimeUnit.MILLISECONDS);
    }

    public synchronized void run() {
        List<Class<?>> matching = new ArrayList<Class<?>>();
        // Example: 250 classes with a batch size of 100 are scanned as 0–99, 100–199, then
        // 200–249, the last run stopping at the array's length.
        for (int end = Math.min(classes.length, index + batchSize); index < end; index++) {
            Class<?> clazz = classes[index];
            monitor.onClassLoaded(clazz.getName());
            // A failure while checking one class's rules is logged at debug level and skipped, so
            // the rest of the batch is still scanned.
            try {
                if (engine.hasMatchingRule(clazz)) {
                    matching.add(clazz);
                }
            } catch (Throwable t) {
                LOG.debug(clazz.getName(), t);
            }
        }
        try {
            if (!matching.isEmpty()) {
                engine.instrumentClasses(matching.toArray(new Class<?>[matching.size()]));
            }
        } catch (RetransformFailureException e) {
            e.reportFailure(LOG, String.valueOf(matching));
        }
        // If run happens before schedule has stored the task, nothing is cancelled on this run; a
        // later run then scans nothing and cancels.
        if (index >= classes.length && task != null) {
            task.cancel(false);
        }
    }
}
