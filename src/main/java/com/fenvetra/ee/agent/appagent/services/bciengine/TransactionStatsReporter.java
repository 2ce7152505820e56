/*
 * Gathers timing counters per interceptor class and per path from recordDetailed calls, and on a
 * fixed-rate daemon thread writes averaged figures to a stats stream and a detail stream, zeroing
 * the counters as it reads them. A trace stream gets a stack trace on every N-th call of an
 * interceptor class. applyConfig must run first: it opens the three streams and pushes the three
 * properties through ServicePropertyListener, which sets enabled, interval and trace frequency and
 * restarts the scheduler. All state is static and shared; recording threads add to atomic counters
 * in concurrent maps while the report thread reads and resets them.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentComponent;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;
import org.apache.commons.io.output.NullOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class TransactionStatsReporter {


	private static final Logger logger = Logger.getLogger(decode(prepare(""))); //$NON-NLS-1$

	/**
	 * Used at startup and whenever the interval property is blank.
	 */
	private static final int defaultIntervalSeconds = 60;

	// nanoseconds per millisecond
	private static final int nanosPerMilli = 1000000;

    /**
     * enabledKey, intervalKey and traceKey are both read from the config in applyConfig and
     * compared in ServicePropertyListener to pick which setting changes.
     */
    public static final String enabledKey = decode(prepare("")); //$NON-NLS-1$

    public static final String intervalKey = decode(prepare("")); //$NON-NLS-1$

    public static final String traceKey = decode(prepare("")); //$NON-NLS-1$
    
    /**
     * One listener instance is registered for all three keys, so a change to any of them goes
     * through the same method and restarts the reporter.
     */
    private static ServicePropertyListener serviceReporterListener = new ServicePropertyListener();
    
    /**
     * Are stats enabled
     */
    private static volatile boolean enabled = false;
    
    /**
     * Reporting interval in seconds
     */
    private static AtomicInteger interval = new AtomicInteger(defaultIntervalSeconds);
    
    /**
     * Metrics by interceptor class
     */
    private static Map<Class<? extends AbstractTransactionInterceptor>, ClassStats> metricsByClass = 
    	new ConcurrentHashMap<Class<? extends AbstractTransactionInterceptor>, ClassStats>();
    
    /**
     * Metrics by path
     */
    private static Map<String, EndpointStats> metricsByEndpoint = 
    	new ConcurrentHashMap<String, EndpointStats>();
    
    /**
     * Log every X times 
     */
    private static Map<Class<? extends AbstractTransactionInterceptor>, Integer> logEveryByClass =
    	new ConcurrentHashMap<Class<? extends AbstractTransactionInterceptor>, Integer>();
    
    /**
     * Log every X times, for classes first recorded after it was configured
     */
    private static volatile int logEvery = 0;
    
    /**
     * Timestamp of last report
     */
    private static long lastReport = 0;
    
    /**
     * Replaced on every restartReporter call; stays null while stats are disabled.
     */
    private static ScheduledExecutorService service = null;
    
    private static String agentDir;
    
    private static String logsDir;

    /**
     * Each log file name is also passed as the description printed in that file's header.
     */
    private static final String statsLog = decode(prepare("")); //$NON-NLS-1$
    
    /*
     * Prints aggregated stats into stats log file every
     * interval 
     */
    private static PrintStream statsOut;

    private static final String detailLog = decode(prepare("")); //$NON-NLS-1$
    
    /*
     * Prints detailed stats by timestamp and path into detailed log file every
     * interval
     */
    private static PrintStream detailOut;
    
    private static final String traceLog = decode(prepare("")); //$NON-NLS-1$

    /*
     * Prints a stack trace into the trace log every N-th call of an
     * interceptor class, if enabled for that class
     */
    private static PrintStream traceOut;

    protected static final boolean isEnabled() {
    	return enabled;
    }
    
	/**
	 * Record timings for a single transaction as supplements to detailed stats
	 */
	protected static final void recordDetailed(Class<? extends AbstractTransactionInterceptor> interceptorClass,
			String path, long start, long end, boolean normal) {
		// Only this overload increments count, so the CPU sums added by the other overload are
		// averaged over calls recorded here.
		ClassStats cs = getClassStats(interceptorClass);
		int count = cs.count.incrementAndGet();
		// Count is passed after the increment, so with a frequency of 5 traces are written on
		// calls 5, 10, 15 and so on.
		logSample(interceptorClass, count);
		cs.activeTime.addAndGet(end - start);
		
		EndpointStats es = getEndpointStats(path);
		// With disabledFlag zero a normal call touches only the normal counters; otherwise
		// execution falls through and the same sample is also added to the error counters.
		if (normal) {
			es.normalCount.incrementAndGet();
			es.normalActiveTime.addAndGet(end - start);
			if (AgentFlags.disabledFlag == 0)
				return;
		}
		es.errorCount.incrementAndGet();
		es.errorActiveTime.addAndGet(end - start);
	}
    
    /**
     * Record CPU timings for a single transaction as supplements to detailed stats
     */
    protected static final void recordDetailed( Class<? extends AbstractTransactionInterceptor> interceptorClass,
    		String path, long start, long end, long tcpu, boolean normal) {
    	ClassStats cs = getClassStats(interceptorClass);
    	// The CPU counters take end - start as active and tcpu - end as idle; report divides by
    	// nanosPerMilli, so nanoseconds are expected. Example: start 0, end 20000000, tcpu
    	// 25000000 gives 20 ms active and 5 ms idle.
    	cs.activeCPUTime.addAndGet(end - start);
    	cs.idleCPUTime.addAndGet(tcpu - end);
    	
    	EndpointStats es = getEndpointStats(path);
    	// Same rule as the other overload: a zero flag keeps a normal sample out of the error
    	// counters.
    	if (normal) {
    		es.normalActiveCPUTime.addAndGet(end - start);
    		es.normalIdleCPUTime.addAndGet(tcpu - end);
    		if (AgentFlags.disabledFlag == 0)
    			return;
    	}
    	es.errorActiveCPUTime.addAndGet(end - start);
    	es.errorIdleCPUTime.addAndGet(tcpu - end);
    }

    /**
     * Write a stack trace to the log, if logging has been specifically enabled by
     * configuration
     */
    private static final void logSample(Class<? extends AbstractTransactionInterceptor> interceptorClass, int count) {
    	int flag = AgentFlags.disabledFlag;
    	// A class with its own entry uses the frequency stored when the trace property was set;
    	// any other class uses the current logEvery. Zero or negative means no trace.
    	Integer frequency = logEveryByClass.getOrDefault(interceptorClass, logEvery);
    	if (frequency != null && frequency.intValue()>0) {
    		if (count % frequency.intValue() == 0) {
                final StringBuilder sb = new StringBuilder();
                sb.append(encodedStrings[13]).append(new Date());
                sb.append(encodedStrings[14]).append(InterceptorClassRegistryBoot.getInterceptorName(interceptorClass));
				sb.append(encodedStrings[12]);
				StackTraceElement[] stack = Thread.currentThread().getStackTrace();
				for (StackTraceElement ste : stack) {
					sb.append(ste).append("\n"); //$NON-NLS-1$
					// When disabledFlag is nonzero only the first stack frame is written.
					if (flag != 0)
						break;
				}
				// traceOut stays null until applyConfig runs, so a sample due before then throws
				// NullPointerException.
				TransactionStatsReporter.traceOut.print(sb.toString());
    		}
    	}
    }

    /**
     * Get ClassStats for class, creating it if missing
     */
    private static final ClassStats getClassStats(Class<? extends AbstractTransactionInterceptor> interceptorClass) {
    	// A plain get serves the common case where the entry exists; computeIfAbsent then makes
    	// threads that race on a new key share one instance, so no increments land on a discarded
    	// object.
    	ClassStats cs = metricsByClass.get(interceptorClass);
    	if (cs == null) {
    		cs = metricsByClass.computeIfAbsent(interceptorClass, key -> new ClassStats());
    	}
    	return cs;
    }
    
    /**
     * Get EndpointStats for path, creating it if missing
     */
    private static final EndpointStats getEndpointStats(String path) {
    	EndpointStats es = metricsByEndpoint.get(path);
    	if (es == null) {
    		es = metricsByEndpoint.computeIfAbsent(path, key -> new EndpointStats());
    	}
    	return es;
    }

    /**
     * Stop and restart reporter task, as needed
     */
	private static final synchronized void restartReporter() {
        // shutdown stops further scheduled runs but lets a running report finish.
        if (service != null){
            service.shutdown();
            service = null;
        }
        // The interval is read only here, which is why changing it needs the restart every
        // property change triggers. The first report comes one full interval after scheduling, and
        // a zero or negative interval makes scheduleAtFixedRate throw IllegalArgumentException out
        // of the listener.
        if (enabled) {
            service = Executors.newScheduledThreadPool(1, r -> {
                Thread thread = new Thread(r, TransactionStatsReporter.class.getSimpleName());
                thread.setDaemon(true);
                return thread;
            });
            ReportTask task = new ReportTask();
            service.scheduleAtFixedRate(task, interval.get(), interval.get(), TimeUnit.SECONDS);
        }
	}
	
	/**
	 * Print the current stats to the log files and reset them
	 */
	private static final void report() {
		int flag = AgentFlags.disabledFlag;
		// A run already in progress when stats are disabled stops here without writing.
		if (!enabled)
			return;
		
		StringBuilder output = new StringBuilder(2000);
		
		long now = System.currentTimeMillis();

		output.append(encodedStrings[32]);
		output.append(encodedStrings[30]).append(new Date(now));

		// No elapsed time appears on the first report; afterwards it is whole seconds, e.g. 61500
		// ms prints as 61.
		if (lastReport > 0)
			output.append(encodedStrings[29]).append((now - lastReport)/1000).append(encodedStrings[33]);
		lastReport = now;
		
		Set<Map.Entry<Class<? extends AbstractTransactionInterceptor>, TransactionStatsReporter.ClassStats>> set = metricsByClass.entrySet();
		
		output.append(encodedStrings[36]);
		output.append(encodedStrings[35]);
		// Iteration over the concurrent map is weakly consistent, so a sample recorded during the
		// loop may be counted in this report or the next; entries are never removed.
		for (Map.Entry<Class<? extends AbstractTransactionInterceptor>, TransactionStatsReporter.ClassStats> entry : set) {
			ClassStats es = entry.getValue();
			appendClassStats(output, es, InterceptorClassRegistryBoot.getInterceptorName(entry.getKey()));
			if (flag != 0)
				break;
		}
		output.append(encodedStrings[34]);
				
		output.append(encodedStrings[31]);
		Set<Map.Entry<String, EndpointStats>> eset = metricsByEndpoint.entrySet();
		StringBuilder details = new StringBuilder();
		// The leading newline is added only when at least one path exists.
		if (eset.size()>0) details.append("\n"); //$NON-NLS-1$
		for (Map.Entry<String, EndpointStats> entry : eset) { 
			EndpointStats es = entry.getValue();
			appendEndpointStats(output, details, es, entry.getKey(), new Date(now));
			if (flag != 0)
				break;
		}
		
		// The file streams come from createLogStream with auto-flush on, so each report reaches
		// disk without an explicit flush.
		statsOut.print(output);
		detailOut.print(details);
	}

	private static void appendClassStats(StringBuilder output, ClassStats cs, String className) {
		// getAndSet(0) reads and zeroes each counter in one step, and it happens before the early
		// returns, so classes that are skipped still start the next interval from zero.
		int count = cs.count.getAndSet(0);
		float at = (float)cs.activeTime.getAndSet(0);
		float it_cpu = (float)cs.idleCPUTime.getAndSet(0);
		float at_cpu = (float)cs.activeCPUTime.getAndSet(0);
		
		if (count == 0)
			return;

		// Average CPU-active milliseconds per counted call. Example: 600000000 ns over 20 calls
		// gives 30 ms; a class averaging under 10 ms is left out of this report.
		float total = at_cpu / (float)count / nanosPerMilli;
		
		if (total < 10)  // 10 ms
			return;

		float selfActiveTime = at / (float)count / nanosPerMilli;
		float selfIdleTime = it_cpu / (float)count / nanosPerMilli;
		// Example: total 30, selfActiveTime 12 and selfIdleTime 3 give (15 / 30) * 100 = 50
		// percent; the value is not capped at 100.
		float selfPercent = ((selfActiveTime + selfIdleTime) / total) * 100.0f;
		
		output.append("\n"); //$NON-NLS-1$
		output.append(className).append(encodedStrings[3]).append(count);
		output.append(encodedStrings[0]).append(total).append(encodedStrings[10]);
		output.append(encodedStrings[28]).append(selfActiveTime).append(encodedStrings[10]);
		output.append(encodedStrings[27]).append(selfIdleTime).append(encodedStrings[10]);
		output.append(encodedStrings[2]).append(selfPercent).append(encodedStrings[6]);
	}

	private static void appendEndpointStats(StringBuilder output, StringBuilder details, EndpointStats es, String path, Date now) {
		// As for classes, every counter is zeroed before the count and threshold checks, so
		// filtered paths also start fresh.
		int count = es.normalCount.getAndSet(0);
		float nat = (float)es.normalActiveTime.getAndSet(0);
		float nit_cpu = (float)es.normalIdleCPUTime.getAndSet(0);
		float nat_cpu = (float)es.normalActiveCPUTime.getAndSet(0);
		
		float eat = (float)es.errorActiveTime.getAndSet(0);
		float eit_cpu = (float)es.errorIdleCPUTime.getAndSet(0);
		float eat_cpu = (float)es.errorActiveCPUTime.getAndSet(0);
		float errors = (float)es.errorCount.getAndSet(0);

		if (count == 0)
			return;

		// Only normal calls feed total and the 10 ms threshold, so a path with errors but no
		// normal calls is never printed.
		float total = nat_cpu / (float)count / nanosPerMilli;
		
		if (total < 10)  // 10 ms
			return;

		float selfActiveTime = nat / (float)count / nanosPerMilli;
		float selfIdleTime = nit_cpu / (float)count / nanosPerMilli;
		float eself = 0;
		float eactiveTime = 0;
		float eidleTime = 0;
		
		// Error averages divide by the error count and stay 0 when there were no errors, which
		// avoids dividing by zero.
		if (errors > 0) {
			eself = eat_cpu / errors / nanosPerMilli;
			eactiveTime = eat / errors / nanosPerMilli;
			eidleTime = eit_cpu / errors / nanosPerMilli;
		}

		// self mixes normal and error averages. Example: 8 + 2 + 4 + 1 = 15 against a total of 30
		// gives 50 percent.
		float self = selfActiveTime + selfIdleTime + eactiveTime + eidleTime;
		float selfPercent = (self / total) * 100.0f;
		
		// Detail rows hold time, path, count, total, eself, self, selfPercent, selfActiveTime,
		// selfIdleTime, eactiveTime and eidleTime in that order, so reordering the appends below
		// changes the detail file's columns.
		details.append("\n").append(now).append(encodedStrings[11]).append(path).append(encodedStrings[11]).append(count); //$NON-NLS-1$
		output.append("\n").append(path).append(encodedStrings[3]).append(count); //$NON-NLS-1$
		
		// details
		details.append(encodedStrings[11]).append(total);
		output.append(encodedStrings[0]).append(total).append(encodedStrings[10]);

		details.append(encodedStrings[11]).append(eself);
		output.append(encodedStrings[5]).append(eself).append(encodedStrings[10]);
		
		details.append(encodedStrings[11]).append(self);
		output.append(encodedStrings[8]).append(self).append(encodedStrings[10]);
		
		details.append(encodedStrings[11]).append(selfPercent);
		output.append(encodedStrings[2]).append(selfPercent).append(encodedStrings[6]);

		details.append(encodedStrings[11]).append(selfActiveTime);
		output.append(encodedStrings[9]).append(selfActiveTime).append(encodedStrings[10]);
		
		details.append(encodedStrings[11]).append(selfIdleTime);
		output.append(encodedStrings[1]).append(selfIdleTime).append(encodedStrings[10]);

		details.append(encodedStrings[11]).append(eactiveTime);
		output.append(encodedStrings[4]).append(eactiveTime).append(encodedStrings[10]);
		
		details.append(encodedStrings[11]).append(eidleTime);
		output.append(encodedStrings[7]).append(eidleTime).append(encodedStrings[10]);
	}
	
	/**
	 * Never returns null: if the directory is not writable, opening fails or disabledFlag is
	 * nonzero, messages go to standard output and a stream that discards everything is returned.
	 * The file is truncated rather than appended to, and every stream gets the same three-line
	 * header.
	 */
	private static final PrintStream createLogStream(String dir, String file, String desc) {
		PrintStream out = null;
		try {
			File log = new File(dir, file);
			// Only the directory is checked; a file that cannot be opened makes FileOutputStream
			// throw, which the catch below handles.
			if (new File(dir).canWrite())
				out = new PrintStream(new FileOutputStream(log,false),true);
			if (out == null || AgentFlags.disabledFlag != 0) {
				System.out.println(encodedStrings[25] + log.getAbsolutePath() + encodedStrings[22] + desc + ""); //$NON-NLS-1$
				System.out.println(encodedStrings[18] + dir + encodedStrings[17]);
				System.out.println(encodedStrings[21] + desc + encodedStrings[24]);
				out = new PrintStream(new NullOutputStream());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println(encodedStrings[23] + file + encodedStrings[22] + desc + ""); //$NON-NLS-1$
			System.out.println(encodedStrings[20] + dir + encodedStrings[17]);
			System.out.println(encodedStrings[16] + desc + encodedStrings[24]);
			out=new PrintStream(new NullOutputStream());
		}
		
		out.println(encodedStrings[26]);
		out.println(encodedStrings[19] + desc + encodedStrings[15] + new Date());
		out.println(encodedStrings[26]);
		
		return out;
	}
	
	public static final void applyConfig(AgentContext context, ConfigData currentConfig) {
		agentDir = context.getAgentDir();
		logsDir = context.getKernel().getLogsDir();
		// Streams are opened before any property is applied because applying one can start the
		// reporter, which writes to statsOut; each call reopens and truncates all three files.
		statsOut = createLogStream(logsDir, statsLog, statsLog);
		detailOut = createLogStream(logsDir, detailLog, detailLog);
		traceOut = createLogStream(logsDir, traceLog, traceLog);
		
		// Values are cast to String; a missing key yields null, which the listener treats as
		// blank.
		Map props = currentConfig.getProperties();
		serviceReporterListener.servicePropertyChanged(encodedStrings[37], enabledKey, (String)props.get(enabledKey));
		serviceReporterListener.servicePropertyChanged(encodedStrings[37], intervalKey, (String)props.get(intervalKey));
		serviceReporterListener.servicePropertyChanged(encodedStrings[37], traceKey, (String)props.get(traceKey));
		
		// Listeners are registered only after the current values have been applied directly.
		context.getKernel().getConfigManager().registerConfigPropertyChangeListener(encodedStrings[37], enabledKey, serviceReporterListener);
		context.getKernel().getConfigManager().registerConfigPropertyChangeListener(encodedStrings[37], intervalKey, serviceReporterListener);
		context.getKernel().getConfigManager().registerConfigPropertyChangeListener(encodedStrings[37], traceKey, serviceReporterListener);
	}
	
	private static class ServicePropertyListener implements AgentComponent {

		public void servicePropertyChanged(String serviceName, String propertyName, String value) {
			// With null turned into blank, enabled becomes false, the interval returns to the
			// default and trace frequency becomes 0.
			if (value == null) value = "";
			if (propertyName.equals(enabledKey))
				TransactionStatsReporter.enabled = Boolean.valueOf(value.trim()).booleanValue(); 
			else if (propertyName.equals(intervalKey)) {
                String s = value.trim();
                // A non-numeric value throws NumberFormatException here, leaving the interval
                // unchanged and skipping the restart.
                TransactionStatsReporter.interval.set(s.length() > 0 ? Integer.valueOf(s).intValue() : defaultIntervalSeconds);
            }
			else if (propertyName.equals(traceKey)) {
                String s = value.trim();
                int freq = s.length() > 0 ? Integer.valueOf(s).intValue() : 0;
                // A blank or non-positive value changes nothing, so the earlier logEvery and
                // per-class frequencies stay in force.
                if (freq>0) {
                    logEvery = freq;
                    Set<Map.Entry<Class<? extends AbstractTransactionInterceptor>, ClassStats>> set = 
                    	metricsByClass.entrySet();
                    // Only classes already recorded get an explicit entry; classes first seen
                    // later fall back to logEvery in logSample.
                    for (Map.Entry<Class<? extends AbstractTransactionInterceptor>, TransactionStatsReporter.ClassStats> entry : set) {
						logEveryByClass.put(entry.getKey(), freq);
					}
                }
            }
			
			// Runs for every property, so applyConfig alone restarts the reporter three times.
			restartReporter();
		}
		
	}
	
	/**
	 * Counters for one interceptor class, incremented by both recordDetailed overloads and zeroed
	 * by appendClassStats.
	 */
	private static final class ClassStats {
		
		ClassStats() {
			count = new AtomicInteger(0);
			activeTime = new AtomicLong(0);

			activeCPUTime = new AtomicLong(0);
			idleCPUTime = new AtomicLong(0);
		}
		
		AtomicInteger count;
    	AtomicLong activeTime;
    	
    	AtomicLong activeCPUTime;
    	AtomicLong idleCPUTime;
	}

	/**
	 * Counters for one path, split into normal and error calls; errorCount is the divisor for the
	 * error averages.
	 */
	private static final class EndpointStats {
		
		EndpointStats() {
			normalCount = new AtomicInteger(0);
			normalActiveTime = new AtomicLong(0);
			normalActiveCPUTime =  new AtomicLong(0);
			normalIdleCPUTime =  new AtomicLong(0);

			errorCount = new AtomicInteger(0);
			errorActiveTime = new AtomicLong(0);
			errorActiveCPUTime =  new AtomicLong(0);
			errorIdleCPUTime =  new AtomicLong(0);
		}
		
		AtomicInteger normalCount;
    	AtomicLong normalActiveTime;
    	
    	AtomicLong normalActiveCPUTime;
    	AtomicLong normalIdleCPUTime;
    	
		AtomicInteger errorCount;
    	AtomicLong errorActiveTime;
    	
    	AtomicLong errorActiveCPUTime;
    	AtomicLong errorIdleCPUTime;
	}

	/**
	 * An exception thrown out of report would stop all later runs of a fixed-rate task, so report
	 * must not throw.
	 */
	private static final class ReportTask implements Runnable {

		public void run() {
			report();
		}
		
	}
	
	/**
	 * Every use refers to an entry by position, so inserting or reordering entries changes the
	 * text written at those uses.
	 */
	private final static String[] encodedStrings;
	
	static {
		encodedStrings = new String[] {
			decode(prepare("")),	//00
			decode(prepare("")),	//01
			decode(prepare("")),	// 2
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),	// 10
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare(""))
		 };
	}

	/*
	 * First step of unscrambling a stored string
	 */
	private static char[] prepare(String s) {
		char[] chars = s.toCharArray();
		// Only strings of exactly one character get this extra xor; any other length passes
		// through unchanged.
		if (chars.length == 1) {
			chars[0] ^= 0x6d;
		}
		return chars;
	}

	/*
	 * Second step of unscrambling: xor with a repeating five value key
	 */
	private static String decode(char[] chars) {
		// Works in place on the array from prepare, choosing the key by position modulo 5; for
		// example index 7 uses the case 2 key.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 122;
					break;
				case 1:
					key = 93;
					break;
				case 2:
					key = 37;
					break;
				case 3:
					key = 106;
					break;
				default:
					key = 109;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal results share one String instance.
		return new String(chars).intern();
	}
}
