/*
 * Runs class-file transformations either inline on the loading thread or on a shared task pool
 * with a time limit, and hands classes to the engine's deferred queue when the pool is saturated
 * or a worker times out. transform is the entry point: it lazily sets up statistics and a bounded
 * per-class failure map, asks acquireTaskPool for the pool only for bootstrap-loader classes or
 * inside the window set by suspendTransformations, and pairs every non-null acquire with
 * releaseTaskPool. setEnabled disables by waiting on this object's monitor until activeCount drops
 * to zero, which releaseTaskPool signals with notify. Settings come from applyConfig and, once
 * start registers the listener, from servicePropertyChanged.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.boot.AgentBootHandle;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentComponent;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext2;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BootstrapStatistics;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.configuration.ConfigStore;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.AgentLogger;
import com.fenvetra.ee.agent.util.BoundedMap;
import com.fenvetra.ee.agent.util.ClassFailureCounter;
import com.fenvetra.ee.agent.util.LogAdapter;
import com.fenvetra.ee.agent.util.ScopedLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectUtil;
import com.fenvetra.ee.util.StringUtil;
import com.fenvetra.ee.util.collections.bounded.BoundedMapFactory;
import com.fenvetra.ee.util.javaspecific.ActiveCounterImpl;
import com.fenvetra.ee.util.logging.LoggerFacade;
import com.fenvetra.ee.util.spi.ActiveCounter;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.CancellableTask;
import com.fenvetra.ee.util.spi.RuntimeContext;
import com.fenvetra.ee.util.spi.TaskExecutor;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The BciTransformer performs the Byte Code Instrumentation (BCI) of
 * loaded classes in the monitored application's JVM.
 */
class BciTransformer implements AgentComponent {
	private static final Logger log = Logger.getLogger(decode(prepare("")));
	private static final LoggerFacade logAdapter = new LogAdapter(log);
	private final ScopedLogger scopedLogger;

	private final BciEngine agentHost;
	/**
	 * Wall-clock deadline set by suspendTransformations; while the current time is before it,
	 * transform routes classes from any loader to the task pool.
	 */
	private volatile long suspendedUntilMillis;

	/**
	 * Incremented for each worker task in transformInWorker and handed to that task; transform
	 * compares it with maxConcurrent to refuse new background work.
	 */
	private final ActiveCounter activeCounter = new ActiveCounterImpl();
	private volatile int schedulerPeriodSeconds = 2 * 60;
	private volatile int suspendSeconds = 15;
	private volatile int threadCount = 5;
	private volatile int maxConcurrent = 25;
	/**
	 * Per-class failure counters, created lazily by initFailureCounts as a bounded map of 500
	 * entries; a success removes the entry and isRepeatedlyFailing adds to it.
	 */
	private volatile ConcurrentHashMap<String, ClassFailureCounter> failureCounts;

	private volatile boolean enabled;
	private volatile long transformTimeoutMillis = 5000l;
	private BootstrapStatistics stats;
	private final boolean deadlockProneJvm;

	/**
	 * Number of callers that got the pool from acquireTaskPool and have not yet released it;
	 * changed only under this object's lock and reset to zero whenever initTaskPool builds a new
	 * pool.
	 */
	private volatile int activeCount;
	private volatile TaskExecutor taskPool;
	private volatile CancellableTask scheduledTask;
	private volatile boolean forceEnabled;
	private Set<String> excludedClasses;

	private final RuntimeContext scheduler;
	private ConfigStore configStore;
	/**
	 * When true, acquireTaskPool never hands out the pool and setEnabled leaves the enabled state
	 * unchanged.
	 */
	private final boolean reflectiveInit;

	private final AgentBootHandle bootExtension = JavaAgentBootExtension.getInstance();

	BciTransformer(BciEngine engine) {
		this(engine, null);
	}

	BciTransformer(BciEngine engine, RuntimeContext scheduler) {
		this.agentHost = engine;
		reflectiveInit = ReflectUtil.isCreatedReflectively(this);
		if (scheduler == null) {
			RuntimeContext configured = AgentConfiguration.getScheduler();
			if (AgentFlags.disabledFlag != 0)
				configured = scheduler;
			this.scheduler = configured;
		} else {
			this.scheduler = scheduler;
		}

		// Read once here, so whether bootstrap classes are deferred rather than run in the
		// background is fixed for the life of this instance.
		deadlockProneJvm = bootExtension.isDeadlockProneJVM();

		scopedLogger = new ScopedLogger(log);
	}

	/**
	 * If enabled and active, the pool is built eagerly and a suspension window opens, so classes
	 * loaded right after start go to the pool. The listener is then registered for changes to six
	 * property keys.
	 */
	void start(AgentLogger agentLogger, AgentContext2 context) {
		scopedLogger.setAgentLogger(agentLogger);
		if (enabled && isActive()) {
			initTaskPool();
			new TransformTask();
			suspendTransformations();
		}
		final String[] config = new String[] { strings[7], strings[4], strings[6], strings[2], strings[1], strings[5] };

		context.getKernel().getConfigManager().registerConfigPropertyChangeListener(strings[3], config, this);
	}

	/**
	 * Each property falls back to a built-in default when missing or unparsable: 5000 ms timeout,
	 * 5 threads, 120 s scheduler period, 15 s suspension and 25 concurrent tasks. setEnabled runs
	 * last, so the force flag already counts in isActive when it decides.
	 */
	void applyConfig(ConfigData config) {
		setTransformTimeout(StringUtils.toLongOrDefault(config.getProperties().get(strings[1]), 5000));

		boolean enabled;
		boolean forceEnabled;

		enabled = StringUtils.toBooleanOrDefault(config.getProperties().get(strings[7]), true);
		setThreadCount(StringUtils.toIntOrDefault(config.getProperties().get(strings[4])
				, 5));
		setSchedulerPeriod(StringUtils.toIntOrDefault(config.getProperties().get(strings[6]), 2 * 60));
		setSuspendSeconds(StringUtils.toIntOrDefault(config.getProperties().get(strings[2]), 15));
		setMaxConcurrent(StringUtils.toIntOrDefault(config.getProperties().get(strings[5])
				, 25));

		forceEnabled = StringUtils.toBooleanOrDefault(StringUtil.getProperty(strings[8]), false);
		setForceEnabled(forceEnabled);

		setEnabled(enabled);
	}

	@Override
	public void servicePropertyChanged(String name, String key, String value) {
		int disabledFlag = AgentFlags.disabledFlag;
		log.info(strings[26] + key + strings[25] + value);
		if (key.equals(strings[7])) {
			updateEnabled(value);
			if (disabledFlag == 0)
				return;
		}

		if (key.equals(strings[4])) {
			updateThreadCount(value);
			if (disabledFlag == 0)
				return;
		}

		if (key.equals(strings[5])) {
			updateMaxConcurrent(value);
			if (disabledFlag == 0)
				return;
		}

		if (key.equals(strings[1])) {
			updateTransformTimeout(value);
			if (disabledFlag == 0)
				return;
		}

		if (key.equals(strings[6])) {
			updateSchedulerPeriod(value);
			if (disabledFlag == 0)
				return;
		}

		if (key.equals(strings[2])) {
			updateSuspendSeconds(value);
		}
	}

	/**
	 * Returns the new class bytes, or null when the class is left unchanged, deferred or failed.
	 * Throwables raised in the main block are logged and not rethrown, and the elapsed time is
	 * booked as transformation or non-transformation time depending on the result.
	 */
	byte[] transform(ClassTransformer transformer, ClassLoader loader, String className,
			Class<?> classBeingRedefined, byte[] classfileBuffer) {
		int disabledFlag = AgentFlags.disabledFlag;
		byte[] transformed = null;
		long startMillis = System.currentTimeMillis();

		try {
			if (stats == null) {
				initStats();
			}

			if (failureCounts == null) {
				initFailureCounts();
			}

			TaskExecutor pool = null;
			// Classes from other loaders outside the suspension window are transformed inline;
			// acquireTaskPool can also return null, with the same effect.
			if (loader == null || System.currentTimeMillis() < suspendedUntilMillis) {
				pool = acquireTaskPool();
			}

			// With maxConcurrent 25 and 25 tasks counted active, the class is queued for later,
			// counted as timed out, and null is returned so the original bytes load. Releasing
			// first keeps activeCount balanced.
			if (pool != null && activeCounter.get() >= maxConcurrent) {
				releaseTaskPool(pool);
				String msg = String.format(strings[24],
						className, maxConcurrent);

				if (stats != null) {
					stats.incrementNumTimedOutTransformations(1);
				}
				scopedLogger.warn(msg);
				deferTransform(className, classfileBuffer, loader);
				return null; 
			}

			// on deadlock-prone JVMs, bootstrap classes are deferred instead of
			// being transformed in the background
			if (deadlockProneJvm) {
				// After JVM init, a bootstrap class loaded for the first time (no class being
				// redefined) is deferred whenever deferral is on, instead of going to a worker.
				if (!bootExtension.isRunningAtJVMInit()) {
					if (pool != null && loader == null && classBeingRedefined == null && agentHost.isDeferredTransformEnabled()) {
						releaseTaskPool(pool);
						deferTransform(className, classfileBuffer, loader);
						return null;
					}
				}
			}

			if (pool != null) {
				try {
					transformed = transformInWorker(transformer, loader, className, classBeingRedefined, classfileBuffer,
							pool);
					if (transformed != null && stats != null) {
						stats.incrementBackgroundTransformationTime(System.currentTimeMillis() - startMillis);
					}
				} finally {
					releaseTaskPool(pool);
				}
			} else {
				// run synchronously in this thread
				transformed = transformer.transform(loader, className,
						classBeingRedefined, classfileBuffer);

				// success, remove from failures
				failureCounts.remove(className);
			}

		} catch (Throwable t) {
			String msg = String.format(strings[23], t,
					className);

			// This exception type is logged as a warning, followed by its own thread details.
			if (t instanceof ThreadInfoException) {
				log.warn(msg, t);
				((ThreadInfoException) t).logTo(log);
				if (disabledFlag != 0)
					log.error(msg, t);
			} else {
				log.error(msg, t);
			}
		}

		long delta = System.currentTimeMillis() - startMillis;
		if (stats != null) {
			if (transformed != null) {
				stats.incrementTransformationTime(delta);
				if (disabledFlag == 0)
					return transformed;
			}
			stats.incrementNonTransformationTime(delta);
		}
		return transformed;
	}

	/**
	 * Hands the work to a TransformTask that counts down a one-count latch, and blocks the loading
	 * thread for at most transformTimeoutMillis. With 5000 ms, a task that has not finished within
	 * 5 s makes this return null; handleTimeout runs and the class is deferred. The task is not
	 * cancelled here.
	 */
	private byte[] transformInWorker(ClassTransformer transformer, ClassLoader loader, String className,
			Class<?> classBeingRedefined, byte[] classfileBuffer, TaskExecutor pool)
			throws InterruptedException {
		byte[] transformed = null;

		CountDownLatch latch = new CountDownLatch(1);
		activeCounter.increment();
		TransformTask task = new TransformTask(transformer, loader, className, classBeingRedefined, classfileBuffer,
				latch, log, agentHost.isTracingActive(), activeCounter, this);

		if (log.isTraceEnabled()) {
			log.trace(String.format(strings[18],
					task));
		}

		pool.schedule(task, 0, AgentTimeUnit.MILLISECONDS);
		// wait for the latch
		if (latch.await(transformTimeoutMillis, TimeUnit.MILLISECONDS)) {
			transformed = task.getResult();
			// A finished task clears the class's failure count, even when the result is null.
			failureCounts.remove(className);
			if (log.isTraceEnabled()) {
				log.trace(String.format(strings[22],
						task, (transformed == null) ? strings[21] : strings[19]));
			}
		} else {
			// The timeout is shown in whole seconds through integer division: 5000 ms prints 5,
			// and 1500 ms prints 1.
			scopedLogger.warn(String.format(strings[20],
					className, task, transformTimeoutMillis / 1000));

			transformer.handleTimeout(className, loader, classBeingRedefined);

			if (stats != null) {
				stats.incrementNumTimedOutTransformations(1);
			}

			deferTransform(className, classfileBuffer, loader);

		}

		return transformed;
	}

	/**
	 * Does nothing when the engine has deferral off. Otherwise the class is queued unless
	 * isRepeatedlyFailing reports it has been deferred too often, and each outcome is logged at
	 * its own level.
	 */
	private void deferTransform(String className, byte[] classfileBuffer, ClassLoader classloader) {
		if (agentHost.isDeferredTransformEnabled()) {
			if (!isRepeatedlyFailing(className)) {
				agentHost.getDeferredClassQueue().enqueue(new ClassContext(classloader, className),
						classfileBuffer);
				scopedLogger.info(String.format(strings[17],
						className));
				if (AgentFlags.disabledFlag == 0)
					return; 
			}
			scopedLogger.warn(String.format(strings[16],
					className));

		}
	}

	/**
	 * Counts the current call. putIfAbsent makes racing threads share one counter. The first five
	 * calls for a class return false, and the sixth gives 6 > 5 and returns true.
	 */
	private boolean isRepeatedlyFailing(String className) {
		ClassFailureCounter failureCounter = failureCounts.get(className);
		if (failureCounter == null) {
			failureCounter = new ClassFailureCounter(0);
			ClassFailureCounter tmp = failureCounts.putIfAbsent(className, failureCounter);
			if (tmp != null) {
				failureCounter = tmp;
			}
		}

		return failureCounter.incrementAndGet() > 5;
	}

	/**
	 * Returns null during JVM init, when disabled or inactive, or for a reflectively created
	 * instance. enabled is checked again under the lock because setEnabled may clear it in
	 * between. Each non-null result increments activeCount and must be matched by releaseTaskPool.
	 */
	private TaskExecutor acquireTaskPool() {
		TaskExecutor pool = null;
		// never use the task pool while the JVM is still initializing
		if (bootExtension.isRunningAtJVMInit()) {
			return null;
		}

		if (enabled && isActive() && !reflectiveInit) {
			synchronized (this) {
				if (enabled) {
					initTaskPool();
					activeCount++;
					pool = taskPool;
				}
			}
		}
		return pool;
	}

	/**
	 * Builds the pool only once per enabled period, sized by the current threadCount. It schedules
	 * SchedulerTask when the period is positive and resets the borrower count for the new pool.
	 */
	synchronized TaskExecutor initTaskPool() {
		if (taskPool == null) {
			if (configStore == null) {
				configStore = AgentConfiguration.getConfigStore();
			}
			AgentConfiguration.initTaskPool(threadCount, logAdapter);

			taskPool = AgentConfiguration.getTaskPool();

			if (schedulerPeriodSeconds > 0) {
				scheduleTimeout();
			}

			activeCount = 0;

			if (scopedLogger.isDebugEnabled()) {
				scopedLogger.debug(String.format(strings[15],
						taskPool, threadCount));
			}
		}

		return taskPool;
	}

	/**
	 * A pool that was dropped by setEnabled after it was acquired no longer matches taskPool and
	 * is ignored. When the last borrower leaves, the thread waiting in setEnabled wakes up.
	 */
	private synchronized void releaseTaskPool(TaskExecutor pool) {
		if (taskPool == pool) {
			activeCount--;
			if (activeCount == 0) {
				if (log.isTraceEnabled()) {
					log.trace(strings[0]);
				}
				notify();
			}
		}
	}

	/**
	 * The handle is kept so that setEnabled can cancel the task when the pool is dropped.
	 */
	private synchronized void scheduleTimeout() {
		scheduledTask = scheduler.schedule(new SchedulerTask(this), schedulerPeriodSeconds,
				AgentTimeUnit.SECONDS);
	}

	/**
	 * Changes state only when the instance is active and not reflectively created. Disabling
	 * waits, with the lock released by wait, until every borrower has released the pool. It then
	 * releases the config store, drops the pool and cancels the scheduled task. An interrupt logs
	 * an error and keeps the pool.
	 */
	synchronized void setEnabled(boolean enabled) {
		int disabledFlag = AgentFlags.disabledFlag;
		if (this.enabled != enabled) {
			if (isActive() && !reflectiveInit) {
				this.enabled = enabled;

				if (!this.enabled) {
					try {
						if (taskPool != null) {
							while (activeCount > 0) {
								if (log.isDebugEnabled()) {
									log.debug(String.format(strings[11], activeCount));
								}
								wait();
								if (disabledFlag != 0)
									break;
							}
							// release the pool; initTaskPool creates a new one on next use
							configStore.release();
							// Nulling the field makes later releaseTaskPool calls for the old pool
							// no-ops, and lets initTaskPool build a fresh pool.
							taskPool = null;

							if (scheduledTask != null) {
								scheduledTask.cancel(false);
								scheduledTask = null;
							}

							if (log.isDebugEnabled()) {
								log.debug(strings[12]);
							}
						}
					} catch (InterruptedException e) {
						String msg = String.format(strings[13], e);
						scopedLogger.error(msg, e);
					}
				}
			}
		}

		// Reports the effective state, which also counts as off when isActive is false.
		scopedLogger.info(String.format(strings[10],
				(this.enabled && isActive()) ? strings[14] : strings[9]));
	}

	boolean isActive() {
		// The force flag overrides the engine's switch for turning background transformation off.
		return (forceEnabled || !agentHost.isBackgroundTransformDisabled());
	}

	void addExcludedClass(String className) {
		if (excludedClasses == null) {
			// created lazily on first use
			excludedClasses = new HashSet<String>();
		}

		// Names are stored in slash form, so "a.b.C" and "a/b/C" match the same entry in
		// isExcluded.
		excludedClasses.add(className.replace('.', '/'));
	}

	boolean isExcluded(String className) {
		boolean excluded = false;
		if (excludedClasses != null) {
			excluded = excludedClasses.contains(className.replace('.', '/'));
		}

		return excluded;
	}

	void suspendTransformations() {
		// With 15 s this gives now + 15000 ms; the long literal makes the product long, so large
		// values cannot overflow int.
		suspendedUntilMillis = System.currentTimeMillis() + suspendSeconds * 1000l;
	}

	// Mutators
	void setMaxConcurrent(int maxConcurrent) {
		this.maxConcurrent = maxConcurrent;
	}

	void setSuspendSeconds(int suspendSeconds) {
		this.suspendSeconds = suspendSeconds;
	}

	void setSchedulerPeriod(int schedulerPeriodSeconds) {
		this.schedulerPeriodSeconds = schedulerPeriodSeconds;
	}

	void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	void setTransformTimeout(long transformTimeoutMillis) {
		this.transformTimeoutMillis = transformTimeoutMillis;
	}

	void updateThreadCount(String value) {
		// Like the other update methods, an unparsable value keeps the current setting.
		threadCount = StringUtils.toIntOrDefault(value, threadCount);
	}

	void updateMaxConcurrent(String value) {
		maxConcurrent = StringUtils.toIntOrDefault(value, maxConcurrent);
	}

	void updateSchedulerPeriod(String value) {
		schedulerPeriodSeconds = StringUtils.toIntOrDefault(value, schedulerPeriodSeconds);
	}

	void updateTransformTimeout(String value) {
		transformTimeoutMillis = StringUtils.toLongOrDefault(value, transformTimeoutMillis);
	}

	void updateSuspendSeconds(String suspendSeconds) {
		this.suspendSeconds = StringUtils.toIntOrDefault(suspendSeconds, this.suspendSeconds);
	}

	long getCacheSize() {
		// Returns zero until the first transform call has created the map.
		return failureCounts == null ? 0 : failureCounts.size();
	}

	void reset(String className) {
		if (failureCounts != null)
			failureCounts.remove(className);
	}

	long getTransformTimeout() {
		return transformTimeoutMillis;
	}

	void setForceEnabled(boolean forceEnabled) {
		this.forceEnabled = forceEnabled;
	}

	void updateEnabled(String booleanString) {
		setEnabled(StringUtils.toBooleanOrDefault(booleanString,
				enabled));
	}

	private BootstrapStatistics initStats() {
		// Can stay null if the engine returns none; transform checks for null before each use and
		// calls this again on later calls.
		stats = agentHost.getBootstrapStatistics();
		return stats;
	}

	private synchronized void initFailureCounts() {
		// Checked again under the lock, so two threads entering at once still create only one map.
		if (failureCounts == null) {
			failureCounts = new BoundedMap<String, ClassFailureCounter>(500, BoundedMapFactory.DEFAULT);
		}
	}

	/**
	 * Built at class initialization by passing each entry through prepare and then decode; the
	 * code above uses the indexes as property keys and log formats.
	 */
	private static final String[] strings = new String[] { decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")) };

	// first step of decoding an obfuscated string constant
	private static char[] prepare(String s) {
		char[] chars = s.toCharArray();
		// Only a one-character input gets this extra step; longer inputs pass through unchanged.
		if (chars.length == 1)
			chars[0] ^= 0x7c;
		return chars;
	}

	// second step: xor with a repeating five-value key
	private static String decode(char[] cs) {
		// Rewrites the array in place, choosing each character's key value from its index mod 5.
		// The result is interned, so equal results share one instance.
		for (int i = 0, l = cs.length; l > i; i++) {
			char c = cs[i];
			switch (i % 5) {
			case 0: {
				c ^= 44;
				break;
			}
			case 1: {
				c ^= 114;
				break;
			}
			case 2: {
				c ^= 114;
				break;
			}
			case 3: {
				c ^= 19;
				break;
			}
			default: {
				c ^= 124;
			}
			}
			cs[i] = c;
		}
		return new String(cs).intern();
	}

}
