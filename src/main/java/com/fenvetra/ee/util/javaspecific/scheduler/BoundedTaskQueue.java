/*
 * Adapts a BoundedBlockingQueue of QueuedTask wrappers to the BlockingQueue<Runnable> interface,
 * wrapping each Runnable as it is inserted and handing queued elements back as Runnable. Alongside
 * the inner queue's own size, it keeps a separate ActiveCounter. Insert methods raise the counter
 * before inserting and take it back when the element is refused. Removal methods lower it only
 * when they actually get an element. Capacity, bounds policy, drop listener and logger are all
 * passed through to the inner queue.
 */
package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.util.collections.bounded.BoundedBlockingQueue;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.collections.bounded.DropListener;
import com.fenvetra.ee.util.javaspecific.ActiveCounterImpl;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ActiveCounter;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

class BoundedTaskQueue extends AbstractCollection<Runnable> implements BlockingQueue<Runnable>
{
	/**
	 * Holds the wrapped tasks and applies the capacity and bounds policy; size, peek, contains and
	 * the array views read it directly.
	 */
	private final BoundedBlockingQueue<QueuedTask> queue;
	
	/**
	 * Null until setLogger is called, so every trace call checks it first.
	 */
	private AgentLogger logger;
	
	/** Keeps track of the size of this queue. */
	private ActiveCounter tracker = new ActiveCounterImpl();

	/** Trace message formats */
	private static final String[] traceFormats = {
		decode(""), decode(""), decode("")
	};
	
	BoundedTaskQueue()
	{
		super();
		// Only the capacity of 500 is given here; no policy or drop listener is passed.
		this.queue = new BoundedBlockingQueue<QueuedTask>(500);
	}
	
	BoundedTaskQueue(int capacity, BoundsPolicy policy, DropListener dropListener)
	{
		super();
		this.queue = new BoundedBlockingQueue<QueuedTask>(capacity, policy, dropListener);
	}
	
	public Runnable poll()
	{
		// A null result means nothing was available, so the counter is lowered only when an
		// element came back.
		Runnable runnable = queue.poll();
		if (runnable != null)
			tracker.decrement();
		
		return runnable;
	}
	
	public Runnable peek()
	{
		return queue.peek();
	}
	
	public Runnable take() throws InterruptedException
	{
		// Before blocking, traces the tracked size and, if one is queued, the head element.
		if (logger != null && logger.isTraceEnabled()) {
			logger.trace(String.format(traceFormats[2], this.toString(), tracker.get()));
			Runnable runnable = queue.peek();
			if (runnable != null) {
				logger.trace(String.format(traceFormats[1], runnable));
			}
		}
		
		// Blocks until an element arrives; the counter is lowered only after take returns, so an
		// InterruptedException leaves it unchanged.
		Runnable runnable = queue.take();
		tracker.decrement();
		
		if (logger != null && logger.isTraceEnabled())
			logger.trace(String.format(traceFormats[0], runnable.toString(), this.toString()));
		
		return runnable;
	}
	
	public Runnable poll(long timeout, TimeUnit unit) throws InterruptedException
	{
		Runnable runnable = queue.poll(timeout, unit);
		if (runnable != null)
			tracker.decrement();
		
		return runnable;
	}
	
	@Override
	public boolean add(Runnable runnable) 
	{
		// The counter is raised first and taken back by track when the inner queue refuses the
		// element, so a refused add nets zero: 3 becomes 4, then 3 again.
		tracker.increment();
		return track(queue.add(QueuedTask.of(runnable)));
	}
	
	
	public boolean offer(Runnable runnable)
	{
		tracker.increment();
		return track(queue.offer(QueuedTask.of(runnable)));
	}

	public void put(Runnable runnable)
	{
		tracker.increment();
		// Uses offer, so the counter is handled exactly as in offer.
		track(queue.offer(QueuedTask.of(runnable)));
	}

	public boolean offer(Runnable runnable, long timeout, TimeUnit unit)
	{
		tracker.increment();
		return track(queue.offer(QueuedTask.of(runnable), timeout, unit));
	}

	/** Takes back the count of an element the queue did not accept. */
	private boolean track(boolean added)
	{
		// Example: the counter is 7, offer raises it to 8, the inner queue refuses, and this
		// returns it to 7.
		if (!added)
			tracker.decrement();
		return added;
	}

	public Runnable remove()
	{
		Runnable runnable = queue.remove();
		if (runnable != null)
			tracker.decrement();
		
		return runnable;
	}

	public Runnable element()
	{
		return queue.element();
	}

	@Override
	public void clear()
	{
		// Reset to zero rather than lowered by a count, because clear does not report how many
		// elements it removed.
		tracker.set(0);
		queue.clear();
	}

	public int drainTo(Collection<? super Runnable> coll)
	{
		// A drain with no limit is taken to empty the queue, so the counter is reset to zero and
		// the drained count is still returned.
		tracker.set(0);
		return queue.drainTo(coll);
	}

	public int drainTo(Collection<? super Runnable> coll, int maxElements)
	{
		// With a limit only part may move, so the counter drops by exactly the number drained:
		// tracked 10, maxElements 4, 4 drained leaves 6.
		int drained = queue.drainTo(coll, maxElements);
		tracker.subtract(drained);
		return drained;
	}

	public int remainingCapacity()
	{
		return queue.remainingCapacity();
	}

	@Override
	public boolean remove(Object o)
	{
        // At most one matching element is removed, so a successful removal lowers the counter by
        // one.
        boolean found = queue.remove(o);
        if (found) {
        	tracker.decrement();
        }
        return found;
	}

	@Override
	public boolean contains(Object o)
	{
		return queue.contains(o);
	}

	@Override
	public int size()
	{
		// Counts the inner queue itself; getTrackedSize reads this class's counter instead.
		return queue.size();
	}

	public int getTrackedSize()
	{
		return tracker.get();
	}
	
	@Override
	public boolean isEmpty() 
	{
		return queue.isEmpty();
	}

	@Override
	public Object[] toArray()
	{
		return queue.toArray();
	}

	@Override
	public <T> T[] toArray(T[] array)
	{
		return queue.toArray(array);
	}

	@Override
	public Iterator<Runnable> iterator()
	{
		// The cast through the raw Iterator type lets QueueIterator be returned as
		// Iterator<Runnable>; it is given this queue, not the inner one.
		return (Iterator<Runnable>)(Iterator)new QueueIterator(this);
	}
	
    public void setLogger(AgentLogger logger)
    {
    	this.logger = logger;
    	// The inner queue gets the same logger, so both trace through it.
    	queue.setLogger(logger);
    }

	public void setCapacity(int limit)
	{
		queue.setCapacity(limit);
	}
	
	public void setPolicy(BoundsPolicy policy)
	{
		queue.setPolicy(policy);
	}

	static BoundedBlockingQueue queueOf(BoundedTaskQueue taskQueue)
	{
		// Gives code in this package the inner queue directly, bypassing the counter.
		return taskQueue.queue;
	}

	private static String decode(String s)
	{
		// Each character is XORed with a key that repeats every five positions, and the result is
		// interned.
		char[] cs = s.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			int key;
			switch (i % 5) {
				case 0: key = 95; break;
				case 1: key = 112; break;
				case 2: key = 60; break;
				case 3: key = 16; break;
				default: key = 126; break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs).intern();
	}
	
}
