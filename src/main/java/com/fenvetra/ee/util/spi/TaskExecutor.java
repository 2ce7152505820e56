package com.fenvetra.ee.util.spi;

import com.fenvetra.ee.util.javaspecific.AgentTask;

/** Runs tasks on a bounded pool of worker threads. */
public interface TaskExecutor {

    CancellableTask schedule(AgentTask task, long delay, AgentTimeUnit unit);
}
