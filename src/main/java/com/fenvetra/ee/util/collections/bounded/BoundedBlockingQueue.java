package com.fenvetra.ee.util.collections.bounded;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A blocking queue whose bound can change while it is in use. Insertion never
 * blocks: an element beyond the bound follows the {@link BoundsPolicy}, and a
 * refused element is handed to the {@link DropListener}.
 */
public class BoundedBlockingQueue<E> extends LinkedBlockingQueue<E>
{
	private volatile int capacity;

	private volatile BoundsPolicy policy;

	private final DropListener dropListener;

	private volatile AgentLogger logger;

	public BoundedBlockingQueue(int capacity)
	{
		this(capacity, BoundsPolicy.REJECT_IF_BOUND_EXCEEDED, null);
	}

	public BoundedBlockingQueue(int capacity, BoundsPolicy policy, DropListener dropListener)
	{
		this.capacity = capacity;
		this.policy = policy;
		this.dropListener = dropListener;
	}

	@Override
	public boolean offer(E e)
	{
		synchronized (this)
		{
			int size = size();
			if (size < capacity || policy == BoundsPolicy.WARN_IF_BOUND_EXCEEDED)
			{
				if (size == capacity && logger != null)
					logger.warn("queue bound " + capacity + " exceeded");
				return super.offer(e);
			}
		}
		if (dropListener != null)
			dropListener.elementDropped(e);
		return false;
	}

	@Override
	public boolean add(E e)
	{
		return offer(e);
	}

	@Override
	public void put(E e)
	{
		offer(e);
	}

	@Override
	public boolean offer(E e, long timeout, TimeUnit unit)
	{
		return offer(e);
	}

	@Override
	public int remainingCapacity()
	{
		return Math.max(0, capacity - size());
	}

	public void setLogger(AgentLogger logger)
	{
		this.logger = logger;
	}

	public void setCapacity(int capacity)
	{
		this.capacity = capacity;
	}

	public void setPolicy(BoundsPolicy policy)
	{
		this.policy = policy;
	}
}
