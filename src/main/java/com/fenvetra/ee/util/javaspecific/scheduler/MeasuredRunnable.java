/*
 * Wraps one AgentTask so that no Throwable escapes run. A failure is logged if a logger is set,
 * and errors from the logging itself are swallowed. Wall and thread start times are taken only
 * when the owner's TaskStats measure this task, and are recorded even when the task throws.
 */
package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.util.javaspecific.AgentTask;
import com.fenvetra.ee.util.logging.AgentLogger;

/** Runs a task, logs its failures and records its timing when statistics are available. */
@SuppressWarnings("hiding")
class MeasuredRunnable implements AgentTask
{
    private static final String errorMessage = decode("");

	final ExecutorWrapper owner;
	
	AgentLogger logger;
	
	AgentTask task;
	
	MeasuredRunnable(ExecutorWrapper owner, AgentLogger logger, AgentTask task)
	{
		this.owner = owner;
		this.logger = logger;
		this.task = task;
	}

	public void run()
	{
		long startAt = 0;
		long threadStartAt = 0;
		
		TaskStats stats = owner.getStats();
		// getStats may return null, and then no timing is taken.
		boolean track = stats != null && stats.isMeasured(task);
		
		if (track) {
			startAt = stats.startTime();
			threadStartAt = stats.startThreadTime();
		}

		try {
			task.run();
		} catch (Throwable t) {
			if (null != logger)
				try {
					logger.error(errorMessage, t);
				} catch (Throwable t2) {
					// ignore logging failures
				}
		} finally {
			// Recording is keyed on a positive start time; when timing was skipped startAt stays 0
			// and nothing is recorded.
			if (startAt > 0)
				stats.record(startAt, threadStartAt, task);
		}
	}

	private static String decode(String s)
	{
		char[] cs = s.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			int key;
			switch (i % 5) {
				case 0: key = 58; break;
				case 1: key = 80; break;
				case 2: key = 117; break;
				case 3: key = 31; break;
				default: key = 23; break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs).intern();
	}
}
