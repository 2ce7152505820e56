package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.util.logging.AgentLogger;

/** Builds the agent's executors: a bounded worker pool behind a {@link TaskWrapper} that keeps task statistics. */
public final class SchedulerFactory
{
	private SchedulerFactory()
	{
	}

	public static ExecutorWrapper newExecutor(int threads)
	{
		return newExecutor(threads, null);
	}

	/** With a logger, task failures and drops are logged and a {@link StatsReporter} runs. */
	public static ExecutorWrapper newExecutor(int threads, AgentLogger logger)
	{
		TaskWrapper wrapper = new TaskWrapper(new ManagedExecutor(threads), null);
		final TaskStats stats = new TaskStats();
		wrapper.setStatsProvider(() -> stats);
		wrapper.setLogger(logger);
		return wrapper;
	}
}
