package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.util.logging.AgentLogger;

/**
 * Once a minute, while its logger has debug enabled, logs the state of an
 * executor and the timings of its tasks. Runs on its own {@link MonitorThread}.
 */
class StatsReporter implements TaskMonitor
{
	private static final long INTERVAL_MILLIS = 60000;

	private final TaskWrapper owner;

	private final AgentLogger logger;

	private final MonitorThread thread;

	private volatile boolean stopped;

	StatsReporter(TaskWrapper owner, AgentLogger logger)
	{
		this.owner = owner;
		this.logger = logger;
		this.thread = new MonitorThread(this);
		thread.start();
	}

	public void monitor()
	{
		while (!stopped)
		{
			try
			{
				Thread.sleep(INTERVAL_MILLIS);
			}
			catch (InterruptedException e)
			{
				return;
			}
			if (!stopped && logger.isDebugEnabled())
			{
				owner.logState();
				logger.debug(String.valueOf(owner.getStats()));
			}
		}
	}

	void stop()
	{
		stopped = true;
		thread.interrupt();
	}
}
