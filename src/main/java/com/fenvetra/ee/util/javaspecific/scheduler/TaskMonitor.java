package com.fenvetra.ee.util.javaspecific.scheduler;

/** The loop that a {@link MonitorThread} runs. */
interface TaskMonitor
{
	void monitor();
}
