/*
 * Walks the tasks of a BoundedTaskQueue by wrapping the iterator of the queue that
 * BoundedTaskQueue.queueOf returns. It keeps Iterator's default remove, which throws.
 */
package com.fenvetra.ee.util.javaspecific.scheduler;

import java.util.Iterator;

/** Iterates over the tasks waiting in a {@link BoundedTaskQueue}. */
class QueueIterator implements Iterator<QueuedTask>
{
	private final Iterator<QueuedTask> tasks;

	@SuppressWarnings("unchecked")
	QueueIterator(BoundedTaskQueue taskQueue)
	{
		this.tasks = BoundedTaskQueue.queueOf(taskQueue).iterator();
	}

	public boolean hasNext()
	{
		return tasks.hasNext();
	}

	public QueuedTask next()
	{
		return tasks.next();
	}
}
