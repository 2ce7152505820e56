package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.util.javaspecific.AgentTask;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The agent's executor: a {@link WorkerPool} whose tasks wait for their delays
 * and periods on one shared daemon timer and then run on the pool's workers.
 */
class ManagedExecutor extends WorkerPool
{
	/** Carries the delays and periods only; the tasks themselves run on the pools. */
	static final ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1, r -> {
		Thread thread = new Thread(r, "agent-timer");
		thread.setDaemon(true);
		return thread;
	});

	static
	{
		timer.setRemoveOnCancelPolicy(true);
	}

	ManagedExecutor(int poolSize)
	{
		super(poolSize);
	}

	/** Runs the task after the delay, then, if period is not 0, again after each period (see {@link QueuedTask}). */
	QueuedTask schedule(Runnable task, long delay, long period, AgentTimeUnit unit)
	{
		TimeUnit timeUnit = unit.toTimeUnit();
		QueuedTask queued = new QueuedTask(task, this, timeUnit.toNanos(delay), timeUnit.toNanos(period));
		queued.start();
		return queued;
	}

	boolean accepts(AgentTask task)
	{
		return runState == 0 && queue.remainingCapacity() > 0;
	}

	void setLimit(int limit)
	{
		queue.setCapacity(limit);
	}

	/** Drops the waiting tasks; repeating ones wait for their next period. */
	void flush()
	{
		List<Runnable> waiting = new ArrayList<Runnable>();
		queue.drainTo(waiting);
		for (Runnable task : waiting)
			elementDropped(task);
	}

	void dump(AgentLogger log)
	{
		synchronized (workers)
		{
			log.info("threads " + workers.size() + " of " + poolSize + ", queued " + queue.size() + ", state " + runState);
			for (Worker worker : workers)
				log.info(worker.thread.getName() + (worker.isLocked() ? " busy" : " idle") + ", tasks run " + worker.tracker.get());
		}
		for (Runnable task : queue)
			log.info("queued " + task);
	}
}
