package com.fenvetra.ee.agent.appagent.kernel.classloader;

import java.net.URL;

/** Agent class loader for JVMs whose class loaders lock the whole loader. */
public class LegacyAgentClassLoader extends AgentClassLoader {

    /** The static field of ClassLoader that holds a loader that serves the bootstrap classes. */
    private static final String[] BOOTSTRAP_FIELD_NAMES = {"scl"};

    public LegacyAgentClassLoader(URL[] urls, ClassLoader parent, String cacheDir) {
        super(urls, parent, cacheDir);
    }

    public LegacyAgentClassLoader(URL[] urls, String cacheDir) {
        super(urls, cacheDir);
    }

    protected synchronized Class<?> loadOwnClass(String name, boolean resolve) throws ClassNotFoundException {
        return loadClassWithFallback(name, resolve);
    }

    protected String[] getBootstrapFieldNames() {
        return BOOTSTRAP_FIELD_NAMES;
    }
}
