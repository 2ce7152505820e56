package com.fenvetra.ee.util.spi;

import com.fenvetra.ee.util.javaspecific.AgentTask;

/**
 * The agent's scheduler: runs tasks once after a delay or repeatedly, each returning a handle that cancels it.
 */
public interface RuntimeContext {

    CancellableTask schedule(AgentTask task, long delay, AgentTimeUnit unit);

    CancellableTask scheduleAtFixedRate(AgentTask task, long initialDelay, long period, AgentTimeUnit unit);

    CancellableTask scheduleWithFixedDelay(AgentTask task, long initialDelay, long delay, AgentTimeUnit unit);

    /** Runs the task repeatedly at a fixed rate. */
    default CancellableTask schedule(AgentTask task, long initialDelay, long period, AgentTimeUnit unit) {
        return scheduleAtFixedRate(task, initialDelay, period, unit);
    }

    /** Runs the task repeatedly at a fixed rate. */
    default CancellableTask scheduleRepeating(AgentTask task, long initialDelay, long period, AgentTimeUnit unit) {
        return scheduleAtFixedRate(task, initialDelay, period, unit);
    }

    /** Runs the task repeatedly at a fixed rate. */
    default CancellableTask scheduleCancellable(AgentTask task, long initialDelay, long period, AgentTimeUnit unit) {
        return scheduleAtFixedRate(task, initialDelay, period, unit);
    }
}
