package com.fenvetra.ee.agent.util;

import org.apache.log4j.Logger;

/**
 * Base of a worker that does its job in cycles on its own daemon thread: between {@link #start()} and
 * {@link #stop()} the thread refreshes the batch size, then runs a cycle when there is work or sleeps a moment.
 */
public abstract class BackgroundWorker implements Runnable
{
    private static final long IDLE_SLEEP_MS = 500;

    /** Name of the worker's thread. */
    protected String name;

    private volatile Thread thread;

    public abstract Logger getLogger();

    /** Reads the number of items one cycle handles. */
    protected abstract void refreshBatchSize();

    /** True when there is no work waiting. */
    public abstract boolean isIdle();

    /** Handles one batch of the waiting work. */
    public abstract void runCycle();

    public synchronized void start()
    {
        if (thread == null)
        {
            thread = new Thread(this, String.valueOf(name));
            thread.setDaemon(true);
            thread.start();
        }
    }

    public synchronized void stop()
    {
        if (thread != null)
        {
            thread.interrupt();
            thread = null;
        }
    }

    public void run()
    {
        Thread self = Thread.currentThread();
        while (thread == self)
        {
            try
            {
                if (isIdle())
                    Thread.sleep(IDLE_SLEEP_MS);
                else
                {
                    refreshBatchSize();
                    runCycle();
                }
            }
            catch (InterruptedException e)
            {
                return;
            }
            catch (RuntimeException e)
            {
                getLogger().error(name, e);
            }
        }
    }
}
