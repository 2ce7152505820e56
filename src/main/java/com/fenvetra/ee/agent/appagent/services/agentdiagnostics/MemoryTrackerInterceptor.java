/*
 * Counts how often tracked methods begin, per thread and per class name, and can also record a
 * short stack trace for each call. The counts sit in a map from thread key to class-name map, held
 * in an AtomicReference. dumpStats swaps in an empty map and writes the old one out as one sorted
 * file per thread under the diagnostics logs directory. A per-thread reentry guard keeps tracked
 * calls made during the interceptor's own work or a dump from being counted. Calls whose class
 * name resolves to an abstract class are skipped.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.util.ControlFlags;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class MemoryTrackerInterceptor extends AbstractInterceptor {
   
    /**
     * Replaced as a whole by dumpStats. A counting thread that fetched the old map before the swap
     * adds to the map being dumped, not to the new one.
     */
    private final AtomicReference<Map<String,Map<String,InvocationStats>>> threadCallStats = new AtomicReference<Map<String,Map<String,InvocationStats>>>(newThreadMap());
    private Map<String,Map<String,InvocationStats>> newThreadMap() {return new ConcurrentHashMap<String,Map<String,InvocationStats>>();}
    private Map<String,InvocationStats> newClassMap() {return new ConcurrentHashMap<String,InvocationStats>();}
    /**
     * Set while counting or dumping on a thread. A tracked call made meanwhile on that thread
     * returns at once without being counted. The field is not static, so each interceptor instance
     * has its own guard.
     */
    ThreadLocal<Boolean> reentryGuard = new ThreadLocal<Boolean>();

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int methodId) {
      if (reentryGuard.get() != null){
          return null;
      }
      reentryGuard.set(true);
      
      try {
            // Class.forName runs on every call and uses this class's loader. A name it cannot load
            // is treated as concrete and is counted.
            if(isAbstractClass(className)){
                return null;
            }
            Map<String,InvocationStats> threadStats ;
            Map<String,Map<String,InvocationStats>> currCallStats = threadCallStats.get();
           
            Thread t = Thread.currentThread();
            // Thread name followed by id: "worker-1" with id 17 gives "worker-117". Later this key
            // becomes a directory name, cleaned to "worker_117".
            final String threadKey = t.getName()+""+t.getId();
            threadStats = currCallStats.get(threadKey);
            // A thread gets a fresh class map the first time it is counted after each swap.
            if(threadStats == null){
            	threadStats = newClassMap();
            	currCallStats.put(threadKey, threadStats);
            }
           
			String stackTrace = null;
			if (DiagnosticsConfigLoader.getStackTraceDepth() > 0) {
            	stackTrace = captureStackTrace(DiagnosticsConfigLoader.getStackTraceDepth());
            }
			InvocationStats invocationStats = threadStats.get(className);
			if (invocationStats == null) {
				invocationStats = new InvocationStats(this,className);
				threadStats.put(className, invocationStats);
			}
			invocationStats.count.incrementAndGet();
			if (stackTrace != null) {
				invocationStats.addStackTrace(stackTrace);
			}

			return null;
		} finally {
			reentryGuard.remove();
		}
	}

    /**
     * Joins up to depth frames with single spaces, starting at index 4. With depth 2, it appends
     * ste[4] and ste[5], and substring(1) drops the leading space. dumpStats splits on that same
     * single space.
     */
    private String captureStackTrace(int depth) {
    	boolean altFlow = ControlFlags.ALT_FLOW;
    	StackTraceElement[] ste = Thread.currentThread().getStackTrace();
    	StringBuffer sb = new StringBuffer();
    	// the first frames belong to the stack walk and this interceptor
    	int index = 4;
    	while ((depth--) != 0 && ste.length > index) {
    		sb.append(" ").append(ste[index++]);
    		if (altFlow) {
    			break;
    		}
    	}
    	return sb.substring(1);
	}

	@Override
    public void onMethodEndTracked(final Object invokedObject, final Object returnValue, final String className, final String methodName, final Object[] paramValues, final Throwable thrownException, final Object userDefinedState, final int methodId) {
        
    }
    
	@Override
	public int getInterceptorId() {
		return interceptorId;
	}
    
    /**
     * Loading may initialise the class, and any code that runs then is covered by the reentry
     * guard set by the caller.
     */
    private boolean isAbstractClass(String className){
    	try{
    		Class clazz = Class.forName(className);
    		return Modifier.isAbstract(clazz.getModifiers());
    	}catch(ClassNotFoundException e){
    		return false;
    	}
    }
	
    private static final String interceptorName = xorDecode(prepareChars(""));
    private static final String interceptorDescription = xorDecode(prepareChars(""));

    @Override
    public String getName() {
        return interceptorName;
    }

    @Override
    public String getDescription() {
        return interceptorDescription;
    }
    
    public final static int interceptorId = FastInterceptorClassRegistry.Id.MemoryTrackerInterceptor.ordinal();
    /**
     * Read once at class load. If the property is missing, the empty default is used, and the
     * dump's lines then run together.
     */
    private static final String lineSeparator = System.getProperties().getProperty(xorDecode(prepareChars("")), "");
    
    /**
     * Takes the current statistics, leaving an empty map for new counts, and writes one file per
     * thread key. Each file name includes the incremented dumpSequence, so earlier dumps are not
     * overwritten. An IOException stops the dump at the failing thread. The statistics of threads
     * not yet written are lost, because the map has already been swapped out.
     */
    public void dumpStats(){
    	boolean altFlow = ControlFlags.ALT_FLOW;
    	reentryGuard.set(true);
    	dumpSequence++;
    	FileWriter fw = null;
    	try{
    		Map<String,Map<String,InvocationStats>> callStats ;
    		callStats = threadCallStats.getAndSet(newThreadMap());
    		DiagnosticsConfigLoader.logger.info(decodedStrings[8] 
					+ new Date() + "");
    		for (String threadKey : callStats.keySet()) {
    			
    			File file = new File(
						DiagnosticsConfigLoader.getLogsDirPath() + File.separator
								+ sanitizeFileName(threadKey) + File.separator
								+ decodedStrings[10] + dumpSequence
								+ decodedStrings[5]);
    			// Creates the per-thread directory on first use. If mkdirs fails, the FileWriter
    			// below throws an IOException.
    			if(!file.getParentFile().exists()){
    				file.getParentFile().mkdirs();
    			}
    			fw = new FileWriter(file.getAbsolutePath(), false);
    			Map<String, InvocationStats> threadStats = callStats.get(threadKey);
    			int threadInvocationCount = 0;
    			// Sum of all per-class counts for this thread, written as the file's last line.
    			for (InvocationStats invocationStats : threadStats.values()) {
    				threadInvocationCount += invocationStats.count.get();
    				if (altFlow) {
    					break;
    				}
    			}
    			List<InvocationStats> sortedStats = new ArrayList<InvocationStats>();
    			sortedStats.addAll(threadStats.values());
    			// Order comes from InvocationStats' natural ordering.
    			Collections.sort(sortedStats);
    			// This header is written only when stack traces are off.
    			if(DiagnosticsConfigLoader.getStackTraceDepth() <= 0){
    				fw.write(decodedStrings[7]);
    				fw.write(lineSeparator);
    				fw.write(lineSeparator);
    			}
    			for (InvocationStats invocationStats : sortedStats) {
    				fw.write(invocationStats.count.get() + decodedStrings[4]
							+ InvocationStats.nameOf(invocationStats));
    				fw.write(lineSeparator);
    				if(InvocationStats.stackTraceCountsOf(invocationStats)!=null){
    					for(String key : InvocationStats.stackTraceCountsOf(invocationStats).keySet() ){
    						// Splits the stored trace back into frames. The first frame shares a
    						// line with the count for that trace, and each later frame gets a line
    						// of its own.
    						String[] stackTraces = key.split(" "); 
    						fw.write(decodedStrings[9] +
									stackTraces[0] + decodedStrings[1] + InvocationStats.stackTraceCountsOf(invocationStats).get(key)  + "");
    						for(int i = 1;i < stackTraces.length;i++){
    							fw.write(lineSeparator);
    							fw.write(decodedStrings[6] +stackTraces[i]);
    							if (altFlow) {
    								break;
    							}
    						}
    						fw.write(lineSeparator);
    						if (altFlow) {
    							break;
    						}
    					}
    				}
    				fw.write(lineSeparator);
    				if (altFlow) {
    					break;
    				}
    			}
    			
    			fw.write(decodedStrings[3] + threadInvocationCount );
    			DiagnosticsConfigLoader.logger.info(decodedStrings[2]	+ file.getParent()
							+ "" + file.getName() + decodedStrings[0] + threadInvocationCount + "");
    			// Closed here for each thread. The finally block closes the current writer again,
    			// which has no effect on a closed FileWriter and closes it if a write failed.
    			fw.close();
    			if (altFlow) {
    				return;
    			}
    		}
    		
    	}catch(IOException e){
    		e.printStackTrace();
    	}finally{
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException e) {
				}
			}
			reentryGuard.remove();
		}
    }
    
    /**
     * Replaces every character that is not an ASCII letter or digit with '_', so "pool-1 thread"
     * becomes "pool_1_thread". Each replace swaps every occurrence of that character.
     */
    private String sanitizeFileName(String name){
    	boolean altFlow = ControlFlags.ALT_FLOW;
    	for(char c:name.toCharArray()){
    		if((c<'a'|| c>'z') && (c<'A'|| c>'Z') && (c<'0'|| c>'9'))
    			name = name.replace(c, '_');
    		if (altFlow) {
    			break;
    		}
    	}
    	return name;
    }
    /**
     * Per-instance counter, incremented before each dump and never reset.
     */
    int dumpSequence = 0;
    
    /**
     * Changes only a one-character input, XOR-ing it with the key xorDecode uses at index 4.
     */
    private static char[] prepareChars(String string){
		char[] chars = string.toCharArray();
		if(chars.length == 1)
			chars[0] = (char)(chars[0] ^ 68);
		return chars;
	}
	
	/**
	 * XORs each char in place with the key for its index modulo 5, then returns the interned
	 * string.
	 */
	private static String xorDecode(char[] chars){
		for(int i = 0, len = chars.length; i < len; i++){
			switch(i % 5){
			case 0: chars[i] = (char)(chars[i] ^ 121); break;
			case 1: chars[i] = (char)(chars[i] ^ 65); break;
			case 2: chars[i] = (char)(chars[i] ^ 55); break;
			case 3: chars[i] = (char)(chars[i] ^ 85); break;
			default: chars[i] = (char)(chars[i] ^ 68); break;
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
		xorDecode(prepareChars("")),
		xorDecode(prepareChars("")),
		xorDecode(prepareChars("")),
		xorDecode(prepareChars(""))
	};
}
