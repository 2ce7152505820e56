/*
 * Sums how many runs an executor made, and their wall-clock and CPU time, per task class name. A
 * caller takes startTime and startThreadTime on the worker thread before a task and passes both to
 * record after it on that same thread, since CPU time is measured per thread. toString prints one
 * line per class.
 */
package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.util.javaspecific.AgentTask;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Wall-clock and CPU time of the tasks an executor ran, summed per task class. */
class TaskStats
{
	private static final ThreadMXBean threads = ManagementFactory.getThreadMXBean();

	/** Per task class: runs, wall milliseconds, CPU nanoseconds. */
	private final ConcurrentHashMap<String, long[]> totals = new ConcurrentHashMap<String, long[]>();

	/** Every task is measured. */
	boolean isMeasured(AgentTask task)
	{
		return true;
	}

	long startTime()
	{
		return System.currentTimeMillis();
	}

	long startThreadTime()
	{
		return threads.isCurrentThreadCpuTimeSupported() ? threads.getCurrentThreadCpuTime() : 0;
	}

	void record(long startTime, long startThreadTime, AgentTask task)
	{
		long wall = System.currentTimeMillis() - startTime;
		// A start of 0 marks CPU time as unsupported, so cpu stays 0 instead of subtracting from
		// 0.
		long cpu = startThreadTime > 0 ? threads.getCurrentThreadCpuTime() - startThreadTime : 0;
		long[] total = totals.computeIfAbsent(task.getClass().getName(), k -> new long[3]);
		// Locking one class's array makes concurrent runs add all three counters together and lets
		// toString read them consistently.
		synchronized (total)
		{
			total[0]++;
			total[1] += wall;
			total[2] += cpu;
		}
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, long[]> entry : totals.entrySet())
		{
			long[] total = entry.getValue();
			synchronized (total)
			{
				sb.append(entry.getKey()).append(": runs=").append(total[0]).append(" wallMs=").append(total[1])
					.append(" cpuMs=").append(total[2] / 1000000).append('\n');
			}
		}
		return sb.toString();
	}
}
