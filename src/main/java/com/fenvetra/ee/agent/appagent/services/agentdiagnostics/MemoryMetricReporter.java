/*
 * Periodic agent task that reports the memory size of every registered object as average metrics.
 * The three name maps it is given are merged on each run. On every measure-interval-th run, each
 * object is sized with one fresh MemoryCalculator and the result is cached by name; the runs in
 * between re-report the cached values. The maps and the ignored-name set are kept by reference, so
 * entries the caller adds later are seen on the next run. runCount and averageMetrics are updated
 * without locking.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.apm.appagent.api.IMetricAndEventReporter;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.util.ControlFlags;
import com.fenvetra.ee.util.javaspecific.AgentTask;
import com.fenvetra.ee.util.memory.MemoryCalculator;
import com.fenvetra.ee.util.memory.MemoryService;
import org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

public class MemoryMetricReporter implements AgentTask{

	private static Logger logger = Logger.getLogger(xorDecode(prepareChars("")));
	private AgentContext agent;
	private Map<Object,String> objectNames;
	private Map<Object,String> instanceNames;
	private Map<Object,String> memberNames;
	private Set<String> ignoredNames;
	private MemoryService memoryAccessor;
	private int runCount;
	private Map<String,Long> averageMetrics;
	/**
	 * Sizes are integer-divided by this before caching and reporting, so 3,500,000 becomes 3.
	 */
	private int divisor = 1000000;
	
	public MemoryMetricReporter(AgentContext agent,Map<Object,String> objectNames,Map<Object,String> instanceNames,Map<Object,String> memberNames,Set<String> ignoredNames,MemoryService accessor) {
		this.agent = agent;
		this.objectNames = objectNames;
		this.instanceNames = instanceNames;
		this.memberNames = memberNames;
		this.ignoredNames = ignoredNames;
		this.memoryAccessor = accessor;
		runCount = 0;
		averageMetrics = new HashMap<String,Long>();
	}
	@Override
	public void run() {
		boolean DIRTY = ControlFlags.ALT_FLOW;
		// Works only while diagnostics are active and at least one map has an entry. Otherwise it
		// only logs the state at debug level.
		if(DiagnosticsState.isActive()&& (!instanceNames.isEmpty()||!memberNames.isEmpty()||!objectNames.isEmpty()) ){
			try {
				IMetricAndEventReporter reporter = agent.getKernel().getLifeCycleManager().getMetricReporter();
				boolean measureNow = false;
				// Because runCount starts at 0, the first run always measures. With an interval of
				// 3, a measuring run resets runCount to 0 and the increment below makes it 1, so
				// runs 1 and 2 replay cached values and the next measurement comes at 3. An
				// interval of 0 throws ArithmeticException, which the catch below logs.
				if(runCount % DiagnosticsState.getMeasureInterval() == 0){
					measureNow = true;
				}
				if(measureNow){
					runCount = 0;
				}
				// Keys are compared by reference, so equal but distinct objects are each measured.
				// An object present in several maps keeps the name from the last putAll: member
				// names win over instance names, which win over object names.
				Map<Object,String> allObjects = new IdentityHashMap();
				allObjects.putAll(objectNames);
				allObjects.putAll(instanceNames);
				allObjects.putAll(memberNames);
				MemoryCalculator calculator = memoryAccessor.newCalculator();
				for(Object obj:allObjects.keySet()){
					String name = allObjects.get(obj);
					if(measureNow){
						measureAndReport(reporter, calculator, obj, name);
						if(DIRTY){
							reportStoredAverage(reporter, name);
						}
					}else{
						reportStoredAverage(reporter, name);
					}
					if(DIRTY){
						break;
					}
				}
				
				runCount++;
			}catch(Throwable e){
				logger.error(decodedStrings[6], e);
			}
		}else{
			if(logger.isDebugEnabled()){
				logger.debug(decodedStrings[5] + DiagnosticsState.isActive() + decodedStrings[7] + instanceNames.size() + "");
			}
		}
	}
	/**
	 * Reports nothing for a name that has not been measured yet, because no value is cached for
	 * it. The debug line still prints, showing null.
	 */
	private void reportStoredAverage(IMetricAndEventReporter reporter,String name) {
		Long avg = averageMetrics.get(name);
		if(avg!=null){
			reporter.reportAverageMetric(name, avg);
		}
		if(logger.isDebugEnabled()){
			logger.debug(decodedStrings[4] + name
						+ decodedStrings[3] + avg);
		}
	}
	/**
	 * Sets the calculator's ignore flag for this name before sizing and passes -1 as the node id.
	 * The scaled size overwrites the cached value, so the cache holds the latest measurement, not
	 * a running mean, and the same value is reported straight away.
	 */
	private void measureAndReport(IMetricAndEventReporter reporter,MemoryCalculator calculator,Object obj, String name) {
		long t1 = System.currentTimeMillis();
		calculator.setIgnored(ignoredNames.contains(name));
		long nodeID = -1;
		long size = calculator.calculateSize(obj, name, nodeID);
		size = size / divisor;
		
		
		//Calculate and store Average values
		averageMetrics.put(name, size);
		reporter.reportAverageMetric(name, size);
		if(logger.isDebugEnabled()){
			logger.debug(decodedStrings[1] + name
					+ decodedStrings[0] + size
					+ decodedStrings[2] + (System.currentTimeMillis()-t1));
		}
	}
	
	/**
	 * Changes only a one-character input, XOR-ing it with the key xorDecode uses at index 4. All
	 * other inputs are returned unchanged.
	 */
	private static char[] prepareChars(String string){
		char[] chars = string.toCharArray();
		if(chars.length == 1)
			chars[0] = (char)(chars[0] ^ 76);
		return chars;
	}
	
	/**
	 * XORs each char in place with the key for its index modulo 5, then interns the result.
	 * Applying the same pass twice restores the input.
	 */
	private static String xorDecode(char[] chars){
		for(int i = 0, len = chars.length; i < len; i++){
			switch(i % 5){
			case 0: chars[i] = (char)(chars[i] ^ 49); break;
			case 1: chars[i] = (char)(chars[i] ^ 98); break;
			case 2: chars[i] = (char)(chars[i] ^ 40); break;
			case 3: chars[i] = (char)(chars[i] ^ 99); break;
			default: chars[i] = (char)(chars[i] ^ 76); break;
			}
		}
		return new String(chars).intern();
	}
	
	private static final String[] decodedStrings = new String[]{
		xorDecode(prepareChars("")),
		xorDecode(prepareChars("")),
		xorDecode(prepareChars("")),
		xorDecode(prepareChars("")),
		xorDecode(prepareChars("")),
		xorDecode(prepareChars("")),
		xorDecode(prepareChars("")),
		xorDecode(prepareChars(""))
	};
	
}
