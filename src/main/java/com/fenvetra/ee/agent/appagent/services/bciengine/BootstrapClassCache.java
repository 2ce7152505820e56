/*
 * Maps class names to classes loaded by the bootstrap loader, filled from
 * Instrumentation.getAllLoadedClasses(). The constructor marks the cache stale and populates it at
 * once. Each populate records the access time and schedules refreshTask on the RuntimeContext.
 * expireCache clears the map once lookups have been idle longer than the interval, and the next
 * findClass then repopulates it. Names registered through markBootstrapClass hold a marker instead
 * of a class and are loaded lazily on their first lookup.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BootstrapStatistics;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.javaspecific.CompatConcurrentHashMap;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.RuntimeContext;
import org.apache.log4j.Logger;

import java.lang.instrument.Instrumentation;
import java.util.concurrent.ConcurrentHashMap;

public class BootstrapClassCache {

    private static final Logger logger = Logger.getLogger(decodeString(toCharArrayKey("")));

    /**
     * Values are either a real bootstrap class or missingMarker, which means the class is still to
     * be loaded.
     */
    private final ConcurrentHashMap<String, Class<?>> classCache;
    /**
     * Uses this class's own Class object as a sentinel that no bootstrap scan can produce, so
     * findClass can tell it apart by identity.
     */
    private static final Class<?> missingMarker;

    static {
        missingMarker = BootstrapClassCache.class;
    }

    private final Instrumentation instrumentation;
    private static final long REFRESH_INTERVAL_MS = 300000L;
    /**
     * Updated on every findClass; expireCache compares it with REFRESH_INTERVAL_MS to decide
     * whether the cache is idle.
     */
    private volatile long lastAccessTime;
    /**
     * True while the map must be rebuilt; read without the lock as a quick check, then rechecked
     * under the lock.
     */
    private volatile boolean bootstrapStale;
    /**
     * Guards against queuing refreshTask twice; it is reset in expireCache.
     */
    private volatile boolean refreshScheduled;
    private final BootstrapRefreshTask refreshTask;
    private final RuntimeContext scheduler;
    private final BootstrapStatistics bootstrapStats;
    private static final String[] messages = {
        decodeString(toCharArrayKey("")),
        decodeString(toCharArrayKey("")),
        decodeString(toCharArrayKey("")),
        decodeString(toCharArrayKey("")),
        decodeString(toCharArrayKey("")),
        decodeString(toCharArrayKey("")),
        decodeString(toCharArrayKey("")),
        decodeString(toCharArrayKey(""))
    };
    
    BootstrapClassCache(Instrumentation instrumentation, BciEngine engine) {
        this(instrumentation, engine, null);
    }

    /**
     * With no scheduler given, the agent-wide RuntimeContext is used. Setting bootstrapStale
     * before the refresh call is what makes the first populate run.
     */
    BootstrapClassCache(Instrumentation instrumentation, BciEngine engine, RuntimeContext scheduler) {
        this.instrumentation = instrumentation;
        bootstrapStats = engine.getBootstrapStatistics();
        this.scheduler = scheduler != null ? scheduler : AgentConfiguration.getRuntimeContext();
        refreshTask = new BootstrapRefreshTask(this);
        classCache = new CompatConcurrentHashMap<String, Class<?>>();
        bootstrapStale = true;
        refreshBootstrapClasses();
    }

    /**
     * Overwrites any cached class, so the next findClass loads the name again through this class's
     * loader.
     */
    public void markBootstrapClass(String className) {
        classCache.put(className, missingMarker);
    }

    private void refreshBootstrapClasses() {
		// Now add all of the bootstrap classes to the boostrap cache in this class loader. 
		if (logger.isTraceEnabled()) {
            logger.trace(messages[1]);
		}
        // The snapshot is taken outside the lock. If two threads race, only the first one still
        // sees bootstrapStale inside the lock and fills the map.
        final Class[] loaded = instrumentation.getAllLoadedClasses();
        synchronized (this) {
        	if (bootstrapStale) {
        		for (Class<?> clazz : loaded) {
        			// A null class loader denotes the bootstrap loader; classes from any other
        			// loader are skipped.
        			if(clazz.getClassLoader() == null) {
        				classCache.put(clazz.getName(), clazz);
        				if (logger.isTraceEnabled()) {
        					logger.trace(String.format(messages[2], clazz.getName()));
        				}

        			}
        		}
            bootstrapStale = false;
            lastAccessTime = System.currentTimeMillis();
        		scheduleRefresh();
        		// Wakes any threads waiting on this cache's monitor once the map is filled.
        		notifyAll();
        	}
        }
        // Counted on every call, including when another thread had already done the refresh.
        if (bootstrapStats != null) {
            bootstrapStats.incrementNumberOfBootstrapRefreshes(1);
        }
    }

    /**
     * Synchronized together with expireCache, so the check and the set of refreshScheduled cannot
     * interleave.
     */
    private synchronized void scheduleRefresh() {
    	if (!refreshScheduled) {
            scheduler.schedule(refreshTask, REFRESH_INTERVAL_MS, AgentTimeUnit.MILLISECONDS);
            refreshScheduled = true;
    	}		
	}

	/**
	 * Refreshes first if the cache is stale, then reads the map. Returns null for unknown names; a
	 * hit counts as a lookup and a miss as a load miss in the statistics.
	 */
	public Class<?> findClass(String className) {
        final boolean trace = logger.isTraceEnabled();
        if (trace) {
            logger.trace(String.format(messages[4], className));
        }
        lastAccessTime = System.currentTimeMillis();
        if (bootstrapStale) {
        	refreshBootstrapClasses();
        }
        Class<?> clazz = classCache.get(className);
        if (clazz == missingMarker) {
            try {
                // The marker is this class, so its loader resolves marked names, not the bootstrap
                // loader.
                clazz = missingMarker.getClassLoader().loadClass(className);
                classCache.put(className, clazz);
            }
            catch (ClassNotFoundException exc) {
                logger.error(String.format(messages[6], exc, className), exc);
                clazz = null;
                // After the entry is removed, later lookups of this name find nothing in the map
                // and return null without trying to load it again.
                classCache.remove(className); //don't keep trying if a class is not found
            }
        }
        if (bootstrapStats != null) {
            if (clazz != null) {
                bootstrapStats.incrementNumberOfBootstrapClassLookups(1);
            } else {
                bootstrapStats.incrementNumberOfBootstrapClassLoadMisses(1);
            }
        }
        if (trace) {
            if (clazz == null) {
                logger.trace(String.format(messages[7], className));
            } else {
                logger.trace(String.format(messages[5], className));
            }
        }
        return clazz;
    }

    /**
     * Example: with the last access 400000 ms ago, 400000 > 300000, so the map is cleared and
     * marked stale. With the last access 100000 ms ago, the map is kept and the refresh is
     * scheduled again.
     */
    synchronized void expireCache() {
		if (!bootstrapStale && System.currentTimeMillis() - lastAccessTime > REFRESH_INTERVAL_MS) {
			classCache.clear();
            if (logger.isDebugEnabled()) {
                logger.debug(messages[0]);
            }
            bootstrapStale = true;
		}
		// Cleared first so that scheduleRefresh below can queue the task again. When the map was
		// cleared, no task is queued; the next findClass repopulates the map and schedules one.
		refreshScheduled = false;
    	if (!bootstrapStale) {
    		scheduleRefresh();
    	}
	}

	/**
	 * Same lookup as findClass, but a missing class becomes a ClassNotFoundException naming the
	 * converted name.
	 */
	public Class<?> resolveClass(String className) throws ClassNotFoundException {
    	String convertedName = className.replace("", "");
        Class<?> clazz = findClass(convertedName);
        if (clazz == null) {
            throw new ClassNotFoundException(String.format(messages[3], convertedName));
        }
        return clazz;
    }




/**
 * Only a one-character key is changed, by XOR with 126; longer or shorter keys pass through
 * unchanged.
 */
private static char[] toCharArrayKey(String key){
		char []chars = key.toCharArray();
		if(chars.length == 1) 
			chars[0] ^= (char) 126;
		return chars;
	}

	/**
	 * Decodes in place with a rotating five-key XOR by index modulo 5, then interns the result.
	 */
	private static String decodeString(char[] chars){
		for(int i = 0, len = chars.length; i < len; i++) {
	         char c = chars[i];
	         switch (i % 5) {
	             case 0: c ^= (char) 41; break;
	             case 1: c ^= (char) 105; break;
	             case 2: c ^= (char) 110; break;
	             case 3: c ^= (char) 21; break;
	             default: c ^= (char) 126; break;
	         }
	         chars[i] = c;
	     }
		return new String(chars).intern();
	}
}
