package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.util.javaspecific.ActiveCounterImpl;
import com.fenvetra.ee.util.spi.ActiveCounter;

import java.util.concurrent.locks.ReentrantLock;

class Worker implements Runnable
{
    /** The pool in which this worker is running */
    final WorkerPool pool;

    /** The thread running this worker */
    Thread thread;
    
    /** Counter updated after each task that ran without throwing */
    final ActiveCounter tracker;
    
    /**
     * The first task of this worker. Set to null once the worker starts
     * running, to allow the task to be GCed.
     */
    private Runnable pending;

    /**
     * Held while a task runs, so that {@link #interruptSafely()} only
     * interrupts a worker that is not running a task.
     */
    private final ReentrantLock lock;

    /** Trace message formats */
    private static final String[] traceFormats = {
        decode(""), decode(""), decode(""), decode(""), decode("")
    };

    /**
     * Construct a worker for the given pool, starting with the given task
     */
    Worker(WorkerPool pool, Runnable task)
    {
		this.pool = pool;
		this.lock = new ReentrantLock();
		this.pending = task;
		this.tracker = new ActiveCounterImpl(0);
    }
	
	boolean isLocked()
	{
		return lock.isLocked();
	}

	/**
	 * Interrupts thread if not running a task
	 */
	void interruptSafely()
	{
		final ReentrantLock workerLock = lock;

		if (workerLock.tryLock())
		{
			try
			{
				thread.interrupt();
			}
			finally
			{
				workerLock.unlock();
			}
		}
	}

	/**
	 * Interrupts the thread, even if running a task
	 */
	void interruptNow()
	{
		thread.interrupt();
	}

    @SuppressWarnings("unchecked")
	private void runTask(Runnable task)
    {
        final ReentrantLock workerLock = lock;

        if (WorkerPool.getLogger(pool) != null && WorkerPool.getLogger(pool).isTraceEnabled())
        	WorkerPool.getLogger(pool).trace(String.format(traceFormats[2], task, this));
        
        workerLock.lock();
        
        if (WorkerPool.getLogger(pool) != null && WorkerPool.getLogger(pool).isTraceEnabled())
        	WorkerPool.getLogger(pool).trace(String.format(traceFormats[1], this));
        
        try
        {
        	if (pool.runState == 2)
        		return;

	        // clear any interrupted state from a previous task
            Thread.interrupted(); 
        
	        boolean ran = false;
	        
            this.pool.beforeExecute(this.thread, task);
            
	        try
            {
                if (WorkerPool.getLogger(pool) != null && WorkerPool.getLogger(pool).isTraceEnabled())
                	WorkerPool.getLogger(pool).trace(String.format(traceFormats[4], task, this));
                
                task.run();
                
                if (WorkerPool.getLogger(pool) != null && WorkerPool.getLogger(pool).isTraceEnabled())
                	WorkerPool.getLogger(pool).trace(String.format(traceFormats[0], task, this));
                
                ran = true;
                this.pool.afterExecute(task, null);
                this.tracker.record();
            }
            catch (RuntimeException ex)
            {
                // ensure afterExecute is always called
            	if (!ran)
            		this.pool.afterExecute(task, ex);
            	
                throw ex;
            }
	    }
        finally
        {
            workerLock.unlock();
            
            if (WorkerPool.getLogger(pool) != null && WorkerPool.getLogger(pool).isTraceEnabled())
            	WorkerPool.getLogger(pool).trace(String.format(traceFormats[3], this));
        }
    }

    /**
     * Runs the first task, then tasks taken from the pool until none is left,
     * and finally reports this worker as done to the pool.
     */
    public void run()
    {
        try {
        	Runnable task = this.pending;
        	this.pending = null;
            do {
				if (task == null) {
					task = this.pool.getTask();

					if (task == null)
						break;
				}

				runTask(task);
				task = null;
			} while (true);
        } catch (InterruptedException e) {
        	// the worker stops; it is reported as done below
        } finally {
        	this.pool.workerDone(this);
        }
    }

    private static String decode(String s)
    {
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 43; break;
                case 1: key = 13; break;
                case 2: key = 53; break;
                case 3: key = 124; break;
                default: key = 18; break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }
}
