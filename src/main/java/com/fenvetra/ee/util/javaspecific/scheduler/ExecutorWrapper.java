package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.util.javaspecific.AgentTask;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.CancellableTask;
import com.fenvetra.ee.util.spi.RuntimeContext;
import com.fenvetra.ee.util.spi.TaskExecutor;

/**
 * The scheduler that the agent's services are given: schedules their tasks on a
 * {@link ManagedExecutor}, each wrapped in a {@link MeasuredRunnable} that logs
 * its failures and records its timing.
 */
public abstract class ExecutorWrapper implements RuntimeContext, TaskExecutor
{
	final ManagedExecutor executor;

	AgentLogger logger;

	ExecutorWrapper(ManagedExecutor executor, AgentLogger logger)
	{
		this.executor = executor;
		this.logger = logger;
	}

	public CancellableTask schedule(AgentTask task, long delay, AgentTimeUnit unit)
	{
		return executor.schedule(measured(task), delay, 0, unit);
	}

	public CancellableTask scheduleAtFixedRate(AgentTask task, long initialDelay, long period, AgentTimeUnit unit)
	{
		return executor.schedule(measured(task), initialDelay, period, unit);
	}

	public CancellableTask scheduleWithFixedDelay(AgentTask task, long initialDelay, long delay, AgentTimeUnit unit)
	{
		return executor.schedule(measured(task), initialDelay, -delay, unit);
	}

	public abstract void setLogger(AgentLogger logger);

	/** Stops the pool and its statistics reporter; tasks still waiting do not run. */
	public void shutdown()
	{
		setLogger(null);
		executor.shutdown();
	}

	protected abstract TaskStats getStats();

	private MeasuredRunnable measured(AgentTask task)
	{
		return new MeasuredRunnable(this, logger, task);
	}
}
