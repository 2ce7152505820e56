package com.fenvetra.ee.util.javaspecific.scheduler;

/** Supplies the statistics that an executor records its task timings in. */
interface StatsProvider
{
	TaskStats get();
}
