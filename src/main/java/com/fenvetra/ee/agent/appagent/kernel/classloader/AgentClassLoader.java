package com.fenvetra.ee.agent.appagent.kernel.classloader;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.IAgentClassLoader;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IAgentBootLogger;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.SysOutAgentBootLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.SecureClassLoader;
import java.security.cert.Certificate;
import java.text.Collator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Abstract base class for AgentClassLoader implementations.
 * It can preload agent classes from the agent jars and locates bootstrap
 * classes and resources through reflection.
 */
public abstract class AgentClassLoader extends URLClassLoader implements
		IAgentClassLoader {

	protected static IAgentBootLogger logger = new SysOutAgentBootLogger();
	
	/** Package prefixes to preload from Jar */
	private static final String[] packagePrefixes = new String[] {
			xorCharsToString(toXorChars("")),
			xorCharsToString(toXorChars("")),
			xorCharsToString(toXorChars("")),
			xorCharsToString(toXorChars("")),
			xorCharsToString(toXorChars(""))};
	private volatile boolean preloading;
	private Map<String, Class<?>> preloadedClasses;
	private final Lock lock;
	private volatile Method findBootstrapClassMethod;
	private volatile Method getBootstrapResourceMethod;
	private volatile boolean bootstrapMethodMissing;
	private volatile ClassLoader bootstrapLoader;
	private volatile boolean bootstrapLoaderMissing;
	private volatile boolean bootstrapResourceMissing;

	
	private final String cacheDirectory;
	
	/** Name of the index jar in the cache directory */
	private static String indexFileName = xorCharsToString(toXorChars(""));
	/** Class names listed in the index jar */
	private Set<String> indexedClassNames;
	/**
	 * Static finder method looked up on a class loaded by name, used when
	 * ClassLoader has no bootstrap finder method.
	 */
	private volatile Method bootstrapFinderMethod;

	
	/** True if the bootstrap finder method could not be looked up */
	private volatile boolean bootstrapFinderMissing;

	/** Class name patterns that are loaded from the parent class loader first */
	private static String[] classLoadPatterns;
	
	/** Generated class bytes by class name, defined on demand */
	private final Map<String, GeneratedClassEntry> generatedClasses;
	/** (internal) name of dynamically defined classes */
	private final ConcurrentHashMap<String, Class<?>> definedClasses;
	/** Reflective defineClass used to define interfaces on the parent loader */
	private volatile Method secureDefineClassMethod;
	/** Used as a place holder when a class is not dynamically defined */
	private static final Class<?> placeholderClass = AgentClassLoader.class;
	
	
	/** Set when the pre-main check has failed */
	private volatile boolean preMainCheckFailed;
	
	/** Transform depth per thread */
	private final ThreadLocal<Integer> transformDepth = new ThreadLocal<Integer>();

	
	private static final String testLoadsProperty = xorCharsToString(toXorChars(""));
	private volatile boolean testForClassLoads;
    
	protected AgentClassLoader(URL[] urls, ClassLoader parent, String cache) {
		super(urls, parent != null ? parent : findDefaultParent());
		cacheDirectory = cache;
		lock = new ReentrantLock();
		generatedClasses = new ConcurrentHashMap<String, GeneratedClassEntry>();
		definedClasses = new ConcurrentHashMap<String, Class<?>>();
		testForClassLoads = readTestFlag();
	}

	/**
	 * @return the default parent for a class loader by going up the parent
	 * chain starting with the system class loader.
	 */
	private static ClassLoader findDefaultParent() {
		final ClassLoader systemLoader = ClassLoader.getSystemClassLoader();
		ClassLoader parent = systemLoader.getParent();
		if (parent != null) {
			do {
				if (parent.getParent() == null) {
					break;
				}
				parent = parent.getParent();
			} while (true);
		}
		return parent;
	}

	/** Creates a class loader without a parent */
	protected AgentClassLoader(URL[] urls, String cache) {
		super(urls, null);
		cacheDirectory = cache;
		lock = new ReentrantLock();
		generatedClasses = new ConcurrentHashMap<String, GeneratedClassEntry>();
		definedClasses = new ConcurrentHashMap<String, Class<?>>();
		testForClassLoads = readTestFlag();
	}

	private boolean readTestFlag() {
		boolean value = true;
		final String prop = System.getProperties().getProperty(testLoadsProperty);
		if (prop != null) {
			value = Boolean.parseBoolean(prop);
		}
		return value;
	}

	/**
	 * Rejects class loads during a transform when configured to, then checks
	 * the preloaded and dynamically defined classes before loading the class
	 * under the lock.
	 */
	@Override
	protected Class<?> loadClass(final String name, final boolean resolve)
			throws ClassNotFoundException {
		Class<?> clazz = null;

		// If we are in a transform, check if we've been configured to detect class loading.
		// If intercepted, log the class load.
		if (testForClassLoads && isInTransformOnThread()) {
			logger.warn(stringTable[23] + name + stringTable[22]);
			// Unwind by throwing a class not found exception.
			throw new ClassNotFoundException(String.format(stringTable[21], name));
		}
		
		// See if we've preloaded the class, check foreign loaders
		if (!preloading && preloadedClasses != null) {
			clazz = loadPreloadedOrBootstrap(name, resolve);
		}
		
		// Otherwise look for classes already defined by a class loader,
		// checking for the place holder that is posted while a class is being defined.
		if (clazz == null) {
			clazz = definedClasses.get(name.replace('.', '/'));
			if (clazz == null || clazz == placeholderClass) {
				// The class is not already defined, so load it.
				// This might recursively call this method depending on the implementation
				final boolean lockSet = acquireLockIfNotHeld();
				try {
					clazz = loadOwnClass(name, resolve);
				} finally {
					releaseLockIfHeld(lockSet);
				}
			}
		}
		
		return clazz;
	}

	/** Check for pre-loaded or boot classes. */
	private Class<?> loadPreloadedOrBootstrap(final String name,
			final boolean resolve) throws ClassNotFoundException {

		Class<?> clazz = null;

		// Check if this is a class from a boot package
		boolean bootstrapClass = name.startsWith(stringTable[1])
				|| (indexedClassNames != null
						&& indexedClassNames.contains(name));
		if (bootstrapClass) {
			clazz = findBootstrapClassWithReflection(name);
			if (clazz == null) {
				throw new ClassNotFoundException(stringTable[19] + name);
			}
		} else if (name.startsWith(stringTable[20])) {
			clazz = preloadedClasses.get(name);
		}

		if (clazz != null && resolve) {
			resolveClass(clazz);
		}
		return clazz;
	}

	/**
	 * Implemented by subclasses to load a class that was not found by the
	 * checks in loadClass.
	 */
	protected abstract Class<?> loadOwnClass(final String name, final boolean resolve)
			throws ClassNotFoundException;

	/**
	 * Loads a class that is not loaded yet. Classes matching a configured
	 * pattern are tried on the parent first; other classes are tried on this
	 * loader first, then as generated classes, then on the parent.
	 */
	protected Class<?> loadClassWithFallback(final String name, final boolean resolve)
			throws ClassNotFoundException {
		Class<?> c = null;

		// Check if the class is already loaded
		if ((c = findLoadedClass(name)) == null) {
			if (name.startsWith(stringTable[1]) && getParent() == null) {
				c = loadClassFromParent(name);
			} else if(matchesClassLoadPattern(name)) {
				 // Check if this matches a configured pattern
				try {
					c = loadClassFromParent(name);
				} catch (ClassNotFoundException e) {
					c = defineGeneratedClassByName(name);
					if (c == null) {
						c = findClass(name);
					}
				}
			} else {
				//  Let our class loader try to load the class first
				try {
					c = findClass(name);
				} catch (ClassNotFoundException e) {
					try {
						// Let this try to define the class so that we know any ClassNotFoundError will be from this call
						c = defineGeneratedClassByName(name);

						// If this wasn't defined, then look in the parent
						if (c == null) {
							c = loadClassFromParent(name);
						}
					} catch (ClassNotFoundException e1) {
						// Throw the original error
						throw e;
					}
				}
			}
		}
		if (resolve) {
			resolveClass(c);
		}
		return c;
	}

	private Class<?> loadClassFromParent(final String name)
			throws ClassNotFoundException {
		Class<?> c = getParent() != null ?
				getParent().loadClass(name) :
					findBootstrapClassWithReflection(name);
		if (c == null) {
			throw new ClassNotFoundException(stringTable[19] + name);
		}
		return c;
	}

    public Class<?> findBootstrapClassWithReflection(final String name)
			throws ClassNotFoundException {
		Class<?> result = null;
		try {
			// Find a way to load classes from the bootstrap class loader
			if (findBootstrapClassMethod == null
					&& !bootstrapMethodMissing) {
				Method method = null;
				try {
					method = ClassLoader.class.getDeclaredMethod(stringTable[26],
							String.class);
				} catch (NoSuchMethodException e) {
		 			// Try the alternative method name
					try {
						method = ClassLoader.class.getDeclaredMethod(stringTable[24], String.class);
					} catch (NoSuchMethodException e2) {
						method = null;
						bootstrapMethodMissing = true;
						if (!initBootstrapFinderMethod()) {
							// There was no defined method, so read the bootstrap loader
							// from a ClassLoader field
							findBootstrapLoader();
						}
					}
				}
				if (method != null) {
					method.setAccessible(true);
					findBootstrapClassMethod = method;
				}
			}

			if (findBootstrapClassMethod != null) {
				result = (Class<?>) findBootstrapClassMethod.invoke(this, name);
			} else if (bootstrapFinderMethod != null) {
				result = (Class<?>) bootstrapFinderMethod.invoke(null, name);
			} else if (bootstrapLoader != null) {
				result = bootstrapLoader.loadClass(name);
			} else {
				throw new ClassNotFoundException(stringTable[25] + name + stringTable[27]);
			}
		} catch (ClassNotFoundException e) {
			throw e;
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof ClassNotFoundException) {
				throw (ClassNotFoundException) cause;
			} else {
				throw new ClassNotFoundException(stringTable[25] + name, cause);
			}
		} catch (Throwable t) {
			throw new ClassNotFoundException(stringTable[25] + name, t);
		}

		return result;
	}

    /**
     * Returns the classloader for the JRE bootstrap classes.
     */
    private final ClassLoader findBootstrapLoader() {
        if (bootstrapLoader == null && !bootstrapLoaderMissing) {
            String[] fields = getBootstrapFieldNames();
            for (String bootstrapFieldName : fields) {
                try {
                    Field bootstrapCacheField = ClassLoader.class
                            .getDeclaredField(bootstrapFieldName);
                    bootstrapCacheField.setAccessible(true);
                    bootstrapLoader = (ClassLoader) bootstrapCacheField.get(null);
                    break;
                } catch (Throwable t) {
                	if (t instanceof InvocationTargetException) {
                		t = ((InvocationTargetException) t).getCause();
                	}
                    if (!(t instanceof NoSuchFieldException)) {
                        logger.warn(stringTable[7] + t.toString() + stringTable[11] + bootstrapFieldName, t);
                        break;
                    }
                }
            }
        }
        
        if (bootstrapLoader == null) {
            logger.warn(stringTable[10]);
            bootstrapLoaderMissing = true;
        }
 
        return bootstrapLoader;
    }

    protected abstract String[] getBootstrapFieldNames();

	public InputStream getBootstrapResource(final String resource) throws Throwable {
		InputStream is = null;
		// Look up the bootstrap resource method once
		if (getBootstrapResourceMethod == null && !bootstrapResourceMissing) {
			try {
				getBootstrapResourceMethod =  ClassLoader.class.getDeclaredMethod(stringTable[18], String.class);
				getBootstrapResourceMethod.setAccessible(true);
			} catch (NoSuchMethodException e) {
				// Set to avoid looking for this method again
				bootstrapResourceMissing = true;
				// Ensure that the bootstrap loader has been located
				findBootstrapLoader();
			}
		}
		
		if (getBootstrapResourceMethod != null) {
			URL url = (URL)getBootstrapResourceMethod.invoke(null, resource);
			if (url != null) {
				is = url.openStream();
			}
		} else if (bootstrapLoader != null) {
			is = bootstrapLoader.getResourceAsStream(resource);
		}
		
		return is;
	}

	
	/**
	 * Acquires the lock only if it is free at the time of the call.
	 */
	public boolean tryToLock() {
		return lock.tryLock();
	}

	public void releaseLock() {
		lock.unlock();
	}

	public static AgentClassLoader getAgentClassLoader(URL[] urls, ClassLoader parent, String cacheDir) {
		AgentClassLoader classLoader;
		String version = System.getProperties().getProperty(stringTable[3], "");
		if (Collator.getInstance().compare(version, stringTable[2]) >= 0) {
			classLoader = new ModernAgentClassLoader(urls, parent, cacheDir);
		} else {
			classLoader = new LegacyAgentClassLoader(urls, parent, cacheDir);
		}
		return classLoader;
	}

	public static AgentClassLoader getAgentClassLoader(URL[] jarURLs, String cacheDir) {
		AgentClassLoader classLoader;
		String version = System.getProperties().getProperty(stringTable[3], "");
		if (Collator.getInstance().compare(version, stringTable[2]) >= 0) {
			classLoader = new ModernAgentClassLoader(jarURLs, cacheDir);
		} else {
			classLoader = new LegacyAgentClassLoader(jarURLs, cacheDir);
		}
		return classLoader;
	}

	
	
	/**
	 * Takes the lock unless the current thread holds this loader's monitor
	 * @return true if the lock was taken
	 */
	protected boolean acquireLockIfNotHeld() {
		boolean lockSet = false;
		if (!Thread.holdsLock(this)) {
			lock.lock();
			lockSet = true;
		}
		return lockSet;
	}

	/**
	 * Releases the lock if held
	 * @param lockSet
	 */
	protected void releaseLockIfHeld(boolean lockSet) {
		if (lockSet) {
			lock.unlock();
		}
	}

	/**
	 * Loads all agent classes from the AppAgent Jar into the
	 * preloadedClasses map, from which they will be returned by
	 * loadClass.
	 */
	public void preLoadAgentClasses() {
		preloading = true;
		try {
			URL[] jarURLs = getURLs();
			preloadedClasses = new HashMap<String, Class<?>>();
	
			for (URL url : jarURLs) {
				scanJarForAgentClasses(url);
			}
			
			loadIndexFile();
	
		} catch (Exception e) {
			logger.warn(stringTable[7] + e.toString() + stringTable[17], e);
		} finally {
			preloading = false;
		}
	}

	private final void scanJarForAgentClasses(URL url) throws IOException {
		File file = new File(url.getFile());
		if (file.getName().endsWith(stringTable[4]) || file.getName().endsWith(stringTable[5])) {
			ZipFile zf = new ZipFile(file);
			try {
				Enumeration<? extends ZipEntry> e = zf.entries();
				while (e.hasMoreElements()) {
					ZipEntry entry = e.nextElement();
					defineAgentClass(zf, entry, url);
				}
			} finally {
				zf.close();
			}
		}
	}

	private final void defineAgentClass(ZipFile zf, ZipEntry entry,
			URL url) throws IOException {
		final String name;

		name = entryToClassName(entry);
		if (name != null) {
			if(name.contains(legacyAsmPackage) && !AgentEntryPoint.useASM501) {
				return;
			} else if(name.contains(asm501Package) && AgentEntryPoint.useASM501) {
				return;
			} else if(name.contains(excludedPackage)) {
				return;
			}
			
			boolean include = false;
			
			if (findLoadedClass(name) != null) {
				return;
			}
						
			for (final String prefix : packagePrefixes) {
				if (name.startsWith(prefix)) {
					include = true;
					break;
				}
			}
			
			if (!include || preloadedClasses.get(name) != null) {
				return;
			}

				final byte[] classBytes = readEntryBytes(entry, zf);
				try {
					final Class<?> clazz = defineClass(name, classBytes, 0,
							classBytes.length, new CodeSource(url,
									(Certificate[]) null));
					preloadedClasses.put(name, clazz);
				} catch (Exception e) {
					logger.warn(stringTable[7] + e.toString() + stringTable[8] + name, e);
				}
		}
	}


	
	public static final String asm501Package = xorCharsToString(toXorChars(""));
	
	public static final String excludedPackage = xorCharsToString(toXorChars(""));
	
	public static final String legacyAsmPackage = xorCharsToString(toXorChars(""));
	
	/**
	 * @param zipEntry
	 * @return the dot-notation class name of a class entry, or null if
	 *         the entry is not a class entry
	 */
	private static final String entryToClassName(ZipEntry zipEntry) {
		String zipEntryName = zipEntry.getName();
		if (zipEntryName.endsWith(stringTable[0])) {
			int extPos = zipEntryName.length() - 6;
			return zipEntryName.substring(0, extPos).replace('/', '.');
		} else {
			return null;
		}
	}

	private static byte[] readEntryBytes(ZipEntry entry, ZipFile zipFile)
			throws IOException {
		BufferedOutputStream os = null;
		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream(zipFile.getInputStream(entry));
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			os = new BufferedOutputStream(bos);

			int avail;
			while ((avail = in.available()) != 0) {
				byte[] bytes = new byte[avail];
				int n = in.read(bytes);
				if (n < 0) {
					break;
				}
				os.write(bytes, 0, n);
			}
			os.close();
			os = null;
			return bos.toByteArray();
		} finally {
			if (in != null) {
					in.close();
			}
			if(os != null) {
				os.close();
			}
		}
	}

	private void loadIndexFile() {
		if (cacheDirectory != null) {
			File cacheDir = new File(cacheDirectory);
			if (cacheDir.exists() && cacheDir.isDirectory()) {
				// Read the class names listed in the index jar
				File indexFile = new File(cacheDir, indexFileName);
				// Make sure that the index file exists and is not a directory.
				if (indexFile.exists() && !indexFile.isDirectory()) {
					indexedClassNames = new HashSet<String>();
					ZipFile zipFile = null;
					try {
						try {
							zipFile = new ZipFile(indexFile);
							Enumeration<? extends ZipEntry> e = zipFile
									.entries();
							while (e.hasMoreElements()) {
								ZipEntry entry = e.nextElement();
								String name = entryToClassName(entry);
								if (name != null) {
									indexedClassNames.add(name);
								}
							}
						} finally {
							if (zipFile != null) {
								zipFile.close();
							}
						}
					} catch (IOException e) {
						logger.warn(stringTable[7] + e.toString() + stringTable[16], e);
						e.printStackTrace(System.err);
					}
				}
			}
		}
		if (indexedClassNames == null) {
			logger.warn(stringTable[14] + indexFileName + stringTable[15]);
		}
	}

    private boolean initBootstrapFinderMethod() {
           boolean result = false;
           if (!bootstrapFinderMissing) {
                try {
                        // Check for the bootstrap class finder method. Exceptions are expected.
                        Class<?> forClass = super.loadClass(stringTable[13], true);
                        bootstrapFinderMethod = forClass.getDeclaredMethod(stringTable[12], String.class);
                        bootstrapFinderMethod.setAccessible(true); 
                        result = true;
                } catch (Exception e) {
                        // Avoid looking for it again
                        bootstrapFinderMissing = true;
                }
           }
           return result;
    }
	
	/**
	 * Sets the logger shared by all agent class loaders.
	 * 
	 * @param logger
	 */
	public void setLogger(IAgentBootLogger logger) {
		AgentClassLoader.logger = logger;
	}
	
	public static void setClassLoadPatterns(String[] patterns) {
		AgentClassLoader.classLoadPatterns = patterns;
	}

	private static boolean matchesClassLoadPattern(String name) {
		if (classLoadPatterns != null) {
			for ( String s : classLoadPatterns) {
				if (name.matches(s)) {
					return true;
				}
			}
		}
		return false;
	}
	
	public void defineGeneratedClass(String name, byte[] code, ProtectionDomain pd) {
		generatedClasses.put(name.replace('/', '.'), new GeneratedClassEntry(code,pd));
	}

	private Class<?> defineGeneratedClassByName(String name) {
		Class<?> c = null;
		GeneratedClassEntry entry = generatedClasses.remove(name.replace('/', '.'));
		if (entry != null) {
			
			c = defineClass(name, entry.getBytes(), 0, entry.getBytes().length,
					entry.getProtectionDomain());
		}
		return c;
	}

	public void addURLToClassPath(URL url) {
		addURL(url);
	}

	public boolean defineImplementedInterface(String className) {
		boolean didDefine = false;
		String classPath = className.replace('.', '/');
		try {
			// Make sure getParent() below is not null
			if (getParent() != null && definedClasses.putIfAbsent(classPath, placeholderClass) == null) {
				
				final ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
				Thread.currentThread().setContextClassLoader(this);
				try {
					String resourceName = classPath + stringTable[0];
					InputStream is = getResourceAsStream(resourceName);
					if (is != null) {
						// Read in the class bytes
						byte[] bytes = readAllBytes(is);
						
						if (secureDefineClassMethod == null) {
							secureDefineClassMethod = getSecureDefineClassMethod();
						}
						
						Class<?> c = (Class<?>) secureDefineClassMethod.invoke(
								getParent(), 
								classPath.replace('/', '.'), 
								bytes, 0, bytes.length, null);

						resolveClass(c);
						definedClasses.put(classPath, c);
						didDefine = true;
					}
				} finally {
					// Re-set the thread's context loader
					Thread.currentThread().setContextClassLoader(contextClassLoader);
				}
			}
		} catch (Throwable t) {
			logger.warn(String.format(stringTable[9], classPath, t), t);
		}
		return didDefine;
	}
	
	private byte[] readAllBytes(InputStream is) throws IOException {
	    BufferedInputStream in = new BufferedInputStream(is);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			int avail;
			while ((avail = in.available()) > 0) {
				byte[] bytes = new byte[avail];
				int n = in.read(bytes);
				if (n < 0) {
					break;
				}
				os.write(bytes, 0, n);
			}
		} finally {
			in.close();
			os.close();
		}

		return os.toByteArray();
	}

	private Method getSecureDefineClassMethod() throws NoSuchMethodException {
		// Load the secure define method
		Method m = SecureClassLoader.class.getDeclaredMethod(
				stringTable[6],
				String.class, byte[].class,
				int.class, int.class, CodeSource.class);
		m.setAccessible(true);
		return m;
	}

	public ClassLoader getClassLoaderDynamicallyDefinedIn(String name) {
		ClassLoader loader = null;
		Class<?> c = definedClasses.get(name.replace('.', '/'));
		if (c != null && c != placeholderClass) {
			loader  = c.getClassLoader();
		}
		return loader;
	}

	private boolean isInTransformOnThread() {
		boolean inTransform = false;
		// Class loads during pre-main are not treated as being in a transform
		if(!checkInPreMain()) {
			Integer depth = transformDepth.get();
			if (depth != null) {
				inTransform = depth.intValue() > 0;
			}
		}
		return inTransform;
	}

	public void setTransformOnCurrentThread(boolean inTransform) {
		Integer depth = transformDepth.get();
		
		if (depth == null ) {
			if ( inTransform == false ) {
				return;
			}
			transformDepth.set(1);
			return;
		} 

		if ( inTransform ) {
			transformDepth.set(depth + 1);
			return;
		}
		
		transformDepth.set(depth - 1);
	}
	
	/**
	 * Stops checking for pre-main after the check has failed once
	 * @return true if we are within pre-main
	 */
	private boolean checkInPreMain()
	{
		boolean result = false;
		if (!preMainCheckFailed) {
			try {
				result = AgentEntryPoint.isInPreMain();
			} catch (Throwable t) {
				preMainCheckFailed = true;
				t.printStackTrace(System.err);
			}
		}
		return result;
	}

	public boolean isTestForClassLoadsInTransform() {
		return testForClassLoads;
	}

	public void setTestForClassLoadsInTransform(boolean testForClassLoadsInTransform) {
		this.testForClassLoads = testForClassLoadsInTransform;
	}
	
		

	private static final String[] stringTable;

	static
	{
		stringTable = new String[28];
		stringTable[0] = xorCharsToString(toXorChars(""));
		stringTable[1] = xorCharsToString(toXorChars(""));
		stringTable[2] = xorCharsToString(toXorChars(""));
		stringTable[3] = xorCharsToString(toXorChars(""));
		stringTable[4] = xorCharsToString(toXorChars(""));
		stringTable[5] = xorCharsToString(toXorChars(""));
		stringTable[6] = xorCharsToString(toXorChars(""));
		stringTable[7] = xorCharsToString(toXorChars(""));
		stringTable[8] = xorCharsToString(toXorChars(""));
		stringTable[9] = xorCharsToString(toXorChars(""));
		stringTable[10] = xorCharsToString(toXorChars(""));
		stringTable[11] = xorCharsToString(toXorChars(""));
		stringTable[12] = xorCharsToString(toXorChars(""));
		stringTable[13] = xorCharsToString(toXorChars(""));
		stringTable[14] = xorCharsToString(toXorChars(""));
		stringTable[15] = xorCharsToString(toXorChars(""));
		stringTable[16] = xorCharsToString(toXorChars(""));
		stringTable[17] = xorCharsToString(toXorChars(""));
		stringTable[18] = xorCharsToString(toXorChars(""));
		stringTable[19] = xorCharsToString(toXorChars(""));
		stringTable[20] = xorCharsToString(toXorChars(""));
		stringTable[21] = xorCharsToString(toXorChars(""));
		stringTable[22] = xorCharsToString(toXorChars(""));
		stringTable[23] = xorCharsToString(toXorChars(""));
		stringTable[24] = xorCharsToString(toXorChars(""));
		stringTable[25] = xorCharsToString(toXorChars(""));
		stringTable[26] = xorCharsToString(toXorChars(""));
		stringTable[27] = xorCharsToString(toXorChars(""));
	}
	
	private static char[] toXorChars(String str)
	{
		final char[] arr = str.toCharArray();
		if (arr.length == 1)
			arr[0] ^= 0x06;
		return arr;
	}

	private static String xorCharsToString(char[] arr)
	{
		for (int i = 0, n = arr.length; i < n; i++)
		{
			char c = arr[i];
			final int xor;
			switch (i % 5)
			{
			case 0:
				xor = 66;
				break;

			case 1:
				xor = 76;
				break;

			case 2:
				xor = 71;
				break;

			case 3:
				xor = 120;
				break;

			default:
				xor = 6;
				break;
			}
			c ^= xor;
			arr[i] = c;
		}
		return new String(arr).intern();
	}	
}
