package com.fenvetra.ee.util.spi;

import com.fenvetra.ee.util.javaspecific.JavaRuntimeListener;

/** Runs tasks on a bounded pool of worker threads. */
public interface TaskExecutor {

    CancellableTask schedule(JavaRuntimeListener task, long delay, AgentTimeUnit unit);
}
