package com.fenvetra.ee.util.javaspecific.scheduler;

import java.util.TimerTask;

/** Prints the debug counters of {@link RunnableStats}. */
class RunnableStatsTask extends TimerTask
{
	@Override
	public void run()
	{
		System.out.println(RunnableStats.getCounters());
	}
}
