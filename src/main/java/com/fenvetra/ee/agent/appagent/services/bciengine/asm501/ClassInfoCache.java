/*
 * Supplies class metadata descriptors for bytecode instrumentation. It keeps one expiring cache
 * per class loader, plus a root cache for the null (bootstrap) loader. Each public lookup wraps
 * its input in a request object and hands it to loadDescriptor. loadDescriptor searches the caches
 * parent-first, builds and stores a descriptor on a miss, or stores a shared empty placeholder
 * when nothing could be built. Class bytes are read through per-loader resource locators, or
 * through the agent loader for bootstrap classes, once loader filters and exclusion patterns allow
 * it. The single instance exists only after getOrCreate, and it schedules itself to purge and
 * report every sixty seconds.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import com.fenvetra.ee.agent.appagent.IAgentClassLoader;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciClassProvider;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassResourceLocator;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BootstrapStatistics;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ExpiringCache;
import com.fenvetra.ee.agent.util.KeyedCache;
import com.fenvetra.ee.agent.util.MapBuilder;
import com.fenvetra.ee.agent.util.reflect.ReflectUtil;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.StringUtil;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.ee.util.collections.ReferenceMap;
import com.fenvetra.ee.util.javaspecific.AgentTask;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Serves as the scheduled task (run), the validity check handed to every ExpiringCache it builds
 * (isValid), and the provider that instrumentation code queries.
 */
public class ClassInfoCache implements AgentTask, KeyedCache<String, ClassDescriptor>, BciClassProvider {

	static final Logger logger;
	
	/**
	 * Passed as the second argument of every ExpiringCache this class builds; 0x14 is 20.
	 */
	private static final int DEFAULT_LIMIT = 0x14;
	
	/**
	 * Entry expiry given to each cache: 120000 ms is two minutes, twice the purge period.
	 */
	private static final long EXPIRY_MILLIS = 120000;
	
	/**
	 * Seconds used for both the initial delay and the period of the scheduled run.
	 */
	private static final long PURGE_PERIOD = 60;

	private static final String CACHE_SIZE_PROPERTY;

	/**
	 * Capacity of every cache created from then on. It defaults to 0xC8 (200) and is replaced in
	 * the constructor when the property parses as an int.
	 */
	private static int cacheSize;

	/**
	 * Volatile so that the unsynchronized null check in getOrCreate sees an instance fully
	 * constructed under create's lock.
	 */
	private static volatile ClassInfoCache instance;

	private volatile Method resolvedMethod;
	private volatile Method findLoadedClassMethod;
	private volatile Method bootMethod;

	private volatile ClassLoader cachedLoader;

	/**
	 * Grows only while trace logging is on, together with createCount, and is reported by run at
	 * debug level.
	 */
	private volatile long totalCreateTime;

	private volatile int createCount;

	/**
	 * Incremented at every level of the parent-first recursion that ends empty. A class missing
	 * from loader C, its parent P and the bootstrap path therefore adds three; loadMissCount
	 * counts the same way.
	 */
	private volatile int readMissCount;

	private volatile int loadMissCount;

	volatile int readCount;

	private final BciEngine config;

	private static volatile ClassDescriptor emptyDescriptor;

	private final ReferenceMap<ClassLoader, ClassResourceLocator> resourceLocators;

	/**
	 * Weak keys and strong values: a loader's cache is dropped once the loader is collected.
	 */
	private final ReferenceMap<ClassLoader, ExpiringCache<String, ClassDescriptor>> loaderCaches;

	/**
	 * Serves the null loader and names forced there. It is not held in loaderCaches, so run never
	 * purges it.
	 */
	private final ExpiringCache<String, ClassDescriptor> rootCache;

	private boolean recording;

	/**
	 * Non-null only while recording is on; loadClass adds each requested name.
	 */
	private Set<String> loadedNames;

	/**
	 * Maps a loader to its nearest filtering ancestor, or to NO_FILTER_MARKER when none exists;
	 * created lazily by filterLoaderMap.
	 */
	private ReferenceMap<ClassLoader, Object> filterLoaders;

	/**
	 * Holds true for loaders whose flag could not be read, so later checks skip the reflective
	 * read; created lazily by agentFlagMap.
	 */
	private ReferenceMap<ClassLoader, Boolean> agentFlagCache;

	/**
	 * Identity sentinel for "no filtering ancestor", needed because a null from the map already
	 * means "not yet computed".
	 */
	private static final Object NO_FILTER_MARKER;

	/**
	 * Regular expressions matched against the loader's class name in shouldReadFrom; filled by
	 * loadExcludes during construction.
	 */
	private Collection<String> excludedLoaderPatterns;

	/**
	 * Fetched lazily from config and may stay null, so every use checks it first.
	 */
	private volatile BootstrapStatistics statistics;

	private static final boolean USE_BOOT_EXTENSION;

	private static final String[] strings;

	/** Loader classes (regular expressions) whose class files are not read: the JDK's reflection loaders. */
	private static final String[] DEFAULT_EXCLUDED_LOADERS = {"jdk\\.internal\\.reflect\\.DelegatingClassLoader", "sun\\.reflect\\.DelegatingClassLoader"};

	static {
		// The 31 entries are read only by position through strings, and every index from 0 to 30
		// is used below.
		String[] table = new String[31];
		CACHE_SIZE_PROPERTY = decodeChars(encodeChars(""));
		table[0] = decodeChars(encodeChars(""));
		table[1] = decodeChars(encodeChars(""));
		table[2] = decodeChars(encodeChars(""));
		table[3] = decodeChars(encodeChars(""));
		table[4] = decodeChars(encodeChars(""));
		table[5] = decodeChars(encodeChars(""));
		table[6] = decodeChars(encodeChars(""));
		table[7] = decodeChars(encodeChars(""));
		table[8] = decodeChars(encodeChars(""));
		table[9] = decodeChars(encodeChars(""));
		table[10] = decodeChars(encodeChars(""));
		table[11] = decodeChars(encodeChars(""));
		table[12] = decodeChars(encodeChars(""));
		table[13] = decodeChars(encodeChars(""));
		table[14] = decodeChars(encodeChars(""));
		table[15] = decodeChars(encodeChars(""));
		table[16] = decodeChars(encodeChars(""));
		table[17] = decodeChars(encodeChars(""));
		table[18] = decodeChars(encodeChars(""));
		table[19] = decodeChars(encodeChars(""));
		table[20] = decodeChars(encodeChars(""));
		table[21] = decodeChars(encodeChars(""));
		table[22] = decodeChars(encodeChars(""));
		table[23] = decodeChars(encodeChars(""));
		table[24] = decodeChars(encodeChars(""));
		table[25] = decodeChars(encodeChars(""));
		table[26] = decodeChars(encodeChars(""));
		table[27] = decodeChars(encodeChars(""));
		table[28] = decodeChars(encodeChars(""));
		table[29] = decodeChars(encodeChars(""));
		table[30] = decodeChars(encodeChars(""));
		strings = table;
		logger = Logger.getLogger(decodeChars(encodeChars("")));
		cacheSize = 0xC8;
		NO_FILTER_MARKER = new Object();
		// Decides which loader readBootstrapClassFile asks for bootstrap class bytes.
		USE_BOOT_EXTENSION = ReflectUtil.isBootLoaded(ClassInfoCache.class);
	}

	private ClassInfoCache(BciEngine config) {
		this.resourceLocators = new ReferenceMap<ClassLoader, ClassResourceLocator>();
		this.filterLoaders = null;
		this.agentFlagCache = null;
		// A value that does not parse is logged and ignored, keeping the previous capacity.
		// Because cacheSize is static, an override also applies to per-loader caches made later.
		String cacheSizeProp = System.getProperties().getProperty(CACHE_SIZE_PROPERTY);
		if (cacheSizeProp != null) {
			try {
				cacheSize = Integer.parseInt(cacheSizeProp);
			} catch (NumberFormatException nfe) {
				logger.warn(strings[30] + 
						cacheSizeProp + 
						strings[29] + 
						CACHE_SIZE_PROPERTY);
			}
		}
		this.loaderCaches = new ReferenceMap<ClassLoader, ExpiringCache<String, ClassDescriptor>>(
				0x10, 
				ConcurrentReferenceHashMap.ReferenceType.WEAK, 
				ConcurrentReferenceHashMap.ReferenceType.STRONG);
		// Built after the override so it gets the configured capacity; passing this lets the cache
		// call isValid.
		this.rootCache = new ExpiringCache<String, ClassDescriptor>(cacheSize, 
				DEFAULT_LIMIT, 
				strings[28], 
				EXPIRY_MILLIS, 
				this);
		this.config = config;
		// Must run before any lookup, because shouldReadFrom iterates excludedLoaderPatterns
		// without a null check.
		loadExcludes();
		AgentConfiguration.getScheduler().scheduleAtFixedRate(this, 
				PURGE_PERIOD, 
				PURGE_PERIOD, 
				AgentTimeUnit.SECONDS);
		if (logger.isDebugEnabled()) {
			logger.debug(strings[27]);
		}
	}

	/**
	 * The unsynchronized read avoids locking once the instance exists. create repeats the check
	 * under the class lock, so only one instance is built, and the config of any later caller is
	 * ignored.
	 */
	public static final ClassInfoCache getOrCreate(BciEngine config) {
		if (instance == null) {
			create(config);
		}
		return instance;
	}

	private static final synchronized ClassInfoCache create(BciEngine config) {
		if (instance == null) {
			instance = new ClassInfoCache(config);
		}
		return instance;
	}

	/**
	 * Returns null until getOrCreate has run.
	 */
	public static final ClassInfoCache getInstance() {
		return instance;
	}

	/**
	 * A cache hit returns at once, including the placeholder stored for an earlier miss. On a miss
	 * the request builds the descriptor, and the build time goes to the statistics.
	 * cacheDescriptor uses putIfAbsent, so when two threads build the same class both receive the
	 * first descriptor stored.
	 */
	private final ClassDescriptor loadDescriptor(ClassRequest request) {
		ClassDescriptor desc = findCached(request.getClassName(), request.loader);
		if (desc == null) {
			long timeStart = System.currentTimeMillis();
			desc = request.createDescriptor();
			if (desc != null) {
				long createInterval = System.currentTimeMillis() - timeStart;
				statistics();
				if (statistics != null) {
					statistics.incrementTimeToCreateMetaData(createInterval);
				}
				if (logger.isTraceEnabled()) {
					totalCreateTime += createInterval;
					createCount += 1;
					logger.trace(strings[15] + 
							desc.getName() + 
							strings[16] + 
							Long.toString(createInterval) + 
							strings[17]);
				}
				desc = cacheDescriptor(desc);
				// Outside fallback mode a built descriptor returns here. Otherwise, and whenever
				// the request built nothing, control falls through to the placeholder.
				if (!AgentFlags.fallbackMode) {
					return desc;
				}
			}
			// nothing could be created: remember the miss with the shared empty descriptor
			desc = emptyDescriptor();
			// Stored under the requested name and loader, not the placeholder's own, so the next
			// lookup for this pair hits and gets the placeholder until the entry expires.
			cacheDescriptor(request.getClassName(), 
					request.loader, 
					desc);
		}
		return desc;
	}

	/**
	 * Per-loader caches are created on first use; putIfAbsent makes a racing thread adopt the
	 * first stored cache so entries are not split between two caches.
	 */
	private final ExpiringCache<String, ClassDescriptor> cacheFor(ClassLoader loader) {
		ExpiringCache<String, ClassDescriptor> cache = null;
		if (loader == null) {
			cache = this.rootCache;
		} else {
			cache = this.loaderCaches.get(loader);
			if (cache == null) {
				cache = new ExpiringCache<String, ClassDescriptor>(cacheSize, 
						DEFAULT_LIMIT, 
						loaderName(loader), 
						EXPIRY_MILLIS, 
						this);
				ExpiringCache<String, ClassDescriptor> existingCache = this.loaderCaches.putIfAbsent(loader, 
						cache);
				if (existingCache != null) {
					cache = existingCache;
				}
			}
		}
		return cache;
	}

	/**
	 * Cache label made from the first line of the loader's trimmed toString, cut to 60 characters;
	 * a 75-character first line keeps its first 60.
	 */
	private static String loaderName(ClassLoader loader) {
		String name = loader.toString().trim();
		String[] parts = name.split("\n");
		if (parts.length > 0) {
			name = parts[0];
		} else {
			name = strings[6];
		}
		if (name.length() > 60) {
			name = name.substring(0, 
					60);
		}
		return name;
	}

	/**
	 * Searches parent-first: for loader C with parent P whose parent is null, the order is root
	 * cache, then P's, then C's. Names with the strings[1] prefix go straight to the root cache. A
	 * placeholder found in an ancestor counts as a miss, so the child's cache is still consulted;
	 * one found at the starting level is returned.
	 */
	private final ClassDescriptor findCached(String name, ClassLoader loader) {
		ClassDescriptor desc = null;
		if (name.startsWith(strings[1])) {
			loader = null;
		}
		if (loader != null) {
			desc = findCached(name, 
					loader.getParent());
			if (desc == emptyDescriptor()) {
				desc = null;
			}
		}
		if (desc == null) {
			ExpiringCache<String, ClassDescriptor> cache = cacheFor(loader);
			if (cache != null) {
				desc = cache.get(name);
			}
		}
		return desc;
	}

	/**
	 * Keyed by the descriptor's own loader and name. That loader may be an ancestor of the
	 * requesting one, so children searching parent-first share the entry.
	 */
	private final ClassDescriptor cacheDescriptor(ClassDescriptor desc) {
		ExpiringCache<String, ClassDescriptor> cache = cacheFor(desc.getClassLoader());
		ClassDescriptor result = desc;
		ClassDescriptor existing = cache.putIfAbsent(desc.getName(), 
				desc);
		if (existing != null) {
			result = existing;
		}
		return result;
	}

	private final ClassDescriptor cacheDescriptor(String className, ClassLoader loader, ClassDescriptor desc) {
		ExpiringCache<String, ClassDescriptor> cache = cacheFor(loader);
		ClassDescriptor result = desc;
		ClassDescriptor existing = cache.putIfAbsent(className, 
				desc);
		if (existing != null) {
			result = existing;
		}
		return result;
	}

	public final BciClassInfo getClassInfo(String name, ClassLoader loader) {
		return getDescriptor(name, 
				loader, 
				true);
	}

	public final ClassDescriptor getDescriptor(String name, ClassLoader loader) {
		return getDescriptor(name, 
				loader, 
				true);
	}

	/**
	 * addToCache is only passed to the request; this method does not read it.
	 */
	public final ClassDescriptor getDescriptor(String name, ClassLoader loader, boolean addToCache) {
		// A name ending in the strings[8] suffix loses its last two characters and becomes an
		// array request. Any other name becomes a named request that receives this cache for its
		// own lookups.
		if (name.endsWith(strings[8])) {
			name = name.substring(0, 
					name.length() - 2);
			return loadDescriptor(new ArrayClassRequest(name, 
					loader, 
					addToCache));
		} else {
			return loadDescriptor(new NamedClassRequest(this, 
					name, 
					loader, 
					addToCache));
		}
	}

	/**
	 * classNode must be an ASM ClassNode; any other object throws ClassCastException.
	 */
	public final BciClassInfo getClassInfo(Object classNode, ClassLoader loader) {
		return loadDescriptor(new ClassNodeRequest((ClassNode)classNode, loader));
	}

	/**
	 * Only object and array types give descriptors; primitive, void and method types return null.
	 * For arrays, ASM's "java.lang.String[][]" loses one bracket pair and becomes
	 * "java.lang.String[]".
	 */
	public final ClassDescriptor getDescriptor(Type type, ClassLoader loader) {
		if (type.getSort() == Type.OBJECT) {
			return loadDescriptor(new NamedClassRequest(this, 
					type.getClassName(), 
					loader));
		} else {
			if (type.getSort() == Type.ARRAY) {
				String name = type.getClassName();
				name = name.substring(0, 
						name.length() - 2);
				return loadDescriptor(new ArrayClassRequest(name, loader));
			}
			return null;
		}
	}

	public final ClassDescriptor getDescriptor(Class<?> clazz) {
		return loadDescriptor(new LoadedClassRequest(clazz));
	}

	public final ClassDescriptor getClassInfo(Class<?> clazz, byte[] bytes) {
		return loadDescriptor(new LoadedClassRequest(clazz, bytes));
	}

	public final ClassDescriptor getClassInfo(String name, byte[] bytes, ClassLoader loader) {
		return loadDescriptor(new ByteArrayClassRequest(name, bytes, loader));
	}

	/**
	 * Builds the descriptor from the given parts rather than from bytes or a Class, and caches it
	 * like any other.
	 */
	public final ClassDescriptor getDescriptor(String className, String parentClass, String[] interfaceNames, int modifiers, Collection<ClassMember> members, ClassLoader loader) {
		return loadDescriptor(new DefinedClassRequest(className, 
				parentClass, 
				interfaceNames, 
				modifiers, 
				members, 
				loader));
	}

	/**
	 * Parent-first like findCached: an ancestor's class wins, a null loader uses the bootstrap
	 * lookup, and any other loader gets a reflective call. Any Throwable is logged and leaves the
	 * result null.
	 */
	private final Class<?> loadClass(String name, ClassLoader loader) {
		Class<?> result = null;
		if (loadedNames != null) {
			loadedNames.add(name);
		}
		if (name.startsWith(strings[1])) {
			loader = null;
		}
		if (loader != null) {
			result = loadClass(name, 
					loader.getParent());
		}
		if (result == null) {
			try {
				if (loader == null) {
					result = loadBootstrapClass(name);
				} else {
					// The single-String ClassLoader method named by strings[5] is looked up and
					// made accessible on first use, then kept in the field.
					if (this.findLoadedClassMethod == null) {
						this.findLoadedClassMethod = ClassLoader.class.getDeclaredMethod(strings[5], 
								String.class);
						this.findLoadedClassMethod.setAccessible(true);
					}
					result = (Class<?>)this.findLoadedClassMethod.invoke(loader, 
							name);
					// In fallback mode the reflective result is replaced by the bootstrap lookup.
					if (AgentFlags.fallbackMode) {
						result = loadBootstrapClass(name);
					}
				}
			} catch (Throwable e) {
				logger.error(strings[2] + 
						e.toString() + 
						strings[4] + 
						name, 
						e);
			}
		}
		if (result == null) {
			++this.loadMissCount;
		}
		return result;
	}

	/**
	 * ClassNotFoundException yields null and is logged only at trace level; other exceptions reach
	 * the caller.
	 */
	private final Class<?> loadBootstrapClass(String name) {
		Class<?> result = null;
		try {
			result = config.getClassLookup().resolveClass(name);
		} catch (ClassNotFoundException e) {
			if (logger.isTraceEnabled()) {
				logger.trace(e.toString() + 
						strings[0] + 
						name, 
						e);
			}
		}
		return result;
	}

	/**
	 * Follows the same parent-first order, with names under the strings[13] prefix forced to the
	 * bootstrap path. The read time of each stream found goes to the statistics.
	 */
	final ClassFileData readClassFile(String name, ClassLoader loader) {
		ClassFileData result = null;
		if (name.startsWith(strings[13])) {
			loader = null;
		}
		if (loader != null) {
			result = readClassFile(name, 
					loader.getParent());
		}
		if (result == null) {
			if (loader != null) {
				// An excluded loader is skipped only at its own level; its ancestors were already
				// tried by the recursion above.
				if (shouldReadFrom(loader)) {
					ClassResourceLocator locator = resourceLocator(loader);
					long timeStart = System.currentTimeMillis();
					InputStream stream = locator.openStream(name);
					if (stream != null) {
						result = new ClassFileData(loader, 
								stream);
						++this.readCount;
						if (statistics() != null)
						statistics.incrementTimeToReadClassFiles(System.currentTimeMillis() - 
								timeStart);
					}
					if (AgentFlags.fallbackMode) {
						result = readBootstrapClassFile(name);
					}
				}
			} else {
				result = readBootstrapClassFile(name);
			}
		}
		if (result == null) {
			++this.readMissCount;
		}
		return result;
	}

	/**
	 * putIfAbsent keeps the first locator stored when two threads race for the same loader.
	 */
	private ClassResourceLocator resourceLocator(ClassLoader loader) {
		ClassResourceLocator result = resourceLocators.get(loader);
		if (result == null) {
			result = new ClassResourceLocator(loader, logger);
			ClassResourceLocator existing = resourceLocators.putIfAbsent(loader, 
					result);
			if (existing != null) {
				result = existing;
			}
		}
		return result;
	}

	/**
	 * Bytes come only from a loader that is an IAgentClassLoader; with any other loader the result
	 * is null. Errors are logged and also give null.
	 */
	private final ClassFileData readBootstrapClassFile(String name) {
		ClassFileData result = null;
		try {
			ClassLoader loader = USE_BOOT_EXTENSION ? 
					JavaAgentBootExtension.getInstance().getJavaAgentClassLoader() : 
						this.getClass().getClassLoader();
			if (loader instanceof IAgentClassLoader) {
				InputStream stream = ((IAgentClassLoader) loader).getBootstrapResource(name);
				if (stream != null) {
					result = new ClassFileData(null, 
							stream);
					++this.readCount;
				}
			}
		} catch (Throwable e) {
			logger.error(strings[2] + 
					e.toString() + 
					strings[3] + 
					name);
			logger.error(e);
		}
		return result;
	}

	/**
	 * Purges only the per-loader caches and records the time taken. At debug level it then logs
	 * the counters, the root cache and each per-loader cache; in fallback mode the loop stops
	 * after the first per-loader cache.
	 */
	public void run() {
		boolean fallbackMode = AgentFlags.fallbackMode;
		long timeStart = System.currentTimeMillis();
		this.loaderCaches.purge();
		if (statistics() != null)
		statistics.incrementTimeToPurgeMetaData(System.currentTimeMillis() - 
				timeStart);
		if (logger.isDebugEnabled()) {
			logger.debug(strings[20] + 
					Integer.toString(this.createCount));
			logger.debug(strings[24] + 
					Integer.toString(this.readCount));
			logger.debug(strings[25] + 
					Integer.toString(this.loadMissCount));
			logger.debug(strings[21] + 
					Integer.toString(this.readMissCount));
			logger.debug(strings[23] + 
					Long.toString(this.totalCreateTime));
			logger.debug(strings[22]);
			logger.debug(this.rootCache.toString());
			Iterator iterator = this.loaderCaches.values().iterator();
			do {
				if (!iterator.hasNext()) {
					return;
				}

				ExpiringCache<String, ClassDescriptor> cache = (ExpiringCache<String, ClassDescriptor>)iterator.next();
				logger.debug(cache);
			} while (!fallbackMode);

		}
	}

	/**
	 * An entry stays valid until its descriptor reports itself stale.
	 */
	public boolean isValid(String key, ClassDescriptor descriptor) {
		return !descriptor.isStale();
	}

	/**
	 * Turning recording on keeps any names already collected. Turning it off drops the set, except
	 * in fallback mode, where a set is kept or created.
	 */
	public void setRecording(boolean recording) {
		this.recording = recording;
		if (!recording) {
			this.loadedNames = null;
			if (!AgentFlags.fallbackMode) {
				return;
			}
		}
		if (this.loadedNames == null) {
			this.loadedNames = new HashSet<String>();
		}
	}

	/**
	 * Returns a copy, so later loads do not change the caller's set, or null when no set exists.
	 */
	public Set<String> getRecordedNames() {
		Set<String> classNames = null;
		if (this.loadedNames != null) {
			classNames = new HashSet<String>(this.loadedNames);
		}
		return classNames;
	}

	/**
	 * A loader is skipped when the system property is set and isFilteredLoader says so, or when
	 * its class name fully matches a pattern (String.matches anchors the whole name). The loop
	 * stops at the first match; in fallback mode only the first pattern is tried.
	 */
	private boolean shouldReadFrom(ClassLoader loader) {
		boolean fallbackMode = AgentFlags.fallbackMode;
		boolean include = true;
		if (config.isSystemPropertySet()) {
			include = !isFilteredLoader(loader);
			if (!include && logger.isDebugEnabled()) {
				logger.debug(strings[19] + 
						loader.toString() + 
						strings[18]);
			}
		}
		if (include) {
			String loaderType = loader.getClass().getName();
			Iterator iterator = excludedLoaderPatterns.iterator();
			do {
				if (!iterator.hasNext()) {
					break;
				}
				String exclude = (String)iterator.next();
				if (loaderType.matches(exclude)) {
					include = false;
					if (!fallbackMode) {
						break;
					}
				}
			} while (!fallbackMode);
		}
		return include;
	}

	/**
	 * Walks up from the loader itself to the first loader whose class ClassFilter treats as
	 * filtering; returns null when the chain ends without one.
	 */
	private static ClassLoader findFilterLoader(ClassLoader loader) {
		ClassLoader filterLoader = null;
		if (loader != null) {
			if (ClassFilter.isFilteringLoaderClass(loader.getClass())) {
				filterLoader = loader;
			} else {
				filterLoader = findFilterLoader(loader.getParent());
			}
		}
		return filterLoader;
	}

	/**
	 * The chain walk is memoized per loader. A loader counts as filtered only when such an
	 * ancestor exists and checkLoaderFlag returns true for that ancestor.
	 */
	public boolean isFilteredLoader(ClassLoader loader) {
		boolean filtered = false;
		if (loader != null) {
			if (filterLoaders == null) {
				filterLoaderMap();
			}
			Object result = filterLoaders.get(loader);
			if (result == null) {
				result = findFilterLoader(loader);
				if (result == null) {
					result = NO_FILTER_MARKER;
				}
				filterLoaders.put(loader, result);
			}
			if (result != NO_FILTER_MARKER) {
				filtered = checkLoaderFlag((ClassLoader) result);
			}
		}
		return filtered;
	}

	private synchronized ReferenceMap<ClassLoader, Object> filterLoaderMap() {
		if (filterLoaders == null) {
			filterLoaders = new MapBuilder<ClassLoader, Object>().referenceType(ConcurrentReferenceHashMap.ReferenceType.WEAK).category(strings[10]).name(strings[9]).build();
		}
		return filterLoaders;
	}

	/**
	 * Reads the loader's field named by strings[11] reflectively, and a null value gives false. On
	 * failure the loader is stored as true, so later calls return false without retrying and the
	 * error is logged once.
	 */
	public boolean checkLoaderFlag(ClassLoader loader) {
		boolean result = false;
		agentFlagMap();
		Boolean check = agentFlagCache.get(loader);
		if (check == null || check != true) {
			try {
				check = (Boolean)ReflectionUtil.getValue(
						loader, 
						strings[11]);
				if (check != null) {
					result = check.booleanValue();
				}
			} catch (ReflectionException e) {
				logger.error(e.toString() + 
						strings[12] + 
						loader.toString(), 
						e);
				agentFlagCache.put(loader, 
						true);
			}
		}
		return result;
	}

	private synchronized ReferenceMap<ClassLoader, Boolean> agentFlagMap() {
		if (agentFlagCache == null) {
			agentFlagCache = new MapBuilder<ClassLoader, Boolean>().category(strings[10]).name(strings[26]).build();
		}
		return agentFlagCache;
	}

	public BciEngine getConfig() {
		return this.config;
	}

	/**
	 * One shared descriptor marked as a placeholder. findCached compares by identity, so cached
	 * misses must use this exact object.
	 */
	private static ClassDescriptor emptyDescriptor() {
		if (emptyDescriptor == null) {
			emptyDescriptor = new ClassDescriptor("", 
					strings[7], 
					new String[0], 
					0, 
					null, 
					null);
			emptyDescriptor.setPlaceholder(true);
		}
		return emptyDescriptor;
	}

	/**
	 * Patterns come from the property, split into a list; when none are configured the defaults
	 * are used. In fallback mode only the first default is added.
	 */
	private void loadExcludes() {
		boolean fallbackMode = AgentFlags.fallbackMode;
		this.excludedLoaderPatterns = new ArrayList<String>();
		String excludes = StringUtil.getProperty(strings[14]);
		if (!StringUtils.isEmpty(excludes)) {
			List<String> excludeList = StringUtils.splitToList(excludes);
			excludedLoaderPatterns.addAll(excludeList);
		}
		if (excludedLoaderPatterns.size() == 0) {
			String[] defaults = ClassInfoCache.DEFAULT_EXCLUDED_LOADERS;
			int count = defaults.length;
			int index = 0;

			String exclude;
			do {
				if (index >= count) {
					break;
				}

				exclude = defaults[index];
				excludedLoaderPatterns.add(exclude);
				++index;
			} while (!fallbackMode);

		}
	}

	/**
	 * Cached after the first non-null answer; while config returns null, each call asks again.
	 */
	private BootstrapStatistics statistics() {
		if (this.statistics == null) {
			this.statistics = config.getBootstrapStatistics();
		}
		return this.statistics;
	}

	/**
	 * Static route into the private parent-first class lookup for code that holds a cache
	 * reference.
	 */
	static Class loadClassFrom(ClassInfoCache cache, String name, ClassLoader loader) {
		return cache.loadClass(name, 
				loader);
	}

	/**
	 * XORs a one-character array with a fixed character and leaves other arrays unchanged;
	 * decodeChars is applied afterwards.
	 */
	private static char[] encodeChars(String chars) {
		char[] charArray = chars.toCharArray();
		if (charArray.length == 1) {
			charArray[0] ^= '%';
		}
		return charArray;
	}

	// XOR-decodes a string table entry with a repeating five-character key
	private static String decodeChars(char[] array) {
		char[] charArray = array;
		int length = array.length;
		int i = 0;
		while (i < length) {
			char[] charArray2 = charArray;
			int n = i;
			charArray2[n] ^= ((i % 5 < 3) ? ((i % 5 == 0) ? 'M' : ((i % 5 == 1) ? '\u001f' : 'j')) : ((i % 5 == 3) ? 'H' : '%'));
			++i;
			length = charArray.length;
		}
		// Interned, so equal entries share a single String instance.
		return new String(charArray).intern();
	}
}
