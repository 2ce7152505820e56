package com.fenvetra.ee.agent.appagent.kernel.classloader;

import java.net.URL;

/** Agent class loader for JVMs whose class loaders lock per class name. */
public class ModernAgentClassLoader extends AgentClassLoader {

    static {
        ClassLoader.registerAsParallelCapable();
    }

    /** The static field of ClassLoader that holds a loader that serves the bootstrap classes. */
    private static final String[] BOOTSTRAP_FIELD_NAMES = {"scl"};

    public ModernAgentClassLoader(URL[] urls, ClassLoader parent, String cacheDir) {
        super(urls, parent, cacheDir);
    }

    public ModernAgentClassLoader(URL[] urls, String cacheDir) {
        super(urls, cacheDir);
    }

    protected Class<?> loadOwnClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            return loadClassWithFallback(name, resolve);
        }
    }

    protected String[] getBootstrapFieldNames() {
        return BOOTSTRAP_FIELD_NAMES;
    }
}
