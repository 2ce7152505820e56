package com.fenvetra.ee.util.javaspecific.scheduler;

/** Marker argument of the package-visible constructor of {@link MeasuredRunnable}; never instantiated. */
final class ExecutorWrapperAccess
{
	private ExecutorWrapperAccess()
	{
	}
}
