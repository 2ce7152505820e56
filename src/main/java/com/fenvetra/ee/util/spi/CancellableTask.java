package com.fenvetra.ee.util.spi;

/** Handle of a scheduled task. */
public interface CancellableTask {

    boolean cancel(boolean mayInterruptIfRunning);
}
