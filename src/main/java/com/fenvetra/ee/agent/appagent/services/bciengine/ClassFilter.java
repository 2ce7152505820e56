package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Which class loaders the engine treats as filtering loaders, whose own flag says whether they hide classes:
 * the loaders an application defines, not the JDK's own (whose classes the bootstrap loader holds).
 */
public class ClassFilter {

    public static boolean isFilteringLoaderClass(Class<?> loaderClass) {
        return loaderClass.getClassLoader() != null;
    }
}
