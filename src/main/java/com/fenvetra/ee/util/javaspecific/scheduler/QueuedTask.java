package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.util.spi.CancellableTask;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A task in the pool's queue. A scheduled one waits on the executor's timer,
 * runs on the pool and, if it repeats, goes back on the timer after each run
 * (or run the full queue dropped) until it is cancelled.
 */
class QueuedTask implements Runnable, CancellableTask
{
	private final Runnable task;

	/** The executor that scheduled this task; null for a task that is run once, straight away */
	private final ManagedExecutor executor;

	/** Nanoseconds: above 0 repeats at a fixed rate, below 0 with a fixed delay, 0 runs once */
	private final long period;

	/** When the next run is due, in {@link System#nanoTime()} */
	private long nextTime;

	/** Set once no further run follows: cancelled, or a task run once has run */
	private volatile boolean done;

	private Future<?> timer;

	private Thread runner;

	QueuedTask(Runnable task)
	{
		this(task, null, 0, 0);
	}

	QueuedTask(Runnable task, ManagedExecutor executor, long delay, long period)
	{
		this.task = task;
		this.executor = executor;
		this.period = period;
		this.nextTime = System.nanoTime() + delay;
	}

	static QueuedTask of(Runnable runnable)
	{
		return runnable instanceof QueuedTask ? (QueuedTask) runnable : new QueuedTask(runnable);
	}

	/** Waits on the timer until the next run is due, then goes to the pool. */
	synchronized void start()
	{
		if (!done)
			timer = ManagedExecutor.timer.schedule(this::submit, nextTime - System.nanoTime(), TimeUnit.NANOSECONDS);
	}

	private void submit()
	{
		if (!done)
			executor.execute(this);
	}

	public void run()
	{
		synchronized (this)
		{
			if (done)
				return;
			runner = Thread.currentThread();
		}
		try
		{
			task.run();
		}
		finally
		{
			synchronized (this)
			{
				runner = null;
				// clear the interrupt of a cancel(true), so the worker goes on
				if (done)
					Thread.interrupted();
			}
			next();
		}
	}

	/** After a run, or a run that was dropped: a repeating task waits for its next one. */
	synchronized void next()
	{
		if (period == 0)
		{
			done = true;
			return;
		}
		nextTime = period > 0 ? nextTime + period : System.nanoTime() - period;
		start();
	}

	public synchronized boolean cancel(boolean mayInterruptIfRunning)
	{
		if (done)
			return false;
		done = true;
		if (timer != null)
			timer.cancel(false);
		if (executor != null)
			executor.queue.remove(this);
		if (mayInterruptIfRunning && runner != null)
			runner.interrupt();
		return true;
	}
}
