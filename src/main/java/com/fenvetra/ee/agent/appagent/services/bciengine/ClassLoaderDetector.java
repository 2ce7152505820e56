package com.fenvetra.ee.agent.appagent.services.bciengine;

/** Tells the class loaders whose classes the engine includes or excludes. */
public interface ClassLoaderDetector {

    boolean isExcluded(ClassLoader loader);

    boolean isIncluded(ClassLoader loader);
}
