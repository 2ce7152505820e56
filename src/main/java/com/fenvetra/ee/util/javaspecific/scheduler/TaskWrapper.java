/*
 * Extends ExecutorWrapper around a ManagedExecutor kept as delegate, forwarding accepts, limit,
 * flush and logger changes to it. Setting a logger creates a StatsReporter if none exists, and
 * clearing the logger stops it. Statistics come from a StatsProvider that can be replaced at any
 * time. getStats returns null while none is set, which MeasuredRunnable treats as no timing.
 */
package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.AgentTask;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.TaskExecutor;

/** 
 * Task executor that wraps a {@link ManagedExecutor} and reports its statistics
 * */
class TaskWrapper extends ExecutorWrapper implements TaskExecutor
{
    private static final String logFormat = decode("");
	/** The executor that receives the calls of this class */
	private ManagedExecutor delegate;
	private StatsReporter reporter;
	/**
	 * volatile so that a provider set on one thread is seen by the threads calling getStats.
	 */
	private volatile StatsProvider statsProvider;
	
	TaskWrapper(ManagedExecutor executor, AgentLogger logger)
	{
		super(executor, logger);
		delegate = executor;
		delegate.setLogger(logger);
	}
	
	public boolean accepts(AgentTask task)
	{
		return delegate.accepts(task);
	}

	public synchronized void setLogger(AgentLogger logger)
	{
		// Setting the same logger again does nothing, so no second reporter is created.
		if (this.logger != logger)
		{
			this.logger = logger;

			boolean stopReporter = this.logger == null;
			if (!stopReporter && reporter == null) {
				reporter = new StatsReporter(this, logger);
				stopReporter = AgentFlags.flowFlag;
			}
			if (stopReporter && reporter != null) {
				reporter.stop();
				reporter = null;
			}

			if (delegate != null)
				delegate.setLogger(logger);
		}
	}

	public void logState()
	{
		// Without a logger logState does nothing; a Throwable from the dump is logged as an error
		// instead of being thrown.
		if (logger != null)
		try
		{
			if (executor instanceof ManagedExecutor)
			{
				logger.info(String.format(logFormat, this.toString()));
				executor.dump(logger);
			}
		}
		catch (Throwable t)
		{
			logger.error(t.toString(), t);
		}
	}

	public ManagedExecutor getDelegate()
	{
		return delegate;
	}

	public void setLimit(int newLimit) {
		if (delegate != null)
			delegate.setLimit(newLimit);
	}

	public void flush()
	{
		if (delegate != null)
			delegate.flush();
	}

	public void setStatsProvider(StatsProvider provider)
	{
		statsProvider = provider;
	}

	@Override
	protected TaskStats getStats() {
		if (statsProvider != null)
			return statsProvider.get();
		return null;
	}

	private static String decode(String s)
	{
		char[] cs = s.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			int key;
			switch (i % 5) {
				case 0: key = 112; break;
				case 1: key = 20; break;
				case 2: key = 5; break;
				case 3: key = 3; break;
				default: key = 18; break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs).intern();
	}
}
