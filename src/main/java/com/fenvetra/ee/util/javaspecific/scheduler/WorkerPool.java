package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.collections.bounded.DropListener;
import com.fenvetra.ee.util.logging.AgentLogger;

import java.util.HashSet;
import java.util.Set;

/**
 * A bounded pool: up to {@code poolSize} daemon {@link Worker} threads, started
 * as tasks arrive, take tasks from a {@link BoundedTaskQueue} of 500 that
 * refuses tasks beyond its bound.
 */
class WorkerPool implements DropListener
{
	/** 0 while running; 2 once stopped, when workers run no further task and leave */
	volatile int runState;

	final int poolSize;

	final BoundedTaskQueue queue;

	/** The started workers; also the lock for starting and removing them */
	final Set<Worker> workers = new HashSet<Worker>();

	private volatile AgentLogger logger;

	private int threadCount;

	WorkerPool(int poolSize)
	{
		this.poolSize = poolSize;
		this.queue = new BoundedTaskQueue(500, BoundsPolicy.REJECT_IF_BOUND_EXCEEDED, this);
	}

	static AgentLogger getLogger(WorkerPool pool)
	{
		return pool.logger;
	}

	void setLogger(AgentLogger logger)
	{
		this.logger = logger;
		queue.setLogger(logger);
	}

	/** Hands the task to a new worker while the pool has fewer than poolSize, else queues it. */
	void execute(Runnable task)
	{
		synchronized (workers)
		{
			if (runState == 0 && workers.size() < poolSize)
			{
				startWorker(task);
				return;
			}
		}
		if (runState == 0)
			queue.offer(task);
	}

	private void startWorker(Runnable firstTask)
	{
		Worker worker = new Worker(this, firstTask);
		Thread thread = new Thread(worker, "agent-worker-" + ++threadCount);
		thread.setDaemon(true);
		worker.thread = thread;
		workers.add(worker);
		thread.start();
	}

	Runnable getTask() throws InterruptedException
	{
		return runState == 2 ? null : queue.take();
	}

	void beforeExecute(Thread thread, Runnable task)
	{
		RunnableStats.record(task);
	}

	void afterExecute(Runnable task, Throwable failure)
	{
		if (failure != null && logger != null)
			logger.error(String.valueOf(task), failure);
	}

	/** Removes a worker that left; one that failed is replaced while tasks wait. */
	void workerDone(Worker worker)
	{
		synchronized (workers)
		{
			workers.remove(worker);
			if (runState == 0 && !queue.isEmpty() && workers.size() < poolSize)
				startWorker(null);
		}
	}

	/** Stops the pool: idle workers are interrupted, busy ones leave after their task. */
	void shutdown()
	{
		runState = 2;
		synchronized (workers)
		{
			for (Worker worker : workers)
				worker.interruptSafely();
		}
	}

	/** A task the full queue refused: logged; a repeating one waits for its next period. */
	public void elementDropped(Object task)
	{
		if (logger != null)
			logger.warn("task queue full, dropped " + task);
		if (task instanceof QueuedTask)
			((QueuedTask) task).next();
	}
}
